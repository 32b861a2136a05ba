/*
 * Shows the locally stored assignments in a list and lets the user act on them: a tap opens a
 * dialog to start, decline or complete an assignment, and a long press offers status, edit and
 * delete. Each change is written through a DataBaseAccessImpl that is opened and closed per
 * action. When the NetService binding is live, the change is followed by a sync request, and a
 * progress view appears on the refresh menu item. The list reloads from the database on a
 * sync-complete broadcast or when a started activity returns "update_assignment". The service is
 * bound in onStart and unbound in onStop, and the broadcast receivers are registered in onCreate
 * and removed in onDestroy.
 */
package ru.allaro.rlrpg.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ru.allaro.rlrpg.app.AccountActivity;
import ru.allaro.rlrpg.app.AddAssignmentActivity;
import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.StatusUserListActivity;
import ru.allaro.rlrpg.app.adapter.AssignmentAdapter;
import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Achievement;
import ru.allaro.rlrpg.app.domain.Assignment;
import ru.allaro.rlrpg.app.domain.Config;
import ru.allaro.rlrpg.app.domain.History;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.net.NetService;
import ru.allaro.rlrpg.app.net.ProtoMessageHandler;
import ru.allaro.rlrpg.app.protobuf.RlrpgProto;
import ru.allaro.rlrpg.app.util.ContextMenuRecyclerView;
import ru.allaro.rlrpg.app.util.ItemClickSupport;
import ru.allaro.rlrpg.app.widget.LevelWidget;

public class AssignmentsFragment extends Fragment {

