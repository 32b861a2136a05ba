/*
 * Renders the level home-screen widget and turns taps on its task list into progress.
 * updateAppWidget builds the views from the main skill, the per-widget colours kept in default
 * shared preferences and a remote adapter served by QuickWidgetService, then pushes them through
 * AppWidgetManager. A tap arrives in onReceive as ACTION_ON_CLICK with a task id. The work is then
 * posted to a Handler, which updates achievements, skills, coins and history through one
 * DataBaseAccessImpl and closes it before onUpdate redraws every LevelWidget instance.
 */
package ru.allaro.rlrpg.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Achievement;
import ru.allaro.rlrpg.app.domain.Computing;
import ru.allaro.rlrpg.app.domain.Config;
import ru.allaro.rlrpg.app.domain.History;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.domain.Task;

/**
 * AppWidgetProvider for the level widget.
 * The widget shows the main skill level and a list of tasks that can be completed with a click.
 */
public class LevelWidget extends AppWidgetProvider {

    /**
     * This action defines that a task was clicked.
     */
    static final String ACTION_ON_CLICK = "ru.allaro.rlrpg.app.widget.itemonclick";
    /**
     * Intent extra keys; TASK_ID is read back in onReceive, where a missing value yields -1 and
     * the click is ignored.
     */
    static final String ITEM_POSITION = "item_position";
    static final String TASK_ID = "task_id";

    /**
     * Hold the arguments of the latest onUpdate call and are overwritten on each update.
     */
    int[] ids;
    AppWidgetManager appWidgetManager;
    /**
     * Called when a widget is added or needs to be updated.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ids = appWidgetIds;
        this.appWidgetManager = appWidgetManager;

        // Each widget id is rebuilt independently, so an empty array updates nothing.
        for (int i = 0; i < appWidgetIds.length; i++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    /**
     * Called when a widget is removed.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Clears the stored title of every removed widget, keyed by its id.
        for (int appWidgetId : appWidgetIds) {
            LevelWidgetConfigureActivity.deleteTitlePref(context, appWidgetId);
        }
    }

    /**
     * The template carries only ACTION_ON_CLICK, so the task id that onReceive reads must come
     * from each list item's fill-in intent, which the framework merges into this template. Request
     * code 0 with FLAG_UPDATE_CURRENT means all widgets share and refresh one PendingIntent.
     */
    public static void setListClick(RemoteViews rv, Context context, int appWidgetId) {
        Intent onClickIntent = new Intent(context, LevelWidget.class);
        onClickIntent.setAction(ACTION_ON_CLICK);
        PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0, onClickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setPendingIntentTemplate(R.id.stack_view, onClickPendingIntent);
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        // Instantiate RemoteViews for updating the widget views
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.level_widget);
        // Attached before the adapter so taps on any list item are routed back to this provider.
        setListClick(rv, context, appWidgetId);

        DataBaseAccess dbAccess = new DataBaseAccessImpl(context);

        // The widget header always shows the main skill, never the skill of a particular task.
        Skill skill = dbAccess.getMainSkill();
        rv.setTextViewText(R.id.level, context.getString(R.string.level, skill.getLevel()));
        // Experience is divided by 10 before it is compared with the level thresholds from
        // Computing.
        double exp = skill.getExp() / Skill.MAIN_SKILL_EXP_FACTOR;

        double expCurLvl = Computing.get().getExpForLevel(skill.getLevel());
        double expNextLvl = Computing.get().getExpForLevel(skill.getLevel() + 1);

