/*
 * Shows completed-task history entries in a list and lets the user undo them one at a time (tap)
 * or as a multi-selection (long press). Undoing an entry deletes its database row and subtracts
 * its experience from the main skill. Entries linked to an assignment instead mark that assignment
 * not completed. Other entries also lose the experience from their own skill and raise their
 * task's achievement counters. Achievements are then re-locked where the lowered level or raised
 * counter no longer meets them, and the level widget is asked to redraw. historyList is shared by
 * the adapter, the dialogs and the background deletion task, so it is changed in place rather than
 * replaced.
 */
package ru.allaro.rlrpg.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.adapter.HistoryAdapter;
import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Achievement;
import ru.allaro.rlrpg.app.domain.Assignment;
import ru.allaro.rlrpg.app.domain.History;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.widget.LevelWidget;

public class HistoryFragment extends Fragment {
    private ListView lvMain;
    /**
     * Loaded once in onCreateView and handed to the adapter by reference, so removals and in-place
     * refills made here show up after notifyDataSetChanged().
     */
    private List<History> historyList;
    private static final int IDM_DELETE = 2;
    /**
     * Used only as a busy indicator: the pull gesture stays disabled except while
     * setRefreshing(true) is showing the spinner.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private HistoryAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        // The database handle is opened just for the initial load and closed before any view work
        // starts.
        DataBaseAccess dataBaseAccess = new DataBaseAccessImpl(getActivity());
        historyList = dataBaseAccess.getHistoryList();
        dataBaseAccess.close();

        lvMain = rootView.findViewById(R.id.historyListView);
        // In multiple-modal mode a long press starts an action mode handled by ModeCallback, while
        // a plain tap still reaches the item click listener below.
        lvMain.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        lvMain.setMultiChoiceModeListener(new ModeCallback());
        adapter = new HistoryAdapter(getActivity(), R.layout.history_layout, historyList);
        lvMain.setAdapter(adapter);
        registerForContextMenu(lvMain);

        swipeRefreshLayout = rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setEnabled(false);
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // position indexes historyList directly, which matches the rows because the
                // adapter holds the same list object.
                final History history = historyList.get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                RelativeLayout dialogView = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                        R.layout.history_extended_layout, null);

                builder.setView(dialogView);
                ((TextView)dialogView.findViewById(R.id.name)).setText(history.getTaskName());
                ((TextView)dialogView.findViewById(R.id.date)).setText(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(history.getDate()));

                builder.setCancelable(true)
                        .setNegativeButton(getString(R.string.back),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setPositiveButton(getString(R.string.didntDo),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Confirming here opens a second dialog; nothing is
                                        // deleted until that one is confirmed too.
                                        showDeleteHistory(history);
                                    }
                                });
                builder.create().show();
            }
        });
        return rootView;
    }

    public void setRefreshing(boolean flag){
        // The null check covers calls made before onCreateView has found the layout, in which case
        // nothing happens.
        if(swipeRefreshLayout != null){
            swipeRefreshLayout.setEnabled(flag);
            swipeRefreshLayout.setRefreshing(flag);
        }
    }

    public void showDeleteHistory(final History history){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.deleting))
                .setMessage(getString(R.string.rUsure, history.getTaskName()))
                .setCancelable(true)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(R.string.delete,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                DataBaseAccess dataBaseAccess = new DataBaseAccessImpl(getActivity());
                                // The row is deleted and the item removed from the list before the
                                // experience is worked out, so the list updates even though the
                                // skill work follows.
                                dataBaseAccess.deleteHistory(history.getId());
                                // List.remove(Object) drops the first element equal to history,
                                // the same object the tap took from this list.
                                historyList.remove(history);
                                adapter.notifyDataSetChanged();
                                int value =0;
                                // The entry's stored value wins; only when it is null is the
                                // task's current experience used. For example, a null value on a
                                // task worth 20 exp subtracts 20.
                                if(history.getValue() != null){
                                    value = history.getValue();
                                }else{
                                    value = dataBaseAccess.getTask(history.getTaskId()).getExp();
                                }

                                Skill skill = dataBaseAccess.getMainSkill();
                                skill.addExp(-value);
                                // Each lock check runs after the exp is subtracted, so it sees
                                // the lowered level.
                                checkLockAchievementsSkill(dataBaseAccess, skill);
                                // The skill is saved only after the lock check, which reads the
                                // level from this in-memory object rather than the database.
                                dataBaseAccess.updateSkill(skill);

                                // An assignment-linked entry only reopens the assignment; its own
                                // skill and the task achievements are left untouched on this path.
                                if(history.getAssignmentId() != 0){
                                    Assignment assignment = dataBaseAccess.getAssignment(history.getAssignmentId());
                                    assignment.setCompleted(false);
                                    dataBaseAccess.updateAssignment(assignment);
                                }else {
                                    checkLockAchievementsTask(dataBaseAccess, history.getTaskId());

                                    // The local variable is reused for the entry's own skill once
                                    // the main skill has been saved.
                                    skill = dataBaseAccess.getSkill(history.getSkillId());
                                    skill.addExp(-value);
                                    checkLockAchievementsSkill(dataBaseAccess, skill);
                                    dataBaseAccess.updateSkill(skill);
                                }


                                dataBaseAccess.close();

                                // getActivity() is read here, when the button is clicked.
                                updateWidget(getActivity());
                            }
                        });
        builder.create().show();
    }

    /**
     * Refreshes every placed LevelWidget in two steps: it tells the collection behind
     * R.id.stack_view that its data changed, then broadcasts ACTION_APPWIDGET_UPDATE carrying all
     * instance ids so the provider redraws them. With no widget placed the id array is empty.
     */
    public void updateWidget(Activity activity){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);