    /**
     * Action string that deleteReciever filters on; it is public so other components can address
     * broadcasts to this fragment.
     */
    public static final String ASSIGNMENT_STRING = "AssignmentsMessageReceiver";
    /**
     * Ids of the three context menu entries, added in onCreateContextMenu and matched in
     * onContextItemSelected.
     */
    private static final int IDM_STATUS = 1;
    private static final int IDM_EDIT = 2;
    private static final int IDM_DELETE = 3;
    /**
     * The same list object is handed to the adapter, so reloads clear and refill it in place and
     * then call notifyDataSetChanged instead of assigning a new list.
     */
    private List<Assignment> assignmentList;
    private AssignmentAdapter assignmentAdapter;
    /**
     * Read once in onCreateView; onCreateContextMenu compares its user id with each author id,
     * while onContextItemSelected reads a fresh config.
     */
    private Config config;
    /**
     * True only between onResume and onPause; showReciever opens the status list only while this
     * is set.
     */
    private boolean isFront;
    /**
     * Guards every mService call; it is set and cleared only by the ServiceConnection callbacks,
     * so it stays false until onServiceConnected has run.
     */
    private boolean mBound;
    private NetService mService;
    /**
     * Null until onCreateOptionsMenu runs, and setRefreshing does nothing while it is null.
     */
    private MenuItem refreshMenuItem;

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so that a status-list broadcast arriving while the fragment is paused does not
        // launch an activity.
        isFront = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isFront = true;
    }

    @Override
    public void onStart() {
        // Binds on the application context; onStop must unbind on the same context for the unbind
        // to match this bind.
        Context context = getActivity().getApplication();
        Intent intent = new Intent(context, NetService.class);
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinds only if onServiceConnected has fired; mBound is also false after
        // onServiceDisconnected.
        if (mBound) {
            getActivity().getApplication().unbindService(mConnection);
            mBound = false;
        }
    }


    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast requires NetService to hand back its LocalBinder, which gives direct access
            // to the service object.
            NetService.LocalBinder binder = (NetService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing both fields makes later sync and send calls skip until the service
            // reconnects.
            mBound = false;
            mService = null;
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_assignment, container, false);
        // Assignments and config are read and the list is sorted before the adapter is created, so
        // the first draw is already ordered.
        DataBaseAccess db = new DataBaseAccessImpl(getActivity());
        assignmentList = db.getAssignmentsList();
        config = db.getConfig();

        resortList();
        db.close();
        ContextMenuRecyclerView assignmentsListView = rootView.findViewById(R.id.assignmentsListView);
        assignmentAdapter = new AssignmentAdapter(getActivity(), R.layout.assignment_layout, assignmentList);

        assignmentsListView.setAdapter(assignmentAdapter);
        assignmentsListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Long presses on the list then reach onCreateContextMenu, which takes the item position
        // from the RecyclerContextMenuInfo.
        registerForContextMenu(assignmentsListView);
        ItemClickSupport.addTo(assignmentsListView)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        // A position of -1 cannot index the list, so the click is ignored.
                        if (position == -1) {
                            return;
                        }
                        final Assignment assignment = assignmentList.get(position);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(assignment.getName());
                        StringBuilder message = new StringBuilder();
                        message.append(assignment.getText());
                        // A reward that is null or holds the literal text "null" adds no reward
                        // line.
                        if (assignment.getReward() != null && !assignment.getReward().equals("null")) {
                            message.append("\n");
                            message.append(getActivity().getString(R.string.rewardText));
                            message.append(" ");
                            message.append(assignment.getReward());
                        }
                        // The author line also needs a non-empty name; null, "null" and "" are all
                        // skipped.
                        if (assignment.getAuthorName() != null
                                && !assignment.getAuthorName().equals("null")
                                && !assignment.getAuthorName().equals("")) {
                            message.append("\n");
                            message.append(getActivity().getString(R.string.author));
                            message.append(": ");
                            message.append(assignment.getAuthorName());
                        }
                        builder.setMessage(message);
                        // The dialog depends on state: unstarted offers cancel, decline and start;
                        // started but not completed offers back, decline and complete; completed
                        // offers only back.
                        if (!assignment.getStarted()) {
                            builder.setCancelable(true).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).setNeutralButton(R.string.decline, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining marks the assignment completed and removes it from
                                    // the list instead of re-sorting it, then stores it and syncs.
                                    assignment.setCompleted(true);
                                    assignment.setUpdate(true);
                                    assignmentList.remove(assignment);
                                    assignmentAdapter.notifyDataSetChanged();
                                    DataBaseAccess db = new DataBaseAccessImpl(getActivity());
                                    db.updateAssignment(assignment);
                                    db.close();
                                    dialog.cancel();
                                    // The sync is only sent while bound; otherwise the change
                                    // stays in the local database and no progress view appears.
                                    if (mBound) {
                                        mService.sendSync();
                                        setRefreshing(true);
                                    }
                                }
                            }).setPositiveButton(R.string.assignment_start, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // A started assignment stays in the list, and resortList moves
                                    // it behind the unstarted ones.
                                    assignment.setStarted(true);
                                    assignment.setUpdate(true);

                                    resortList();
                                    assignmentAdapter.notifyDataSetChanged();
                                    // The database write is skipped when the fragment has no
                                    // activity, because DataBaseAccessImpl needs it as a context.
                                    if (getActivity() != null) {
                                        DataBaseAccess db = new DataBaseAccessImpl(getActivity());
                                        db.updateAssignment(assignment);
                                        db.close();
                                        dialog.cancel();
                                        if (mBound) {
                                            mService.sendSync();
                                            setRefreshing(true);
                                        }
                                    }
                                }
                            });
                        } else if (!assignment.getCompleted()) {
                            builder.setCancelable(true).setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).setNeutralButton(R.string.decline, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining a started assignment also clears started, so it is
                                    // stored as completed and not started.
                                    assignment.setCompleted(true);
                                    assignment.setStarted(false);
                                    assignment.setUpdate(true);
                                    assignmentList.remove(assignment);
                                    assignmentAdapter.notifyDataSetChanged();
                                    DataBaseAccess db = new DataBaseAccessImpl(getActivity());
                                    db.updateAssignment(assignment);
                                    db.close();
                                    dialog.cancel();
                                    if (mBound) {
                                        mService.sendSync();
                                        setRefreshing(true);
                                    }
                                }
                            }).setPositiveButton(R.string.assignment_complete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Completing runs every step on one database handle: re-sort,
                                    // add coins, add main-skill exp, unlock achievements, save the
                                    // assignment, show a toast, add history, then close the handle
                                    // and refresh the widget and sync.
                                    assignment.setCompleted(true);
                                    assignment.setUpdate(true);
                                    resortList();
                                    assignmentAdapter.notifyDataSetChanged();
                                    DataBaseAccess db = new DataBaseAccessImpl(getActivity());
                                    Config config = db.getConfig();
                                    // Coins come from a fresh config: with 50 stored and a reward
                                    // of 10, updateCoins writes 60.
                                    config.setCoins(config.getCoins() + assignment.getRewardCoins());
                                    db.updateCoins(config.getCoins());
                                    Skill main = db.getMainSkill();
                                    main.addExp(assignment.getRewardExp());
                                    db.updateSkill(main);
                                    checkAchievementsAssignment(db, assignment);
                                    db.updateAssignment(assignment);
                                    StringBuilder message = new StringBuilder();
                                    message.append(getString(R.string.assignmentCompleted));
                                    // A text reward takes priority; the coin amount appears only
                                    // when no text reward exists and the coins are above zero,
                                    // otherwise the toast shows just the completion text.
                                    if (assignment.getReward() != null && !assignment.getReward().equals("null")) {
                                        message.append("\n");
                                        message.append(getActivity().getString(R.string.rewardText));
                                        message.append(": ");
                                        message.append(assignment.getReward());
                                    } else if (assignment.getRewardCoins() > 0) {
                                        message.append("\n");
                                        message.append(getString(R.string.reward, assignment.getRewardCoins()));
                                    }

                                    Toast.makeText(getActivity(), message.toString(), Toast.LENGTH_SHORT).show();
                                    // The history entry credits the main skill with the reward exp
                                    // for this assignment, with task id 0 and the current time.
                                    History record = new History();
                                    record.setSkillId(main.getId());
                                    record.setTaskId(0);
                                    record.setAssignmentId(assignment.getId());
                                    record.setDate(new Date());
                                    record.setValue(assignment.getRewardExp());
                                    db.addHistory(record);
                                    db.close();
                                    // The widget is refreshed because the main skill's exp and the
                                    // coins have just changed.
                                    updateWidget(getActivity());
                                    if (mBound) {
                                        mService.sendSync();
                                        setRefreshing(true);
                                    }
                                }
                            });
                        } else {
                            builder.setCancelable(true).setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                        }
                        builder.create().show();
                    }
                });
        // Both this button and the edit menu entry use request code 1; onActivityResult ignores
        // the code and reacts only to the "update_assignment" extra.
        FloatingActionButton fabEdit = rootView.findViewById(R.id.fab);
        fabEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), AddAssignmentActivity.class);
                startActivityForResult(i, 1);
            }
        });
        return rootView;
    }

    /**
     * Replaces the refresh item's action view with a progress layout while a request is pending;
     * the sync-complete and status-list receivers switch it back.
     */
    private void setRefreshing(boolean isRefreshing) {

        if (refreshMenuItem == null) {
            return;
        }
        if (isRefreshing) {
            refreshMenuItem.setActionView(R.layout.actionbar_refresh_progress);
        } else {
            refreshMenuItem.setActionView(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which is where refreshMenuItem is captured.
        setHasOptionsMenu(true);
        // The receivers are registered on the activity here and unregistered in onDestroy, so they
        // stay active while the fragment is stopped; each one acts on the "type" extra.
        IntentFilter userFilter = new IntentFilter(AccountActivity.USER_STRING_ACTIVITY);
        getActivity().registerReceiver(activityReceiver, userFilter);
        IntentFilter deleteFilter = new IntentFilter(ASSIGNMENT_STRING);
        getActivity().registerReceiver(deleteReciever, deleteFilter);
        IntentFilter showFilter = new IntentFilter(AddAssignmentActivity.ADD_ASSIGNMENT_STRING_ACTIVITY);
        getActivity().registerReceiver(showReciever, showFilter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only looks up the item and inflates nothing, so the refresh item must come from the
        // host's menu; if it is absent the field stays null.
        refreshMenuItem = menu.findItem(R.id.refresh);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result carrying "update_assignment" true reloads the list from the database, whether
        // it came from the add/edit screen or the status list.
        if (data == null) {
            return;
        }
        if (data.getBooleanExtra("update_assignment", false)) {
            DataBaseAccess db = new DataBaseAccessImpl(getActivity());
            assignmentList.clear();
            assignmentList.addAll(db.getAssignmentsList());

            resortList();
            db.close();
            assignmentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(activityReceiver);
        getActivity().unregisterReceiver(deleteReciever);
        getActivity().unregisterReceiver(showReciever);
    }

    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A missing "type" extra reads as 0, which matches none of the handled types.
            int type = intent.getIntExtra("type", 0);
            // After a sync the whole list is re-read and re-sorted, and the progress view is
            // cleared.
            if (type == ProtoMessageHandler.SYNC_COMPLETE) {
                DataBaseAccess db = new DataBaseAccessImpl(getActivity());
                assignmentList.clear();
                assignmentList.addAll(db.getAssignmentsList());
                resortList();
                db.close();
                assignmentAdapter.notifyDataSetChanged();
                setRefreshing(false);
            }
        }
    };
    private BroadcastReceiver deleteReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", 0);
            // An assignment was deleted on the server.
            if (type == ProtoMessageHandler.REMOVE_ASSIGNMENT_COMPLETE) {
                // The list is not changed here; the sync's completion broadcast reaches
                // activityReceiver, which reloads it.
                if (mBound) {
                    mService.sendSync();
                }
            }
        }
    };

    private BroadcastReceiver showReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w("assignmentFragment", "showReciever");
            int type = intent.getIntExtra("type", 0);
            // The assignment's status list arrived.
            if (type == ProtoMessageHandler.SHOW_EDIT_ASSIGNMENT && isFront) {
                // Passes the serializable "message" extra on unchanged, and opens the status list
                // with request code 1 so its result goes through onActivityResult.
                Intent i = new Intent(getActivity(), StatusUserListActivity.class);
                i.putExtra("message", intent.getSerializableExtra("message"));
                startActivityForResult(i, 1);
                setRefreshing(false);
            }
        }
    };

    /**
     * Sorts in place, and callers must notify the adapter afterwards. Not completed comes before
     * completed, not started before started, and names break ties. For example, completed A,
     * unstarted C and started B sort to C, B, A.
     */
    public void resortList() {
        Collections.sort(assignmentList, new Comparator<Assignment>() {
            @Override
            public int compare(Assignment lhs, Assignment rhs) {
                if (lhs.getCompleted() && !rhs.getCompleted()) {
                    return 1;
                }
                if (rhs.getCompleted() && !lhs.getCompleted()) {
                    return -1;
                }
                if (lhs.getStarted() && !rhs.getStarted()) {
                    return 1;
                }
                if (rhs.getStarted() && !lhs.getStarted()) {
                    return -1;
                }
                return lhs.getName().compareTo(rhs.getName());
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) menuInfo;
        // info.position indexes assignmentList directly, which relies on the adapter showing the
        // list in the same order.
        Assignment assignment = assignmentList.get(info.position);
        // Status is offered only for non-public assignments that have a non-zero author id.
        if (!assignment.getIsPublic() && assignment.getAuthorId() != null && !assignment.getAuthorId().equals(0)) {
            menu.add(0, IDM_STATUS, 0, getString(R.string.status));
        }

        // Edit and delete appear only when the author id equals the user id in the config read at
        // view creation.
        if (assignment.getAuthorId().equals(config.getUserId())) {
            menu.add(0, IDM_EDIT, 0, getString(R.string.edit));
            menu.add(0, IDM_DELETE, 0, getString(R.string.delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
        final int index = info.position;
        Assignment assignment;
        DataBaseAccess db;
        Intent i;

        switch (item.getItemId()) {
            case IDM_EDIT:
                assignment = assignmentList.get(index);
                db = new DataBaseAccessImpl(getActivity());
                // Edit is refused with a toast when the assignment is public or belongs to another
                // non-zero author; author id 0 passes, as does the current user's own id.
                if (assignment.getIsPublic() || (assignment.getAuthorId() != 0 && !assignment.getAuthorId().equals(db.getConfig().getUserId()))) {
                    Toast.makeText(getActivity(), "У вас нет прав на редактирование этого задания", Toast.LENGTH_SHORT).show();
                    db.close();
                    return true;
                }
                i = new Intent(getActivity(), AddAssignmentActivity.class);
                // The assignment goes to the edit screen as an extra, and the saved result comes
                // back through onActivityResult.
                i.putExtra("assignment", assignment);
                startActivityForResult(i, 1);
                db.close();
                return true;
            case IDM_DELETE: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.deleting))
                        .setMessage(getString(R.string.rUsure, assignmentList.get(index).getName()))
                        .setCancelable(true)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                DataBaseAccess db = new DataBaseAccessImpl(getActivity());
                                // The index was captured when the menu item was chosen, and the
                                // assignment is read from the list again when delete is confirmed.
                                Assignment assignment = assignmentList.get(index);
                                // Own non-public assignments are deleted by sending a
                                // DeleteAssignmentRequest, which happens only while bound, and the
                                // list changes only after the later sync. All others are deleted
                                // locally at once, removed from the list, and the widget is
                                // refreshed.
                                if (!assignment.getIsPublic() && assignment.getAuthorId() != 0 && assignment.getAuthorId().equals(db.getConfig().getUserId())) {
                                    if (mBound) {
                                        RlrpgProto.DeleteAssignmentRequest.Builder builder = RlrpgProto.DeleteAssignmentRequest.newBuilder();
                                        builder.setAssignmentId(assignment.getId());
                                        mService.send(builder.build());
                                        setRefreshing(true);
                                    }
                                } else {
                                    db.deleteAssignment(assignment.getId());
                                    assignmentList.remove(index);
                                    assignmentAdapter.notifyDataSetChanged();
                                    updateWidget(getActivity());
                                }
                                db.close();
                            }
                        });
                builder.create().show();
                return true;
            }
            case IDM_STATUS:
                if (mBound) {
                    // Sends an AssignmentRequest for the chosen id; showReciever opens the status
                    // list when a SHOW_EDIT_ASSIGNMENT broadcast arrives.
                    RlrpgProto.AssignmentRequest.Builder builder = RlrpgProto.AssignmentRequest.newBuilder();
                    builder.setAssignmentId(assignmentList.get(index).getId());
                    mService.send(builder.build());
                    setRefreshing(true);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Unlocks every achievement tied to this assignment id, with a toast for each one, and saves
     * it through the caller's database handle; the caller opens and closes that handle.
     */
    public void checkAchievementsAssignment(DataBaseAccess db, Assignment assignment) {
        List<Achievement> achievements = db.getAchievementForJob(assignment.getId());
        for (Achievement achievement : achievements) {
            achievement.setUnlocked(true);
            Toast.makeText(getActivity(), getString(R.string.achievement_unlocked, achievement.getName()), Toast.LENGTH_SHORT).show();
            db.updateAchievement(achievement);
        }
    }

    /**
     * Works in two steps: it marks the stack_view data changed for all LevelWidget instances, then
     * broadcasts APPWIDGET_UPDATE with the widget ids so the provider redraws them. The ids are
     * looked up once by package name and once through the application context.
     */
    public void updateWidget(Activity context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName widget = new ComponentName(context.getPackageName(), LevelWidget.class.getName());

        int[] ids = appWidgetManager.getAppWidgetIds(widget);
        appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.stack_view);

        Intent widgetUpdateIntent = new Intent(context, LevelWidget.class);
        widgetUpdateIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");

        int[] widgetIdArray = AppWidgetManager.getInstance(context.getApplication()).getAppWidgetIds(new ComponentName(context.getApplication(), LevelWidget.class));   //get current widget ids
        widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIdArray);

        context.sendBroadcast(widgetUpdateIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                // A manual refresh syncs only while bound; the progress view stays up until the
                // SYNC_COMPLETE broadcast clears it.
                if (mBound) {
                    mService.sendSync();
                    setRefreshing(true);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
