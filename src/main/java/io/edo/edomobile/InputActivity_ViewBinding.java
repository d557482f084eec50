/*
 * Connects InputActivity's eight view fields to the views with matching ids under a root view, and
 * clears them all in unbind. Each lookup uses findRequiredViewAsType, so a view missing from the
 * layout or of another type fails with an error naming the field.
 */
package io.edo.edomobile;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ooo.oxo.library.widget.PullBackLayout;

public class InputActivity_ViewBinding implements Unbinder {
  private InputActivity target;

  @UiThread
  public InputActivity_ViewBinding(InputActivity target) {
    // The window's decor view serves as the root when none is given.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InputActivity_ViewBinding(InputActivity target, View source) {
    this.target = target;

    target.llContainer = Utils.findRequiredViewAsType(source, R.id.ll_container, "field 'llContainer'", LinearLayout.class);
    target.llInputTop = Utils.findRequiredViewAsType(source, R.id.ll_input_top, "field 'llInputTop'", LinearLayout.class);
    target.etText = Utils.findRequiredViewAsType(source, R.id.et_text, "field 'etText'", EditText.class);
    target.btFooter1 = Utils.findRequiredViewAsType(source, R.id.ib_footer_1, "field 'btFooter1'", ImageButton.class);
    target.btFooter2 = Utils.findRequiredViewAsType(source, R.id.ib_footer_2, "field 'btFooter2'", ImageButton.class);
    target.tvFooter = Utils.findRequiredViewAsType(source, R.id.tv_footer, "field 'tvFooter'", TextView.class);
    target.btSave = Utils.findRequiredViewAsType(source, R.id.bt_save, "field 'btSave'", ImageButton.class);
    target.puller = Utils.findRequiredViewAsType(source, R.id.puller, "field 'puller'", PullBackLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InputActivity target = this.target;
    // Throws on a second call because target is set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the activity's references to its views.
    target.llContainer = null;
    target.llInputTop = null;
    target.etText = null;
    target.btFooter1 = null;
    target.btFooter2 = null;
    target.tvFooter = null;
    target.btSave = null;
    target.puller = null;
  }
}
