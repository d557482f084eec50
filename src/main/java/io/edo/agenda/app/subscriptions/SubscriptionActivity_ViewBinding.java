/*
 * Butter Knife binding for SubscriptionActivity: the constructors look up each bound field's view
 * by id in a root view and assign it to the activity, and unbind clears those fields again. The
 * one-argument constructor uses the window's decor view as the root, so it must run after the
 * activity's content view is set.
 */
package io.edo.agenda.app.subscriptions;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.edo.agenda.R;

public class SubscriptionActivity_ViewBinding implements Unbinder {
  private SubscriptionActivity target;

  @UiThread
  public SubscriptionActivity_ViewBinding(SubscriptionActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SubscriptionActivity_ViewBinding(SubscriptionActivity target, View source) {
    this.target = target;

    // Each lookup requires the view to exist with the given type; the quoted field name goes into
    // the error when it does not.
    target.tvDesc = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'tvDesc'", TextView.class);
    target.llPurchase = Utils.findRequiredViewAsType(source, R.id.ll_purchase, "field 'llPurchase'", LinearLayout.class);
    target.btMonthlyPurchase = Utils.findRequiredViewAsType(source, R.id.bt_monthly_purchase, "field 'btMonthlyPurchase'", Button.class);
    target.tvMonthlyPurchase = Utils.findRequiredViewAsType(source, R.id.tv_monthly_purchase, "field 'tvMonthlyPurchase'", TextView.class);
    target.btAnnualPurchase = Utils.findRequiredViewAsType(source, R.id.bt_annual_purchase, "field 'btAnnualPurchase'", Button.class);
    target.tvAnnualPurchase = Utils.findRequiredViewAsType(source, R.id.tv_annual_purchase, "field 'tvAnnualPurchase'", TextView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.my_recycler_view, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SubscriptionActivity target = this.target;
    // A second unbind throws, because the first call nulls target before it clears the fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDesc = null;
    target.llPurchase = null;
    target.btMonthlyPurchase = null;
    target.tvMonthlyPurchase = null;
    target.btAnnualPurchase = null;
    target.tvAnnualPurchase = null;
    target.mRecyclerView = null;
  }
}
