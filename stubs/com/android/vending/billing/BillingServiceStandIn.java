// Stand-in for the Play Store's billing service: always answers unpaid (nothing owned, every purchase cancelled).
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class BillingServiceStandIn extends Service {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return new UnpaidBilling();
    }

    /** Billing works, nothing is owned, and a purchase never goes through. */
    private static class UnpaidBilling extends IInAppBillingService.Stub {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return BILLING_RESPONSE_RESULT_OK;
        }

        /** No BUY_INTENT: the purchase ends as cancelled, never as owned (7). */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
            return answer;
        }
    }
}
