/*
 * A background service that runs three repeating jobs from timers whose next run times are stored
 * in Config. The notice job warns about one random skill left unused for three days. The
 * skill-check job takes experience from skills unused for four days and gives it to the main
 * skill. The sync job asks the bound NetService to sync every hour. The notice and skill-check
 * jobs post their work to handlers; each then stores its next date, clears its own timer and calls
 * onCreate again, which re-arms only the cleared timer. From API 26 the service runs in the
 * foreground.
 */
package ru.allaro.rlrpg.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Config;
import ru.allaro.rlrpg.app.domain.History;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.net.NetService;

public class BootService extends Service {
    /**
     * How long a skill may go without a history entry before a notice names it; also the gap
     * between notice runs.
     */
    public static final long OUTDATED_WARN_INTERVAL = 3 * 24 * 60 * 60 * 1000L;
    /**
     * How long a skill may go without a history entry before it starts losing experience.
     */
    public static final long OUTDATED_COMP_INTERVAL = 4 * 24 * 60 * 60 * 1000L;
    public static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * The sync job's period, which is one hour.
     */
    public static final long SYNC_PERIOD = 60 * 60 * 1000L;
    /**
     * The app's one notice channel, from API 26: this service's notices and the foreground notices
     * of this service and NetService.
     */
    public static final String CHANNEL_ID = "notices";
    private Config config;
    private Random random;
    /**
     * Created with the service, so these handlers post to the service's main thread; the timer
     * jobs use them to move database work off the Timer threads.
     */
    private Handler noticeHandler = new Handler();
    private Handler skillCheckHandler = new Handler();
    /**
     * These three are null until first scheduled. onCreate creates a timer only when its field is
     * null, and this is how the jobs reschedule themselves without duplicating the others.
     */
    private Timer skillCheckTimer = null;
    private Timer syncTimer = null;
    private Timer noticeTimer = null;
    private boolean mBound;

    private NetService mService;

