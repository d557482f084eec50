/*
 * Binds nine view fields of MainActivity to views under the activity's decor view and clears them
 * in unbind. It covers the toolbar, the title, the bar buttons, the theme views and the main
 * content container. The drawer, the navigation view and the menu list are looked up with
 * findViewById in MainActivity itself. unbind may run only once.
 */
package io.edo.agenda.app;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.edo.agenda.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.llToolbar = Utils.findRequiredViewAsType(source, R.id.ll_toolbar, "field 'llToolbar'", LinearLayout.class);
    target.leftBarButton = Utils.findRequiredViewAsType(source, R.id.fl_leftButton, "field 'leftBarButton'", FrameLayout.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.rightBarButton = Utils.findRequiredViewAsType(source, R.id.fl_rightButton, "field 'rightBarButton'", FrameLayout.class);
    // themeAniView is typed as a plain View, so it is found with no type check; only a missing id
    // fails here.
    target.themeAniView = Utils.findRequiredView(source, R.id.theme_animation, "field 'themeAniView'");
    target.tvThemeValue = Utils.findRequiredViewAsType(source, R.id.tv_theme_value, "field 'tvThemeValue'", TextView.class);
    target.tvThemeImage = Utils.findRequiredViewAsType(source, R.id.tv_theme_image, "field 'tvThemeImage'", ImageView.class);
    // llMainContent is the container MainActivity replaces fragments into and hands to the drawer
    // manager.
    target.llMainContent = Utils.findRequiredViewAsType(source, R.id.ll_main_content, "field 'llMainContent'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so a repeated call reaches the check above and throws.
    this.target = null;

    target.toolbar = null;
    target.llToolbar = null;
    target.leftBarButton = null;
    target.tvTitle = null;
    target.rightBarButton = null;
    target.themeAniView = null;
    target.tvThemeValue = null;
    target.tvThemeImage = null;
    target.llMainContent = null;
  }
}
