/*
 * Tests the level home-screen widget through Robolectric's AppWidgetManager shadow. The first test
 * walks the configuration activity: the task preference starts TaskChooserActivity for a result,
 * the checked ids land in default shared preferences under a key suffixed with the widget id, and
 * two colour dialogs then set what the widget draws once added. The second seeds that preference
 * by hand, creates the widget, and stands in for the launcher by backing the widget's list with
 * QuickWidgetService's rows and clicking one, then checks the experience, coins, history and
 * achievement the tap yields and the redrawn level.
 */
package ru.allaro.rlrpg.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.History;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.fragment.TaskChooserActivity;
import ru.allaro.rlrpg.app.widget.LevelWidget;
import ru.allaro.rlrpg.app.widget.LevelWidgetConfigureActivity;
import ru.allaro.rlrpg.app.widget.QuickWidgetService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LevelWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * createWidget and getViewFor on this shadow build and render widgets without a launcher.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Test
    public void configureChoosesTasksAndColours() {
        int widgetId = widgets.createWidget(LevelWidget.class, R.layout.level_widget);
        Intent launch = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        LevelWidgetConfigureActivity configure =
                Robolectric.buildActivity(LevelWidgetConfigureActivity.class, launch).setup().get();
        Screens.idle();

        Screens.tapPreference(configure, "widget_task_list");
        // The preference tap must start the chooser for a result; the test builds that chooser
        // from the same intent.
        ShadowActivity.IntentForResult started = shadowOf(configure).getNextStartedActivityForResult();
        assertEquals(TaskChooserActivity.class.getName(), started.intent.getComponent().getClassName());
        TaskChooserActivity chooser = Robolectric.buildActivity(TaskChooserActivity.class, started.intent).setup().get();
        ListView tasks = (ListView) chooser.findViewById(R.id.taskList);
        // The chooser lists group rows (textGroup) and task rows (textChild); its first row is the
        // Communication group.
        assertEquals("Communication", Ui.text(tasks.getChildAt(0), R.id.textGroup));
        check(tasks, "Meet friends");
        check(tasks, "Call relatives");
        // Leaving with Home is what returns RESULT_OK and stores the checked task ids as strings.
        shadowOf(chooser).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(new HashSet<>(Arrays.asList("13", "14")), PreferenceManager.getDefaultSharedPreferences(app)
                .getStringSet("widget_task_list" + widgetId, null));
        // The chooser's result is handed back by hand, after which the preference summary must
        // name the chosen tasks.
        shadowOf(configure).receiveResult(started.intent, Activity.RESULT_OK, null);
        String summary = fragment(configure).findPreference("widget_task_list").getSummary().toString();
        assertTrue(summary, summary.contains("Meet friends") && summary.contains("Call relatives"));

        // Colours are typed as #AARRGGBB codes: the font colour ends up on the widget's level text
        // and the background colour is kept as an int preference.
        chooseColour(configure, "fontColor", "#FF112233");
        chooseColour(configure, "backgroundColor", "#FF445566");
        shadowOf(configure).clickMenuItem(R.id.action_add_widget);

        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        // The result intent must carry the widget id back, as a widget configuration result does.
        assertEquals(widgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(0xFF112233, ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.level)).getCurrentTextColor());
        assertEquals(0xFF445566, PreferenceManager.getDefaultSharedPreferences(app).getInt("backgroundColor" + widgetId, 0));
    }

    @Test
    public void showsMainLevelAndChosenTasksAndATapAddsExperience() {
        DataBaseAccess db = new DataBaseAccessImpl(app);
        Ui.setExp(2, 90);
        Ui.setExp(Skill.MAIN_SKILL_ID, 990);
        // The task list is stored before the widget exists, under the key for id 1, which the next
        // assertion confirms the widget receives.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("widget_task_list1", new HashSet<>(Arrays.asList("3"))).apply();
        int widgetId = widgets.createWidget(LevelWidget.class, R.layout.level_widget);
        assertEquals(1, widgetId);
        View widget = widgets.getViewFor(widgetId);
        // With the main skill at 990 the widget shows level 1 and 10 XP left, so level 2 begins at
        // 1000.
        assertEquals("Level 1", Ui.text(widget, R.id.level));
        assertEquals("10 XP to the next level", Ui.text(widget, R.id.expToNext));

        // The launcher's part: the list rows come from QuickWidgetService, and a tap on one sends
        // the widget's click template filled in by the row.
        final RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(QuickWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // A RemoteViewsFactory is created before its rows are read, as a launcher would do.
        rows.onCreate();
        ListView list = (ListView) widget.findViewById(R.id.stack_view);
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return rows.getCount();
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews item = rows.getViewAt(position);
                // Marking the item a collection child makes its click fill in the widget's click
                // template, as rows in a launcher's list do.
                item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return item.apply(parent.getContext(), parent);
            }
        });
        // Measure and layout at 500 by 500 make the ListView create its child rows, which it has
        // none of before layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 500);
        assertEquals(1, list.getChildCount());
        assertEquals("Gym workout", Ui.text(list.getChildAt(0), R.id.name));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Screens.idle();

        // Gym workout gives 50: Strength 90 to 140 and level 2, main skill 990 to 1040, coins up
        // 60 from 1000, one history row for task 3, achievement 1 unlocked, and a redrawn widget
        // at level 2.
        assertEquals(140, db.getSkill(2).getExp());
        assertEquals(2, db.getSkill(2).getLevel());
        assertEquals(1040, db.getMainSkill().getExp());
        assertEquals(1000 + 10 + 50, db.getConfig().getCoins());
        List<History> history = db.getHistoryList();
        assertEquals(1, history.size());
        assertEquals(3, history.get(0).getTaskId());
        assertEquals(Integer.valueOf(50), history.get(0).getValue());
        assertTrue(db.getAchievement(1).isUnlocked());
        assertEquals("Level 2", Ui.text(widgets.getViewFor(widgetId), R.id.level));
        db.close();
    }

    private static PreferenceFragment fragment(Activity activity) {
        // The preference screen is the fragment held in frame_container.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static void chooseColour(Activity activity, String key, String code) {
        Screens.tapPreference(activity, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The colour dialog's text field is found by type: the first EditText in a depth-first
        // walk of its window.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    private static void check(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Group rows lack textChild and are skipped; only rows laid out as children are
            // searched, so a task scrolled out of view counts as not shown.
            if (row.findViewById(R.id.textChild) != null && name.equals(Ui.text(row, R.id.textChild))) {
                ((CheckBox) row.findViewById(R.id.checkBox)).setChecked(true);
                return;
            }
        }
        throw new AssertionError(name + " not shown");
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: returns the view itself if it matches, else the first matching descendant,
        // or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