    @Override
    public void onCreate() {
        DataBaseAccess access = new DataBaseAccessImpl(this);
        config = access.getConfig();
        if (noticeTimer == null) {
            noticeTimer = new Timer();
            // A stored date still in the future is kept, so a restart does not fire the job early;
            // an overdue date runs the job right away.
            if (new Date().before(config.getNoticeTimerDate())) {
                noticeTimer.schedule(new NoticeTimerTask(), config.getNoticeTimerDate());
            } else {
                noticeTimer.schedule(new NoticeTimerTask(), 0l);
            }
        }
        if (skillCheckTimer == null) {
            skillCheckTimer = new Timer();
            if (new Date().before(config.getSkillCheckTimerDate())) {
                skillCheckTimer.schedule(new SkillCheckTimerTask(), config.getSkillCheckTimerDate());
            } else {
                skillCheckTimer.schedule(new SkillCheckTimerTask(), 10);
            }
        }
        if (syncTimer == null) {
            syncTimer = new Timer();
            // The first sync runs immediately; it is skipped when NetService is not yet bound.
            syncTimer.scheduleAtFixedRate(new AssignmentSyncTimerTask(), 0L, SYNC_PERIOD);
        }
        random = new Random(new Date().getTime());
        access.close();
        Intent intent = new Intent(getApplication(), NetService.class);
        // Binding through the application context lets the connection outlive any one component;
        // mBound and mService are set only once the connection callback fires.
        getApplication().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // From API 26 a started background service must go foreground or it is stopped by the
        // system; its notice needs a channel and an icon there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The fixed notice id identifies this service's foreground notice.
            this.startForeground(556, foregroundNotice(this));
        }
    }

    /**
     * The foreground notice of this service and NetService, on the app's one channel (API 26 on).
     */
    public static Notification foregroundNotice(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.notice_small_icon).build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any pending runs of the three jobs stop; their stored dates in Config stay, so the next
        // onCreate resumes from them.
        noticeTimer.cancel();
        skillCheckTimer.cancel();
        syncTimer.cancel();
        if (mBound) {
            getApplication().unbindService(mConnection);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Each run picks one outdated skill and posts a notice about it, then schedules itself again
     * OUTDATED_WARN_INTERVAL later.
     */
    class NoticeTimerTask extends TimerTask {

        @Override
        public void run() {
            noticeHandler.post(new Runnable() {
                public void run() {
                    Log.w("NOTICE CHECK!!!!", "");
                    DataBaseAccess access = new DataBaseAccessImpl(BootService.this);
                    config = access.getConfig();
                    List<Skill> skillList = access.getSkillList();
                    List<Skill> outdatedSkillList = new ArrayList<Skill>();
                    for (Skill skill : skillList) {
                        History history = access.getLastHistory(skill.getId());
                        // A skill with no history is never counted as outdated.
                        if (history != null && (new Date().getTime() - history.getDate().getTime() > OUTDATED_WARN_INTERVAL)) {
                            outdatedSkillList.add(skill);
                        }
                    }
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // The "allNotice" preference defaults to on; the rescheduling below happens
                    // whether or not a notice is shown.
                    boolean isNotice = sharedPreferences.getBoolean("allNotice", true);
                    if (outdatedSkillList.size() > 0 && isNotice == true) {
                        // Math.abs handles a negative remainder. For example, nextInt() of -7 with
                        // 3 skills gives -1, so index 1 is used.
                        Skill skill = outdatedSkillList.get(Math.abs(random.nextInt() % outdatedSkillList.size()));
                        createNotification(skill);
                    }
                    config.setNoticeTimerDate(new Date(new Date().getTime() + OUTDATED_WARN_INTERVAL));
                    access.updateConfig(config);
                    access.close();
                    // Clearing the field before calling onCreate makes onCreate create and arm a
                    // fresh notice timer at the date just stored.
                    noticeTimer = null;
                    BootService.this.onCreate();
                }
            });
        }

        void createNotification(Skill skill) {
            Intent notificationIntent = new Intent(BootService.this, MainScreenActivity.class);
            notificationIntent
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isNotification", true);
            bundle.putInt("skillId", skill.getId());
            notificationIntent.putExtras(bundle);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
            // extras with the newest skill.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    BootService.this, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);


            Notification.Builder builder = new Notification.Builder(BootService.this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId(CHANNEL_ID);
            Resources res = getResources();
            builder.setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.notice_small_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                    .setAutoCancel(true)
                    .setContentTitle(getString(R.string.notice))
                    .setContentText(getString(R.string.notice_warn, skill.getName()));
            Notification n = builder.getNotification();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed id 100 means a new warning replaces the previous one instead of adding
            // another.
            notificationManager.notify(100, n);
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            NetService.LocalBinder binder = (NetService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
            mService = null;
        }
    };

    /**
     * Runs once a day. For every skill with experience above 0 whose last history entry is more
     * than four days old, it moves experience to the main skill and logs the change as a history
     * entry.
     */
    class SkillCheckTimerTask extends TimerTask {

        @Override
        public void run() {
            skillCheckHandler.post(new Runnable() {
                public void run() {
                    Log.d("skill", "check");
                    DataBaseAccess access = new DataBaseAccessImpl(BootService.this);
                    List<Skill> skillList = access.getSkillList();
                    Skill mainSkill = access.getMainSkill();
                    for (Skill skill : skillList) {
                        History history = access.getLastHistory(skill.getId());
                        if (skill.getExp() > 0 && (history != null) && (new Date().getTime() - history.getDate().getTime() > OUTDATED_COMP_INTERVAL)) {
                            // Whole days since the last entry, rounded down.
                            long daysSkip = (new Date().getTime() - history.getDate().getTime()) / DAY;
                            Log.d("skill decrease period", skill.getName() + " " + daysSkip);
                            // Example: a daysSkip of 5 gives 5/50*10+1 = 2, so 2 points are taken;
                            // 4 days give 1.8, truncated to 1; 10 days give 3.
                            int change = (int) (daysSkip / 50.0 * 10.0 + 1.0);
                            // The amount addExp returns, not the requested change, is what the
                            // main skill receives and what the history records.
                            int decrease = skill.addExp(-change);
                            mainSkill.addExp(decrease);

                            History rec = new History();
                            rec.setSkillId(skill.getId());
                            rec.setDate(new Date());
                            rec.setValue(decrease);
                            access.addHistory(rec);
                            Log.d("skill decrease", skill.getName() + " " + change);
                            // Both skills are written on each iteration, so the main skill's
                            // running total is saved after every transfer.
                            access.updateSkill(skill);
                            access.updateSkill(mainSkill);
                        }
                    }
                    config = access.getConfig();
                    // The next check is one day from now, which is stored so it survives a
                    // restart.
                    BootService.this.config.setSkillCheckTimerDate(new Date(new Date().getTime() + DAY));
                    Log.w("CREATE TIMER Check", BootService.this.config.getSkillCheckTimerDate().toString());
                    access.updateConfig(BootService.this.config);
                    access.close();
                    skillCheckTimer = null;
                    BootService.this.onCreate();
                }
            });
        }

    }

    /**
     * Runs on the Timer's own thread, without a handler; it does nothing until the NetService
     * connection has arrived.
     */
    private class AssignmentSyncTimerTask extends TimerTask {

        @Override
        public void run() {
            Log.d("service", "syncTask");
            if (mBound) {
                mService.sendSync();
            }
        }

    }
}
