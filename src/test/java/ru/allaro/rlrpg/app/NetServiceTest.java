/*
 * Robolectric tests of the app's network service against the sync server that the Net rule starts
 * before each test: avatar fetching and caching, the stored ads source, the error shown without a
 * network, the foreground notification's channel, and thread cleanup on reconnect. setUp waits
 * through net.startApp() until the server counts a client, so each test begins with a live
 * connection. Results that arrive asynchronously are awaited as broadcasts or polled conditions
 * through Net rather than read at once.
 */
package ru.allaro.rlrpg.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import ru.allaro.rlrpg.app.net.NetService;
import ru.allaro.rlrpg.app.net.ProtoMessageHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetServiceTest {
    @Rule
    public final Net net = new Net();

    @Before
    public void setUp() throws Exception {
        net.startApp();
    }

    @Test
    public void userImageIsFetchedOnceAndCached() throws Exception {
        // Gives the server image bytes for alice, read from the app's own drawable, to serve once
        // that user is registered.
        net.server.setImage("alice", Files.readAllBytes(Paths.get("src/main/res/drawable/noavatar.png")));
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Screens.idle();
        account.findViewById(R.id.toRegister).performClick();
        fill(account, "alice", "pw");
        ((EditText) account.findViewById(R.id.confirm_password)).setText("pw");
        account.findViewById(R.id.register).performClick();
        // Blocks until an IMAGE broadcast on the account screen's action has been both sent and
        // delivered to the app's receivers, so the avatar view is set before the checks.
        Net.broadcast(AccountActivity.USER_STRING_ACTIVITY, ProtoMessageHandler.IMAGE);

        Bitmap cached = Net.service().getBitmapFromMemCache(1);
        assertNotNull(cached);
        // The bitmap shown in the avatar must be the very instance the service keeps in its memory
        // cache under key 1.
        assertSame(cached, ((BitmapDrawable) ((ImageView) account.findViewById(R.id.avatar)).getDrawable()).getBitmap());
        shadowOf(account).clickMenuItem(R.id.refresh);
        Net.broadcast(AccountActivity.USER_STRING_ACTIVITY, ProtoMessageHandler.IMAGE);
        // After a refresh brings a second IMAGE broadcast, the cache must still hold the same
        // instance rather than a replacement.
        assertSame(cached, Net.service().getBitmapFromMemCache(1));
    }

    @Test
    public void adsSourceIsStoredInPreferences() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        preferences.edit().putInt("advSdkId", 3).commit();
        Robolectric.buildActivity(MainScreenActivity.class).setup();
        // The default of 3 passed to getInt equals the seeded value, so only a stored 0 ends the
        // wait; a removed key would not.
        Net.await("the ads source", () -> preferences.getInt("advSdkId", 3) == 0);
    }

    @Test
    public void sendWithoutNetworkShowsTheInternetError() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device report no connection before the login tap.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Screens.idle();
        fill(account, "alice", "pw");
        account.findViewById(R.id.login).performClick();
        Net.broadcast(BaseNetworkActivity.ERROR_FILTER, NetService.INTERNET_ERROR);

        assertTrue(account.dialog.isShowing());
        assertEquals(account.getString(R.string.internet_error),
                ((TextView) account.dialog.findViewById(android.R.id.message)).getText().toString());
        // The login button must be usable again once the error dialog is shown.
        assertTrue(account.findViewById(R.id.login).isEnabled());
    }

    @Test
    public void foregroundNoticeIsOnAChannel() {
        Notification notice = shadowOf(Net.service()).getLastForegroundNotification();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotificationChannel returns null for an id the manager does not know, so this holds
        // only if the notification's channel was registered with the manager.
        assertNotNull(manager.getNotificationChannel(notice.getChannelId()));
    }

    @Test
    public void reconnectingEndsTheOldConnectionsThreads() throws Exception {
        // Only threads that the first two of three connects start are watched: the third connect
        // replaces both, and threads of services left by other tests come and go meanwhile.
        Set<Thread> seen = nettyThreads();
        Set<Thread> replaced = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            Net.service().connect();
            Ui.settle();
            // Threads are gathered only after the first two connects; any thread not yet in seen
            // belongs to the connection just made and is recorded as one that a later connect must
            // replace.
            for (Thread thread : i < 2 ? nettyThreads() : new HashSet<Thread>()) {
                if (seen.add(thread)) {
                    replaced.add(thread);
                }
            }
        }
        // Polls until every recorded thread has died, failing after Net.await's one-minute limit.
        Net.await("the old connections' threads to end", () -> replaced.stream().noneMatch(Thread::isAlive));
    }

    private static Set<Thread> nettyThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Picks threads by these two name prefixes; the set is rebuilt from all live threads
            // on each call.
            if (thread.getName().startsWith("New I/O") || thread.getName().startsWith("Hashed wheel timer")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    private static void fill(AccountActivity account, String name, String password) {
        ((EditText) account.findViewById(R.id.user_name)).setText(name);
        ((EditText) account.findViewById(R.id.password)).setText(password);
    }
}
