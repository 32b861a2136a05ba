/*
 * Drives one assignment across two simulated devices that share the Net rule's server. The friend
 * registers first. The author registers and creates an assignment for the friend. The friend
 * refreshes, starts and completes it, and the author then checks its status, edits it and deletes
 * it, after which the friend's refresh removes it too. use() keeps the devices apart by moving
 * each one's database files into a per-device subfolder and rebinding that device's NetService, so
 * switches must happen in order and only once a device's exchanges are done.
 */
package ru.allaro.rlrpg.app;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.net.NetService;
import ru.allaro.rlrpg.app.protobuf.RlrpgProto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An assignment given to a friend through the server stand-in. The author and the friend
 * each have their own device: its database file and its NetService, swapped in by use().
 */
@RunWith(RobolectricTestRunner.class)
public class SharedAssignmentTest {
    /**
     * Sets up the server with the pairs author:friend and friend:author, which the test relies on
     * when it expects the friend in the author's user list.
     */
    @Rule
    public Net net = new Net("author:friend", "friend:author");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * NetService bound for each device name, stored the first time use() starts that device; its
     * size also tells use() how many clients the server should have.
     */
    private final Map<String, NetService> devices = new HashMap<>();
    /**
     * Name of the device whose database files are currently in the app's database folder; null
     * before the first use().
     */
    private String device;

    @Test
    public void friendGetsItAuthorSeesStatusEditsAndDeletes() throws Exception {
        // The friend's avatar is on the server before anyone registers, so the author's user list
        // has an image to load and cache under the friend's id.
        net.server.setImage("friend", png());
        // The friend registers first on a fresh device; the returned user id is the key of the
        // author's bitmap cache below.
        int friendId = register(use("friend"), "friend");
        NetService author = use("author");
        register(author, "author");

        AssignmentScreen screen = new AssignmentScreen();
        // null opens the form empty for a new assignment, unlike the edit intent passed further
        // down.
        ActivityController<AddAssignmentActivity> add = screen.openAdd(null);
        ListView users = (ListView) add.get().findViewById(R.id.userList);
        // Two rows are awaited before looking for the friend's row, since the list fills
        // asynchronously.
        Net.await("the friends list", () -> users.getChildCount() == 2);
        // The avatar is awaited as well, so the status screen later can show the very bitmap held
        // in this cache.
        Net.await("the friend's avatar", () -> author.getBitmapFromMemCache(friendId) != null);
        ((CheckBox) user(users, "friend").findViewById(R.id.checkBox)).performClick();
        AssignmentScreen.fill(add.get(), "Water plants", "All of them", "Tea", "20");
        screen.save(add, true);
        assertEquals(Collections.singletonList("Water plants"), screen.rowNames());
        // The author's screen is closed before switching, so nothing of it keeps working against
        // the database that use() moves away.
        screen.close();

        use("friend");
        AssignmentScreen friend = new AssignmentScreen();
        // The refresh pulls the new assignment from the server; awaitSync waits until that
        // exchange is done.
        shadowOf(friend.main.get()).clickMenuItem(R.id.refresh);
        friend.awaitSync();
        assertEquals(Collections.singletonList("Water plants"), friend.rowNames());
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // use() cleared all notices on the switch, so the notice with id 101 here was raised by
        // this refresh.
        assertEquals(app.getString(R.string.newAssignment),
                shadowOf(notices).getNotification(101).extras.getString("android.title"));
        // Each positive answer moves the assignment one state further, and each is synced before
        // the next tap so the server sees both states in order.
        friend.tap("Water plants", DialogInterface.BUTTON_POSITIVE); // start
        friend.awaitSync();
        friend.tap("Water plants", DialogInterface.BUTTON_POSITIVE); // complete
        friend.awaitSync();
        friend.close();

        use("author");
        AssignmentScreen again = new AssignmentScreen();
        again.menu("Water plants", 0); // Status, Edit, Delete
        // The status screen starts only after an exchange, so the test waits for the started
        // intent instead of reading it at once.
        Net.await("the status screen", () -> shadowOf(again.main.get()).peekNextStartedActivity() != null);
        Intent status = shadowOf(again.main.get()).getNextStartedActivity();
        assertEquals(StatusUserListActivity.class.getName(), status.getComponent().getClassName());
        // Robolectric only records started activities, so the captured intent is built into a
        // StatusUserListActivity by hand.
        ActivityController<StatusUserListActivity> statusScreen = Robolectric.buildActivity(StatusUserListActivity.class, status).setup();
        Screens.idle();
        ListView states = (ListView) statusScreen.get().findViewById(R.id.userList);
        // The author is listed as a participant who never started, while the friend's completed
        // state came through the server.
        assertEquals(app.getString(R.string.stateNotStarted), state(states, "author"));
        assertEquals(app.getString(R.string.stateCompleted), state(states, "friend"));
        ImageView avatar = (ImageView) user(states, "friend").findViewById(R.id.image);
        // assertSame shows the status row uses the same bitmap object that is held in the author's
        // memory cache.
        assertSame(author.getBitmapFromMemCache(friendId), ((BitmapDrawable) avatar.getDrawable()).getBitmap());
        statusScreen.pause().stop().destroy();

        again.menu("Water plants", 1);
        // openAdd gets the edit intent this time, so the form loads the saved assignment.
        add = again.openAdd(shadowOf(again.main.get()).getNextStartedActivity());
        EditText name = (EditText) add.get().findViewById(R.id.assignmentName);
        ListView chosen = (ListView) add.get().findViewById(R.id.userList);
        // The form fills in asynchronously, so the name is awaited before the text and the
        // friend's checkbox are read.
        Net.await("the assignment in the form", () -> name.getText().toString().equals("Water plants"));
        assertEquals("All of them", ((EditText) add.get().findViewById(R.id.assignmentText)).getText().toString());
        assertTrue(((CheckBox) user(chosen, "friend").findViewById(R.id.checkBox)).isChecked());
        name.setText("Water the plants");
        again.save(add, true);
        assertEquals(Collections.singletonList("Water the plants"), again.rowNames());

        // The delete item asks for confirmation; its positive button starts the deletion, and the
        // list empties once it is done.
        again.menu("Water the plants", 2);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Net.await("the deletion", () -> again.rowNames().isEmpty());
        again.close();

        use("friend");
        AssignmentScreen last = new AssignmentScreen();
        // The friend's database was set aside during the edit and delete, so the old name still
        // shows until the refresh brings the deletion.
        assertEquals(Collections.singletonList("Water plants"), last.rowNames());
        shadowOf(last.main.get()).clickMenuItem(R.id.refresh);
        Net.await("the friend's deletion", () -> last.rowNames().isEmpty());
        last.close();
    }

