package com.android.billingclient.api;

import static io.edo.agenda.TestHost.click;
import static io.edo.agenda.TestHost.dialog;
import static io.edo.agenda.TestHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import io.edo.agenda.AppTestCase;
import io.edo.agenda.R;
import io.edo.agenda.SettingsJobsTest;
import io.edo.agenda.TestHost;
import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.subscriptions.SubscriptionActivity;
import io.edo.db.support.CurrentUser;

/** A purchase the store stand-in answers paid (set here, by a test alone): the backend replacement still refuses it. */
public class SettingsPaidStoreTest extends AppTestCase {

    @After
    public void unpaidStore() {
        Store.reset();
    }

    @Test
    public void aPaidPurchaseIsRefusedByTheBackendAndThePremiumGatesHold() {
        Store.purchaseResponse = BillingClient.BillingResponse.OK;
        TestHost.signIn("e1paid@example.com");
        MainActivity main = TestHost.launch();
        SubscriptionActivity sub = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        TestHost.settle("the prices", () -> TestHost.screenText(sub).contains("/Month"));
        sub.findViewById(R.id.bt_monthly_purchase).performClick();
        String retry = sub.getString(R.string.unableToCompleteTheOperationCheckInternetRetry);
        TestHost.settle("the refusal's retry dialog", () -> find(dialog().getWindow().getDecorView(), retry) != null);
        assertTrue(!sub.isFinishing());
        assertTrue(!CurrentUser.hasPremiumPlan());
        assertEquals("free", TestHost.backend().state("e1paid@example.com").getAsJsonObject("user").get("plan").getAsString());

        click(SettingsJobsTest.customColourGate(main), "OK");
        assertTrue(!io.edo.agenda.TestHost.started(io.edo.edomobile.CustomColorPickerActivity.class));
    }
}
