/*
 * Base for screens that show network failures reported by broadcast. The receiver listens for the
 * ERROR_FILTER action for the whole life of the activity. It stops the subclass's progress
 * indicator and, for a connection or internet error "type", shows one error dialog at a time.
 * Subclasses supply setRefreshing.
 */
package ru.allaro.rlrpg.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.allaro.rlrpg.app.net.NetService;

public abstract class BaseNetworkActivity extends BaseActivity {

    public static final String ERROR_FILTER = "errorFilterAction";

    /**
     * The last dialog shown, kept so that repeated errors do not stack dialogs.
     */
    AlertDialog dialog;

    private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "type" reads as 0. Any type other than the two error codes only stops the
            // refresh indicator.
            int type = intent.getIntExtra("type", 0);
            setRefreshing(false);
            if (type == NetService.CONNECTION_ERROR) {
                showError(getString(R.string.connectionError));
            } else if (type == NetService.INTERNET_ERROR) {
                showError(getString(R.string.internet_error));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so errors reach the screen even
        // while it is stopped.
        registerReceiver(errorReceiver, new IntentFilter(ERROR_FILTER));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(errorReceiver);
    }

    private void showError(String text) {
        setRefreshing(false);
        // A new dialog is built only when none exists or the previous one was dismissed; later
        // errors while one is showing are dropped.
        if (dialog == null || !dialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error);
            builder.setMessage(text);
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            dialog = builder.create();
            dialog.show();
        }
    }

    public abstract void setRefreshing(boolean refreshing);
}
