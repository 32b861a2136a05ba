/*
 * Drives the boot-time service end to end. Skills get experience and history rows are backdated by
 * set spans, Host.boot returns the running service, and the tests then wait on the database and
 * the notification manager for what it did. The first test follows one boot from the decay of an
 * idle skill, through the notice and the screen it opens, to a sync whose result is read back from
 * the server. The second checks a skill idle too briefly to decay and the timer dates written to
 * the config, and the third covers the receiver's start under background limits. Timer tasks are
 * run at once through reflection instead of waiting on their timers.
 */
package ru.allaro.rlrpg.app;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.List;
import java.util.ArrayList;
import java.util.TimerTask;

import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.History;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.net.NetService;
import ru.allaro.rlrpg.app.net.ProtoMessageHandler;
import ru.allaro.rlrpg.app.protobuf.RlrpgProto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DataBaseAccess db = new DataBaseAccessImpl(app);
    @Rule
    public Net net = new Net();

    @Test
    public void bootNoticesAndDecaysAnIdleSkillAndSyncs() throws Exception {
        Host.start();
        NetService netService = Net.service();
        netService.send(RlrpgProto.RegisterMessage.newBuilder().setName("hero").setPassword("secret").build());
        Net.await("login", () -> db.getConfig().getUserId() != 0);
        Ui.setExp(Skill.MAIN_SKILL_ID, 500);
        Ui.setExp(3, 2);
        done(4, 10 * BootService.DAY);

        Service service = Host.boot();
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both effects are awaited together because the service does its work after Host.boot
        // returns; notification id 100 is where the tests read the idle-skill notice.
        Net.await("notice and decay", () -> shadowOf(notices).getNotification(100) != null && db.getSkill(3).getExp() < 2);

        // 10 idle days: (int) (10 / 50.0 * 10 + 1) = 3 to lose, but only the 2 there are go, to the
        // main skill and a history row.
        assertEquals(0, db.getSkill(3).getExp());
        assertEquals(498, db.getMainSkill().getExp());
        // The newest history row is the decay entry: task id 0 and a negative value mark
        // experience lost rather than earned.
        History decay = db.getHistoryList().get(0);
        assertEquals(3, decay.getSkillId());
        assertEquals(0, decay.getTaskId());
        assertEquals(Integer.valueOf(-2), decay.getValue());

        // The notice must share the foreground notification's channel, and that channel must be
        // registered with the manager, as Android requires from API 26.
        Notification notice = shadowOf(notices).getNotification(100);
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertNotNull(foreground.getSmallIcon());
        assertNotNull(notices.getNotificationChannel(foreground.getChannelId()));
        assertEquals(foreground.getChannelId(), notice.getChannelId());
        // Replays the notice's pending intent as a MainScreenActivity launch, which should answer
        // with a dialog naming the idle skill.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainScreenActivity.class, open).setup();
        Screens.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.notice_warn, "Endurance"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // An hour after boot the sync timer runs its task; the test runs that task at once.
        run(service, "AssignmentSyncTimerTask");
        Net.broadcast("UserActivityReceiver", ProtoMessageHandler.SYNC_COMPLETE);
        // The last sync time is kept in seconds, so it is compared to now in seconds with a minute
        // of slack.
        assertEquals(System.currentTimeMillis() / 1000, db.getConfig().getLastSyncTime(), 60);
        // The server kept the skills the request carried.
        netService.sendAccountDataRequest(db.getConfig().getUserId(), true, false, false);
        RlrpgProto.AccountDataResponse account = (RlrpgProto.AccountDataResponse) Net.broadcast(
                "AccountMessageReceiver", ProtoMessageHandler.ACCOUNT_DATA).getSerializableExtra("message");
        // Names and experience are joined as strings so that a failed assertion prints every skill
        // the server returned.
        List<String> exps = new ArrayList<>();
        for (RlrpgProto.Skill skill : account.getSkillList()) {
            exps.add(skill.getName() + " " + skill.getExp());
        }
        assertTrue(exps.toString(), exps.contains("Character 498") && exps.contains("Endurance 0"));
    }

    @Test
    public void aSkillIdleUnderFourDaysIsNoticedButKeepsItsExperience() throws Exception {
        // Skill 2 was last trained three and a half days ago and skill 3 two days ago; neither
        // loses experience, and only the Strength notice is checked.
        Host.start();
        Ui.setExp(2, 100);
        done(1, 3 * BootService.DAY + BootService.DAY / 2);
        Ui.setExp(3, 100);
        done(4, 2 * BootService.DAY);

        long before = System.currentTimeMillis();
        Service service = Host.boot();
        // Waiting for both timer dates to lie in the future shows the boot pass has finished
        // writing them.
        Net.await("timers", () -> db.getConfig().getNoticeTimerDate().after(new Date())
                && db.getConfig().getSkillCheckTimerDate().after(new Date()));

        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(shadowOf(notices).getNotification(100)).getContentText()
                .toString().contains("Strength"));
        assertEquals(100, db.getSkill(2).getExp());
        assertEquals(100, db.getSkill(3).getExp());
        List<History> history = db.getHistoryList();
        assertEquals(2, history.size());
        // The next notice in three days, the next decay check in one.
        long now = System.currentTimeMillis();
        // Taking each interval back off gives the moment its timer was armed, which must fall
        // between a second before boot and now.
        long notice = db.getConfig().getNoticeTimerDate().getTime() - BootService.OUTDATED_WARN_INTERVAL;
        long check = db.getConfig().getSkillCheckTimerDate().getTime() - BootService.DAY;
        assertTrue(notice >= before - 1000 && notice <= now);
        assertTrue(check >= before - 1000 && check <= now);

        // Signed in after the service read the config: the next daily check keeps the user.
        Net.service().send(RlrpgProto.RegisterMessage.newBuilder().setName("hero").setPassword("secret").build());
        Net.await("login", () -> db.getConfig().getUserId() != 0);
        run(service, "SkillCheckTimerTask");
        Screens.idle();
        assertEquals("hero", db.getConfig().getUserName());
    }

    @Test
    public void bootInTheBackgroundStartsTheServiceInTheForeground() {
        List<Intent> started = new ArrayList<>();
        // From API 26 the system refuses a plain service start from an app in the background.
        new BootCompletedReceiver().onReceive(new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("app is in background");
            }

            @Override
            public ComponentName startForegroundService(Intent service) {
                started.add(service);
                return service.getComponent();
            }
        }, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(BootService.class.getName(), started.get(0).getComponent().getClassName());
    }

    /** Runs one of the service's timer tasks at once, as its timer would. */
    private static void run(Service service, String task) throws Exception {
        // "BootService$" plus the task name names a nested class whose constructor takes the
        // enclosing BootService, so service must be a BootService; setAccessible opens the
        // constructor even when it is not public.
        Constructor<?> constructor = Class.forName(BootService.class.getName() + "$" + task)
                .getDeclaredConstructor(BootService.class);
        constructor.setAccessible(true);
        ((TimerTask) constructor.newInstance(service)).run();
    }

    /** A history row: the task was last done this long ago. */
    private void done(int taskId, long ago) {
        // Copies the task's skill and experience so the row looks like a normal completion; ago is
        // in milliseconds, so multiples of BootService.DAY give whole days.
        History history = new History();
        history.setSkillId(db.getTask(taskId).getSkillId());
        history.setTaskId(taskId);
        history.setDate(new Date(System.currentTimeMillis() - ago));
        history.setValue(db.getTask(taskId).getExp());
        db.addHistory(history);
    }
}
