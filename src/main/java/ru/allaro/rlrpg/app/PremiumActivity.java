/*
 * Sells a single in-app item and unlocks premium once the sale is confirmed. onCreate creates an
 * IabHelper and starts its setup. The buy button stays disabled until setup succeeds, so a
 * purchase flow is launched only on a ready helper. The purchase screen's answer comes back
 * through onActivityResult, where the helper turns it into a callback to purchaseFinished. That
 * method asks the service again through isOwned before it writes the preference and the result for
 * the caller. onDestroy disposes the helper and clears mHelper, which the callbacks check before
 * doing any work.
 */
package ru.allaro.rlrpg.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.allaro.rlrpg.app.inapp.IabHelper;
import ru.allaro.rlrpg.app.inapp.IabResult;

/**
 * Offers "remove_ads" through the billing service. Premium is only what the service reports as
 * owned (response 7, as MainScreenActivity.isPremium() reads it); it then stores "hideAds", which
 * hides the ads and unlocks the themes, and asks the main screen to rebuild.
 */
public class PremiumActivity extends BaseActivity {
    /**
     * Request code the purchase screen is started with; the answer comes back with it in
     * onActivityResult, where the helper picks it up.
     */
    private static final int PURCHASE_REQUEST = 10001;

    private IabHelper mHelper;
    private TextView status;
    private Button buy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.get_premium);

        status = findViewById(R.id.premiumStatus);
        buy = findViewById(R.id.buy);
        // Kept disabled until the setup callback reports success, so a tap can never start a
        // purchase on a helper that is not ready.
        buy.setEnabled(false);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reached only after setup succeeded, because the button is enabled only then.
                mHelper.launchPurchaseFlow(PremiumActivity.this, MainScreenActivity.SKU_ADS, PURCHASE_REQUEST,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(IabResult result) {
                                purchaseFinished(result);
                            }
                        }, "");
            }
        });

        mHelper = new IabHelper(this, getString(R.string.base64_encoded_pk));
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // onDestroy nulls mHelper, so a setup answer that arrives after the screen has
                // closed touches no views.
                if (mHelper == null) return;
                if (result.isSuccess()) {
                    buy.setEnabled(true);
                } else {
                    status.setText(getString(R.string.billing_unavailable, result.getMessage()));
                }
            }
        });
    }

    /**
     * A finished purchase counts only once the billing service reports the item as owned.
     */
    private void purchaseFinished(IabResult result) {
        // There are two ways to count as bought: the service refused because the item is already
        // owned, or the flow reported success and a fresh ownership query confirms it. A success
        // without that confirmation falls through to the error text.
        if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                || (result.isSuccess() && isOwned())) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPref.edit().putBoolean(MainScreenActivity.HIDE_ADS, true).apply();
            setResult(RESULT_OK, new Intent().putExtra("update", true));
            status.setText(R.string.premium_active);
            buy.setEnabled(false);
        } else {
            status.setText(getString(R.string.purchase_not_made, result.getMessage()));
        }
    }

    private boolean isOwned() {
        try {
            // Asking for a buy intent on an item that is already owned makes the service answer
            // with the already-owned code instead of an intent, and that answer serves as the
            // ownership check.
            Bundle answer = mHelper.getService().getBuyIntent(IabHelper.API_VERSION, getPackageName(),
                    MainScreenActivity.SKU_ADS, IabHelper.ITEM_TYPE_INAPP, "");
            // Any other code, a bundle without RESPONSE_CODE (read as -1), a null bundle or a
            // RemoteException all count as not owned.
            return answer != null && answer.getInt("RESPONSE_CODE", -1)
                    == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
        } catch (RemoteException e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper handles only results it recognises as its purchase; all others go to the
        // default handling.
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing mHelper makes the setup callback and onActivityResult skip their work once the
        // helper is disposed.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }
}