    /**
     * Puts the named device's database in place (a fresh install the first time), clears the
     * notices and binds its NetService. The device before it must have had all its answers.
     */
    private NetService use(String name) throws InterruptedException {
        // A device's files are those whose names start with rlrpg.db, and they sit in the folder
        // that holds that database path.
        File databases = app.getDatabasePath("rlrpg.db").getParentFile();
        // The current device's files go into a subfolder named after it, leaving the folder
        // without a database.
        if (device != null) {
            move(databases, new File(databases, device));
        }
        device = name;
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A known device gets its files back and its earlier service rebound, so its login and
        // data survive the switch.
        if (devices.containsKey(name)) {
            move(new File(databases, name), databases);
            Host.bind(new Intent(app, NetService.class), devices.get(name));
        } else {
            // An unknown device starts the app on an empty database; the wait for one client more
            // than the known devices (2 for the second device) ensures its service is connected
            // before it is stored.
            net.startApp();
            Net.await("the new device's connection", () -> net.server.clients() == devices.size() + 1);
            devices.put(name, Net.service());
        }
        return devices.get(name);
    }

    /**
     * Only rlrpg.db files move, so the per-device subfolders stay put; each rename is asserted
     * because a failed move would mix two devices' data.
     */
    private static void move(File from, File to) {
        to.mkdirs();
        for (File file : from.listFiles((dir, fileName) -> fileName.startsWith("rlrpg.db"))) {
            assertTrue(file.renameTo(new File(to, file.getName())));
        }
    }

    /** Registers as LoginFragment does; the answer logs the device in. Returns the user's id. */
    private int register(NetService service, String name) throws InterruptedException {
        // The reply arrives asynchronously and logs the device in, so the id is polled from the
        // config until it is no longer 0.
        service.send(RlrpgProto.RegisterMessage.newBuilder().setName(name).setPassword("secret").build());
        Net.await("the login of " + name, () -> userId() != 0);
        return userId();
    }

    private int userId() {
        // A new access is opened and closed for each read, so the poll sees what the service wrote
        // and no connection is held across use()'s file moves.
        DataBaseAccessImpl db = new DataBaseAccessImpl(app);
        int id = db.getConfig().getUserId();
        db.close();
        return id;
    }

    /**
     * Only rows the list has laid out are its children, so a row scrolled off screen is not found.
     */
    private static View user(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no user " + name);
    }

    private static String state(ListView list, String name) {
        return ((TextView) user(list, name).findViewById(R.id.state)).getText().toString();
    }

    /**
     * An 8 by 6 RGB image encoded as PNG, which the app can decode into an avatar bitmap.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
