/*
 * Binds the image page's zoomable image view from the given source view and clears it on unbind; a
 * second unbind throws because the target was already cleared. The web view page's binding extends
 * this one.
 */
package io.edo.edomobile.gallery;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.edo.edomobile.R;
import io.edo.ui.views.TouchImageView;

public class FragmentImagePage_ViewBinding implements Unbinder {
  private FragmentImagePage target;

  @UiThread
  public FragmentImagePage_ViewBinding(FragmentImagePage target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.iv_image, "field 'imageView'", TouchImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FragmentImagePage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
  }
}
