/*
 * Binds the gallery's seven views from a root view into the activity's fields and clears them
 * again on unbind; the one-argument constructor uses the activity window's decor view as that
 * root.
 */
package io.edo.edomobile.gallery;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.edo.edomobile.R;
import io.edo.ui.views.ViewPagerPlus;

public class GalleryActivity_ViewBinding implements Unbinder {
  private GalleryActivity target;

  @UiThread
  public GalleryActivity_ViewBinding(GalleryActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GalleryActivity_ViewBinding(GalleryActivity target, View source) {
    this.target = target;

    // Each lookup fails with an error naming the field when the id is absent from the layout or
    // the view has another type.
    target.transitionImageView = Utils.findRequiredViewAsType(source, R.id.transitionImageView, "field 'transitionImageView'", ImageView.class);
    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPagerPlus.class);
    target.mToolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolBar'", Toolbar.class);
    target.tvHeaderTitle = Utils.findRequiredViewAsType(source, R.id.tv_headerTitle, "field 'tvHeaderTitle'", TextView.class);
    target.tvHeaderSubtitle = Utils.findRequiredViewAsType(source, R.id.tv_headerSubtitle, "field 'tvHeaderSubtitle'", TextView.class);
    target.ibMenu = Utils.findRequiredViewAsType(source, R.id.ib_menu, "field 'ibMenu'", ImageButton.class);
    target.ibRotate = Utils.findRequiredViewAsType(source, R.id.ib_rotate, "field 'ibRotate'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GalleryActivity target = this.target;
    // Clearing the target first makes a second unbind fail instead of quietly nulling the fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to these views.
    target.transitionImageView = null;
    target.mPager = null;
    target.mToolBar = null;
    target.tvHeaderTitle = null;
    target.tvHeaderSubtitle = null;
    target.ibMenu = null;
    target.ibRotate = null;
  }
}
