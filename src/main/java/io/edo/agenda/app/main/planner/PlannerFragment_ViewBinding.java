/*
 * Binds the planner fragment's holder, progress bar and content views from a source view into the
 * fragment's fields, and clears them again. The ButterKnife helpers throw if a required view id is
 * missing from the source or has the wrong type. Fields are filled in the constructor and nulled
 * in unbind, which may run once per binding.
 */
package io.edo.agenda.app.main.planner;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.edo.agenda.R;

public class PlannerFragment_ViewBinding implements Unbinder {
  private PlannerFragment target;

  @UiThread
  public PlannerFragment_ViewBinding(PlannerFragment target, View source) {
    this.target = target;

    target.plannerHolder = Utils.findRequiredView(source, R.id.planner_holder, "field 'plannerHolder'");
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.llContent = Utils.findRequiredView(source, R.id.layout_content, "field 'llContent'");
  }

  @Override
  @CallSuper
  public void unbind() {
    PlannerFragment target = this.target;
    // A second unbind finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.plannerHolder = null;
    target.progressBar = null;
    target.llContent = null;
  }
}
