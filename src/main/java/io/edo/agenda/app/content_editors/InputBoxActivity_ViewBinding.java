/*
 * Binds each view that InputBoxActivity uses to its layout id, after the parent binding has bound
 * the base editor views, and clears those fields again on unbind. Every lookup uses a required
 * view, so a layout missing any of these ids fails as soon as the binding is created.
 */
package io.edo.agenda.app.content_editors;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import io.edo.agenda.R;

import ooo.oxo.library.widget.PullBackLayout;

public class InputBoxActivity_ViewBinding extends ContentEditorActivity_ViewBinding {

  private InputBoxActivity target;

  @UiThread
  public InputBoxActivity_ViewBinding(InputBoxActivity target) {
    // With no source view given, views are looked up from the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InputBoxActivity_ViewBinding(InputBoxActivity target, View source) {
    // The parent binds its own views first, so those fields are already set before these lookups.
    super(target, source);

    this.target = target;

    target.llContainer = Utils.findRequiredViewAsType(source, R.id.ll_container, "field 'llContainer'", LinearLayout.class);
    target.llInputTop = Utils.findRequiredViewAsType(source, R.id.ll_input_top, "field 'llInputTop'", LinearLayout.class);
    target.flTime = Utils.findRequiredViewAsType(source, R.id.fl_input_time, "field 'flTime'", FrameLayout.class);
    target.ivTime = Utils.findRequiredViewAsType(source, R.id.iv_input_time, "field 'ivTime'", ImageView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_input_time, "field 'tvTime'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tv_input_date, "field 'tvDate'", TextView.class);
    target.btColor = Utils.findRequiredViewAsType(source, R.id.ib_input_color, "field 'btColor'", ImageButton.class);
    target.puller = Utils.findRequiredViewAsType(source, R.id.puller, "field 'puller'", PullBackLayout.class);
  }

  @Override
  public void unbind() {
    InputBoxActivity target = this.target;
    // Unbinding twice throws. The target reference is cleared first, so a second call is detected.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llContainer = null;
    target.llInputTop = null;
    target.flTime = null;
    target.ivTime = null;
    target.tvTime = null;
    target.tvDate = null;
    target.btColor = null;
    target.puller = null;

    // The parent unbinds last, after this class has nulled its own fields.
    super.unbind();
  }
}
