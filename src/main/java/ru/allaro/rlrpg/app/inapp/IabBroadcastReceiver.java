package ru.allaro.rlrpg.app.inapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The receiver MainScreenActivity keeps a field for and unregisters when it is set; nothing
 * creates or registers one, and it does nothing on a broadcast.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
