/*
 * Abstract base for subscription screens that owns the billing manager and reports purchases to
 * the server. onCreate builds the manager from the subclass's in-app and subscription SKU lists
 * and registers this activity as its listener; buy delegates to the manager, and onDestroy
 * destroys it. subscribeToServer checks connectivity and shows a loading indicator on the UI
 * thread. It then runs syncSubscribeToServer on a background queue, which returns to the UI thread
 * to finish the activity on success or offer a retry.
 */
package io.edo.agenda.app.subscriptions;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.api.edo.EAuthManager;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.utils.EUIUtils;
import io.edo.ui.utils.Toasts;
import io.edo.utils.Strings;
import io.edo.utils.ThreadQueue;
import io.edo.utils.billing.BillingManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SubscriptionBaseActivity extends BaseActivity implements BillingManager.ProductsListener {

    public static final String MONTHLY_PRODUCT_ID = "agenda_premium_monthly";
    public static final String ANNUAL_PRODUCT_ID = "agenda_premium_annual";

    // SERVER SIDE PRODUCT ID
    public static final Map<String, String> SERVER_PRODUCTS_ID = new HashMap<String, String>() {
        {
            // Maps store product ids to the ids sent to the server; each entry here maps to an
            // identical string.
            put(MONTHLY_PRODUCT_ID, "agenda_premium_monthly");
            put(ANNUAL_PRODUCT_ID, "agenda_premium_annual");
        }
    };

    public static final String DEF_MONTHLY_PRICE = "$2.49";
    public static final String DEF_ANNUAL_PRICE = "$19.99";

    /**
     * Created in onCreate and destroyed in onDestroy; buy delegates to it.
     */
    private BillingManager mBillingManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass SKU getters run here, after super.onCreate but before the rest of the
        // subclass's own onCreate body.
        mBillingManager = new BillingManager(this, getInAppSkus(), getSubscriptionSkus());
        mBillingManager.setListener(this);
    }

    public void subscribeToServer(final String productId, final String orderId) {
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the check returns true, nothing more is done here; the runnable passed in
                // calls subscribeToServer again with the same arguments.
                if (EUIUtils.isInternetOffDialog(c, new Runnable() {
                    @Override
                    public void run() {
                        subscribeToServer(productId, orderId);
                    }
                }, null)) return;
                c.loading.show(R.string.loading, R.string.subscribing);

                ThreadQueue.global().async(new Runnable() {
                    @Override
                    public void run() {
                        syncSubscribeToServer(productId, orderId);
                    }
                });
            }
        });
    }

    /**
     * Blocking server call, synchronized so concurrent calls on this activity run one after
     * another. Only code 200 counts as success and finishes the activity; any other code shows a
     * retry dialog that restarts the whole flow through subscribeToServer.
     */
    public synchronized void syncSubscribeToServer(final String productId, final String orderId) {
        final int code = EAuthManager.subscribeToPremium(productId, orderId);
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                c.loading.dismiss();
                if (code == 200) {
                    c.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toasts.show(Toasts.Theme.SUCCESS, Strings.get(R.string.premiumUpgradeDone), Toasts.Duration.LONG);
                        }
                    });
                    finish();
                }
                else {
                    EUIUtils.dialogRetry(c, new Runnable() {
                        @Override
                        public void run() {
                            subscribeToServer(productId, orderId);
                        }
                    }, null);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBillingManager.destroy();
    }

    public void buy(String productId, String oldSku) {
        mBillingManager.buy(productId, oldSku);
    }

    public abstract List<String> getInAppSkus();

    public abstract List<String> getSubscriptionSkus();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Sydalio.wrap(newBase));
    }
}
