package ru.allaro.rlrpg.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.allaro.rlrpg.app.net.NetService;
import syncserver.SyncServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the sync server stand-in around each test (as a @Rule, so it starts before Host.start(), whose
 * NetService connects at once) on the setting rlrpg.host, and waits for what the app gets from it.
 */
public class Net extends ExternalResource {
    private final String[] friendships;
    public SyncServer server;

    /** Friendships as "name:name" pairs; one way only is a pending request. */
    public Net(String... friendships) {
        this.friendships = friendships;
    }

    @Override
    protected void before() {
        server = SyncServer.start(System.getProperty("rlrpg.host", "localhost"), SyncServer.PORT, friendships);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Host.start(), then waits until the NetService it made has connected to the stand-in. */
    public void startApp() throws InterruptedException {
        Host.start();
        await("the app's connection", () -> server.clients() > 0);
    }

    /** Runs the main looper until the condition holds; fails after a minute. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /**
     * Waits for the next broadcast on the action with this "type" and its delivery to the app's
     * receivers, and takes it from the record.
     */
    public static Intent broadcast(String action, int type) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = {take(action, type)};
        boolean[] delivered = {found[0] != null};
        // Registered last, so the app's receivers get the broadcast before this one.
        BroadcastReceiver last = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                delivered[0] |= intent.getIntExtra("type", 0) == type;
            }
        };
        app.registerReceiver(last, new IntentFilter(action));
        if (delivered[0]) {
            // Robolectric records a broadcast just before it posts its delivery.
            Thread.sleep(50);
        }
        await(action + " " + type, () -> {
            if (found[0] == null) {
                found[0] = take(action, type);
            }
            return found[0] != null && delivered[0];
        });
        app.unregisterReceiver(last);
        return found[0];
    }

    private static Intent take(String action, int type) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        synchronized (sent) {
            for (Iterator<Intent> i = sent.iterator(); i.hasNext(); ) {
                Intent intent = i.next();
                if (action.equals(intent.getAction()) && intent.getIntExtra("type", 0) == type) {
                    i.remove();
                    return intent;
                }
            }
        }
        return null;
    }

    /** The NetService that Host.start() bound, as the app's screens get it. */
    public static NetService service() {
        Application app = RuntimeEnvironment.getApplication();
        NetService[] service = new NetService[1];
        app.bindService(new Intent(app, NetService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((NetService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return service[0];
    }
}