        appWidgetManager.notifyAppWidgetViewDataChanged(
                appWidgetManager.getAppWidgetIds(new ComponentName(activity.getPackageName(), LevelWidget.class.getName())),
                R.id.stack_view);
        Intent intent = new Intent(activity, LevelWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(activity.getApplication()).getAppWidgetIds(new ComponentName(activity.getApplication(), LevelWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids);
        activity.sendBroadcast(intent);
    }

    /**
     * Each undone completion raises the achievement value by one, which counts remaining
     * completions. Any unlocked achievement whose value becomes positive is locked again. Task id
     * 0 (an inactivity entry) has no task, and 0 is what the achievements not tied to a task hold.
     */
    public void checkLockAchievementsTask(DataBaseAccess dataBaseAccess, int taskId){
        if(taskId == 0) return;
        List<Achievement> achievementList = dataBaseAccess.getAllAchievementForTask(taskId);
        for(Achievement achievement : achievementList){
            achievement.setValue(achievement.getValue() + 1);
            if(achievement.isUnlocked()){
                if(achievement.getValue() > 0){
                    achievement.setUnlocked(false);
                }
            }
            // Written back for every achievement, since the counter changed even when the lock
            // state did not.
            dataBaseAccess.updateAchievement(achievement);
        }
    }

    /**
     * Locks each unlocked achievement of the skill whose value + 1 exceeds the skill's current
     * in-memory level, and writes back only those. For example, an achievement with value 4 stays
     * unlocked at level 5 (5 > 5 is false) and is locked at level 4 (5 > 4). Nothing is ever
     * unlocked here.
     */
    public void checkLockAchievementsSkill(DataBaseAccess dataBaseAccess, Skill skill){
        List<Achievement> achievementList = dataBaseAccess.getAllAchievementForSkill(skill.getId());
        for(Achievement achievement : achievementList){
            if(achievement.isUnlocked()){
                if(achievement.getValue() + 1 > skill.getLevel()){
                    achievement.setUnlocked(false);
                    dataBaseAccess.updateAchievement(achievement);
                }
            }
        }
    }

    /*Для мультивыбора*/
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {
        /**
         * Decides what the next select-all press does; reset when the action mode starts, so the
         * first press checks every row.
         */
        private boolean allSelected;
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater menuInflater = getActivity().getMenuInflater();
            menuInflater.inflate(R.menu.menu_history_select, menu);
            actionMode.setTitle(getString(R.string.selectItems));
            allSelected = false;
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                              boolean checked) {
            // The check is mirrored onto the History object because the background deletion reads
            // isCheck() from historyList, not from the ListView.
            historyList.get(position).setCheck(checked);
            // Просто для того чтобы показать выбранное количество
            switch (lvMain.getCheckedItemCount()) {
                case 0:
                    mode.setSubtitle(null);
                    break;
                case 1:
                    mode.setSubtitle(getString(R.string.oneItemSelected));
                    break;
                default:
                    // For example, three checked rows show the numItemSelected string formatted
                    // with 3.
                    mode.setSubtitle(getString(R.string.numItemSelected, lvMain.getCheckedItemCount()));
                    break;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Можно, например, отключить некоторые элементы меню, в зависимости от выбора
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
            // Здесь обработка нажатий на пункты меню
            switch (menuItem.getItemId()) {
                // Select-all toggles: it checks every row when allSelected is false and unchecks
                // them all otherwise. Each setItemChecked call passes through
                // onItemCheckedStateChanged, which keeps the History flags and subtitle in step.
                case R.id.selectAll:
                    for(int i = 0; i < historyList.size(); i++){
                        lvMain.setItemChecked(i,!allSelected);
                    }
                    allSelected = !allSelected;
                    break;
                // Any menu item other than select-all is handled as a delete of the checked rows,
                // after confirmation.
                default:

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.deleting))
                            .setMessage(getString(R.string.rUsure,getString(R.string.selectedHistory)))
                            .setCancelable(true)
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    })
                            .setPositiveButton(R.string.delete,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Taken here on the UI thread: getActivity() is null
                                            // once the fragment is detached during the work.
                                            final Activity activity = getActivity();
                                            // onPreExecute and onPostExecute run on the UI thread
                                            // and doInBackground on a worker thread, so the
                                            // database work runs off the UI thread.
                                            final AsyncTask<Void, Void, List<History>> task = new AsyncTask<Void, Void, List<History>>(){
                                                @Override
                                                protected void onPreExecute() {
                                                    super.onPreExecute();
                                                    setRefreshing(true);
                                                }

                                                @Override
                                                protected List<History> doInBackground(Void... voids) {
                                                    DataBaseAccess dataBaseAccess = new DataBaseAccessImpl(activity);
                                                    // Caches each skill the first time an entry names
                                                    // it, so several entries of one skill subtract from
                                                    // one object, which is saved once after the loop.
                                                    Map<Integer, Skill> skillMap = new HashMap<>();
                                                    Skill mainSkill = dataBaseAccess.getMainSkill();
                                                    for(History history:historyList){
                                                        if(history.isCheck()){
                                                            dataBaseAccess.deleteHistory(history.getId());
                                                            // An id of -1 marks the entry as deleted; the second
                                                            // pass below uses it to collect the surviving
                                                            // entries.
                                                            history.setId(-1);
                                                            int value =0;
                                                            if(history.getValue() != null){
                                                                value = history.getValue();
                                                            }else{
                                                                value = dataBaseAccess.getTask(history.getTaskId()).getExp();
                                                            }

                                                            Skill skill = skillMap.get(history.getSkillId());
                                                            // The skill is fetched and cached even for
                                                            // assignment entries, whose exp is not subtracted
                                                            // from it, so such a skill is saved unchanged later.
                                                            if(skill == null){
                                                                skill = dataBaseAccess.getSkill(history.getSkillId());
                                                                skillMap.put(skill.getId(), skill);
                                                            }
                                                            // The main skill loses the exp of every checked
                                                            // entry, assignment-linked or not, as in the
                                                            // single-delete path.
                                                            mainSkill.addExp(-value);
                                                            if(history.getAssignmentId() != 0){
                                                                Assignment assignment = dataBaseAccess.getAssignment(history.getAssignmentId());
                                                                assignment.setCompleted(false);
                                                                dataBaseAccess.updateAssignment(assignment);
                                                            }else{
                                                                skill.addExp(-value);
                                                                checkLockAchievementsTask(dataBaseAccess, history.getTaskId());


                                                            }
                                                        }

                                                    }
                                                    // Here the lock checks run after all the
                                                    // subtractions.
                                                    for(Skill skill:skillMap.values()){
                                                        // Each skill is saved before its check. For example,
                                                        // two entries of 10 and 15 exp on one skill lower it
                                                        // by 25 before its achievements are checked once.
                                                        dataBaseAccess.updateSkill(skill);
                                                        checkLockAchievementsSkill(dataBaseAccess, skill);
                                                    }
                                                    dataBaseAccess.updateSkill(mainSkill);
                                                    checkLockAchievementsSkill(dataBaseAccess, mainSkill);

                                                    // Survivors go into a new list here, and the
                                                    // UI-thread onPostExecute copies them into
                                                    // historyList.
                                                    List<History> list = new ArrayList<History>();

                                                    for(History history:historyList){
                                                        if(history.getId() != -1){
                                                            list.add(history);
                                                        }
                                                    }
                                                    dataBaseAccess.close();
                                                    updateWidget(activity);
                                                    return list;
                                                }

                                                @Override
                                                protected void onPostExecute(List<History> list) {
                                                    super.onPostExecute(list);
                                                    // Clearing the checks of every row before the list
                                                    // shrinks also fires onItemCheckedStateChanged, which
                                                    // resets the selection subtitle and ends the action
                                                    // mode once none is left.
                                                    for(int i = 0; i < historyList.size(); i++){
                                                        lvMain.setItemChecked(i, false);
                                                    }
                                                    // The shared list is replaced in place, here on the
                                                    // UI thread, so that the adapter keeps the same
                                                    // reference.
                                                    historyList.clear();
                                                    historyList.addAll(list);
                                                    adapter.notifyDataSetChanged();
                                                    // Hides the spinner and disables the pull gesture
                                                    // again once the list shows the result.
                                                    setRefreshing(false);
                                                }
                                            };
                                            task.execute();

                                        }
                                    });
                    builder.create().show();

            }

            // true marks the menu click as handled for both the select-all and the delete branch.
            return true;
        }

        /**
         * Performs the same widget refresh as the fragment's updateWidget; this copy is the one
         * the background task calls.
         */
        public void updateWidget(Activity activity){
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);

            appWidgetManager.notifyAppWidgetViewDataChanged(
                    appWidgetManager.getAppWidgetIds(new ComponentName(activity.getPackageName(), LevelWidget.class.getName())),
                    R.id.stack_view);
            Intent intent = new Intent(activity, LevelWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] ids = AppWidgetManager.getInstance(activity.getApplication()).getAppWidgetIds(new ComponentName(activity.getApplication(), LevelWidget.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids);
            activity.sendBroadcast(intent);
        }

        /**
         * Nothing is reset on exit; allSelected is reset in onCreateActionMode instead.
         */
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {

        }
    }
}
