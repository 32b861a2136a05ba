package ru.allaro.rlrpg.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Starts BootService after device boot so its timers are restored.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("CREATE APP", "BootCompletedReceiver");
        // From API 26 an app in the background may start only a foreground service; BootService
        // goes foreground in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, BootService.class));
        } else {
            context.startService(new Intent(context, BootService.class));
        }
    }
}
