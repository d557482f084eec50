package io.edo.agenda.app.section_settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.edo.agenda.R;

/**
 * Binds the web app screen's container, logo and text.
 */
public class WebAppInfoFragment_ViewBinding implements Unbinder {
  private WebAppInfoFragment target;

  @UiThread
  public WebAppInfoFragment_ViewBinding(WebAppInfoFragment target, View source) {
    this.target = target;

    target.llContainer = Utils.findRequiredViewAsType(source, R.id.ll_container, "field 'llContainer'", LinearLayout.class);
    target.ivLogo = Utils.findRequiredViewAsType(source, R.id.iv_logo, "field 'ivLogo'", ImageView.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.tv_text, "field 'textView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WebAppInfoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llContainer = null;
    target.ivLogo = null;
    target.textView = null;
  }
}
