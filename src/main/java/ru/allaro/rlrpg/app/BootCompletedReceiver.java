package ru.allaro.rlrpg.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts BootService after device boot so its timers are restored.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("CREATE APP", "BootCompletedReceiver");
        context.startService(new Intent(context, BootService.class));
    }
}
