/*
 * Stores a subscription plan as a Realm object: a status, a payment method and a product id, all
 * null after construction, with checks that compare these strings against the constants below.
 */
package io.edo.db;

import io.realm.RealmObject;

public class EPlanInfo extends RealmObject {
    public static final String STATUS_UNSUBSCRIBED="unsubscribed";
    public static final String STATUS_SUBSCRIBED="subscribed";
    public static final String STATUS_TRIAL="trial";
    public static final String STATUS_TRIAL_EXPIRED="trial_expired";
    public static final String STATUS_EXPIRING="expiring";
    public static final String STATUS_PAYMENT_FAILED="payment_failed";

    public static final String PAYMENT_METHOD_GOOGLE="google";
    public static final String PAYMENT_METHOD_STRIPE="stripe";
    public static final String PAYMENT_METHOD_APPLE="apple";

    private String status;
    private String paymentMethod;
    private String productId;

    public EPlanInfo(){
        paymentMethod = null;
        status = null;
        productId = null;
    }
    
    public String getStatus() {
        return status;
    }
    
    public boolean isTrial(){
        return STATUS_TRIAL.equals(status);
    }
    
    public boolean isExpiring(){
        return STATUS_EXPIRING.equals(status);
    }
    
    /**
     * True only when the payment method equals "google", so Stripe, Apple or a null method all
     * give false; comparing constant-first means a null field returns false instead of throwing.
     */
    public boolean hasCurrentPaymentMethod(){
        return PAYMENT_METHOD_GOOGLE.equals(paymentMethod);
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getProductId() {
        return productId;
    }
}
