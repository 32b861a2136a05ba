package ru.allaro.rlrpg.app;

import android.content.Intent;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import syncserver.SyncServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the sync server stand-in around each test (as a @Rule; it starts before Host.start(), whose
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

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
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

    /** Waits for the next broadcast on the action with this "type", delivered, and takes it from the record. */
    public static Intent broadcast(String action, int type) throws InterruptedException {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent[] found = new Intent[1];
        await(action + " " + type, () -> {
            synchronized (sent) {
                for (Iterator<Intent> i = sent.iterator(); i.hasNext() && found[0] == null; ) {
                    Intent intent = i.next();
                    if (action.equals(intent.getAction()) && intent.getIntExtra("type", 0) == type) {
                        found[0] = intent;
                        i.remove();
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
