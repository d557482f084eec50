/*
 * Binds SettingsFragment's header, app bar, account, storage, plan and version views by id under
 * the given root, and clears them on unbind. The field llHeader receives the view with id
 * toolbar_layout, typed as a CollapsingToolbarLayout. Each lookup throws if the id is absent or
 * the view is not of the requested class, with the field name in the message. The fragment must
 * declare all nine fields as non-private, since they are assigned directly.
 */
package io.edo.agenda.app.section_settings;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.edo.agenda.R;

public class SettingsFragment_ViewBinding implements Unbinder {
  private SettingsFragment target;

  @UiThread
  public SettingsFragment_ViewBinding(SettingsFragment target, View source) {
    // Kept only so unbind can reach the same fragment; it is nulled there.
    this.target = target;

    // Lookups run in declaration order, so the first missing view aborts the constructor and
    // leaves any later fields unassigned.
    target.llHeader = Utils.findRequiredViewAsType(source, R.id.toolbar_layout, "field 'llHeader'", CollapsingToolbarLayout.class);
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'appBarLayout'", AppBarLayout.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvEmail = Utils.findRequiredViewAsType(source, R.id.tv_email, "field 'tvEmail'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.tvStorage = Utils.findRequiredViewAsType(source, R.id.tv_storage, "field 'tvStorage'", TextView.class);
    target.tvPlan = Utils.findRequiredViewAsType(source, R.id.tv_plan, "field 'tvPlan'", TextView.class);
    target.llPlan = Utils.findRequiredViewAsType(source, R.id.ll_plan, "field 'llPlan'", LinearLayout.class);
    target.tvVersion = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'tvVersion'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsFragment target = this.target;
    // Calling unbind twice throws IllegalStateException instead of silently nulling
    // already-cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llHeader = null;
    target.appBarLayout = null;
    target.tvName = null;
    target.tvEmail = null;
    target.progressBar = null;
    target.tvStorage = null;
    target.tvPlan = null;
    target.llPlan = null;
    target.tvVersion = null;
  }
}
