/*
 * Supplies the rows of a home-screen collection widget, one per task whose id is saved for this
 * widget instance. Task ids are read as strings from default shared preferences under a key made
 * of "widget_task_list" plus the widget id, looked up in the database, and kept in mWidgetItems.
 * getCount, getViewAt and getItemId all read that list, so onCreate or onDataSetChanged must fill
 * it before they run. Each row shows the task name in the widget's saved font color and a green or
 * red marker, and carries the task id for clicks.
 */
package ru.allaro.rlrpg.app.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Task;

public class TaskRemoteViewFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final int mCount = 10;
    private List<Task> mWidgetItems = new ArrayList<Task>();
    private Context mContext;
    private int mAppWidgetId;

    public TaskRemoteViewFactory(Context context, Intent intent) {
        mContext = context;
        // Falls back to 0 when the launching intent carries no widget id, so the preference keys
        // below then end in 0.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    public void onCreate() {
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(mContext);
        Log.w("widget_task_list","widget_task_list"+mAppWidgetId);
        // A preference string set has no defined order, so row order can differ between loads; an
        // id that is not a whole number makes parseInt throw.
        Set<String> taskList = prefs.getStringSet("widget_task_list"+mAppWidgetId, new HashSet<String>());
        Log.w("taskList",taskList.toString());
        DataBaseAccess dataAccess = new DataBaseAccessImpl(mContext);
        for (String taskId: taskList){
            Task task = dataAccess.getTask(Integer.parseInt(taskId));
            // Ids with no matching task are skipped, so getCount can be smaller than the saved
            // set.
            if (task!=null) mWidgetItems.add(task);
        }
        dataAccess.close();
    }

    // Called on start and when notifyAppWidgetViewDataChanged is called
    public void onDataSetChanged() {
        // Cleared first so a reload replaces the rows that onCreate already added rather than
        // appending to them.
        mWidgetItems.clear();
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(mContext);
        Log.w("widget_task_list","widget_task_list"+mAppWidgetId);
        Set<String> taskList = prefs.getStringSet("widget_task_list"+mAppWidgetId, new HashSet<String>());
        Log.w("taskList",taskList.toString());
        DataBaseAccess dataAccess = new DataBaseAccessImpl(mContext);
        for (String taskId: taskList){
            Task task = dataAccess.getTask(Integer.parseInt(taskId));
            if (task!=null) mWidgetItems.add(task);
        }
        dataAccess.close();
    }

    public void onDestroy() {

    }

    public int getCount() {
        return mWidgetItems.size();
    }

    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                R.layout.task_widget_layout);
        rv.setTextViewText(R.id.name, mWidgetItems.get(position).getName());
        // The color is stored per widget id; when none is saved, 0 is used.
        rv.setTextColor(R.id.name,PreferenceManager.getDefaultSharedPreferences(mContext).getInt("fontColor" + mAppWidgetId, 0));
        // Only exp above zero counts as positive, so a task with 0 exp gets the red marker.
        boolean isPositive = mWidgetItems.get(position).getExp()>0;
        rv.setInt(R.id.colorFrame, "setBackgroundResource",
                isPositive ? R.drawable.circle_icon_green : R.drawable.circle_icon_red);

        Intent intent = new Intent();
        intent.putExtra(LevelWidget.TASK_ID, mWidgetItems.get(position).getId());
        // This intent is merged into the click template set on the collection view, adding this
        // row's task id.
        rv.setOnClickFillInIntent(R.id.element, intent);

        return rv;
    }

    public RemoteViews getLoadingView() {
        return null;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public long getItemId(int position) {
        return mWidgetItems.get(position).getId();
    }

    /**
     * True because getItemId returns the task's database id rather than its position.
     */
    public boolean hasStableIds() {
        return true;
    }

}
