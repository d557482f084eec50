/*
 * Shows the premium subscription screen: a list of feature rows, plus monthly and annual purchase
 * buttons whose state depends on the user's current plan. onCreate fills the feature list. Based
 * on hasMonthlySubscription and the plan flags, it then hides the purchase area or disables the
 * monthly button. When the billing layer reports store prices, onProductsLoaded writes the price
 * labels and sets the click handlers that call buy. Completed purchases flow through
 * processPurchases to subscribeToServer. The inner FeaturesAdapter binds each FeatureItem to a
 * row, showing an icon for enabled items and a text value otherwise.
 */
package io.edo.agenda.app.subscriptions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.db.EPlanInfo;
import io.edo.db.support.CurrentUser;
import io.edo.ui.adapters.BaseAdapterRV;
import io.edo.ui.adapters.WrapContentLinearLayoutManager;
import io.edo.ui.adapters.itemanimator.FadeInLeftAnimator;
import io.edo.ui.dialogs.EdoDialog;
import io.edo.utils.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SubscriptionActivity extends SubscriptionBaseActivity {

    @BindView(R.id.tv_description)
    TextView tvDesc;
    @BindView(R.id.ll_purchase)
    LinearLayout llPurchase;
    @BindView(R.id.bt_monthly_purchase)
    Button btMonthlyPurchase;
    @BindView(R.id.tv_monthly_purchase)
    TextView tvMonthlyPurchase;
    @BindView(R.id.bt_annual_purchase)
    Button btAnnualPurchase;
    @BindView(R.id.tv_annual_purchase)
    TextView tvAnnualPurchase;

    @BindView(R.id.my_recycler_view)
    RecyclerView mRecyclerView;
    public RecyclerView.Adapter mAdapter;

    /**
     * Feature rows in display order, filled once in onCreate.
     */
    ArrayList<FeaturesAdapter.FeatureItem> featureItems = new ArrayList<>();

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from a
     * context that is not itself an activity, such as an application context.
     */
    public static Intent getIntent(Context app) {
        Intent i = new Intent(app, SubscriptionActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    public static void start(Context app) {
        app.startActivity(getIntent(app));
    }

    @Override
    public boolean forceLightTheme() {
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Sydalio before it is attached, the same way
        // SubscriptionBaseActivity does.
        super.attachBaseContext(Sydalio.wrap(newBase));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        // The first seven rows are marked enabled and show the icon; the five after them show the
        // text value instead (see setContent).
        featureItems.add(new FeaturesAdapter.FeatureItem(R.string.premiumFeature1a, R.string.premiumFeature1b, true));
        featureItems.add(new FeaturesAdapter.FeatureItem(R.string.premiumFeature2a, R.string.premiumFeature2b, true));
        featureItems.add(new FeaturesAdapter.FeatureItem(R.string.premiumFeature11a, R.string.premiumFeature11b, true));
        featureItems.add(new FeaturesAdapter.FeatureItem(R.string.premiumFeature5a, R.string.premiumFeature5b, true));
        featureItems.add(new FeaturesAdapter.FeatureItem(R.string.premiumFeature6a, R.string.premiumFeature6b, true));
        featureItems.add(new FeaturesAdapter.FeatureItem(R.string.premiumFeature7a, R.string.premiumFeature7b, true));
        featureItems.add(new FeaturesAdapter.FeatureItem(R.string.premiumFeature9a, R.string.premiumFeature9b, true));

        featureItems.add(new FeaturesAdapter.FeatureItem(R.string.premiumFeature3a, R.string.premiumFeature3b, false));
        featureItems.add(new FeaturesAdapter.FeatureItem(R.string.premiumFeature4a, R.string.premiumFeature4b, false));
        featureItems.add(new FeaturesAdapter.FeatureItem(R.string.premiumFeature8a, R.string.premiumFeature8b, false));
        featureItems.add(new FeaturesAdapter.FeatureItem(R.string.premiumFeature10a, R.string.premiumFeature10b, false));
        featureItems.add(new FeaturesAdapter.FeatureItem(R.string.premiumFeature12a, R.string.premiumFeature12b, false));

        // Tells RecyclerView that item changes do not change the list view's own size, so it can
        // skip re-laying out the whole view.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(c));
        mAdapter = new FeaturesAdapter(mRecyclerView, featureItems);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new FadeInLeftAnimator());
        mRecyclerView.setNestedScrollingEnabled(false);

        Sydalio.setText(tvDesc, Strings.get(R.string.premiumDesc));

        // hasMonthlySubscription is true only for a premium, non-trial user, so this branch covers
        // premium users on any other plan, such as annual, and hides the purchase area entirely.
        // The else branch covers monthly subscribers, who keep only the annual upgrade. Free and
        // trial users match neither branch and keep both buttons active.
        if (CurrentUser.hasPremiumPlan() && !CurrentUser.isTrial() && !hasMonthlySubscription()) {
            llPurchase.setVisibility(View.GONE);
            Sydalio.setText(tvDesc, R.string.subscribedTitle);
        }
        else if (hasMonthlySubscription()) {
            // Disabled, unclickable and faded to 30% opacity, so a monthly subscriber can only
            // choose the annual upgrade.
            btMonthlyPurchase.setEnabled(false);
            btMonthlyPurchase.setClickable(false);
            btMonthlyPurchase.setAlpha(0.3f);
            Sydalio.setText(tvDesc,R.string.annualUpgrade);
        }
    }

    @Override
    public List<String> getInAppSkus() {
        return null;
    }

    @Override
    public void onProductsLoaded(final Map<String, SkuDetails> products) {
        final SkuDetails monthly = products.get(SubscriptionBaseActivity.MONTHLY_PRODUCT_ID);
        if (monthly != null) {
            c.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Monthly subscribers see the subscribed text; others see the store price, a
                    // slash and the month string, e.g. a price of $2.49 gives "$2.49/" followed by
                    // that string.
                    String label = hasMonthlySubscription() ? Strings.get(R.string.subscribed) : monthly.getPrice() + "/" + Strings.get(R.string.month);
                    Sydalio.setText(tvMonthlyPurchase, label);
                    tvMonthlyPurchase.setVisibility(View.VISIBLE);

                    Sydalio.setText(btMonthlyPurchase,Strings.get(R.string.monthlySubscription));

                    btMonthlyPurchase.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            buy(MONTHLY_PRODUCT_ID, null);
                        }
                    });
                }
            });
        }

        final SkuDetails annual = products.get(SubscriptionBaseActivity.ANNUAL_PRODUCT_ID);
        if (annual != null) {
            c.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The introductory price is shown only to users without a monthly plan, and
                    // only when the store returns a non-empty one; otherwise the regular price is
                    // used, e.g. "$19.99/" plus the year string.
                    String label = !hasMonthlySubscription() && Strings.isNotEmpty(annual.getIntroductoryPrice()) ?
                            Strings.get(R.string.specialPrice) + ": " + annual.getIntroductoryPrice() + "/" + Strings.get(R.string.year) : annual.getPrice() + "/" + Strings.get(R.string.year);
                    Sydalio.setText(tvAnnualPurchase, label);
                    tvAnnualPurchase.setVisibility(View.VISIBLE);

                    Sydalio.setText(btAnnualPurchase,R.string.annualSubscription);

                    btAnnualPurchase.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A monthly subscriber with no current payment method cannot upgrade
                            // here. An apple or stripe payment method gets an explanatory dialog,
                            // any other value gets nothing, and in every case the purchase is not
                            // started.
                            if (hasMonthlySubscription() && !CurrentUser.getPlanInfo().hasCurrentPaymentMethod()) {
                                if ("apple".equals(CurrentUser.getPlanInfo().getPaymentMethod())) {
                                final EdoDialog dialog = new EdoDialog(c ,true);
                                    dialog.setTitle(R.string.annualSubscription);
                                    dialog.setMessage(R.string.annualUpgradeErrorApple);
                                    dialog.show();
                                }
                                else if ("stripe".equals(CurrentUser.getPlanInfo().getPaymentMethod())) {
                                    final EdoDialog dialog = new EdoDialog(c ,true);
                                    dialog.setTitle(R.string.annualSubscription);
                                    dialog.setMessage(R.string.annualUpgradeErrorStripe);
                                    dialog.show();
                                }
                                return;
                            }
                            // Upgrades pass the monthly id to buy as the old SKU; users without a
                            // monthly plan pass null.
                            String oldSku = hasMonthlySubscription() ? MONTHLY_PRODUCT_ID : null;
                            buy(ANNUAL_PRODUCT_ID, oldSku);
                        }
                    });
                }
            });
        }
    }

    @Override
    public List<String> getSubscriptionSkus() {
        List<String> subscriptionSkus = new ArrayList<>();
        subscriptionSkus.add(MONTHLY_PRODUCT_ID);
        subscriptionSkus.add(ANNUAL_PRODUCT_ID);
        return subscriptionSkus;
    }

    @Override
    public void onPurchaseCompleted(Map<String, Purchase> purchases) { processPurchases(purchases);  }

    @Override
    public void onPurchaseError(int purchaseError) {
    }

    /**
     * Picks one purchase to report: the annual one, unless a monthly purchase exists with a
     * strictly later purchase time. For example, annual at time 100 and monthly at 200 reports
     * monthly, while equal times keep annual. The chosen SKU is mapped to its server id and sent
     * with the purchase token. A null or empty map, or an unmapped SKU, sends nothing. The method
     * is synchronized, so overlapping calls on this activity run one at a time.
     */
    public synchronized void processPurchases(Map<String, Purchase> purchases) {
        if (purchases != null && purchases.size() > 0) {
            Purchase monthly = purchases.get(MONTHLY_PRODUCT_ID);
            Purchase purchase = purchases.get(ANNUAL_PRODUCT_ID);

            if (monthly != null && (purchase == null || purchase.getPurchaseTime() < monthly.getPurchaseTime())) {
                purchase = monthly;
            }

            if (purchase != null) {
                String paymentId = SERVER_PRODUCTS_ID.get(purchase.getSku());
                if (paymentId != null) {
                    subscribeToServer(paymentId, purchase.getPurchaseToken());
                }
            }
        }
    }

    /**
     * True only for a premium, non-trial user whose plan either has no product id or has the
     * monthly product's server id. For example, a premium user whose plan product id is the annual
     * server id gets false, and so does every trial user.
     */
    public boolean hasMonthlySubscription() {
        boolean current = false;
        if (CurrentUser.hasPremiumPlan() && !CurrentUser.isTrial()) {
            current = true;
        }

        EPlanInfo planInfo = CurrentUser.getPlanInfo();
        if (planInfo!=null&&planInfo.getProductId()!=null) {
            return current && SERVER_PRODUCTS_ID.get(MONTHLY_PRODUCT_ID).equals(planInfo.getProductId());
        }

        return current;
    }

    @Override
    public ActivityStyle getActivityStyleType() {
        return ActivityStyle.noActionBar;
    }


    /**
     * Feeds featureItems to the RecyclerView, using one layout for every row type and binding each
     * item through its view holder.
     */
    static class FeaturesAdapter extends BaseAdapterRV<FeaturesAdapter.FeatureItem, FeaturesAdapter.FeatureViewHolder> {


        public static class FeatureItem {
            /**
             * title and description hold string resource ids that are passed to Sydalio.setText;
             * the constructor replaces the BLACK default of valueColor with a color resource id.
             */
            public int title, description, valueColor = Color.BLACK;
            public boolean enabled;
            public FeatureItem(int title, int description, boolean enabled){
                this.title = title;
                this.description = description;
                this.enabled = enabled;
                this.valueColor = R.color.tintColorPrimaryLight;
            }
        }

        public FeaturesAdapter(RecyclerView recyclerView, @NonNull List<FeatureItem> items) {
            super(recyclerView, items);
        }

        @Override
        public FeatureViewHolder getViewHolder(View v, int type) {
            return new FeatureViewHolder(v);
        }

        @Override
        public void onBindViewHolder(FeatureViewHolder holder, FeatureItem model, int type) {
            holder.setContent(model);
        }

        @Override
        public int getLayoutRes(int type) {
            return R.layout.premium_feature;
        }

        //////////////////////////////////////////////////////////////////////////////////////////////
        // ViewHolder
        //////////////////////////////////////////////////////////////////////////////////////////////

        public class FeatureViewHolder extends RecyclerView.ViewHolder {
            /**
             * Views are looked up once per row in the constructor and reused on every bind.
             */
            TextView tvTitle,tvSubtitle, tvValue;
            ImageView ivValue;

            public FeatureViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_title);
                tvSubtitle = itemView.findViewById(R.id.tv_subtitle);
                tvValue = itemView.findViewById(R.id.tv_value);
                ivValue = itemView.findViewById(R.id.iv_value);
            }

            /**
             * Enabled items hide the text value and show the icon; disabled ones do the reverse.
             * Both branches set both views because holders are reused for different rows.
             */
            public void setContent(FeatureItem item){
                Sydalio.setText(tvTitle,item.title);
                Sydalio.setText(tvSubtitle,item.description);

                if (item.enabled){
                    tvValue.setVisibility(View.GONE);
                    ivValue.setVisibility(View.VISIBLE);
                }
                else {
                    tvValue.setVisibility(View.VISIBLE);
                    ivValue.setVisibility(View.GONE);
                }
                tvValue.setTextColor(item.valueColor);
            }
        }
    }
}
