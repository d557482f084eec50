package com.android.billingclient.api;

import static io.edo.agenda.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import io.edo.agenda.AppTestCase;
import io.edo.agenda.R;
import io.edo.agenda.TestHost;
import io.edo.agenda.app.subscriptions.SubscriptionActivity;
import io.edo.db.support.CurrentUser;

/** A purchase the store stand-in answers paid (set here, by a test alone): the backend replacement still refuses it. */
public class SettingsPaidStoreTest extends AppTestCase {

    @After
    public void unpaidStore() {
        Store.reset();
    }

    @Test
    public void aPaidPurchaseIsSentToTheBackendWhichRefusesItAndNothingIsGranted() {
        Store.purchaseResponse = BillingClient.BillingResponse.OK;
        TestHost.signIn("e1paid@example.com");
        SubscriptionActivity sub = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        waitFor("the prices", () -> TestHost.screenText(sub).contains("/Month"));
        sub.findViewById(R.id.bt_monthly_purchase).performClick();
        String retry = sub.getString(R.string.unableToCompleteTheOperationCheckInternetRetry);
        waitFor("the refusal's retry dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), retry));
        assertTrue(!sub.isFinishing());
        assertTrue(!CurrentUser.hasPremiumPlan());
        assertEquals("free", TestHost.backend().state("e1paid@example.com").getAsJsonObject("user").get("plan").getAsString());
    }

    static boolean shows(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(String.valueOf(((android.widget.TextView) view).getText()))) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
