/*
 * Looks up the tour screen's views by id, stores them in TourActivity's fields and clears them
 * again on unbind. The one-argument constructor searches the window's decor view, while the other
 * searches any given root view.
 */
package io.edo.agenda.app.login.tour;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.vivchar.viewpagerindicator.ViewPagerIndicator;

import io.edo.agenda.R;
import io.edo.ui.views.ViewPagerPlus;

public class TourActivity_ViewBinding implements Unbinder {
  private TourActivity target;

  @UiThread
  public TourActivity_ViewBinding(TourActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TourActivity_ViewBinding(TourActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has a different type; the quoted text
    // names the field in that error.
    target.ibBack = Utils.findRequiredViewAsType(source, R.id.ib_back, "field 'ibBack'", ImageButton.class);
    target.pbProgress = Utils.findRequiredViewAsType(source, R.id.pb_progress, "field 'pbProgress'", ProgressBar.class);
    target.ivLogo = Utils.findRequiredViewAsType(source, R.id.iv_logo, "field 'ivLogo'", ImageView.class);
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.tv_message, "field 'tvMessage'", TextView.class);
    target.pageIndicator = Utils.findRequiredViewAsType(source, R.id.view_pager_indicator, "field 'pageIndicator'", ViewPagerIndicator.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'viewPager'", ViewPagerPlus.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TourActivity target = this.target;
    // A second unbind throws because target is already null; nulling the fields drops the
    // activity's references to the views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ibBack = null;
    target.pbProgress = null;
    target.ivLogo = null;
    target.tvMessage = null;
    target.pageIndicator = null;
    target.viewPager = null;
  }
}
