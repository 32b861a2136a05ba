package ru.allaro.rlrpg.app;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.net.NetService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, done as Android would do it: services are created for real
 * and bound where the app binds them, and the sync host is a setting ("rlrpg.host", this machine by
 * default).
 */
public final class Host {
    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private Host() {
    }

    /** Points the config row at the sync server, then answers the app's bindService calls. */
    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        DataBaseAccessImpl db = new DataBaseAccessImpl(app);
        ContentValues values = new ContentValues();
        // updateConfig leaves the host alone: the app never changes it, only its installation does.
        values.put("host", System.getProperty("rlrpg.host", "localhost"));
        db.getWritableDatabase().update("config", values, null, null);
        db.close();
        bind(new Intent(app, NetService.class), Robolectric.setupService(NetService.class));
        bind(new Intent(BILLING_BIND).setPackage("com.android.vending"),
                Robolectric.setupService(BillingServiceStandIn.class));
        return app;
    }

    /** Makes bindService(intent) connect to the given, already created, service. */
    public static void bind(Intent intent, Service service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Delivers BOOT_COMPLETED and starts the service that the receiver asks for. */
    public static Service boot() {
        Application app = RuntimeEnvironment.getApplication();
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(BootService.class, started).create().startCommand(0, 1).get();
    }
}
