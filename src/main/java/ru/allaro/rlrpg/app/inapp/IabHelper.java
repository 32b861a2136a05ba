package ru.allaro.rlrpg.app.inapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * Connects to the Play Store's billing service (API version 3) for in-app products. Call
 * startSetup first; its listener says whether billing can be used, and after a successful setup
 * getService gives the bound service.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;

    public static final int API_VERSION = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";

    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String VENDING_PACKAGE = "com.android.vending";

    private static final String TAG = "IabHelper";

    private Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog;
    private boolean mSetupDone;
    private boolean mDisposed;
    private boolean mBound;

    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    /**
     * Request code of the purchase flow waiting for its activity result, valid while
     * mPurchasePending is set.
     */
    int mRequestCode;
    boolean mPurchasePending;

    /**
     * @param base64PublicKey the app's licence key, kept to check purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and checks that it supports in-app products. The listener is
     * told once: success (response 0), the service's own answer, or 3 (billing unavailable) when
     * the service cannot be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be set up.");
        }
        if (mSetupDone) {
            throw new IllegalStateException("IabHelper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (mDisposed) {
                    return;
                }
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        finishSetup(listener, new IabResult(response,
                                "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    finishSetup(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                mSetupDone = true;
                finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(VENDING_PACKAGE);
        boolean bound;
        try {
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        mBound = bound;
        if (!bound) {
            finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private void finishSetup(OnIabSetupFinishedListener listener, IabResult result) {
        logDebug("Setup finished: " + result);
        if (listener != null) {
            listener.onIabSetupFinished(result);
        }
    }

    /**
     * The bound billing service; null before the service connected or after dispose.
     */
    public IInAppBillingService getService() {
        return mService;
    }

    /**
     * Hands the activity result of a purchase flow to the helper. Returns false when no purchase
     * flow with this request code is waiting, so the activity handles the result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mPurchasePending || requestCode != mRequestCode) {
            return false;
        }
        mPurchasePending = false;
        logDebug("Purchase flow result: " + resultCode);
        return true;
    }

    /**
     * Unbinds the service. The helper cannot be used afterwards.
     */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null && mBound && mContext != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                // Already unbound.
            }
        }
        mBound = false;
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchasePending = false;
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }

    /**
     * Told when startSetup has finished, successfully or not.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }
}
