/*
 * Preference screen for one widget, identified by the widgetId argument. onCreate shows the chosen
 * tasks as the summary of the task list entry and copies both colour picker values into keys
 * suffixed with the widget id, which LevelWidget.updateAppWidget reads. Tapping the task list
 * opens TaskChooserActivity, and its result rebuilds the summary from the per-widget string set.
 * Each colour change replaces this fragment with a fresh one through update().
 */
package ru.allaro.rlrpg.app.widget;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rarepebble.colorpicker.ColorPreference;

import java.util.HashSet;
import java.util.Set;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Task;
import ru.allaro.rlrpg.app.fragment.TaskChooserActivity;

public class LevelWidgetConfigureFragment extends PreferenceFragment {

    /**
     * The task list preference entry; a local set of the same name in onCreate shadows it, hence
     * this.taskList below.
     */
    Preference taskList;

    private int mAppWidgetId;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_widget);
        // The widgetId argument is set by LevelWidgetConfigureActivity and by update(); a missing
        // key reads as 0.
        mAppWidgetId = getArguments().getInt("widgetId");

        taskList = findPreference("widget_task_list");
        taskList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), TaskChooserActivity.class);
                intent.putExtra("widgetId", mAppWidgetId);
                // The result returns to onActivityResult below, which rebuilds the summary
                // whatever the request code or status.
                startActivityForResult(intent, 1);
                return true;
            }
        });

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Task ids are stored as strings in a per-widget set, and a missing set reads as empty.
        Set<String> taskList = sharedPref.getStringSet("widget_task_list" + mAppWidgetId, new HashSet<String>());

        DataBaseAccess dbAccess = new DataBaseAccessImpl(getActivity());
        StringBuilder taskListStringBuilder = new StringBuilder();
        for (String t : taskList) {
            // Each entry is parsed as an integer id and looked up, so the names follow the set's
            // iteration order, which a set does not fix.
            int taskId = Integer.parseInt(t);
            Task task = dbAccess.getTask(taskId);
            taskListStringBuilder.append(task.getName());
            taskListStringBuilder.append(", ");
        }
        if (taskListStringBuilder.length()>0) {
            // Deletes the comma of the final separator, so "A, B, " becomes "A, B " with its
            // trailing space.
            taskListStringBuilder.delete(taskListStringBuilder.length()-2, taskListStringBuilder.length()-1);
        }
        dbAccess.close();
        CharSequence summary = taskListStringBuilder;
        if(summary.length() == 0) {
            summary = getString(R.string.empty_task_list);
        }
        this.taskList.setSummary(summary);



        final ColorPreference fontColorPreference = (ColorPreference) findPreference("fontColor");
        // Copied at once so the widget has colours even if the pickers are never touched.
        sharedPref.edit().putInt("fontColor" + mAppWidgetId, fontColorPreference.getColor()).apply();
        fontColorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ColorPreference fontColorPreference = (ColorPreference) findPreference("fontColor");
                // The picker is read again after the change, and update() then recreates the
                // fragment so onCreate copies the values afresh.
                sharedPref.edit().putInt("fontColor" + mAppWidgetId, fontColorPreference.getColor()).apply();
                update();
                return true;
            }
        });

        final ColorPreference backgroundColorPreference = (ColorPreference) findPreference("backgroundColor");
        sharedPref.edit().putInt("backgroundColor" + mAppWidgetId, backgroundColorPreference.getColor()).apply();
        backgroundColorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ColorPreference backgroundColorPreference = (ColorPreference) findPreference("backgroundColor");
                sharedPref.edit().putInt("backgroundColor" + mAppWidgetId, backgroundColorPreference.getColor()).apply();
                update();
                return true;
            }
        });
    }

    /**
     * Replacing the fragment with a new instance carrying the same widget id reruns onCreate,
     * refreshing the summary and the colour copies.
     */
    public void update() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = new LevelWidgetConfigureFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("widgetId", mAppWidgetId);
        fragment.setArguments(bundle);

        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Log.w("widget_task_list", "widget_task_list" + mAppWidgetId);
        Set<String> taskList = sharedPref.getStringSet("widget_task_list" + mAppWidgetId, new HashSet<String>());
        Log.w("taskList", taskList.toString());

        DataBaseAccess dbAccess = new DataBaseAccessImpl(getActivity());
        StringBuilder taskListStringBuilder = new StringBuilder();
        for (String t : taskList) {
            int taskId = Integer.parseInt(t);
            Task task = dbAccess.getTask(taskId);
            taskListStringBuilder.append(task.getName());
            taskListStringBuilder.append(", ");
        }
        if (taskListStringBuilder.length()>0) {
            // Same trimming as in onCreate; an empty set shows the empty_task_list text instead.
            taskListStringBuilder.delete(taskListStringBuilder.length()-2, taskListStringBuilder.length()-1);
        } else {
            taskListStringBuilder.append(getString(R.string.empty_task_list));
        }
        dbAccess.close();
        this.taskList.setSummary(taskListStringBuilder);
    }
}