        // Progress is the share of the current level's span already covered: exp 150 between
        // thresholds 100 and 200 gives 50. With no experience the bar keeps its layout value.
        if(exp>0) {
            rv.setProgressBar(R.id.progressBar, 100,
                    (int) (100.0 * ((exp - expCurLvl) / (expNextLvl - expCurLvl))), false);
        }
        // Level 100 is treated as the cap and shows the max-level text instead of a remaining
        // amount.
        if(skill.getLevel()==100) {
            rv.setTextViewText(R.id.expToNext, context.getString(R.string.max_level));
        }else {
            // The remainder is rounded on the divided scale and multiplied back by 10, so a next
            // threshold of 200 and exp 150 display 500.
            rv.setTextViewText(R.id.expToNext, context.getString(R.string.exp_to_next,
                    String.valueOf(Math.round(expNextLvl - exp) * Skill.MAIN_SKILL_EXP_FACTOR)));
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Colours come from per-widget keys written by the configure fragment; an unset key gives
        // 0.
        rv.setTextColor(R.id.expToNext, sharedPref.getInt("fontColor"+appWidgetId, 0));
        rv.setTextColor(R.id.level, sharedPref.getInt("fontColor"+appWidgetId, 0));
        rv.setInt(R.id.stack_view, "setBackgroundColor", sharedPref.getInt("backgroundColor"+appWidgetId, 0));

        Intent intent = new Intent(context, QuickWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // When intents are compared, the extras are ignored, so we need to embed the extras
        // into the data so that extras will not be ignored.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        // The list contents come from QuickWidgetService, and the empty view is shown while its
        // adapter has no items.
        rv.setRemoteAdapter(R.id.stack_view, intent);
        rv.setEmptyView(R.id.stack_view, R.id.empty_view);

        appWidgetManager.updateAppWidget(appWidgetId, rv);
        // The database is closed only after all reads for this widget are done.
        dbAccess.close();
    }

    /**
     * Handles clicks on tasks: the task's experience is added to its skill and to the
     * main skill, achievements, coins and history are updated and the widgets are refreshed.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Every broadcast goes through the base class first, which dispatches widget update and
        // delete broadcasts to onUpdate and the other callbacks.
        super.onReceive(context, intent);
        // If intent action is ACTION_ON_CLICK, this means the user clicked a task
        Log.w("onReceive", "QuickTaskWidget");
        if (intent.getAction().equalsIgnoreCase(ACTION_ON_CLICK)) {
            final int id = intent.getIntExtra(TASK_ID, -1);
            if(id!=-1) {
                // The work is posted to the current looper, so it runs after onReceive has
                // returned, still on the same thread.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        DataBaseAccess dbAccess = new DataBaseAccessImpl(context);
                        // Task achievements are counted before the experience is applied, so they
                        // react to the completion itself.
                        checkAchievementsTask(context, dbAccess, id);
                        Task task = dbAccess.getTask(id);
                        Skill skill = dbAccess.getSkill(task.getSkillId());
                        int skillLevel = skill.getLevel();
                        // addExp returns the amount actually added, which is reused for the main
                        // skill and the history entry so all three agree.
                        int addedExp = skill.addExp(task.getExp());
                        checkAchievementsSkill(context, dbAccess, skill);
                        Config config = dbAccess.getConfig();
                        // coins already granted for the task's skill, kept for the main skill update
                        int skillCoins = 0;

                        // Each gained level of the task's skill is worth 10 coins; going from
                        // level 3 to level 5 gives 20.
                        if (skill.getLevel() > skillLevel) {
                            skillCoins = (skill.getLevel() - skillLevel) * 10;
                            dbAccess.updateCoins(config.getCoins() + skillCoins);
                            Toast.makeText(context.getApplicationContext(),
                                    context.getString(R.string.skill_level_reached,
                                            skill.getName(), skill.getLevel()), Toast.LENGTH_SHORT).show();
                        }

                        Skill mainSkill = dbAccess.getMainSkill();
                        int mainLevel = mainSkill.getLevel();
                        // The main skill receives the same added experience, so it advances with
                        // task completions of every skill.
                        mainSkill.addExp(addedExp);
                        checkAchievementsSkill(context, dbAccess, mainSkill);
                        if (mainSkill.getLevel() > mainLevel) {
                            // config still holds the coins read before the first update, so
                            // skillCoins is added again to keep them. With 100 coins, skill 3→5
                            // and main 10→11, the stored total is 100+20+50=170.
                            dbAccess.updateCoins(config.getCoins() + skillCoins + (mainSkill.getLevel() - mainLevel) * 50);
                            Toast.makeText(context.getApplicationContext(),
                                    context.getString(R.string.level_reached, mainSkill.getLevel()), Toast.LENGTH_SHORT).show();
                        }
                        // Both skills are written only after all level checks. The history entry
                        // records the experience actually added, stamped with the current time.
                        dbAccess.updateSkill(mainSkill);

                        dbAccess.updateSkill(skill);
                        History history = new History();
                        history.setSkillId(skill.getId());
                        history.setTaskId(task.getId());
                        history.setDate(new Date());
                        history.setValue(addedExp);
                        dbAccess.addHistory(history);

                        dbAccess.close();

                        // A task id was found, so the extras exist here and every LevelWidget
                        // instance is refreshed to show the new level.
                        if (intent.getExtras() != null) {
                            AppWidgetManager manager = AppWidgetManager.getInstance(context);
                            int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context.getPackageName(), LevelWidget.class.getName()));
                            onUpdate(context, manager, appWidgetIds);
                        }
                    }
                });
            }
        }
    }

    /**
     * Each achievement tied to the task works as a countdown: its value drops by one per
     * completion and unlocks at zero or below, so a value of 3 needs three completions. Every
     * linked achievement is written back.
     */
    public void checkAchievementsTask(Context context, DataBaseAccess dbAccess, int taskId) {
        List<Achievement> achievements = dbAccess.getAchievementForTask(taskId);
        for(Achievement item: achievements) {
            item.setValue(item.getValue() - 1);
            if(item.getValue()<=0) {
                item.setUnlocked(true);
                Toast.makeText(context, context.getString(R.string.achievement_unlocked, item.getName()), Toast.LENGTH_SHORT).show();
            }
            dbAccess.updateAchievement(item);
        }
    }

    /**
     * An achievement tied to the skill unlocks once the level exceeds its value, so value 4
     * unlocks at level 5. Every linked achievement is written back even when nothing changed.
     */
    public void checkAchievementsSkill(Context context, DataBaseAccess dbAccess, Skill skill) {
        List<Achievement> achievements = dbAccess.getAchievementForSkill(skill.getId());
        for(Achievement item: achievements) {
            if(item.getValue()+1<=skill.getLevel()) {
                item.setUnlocked(true);
                Toast.makeText(context.getApplicationContext(),
                        context.getString(R.string.achievement_unlocked, item.getName()), Toast.LENGTH_SHORT).show();
            }
            dbAccess.updateAchievement(item);
        }
    }

    /**
     * Called when the first widget is created.
     */
    @Override
    public void onEnabled(Context context) {

    }

    /**
     * Called when the last widget is deleted.
     */
    @Override
    public void onDisabled(Context context) {

    }
}
