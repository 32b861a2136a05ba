/*
 * Screen for creating or editing an assignment and choosing which users receive it. It binds to
 * NetService in onStart. Once connected it asks for the current user's account data, and the
 * ACCOUNT_DATA broadcast fills the user list with that user (pre-selected) followed by their
 * friends. When an existing private assignment of the current user is opened, its server copy is
 * requested once the service is bound. That request is resent once after three seconds, and the
 * copy is shown when SHOW_EDIT_ASSIGNMENT arrives, which also checks its recipients in the list.
 * Saving either sends a create/update message and waits for ADD_ASSIGNMENT_COMPLETE, or stores the
 * assignment locally and closes at once.
 */
package ru.allaro.rlrpg.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.allaro.rlrpg.app.adapter.FriendAdapter;
import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Assignment;
import ru.allaro.rlrpg.app.domain.User;
import ru.allaro.rlrpg.app.net.AssignmentConverter;
import ru.allaro.rlrpg.app.net.NetService;
import ru.allaro.rlrpg.app.net.ProtoMessageHandler;
import ru.allaro.rlrpg.app.net.UserConverter;
import ru.allaro.rlrpg.app.protobuf.RlrpgProto;

public class AddAssignmentActivity extends BaseNetworkActivity {
    /**
     * Broadcast action that completeReceiver is registered for in onCreate. Its broadcasts carry
     * an int "type" extra and, in the edit case, a serialized AssignmentResponse under "message".
     */
    public static final String ADD_ASSIGNMENT_STRING_ACTIVITY = "AddAssignmentsMessageReceiver";
    /**
     * Backing list shared with the adapter. It is rebuilt on each ACCOUNT_DATA broadcast with the
     * account owner first, then the friends. It stays empty until that broadcast, and while empty
     * saveAssignment stores locally.
     */
    private List<User> friendList;
    private FriendAdapter adapter;
    private ListView userListView;
    /**
     * Last requested progress state. It is kept so that onCreateOptionsMenu can reapply it when
     * the menu item is created after setRefreshing was already called.
     */
    private boolean refresh;
    /**
     * Assignment passed in the "assignment" extra, or null for a new one. saveAssignment creates
     * it on demand and overwrites its fields from the form.
     */
    private Assignment assignment;
    /**
     * Server copy received with SHOW_EDIT_ASSIGNMENT. Its user entries decide which rows are
     * pre-selected, and saveAssignment reuses them so existing per-user flags are sent back
     * unchanged.
     */
    private RlrpgProto.AssignmentResponse assignmentResponse;
    /**
     * Non-null only while a resend of the assignment request is scheduled; it is cleared when the
     * edit data arrives.
     */
    private Handler handler;
    private NetService mService;
    /**
     * Guards the sends made from onCreate, saveAssignment and resendRequest. It is set in
     * onServiceConnected and cleared in onStop and onServiceDisconnected.
     */
    private boolean mBound;
    /**
     * Set in onCreate when the assignment must be fetched but the service is not bound yet. The
     * ACCOUNT_DATA handler then sends the request, and SHOW_EDIT_ASSIGNMENT clears the flag so
     * later account refreshes do not refetch.
     */
    private boolean sendAssignmentRequest;

    @Override
    public void onStart() {
        // Bound on the application context, so onStop must unbind on that same context with the
        // same mConnection.
        Intent intent = new Intent(getApplication(), NetService.class);
        getApplication().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also before the service has connected: the bind issued in onStart is pending.
        getApplication().unbindService(mConnection);
        mBound = false;
    }

    /**
     * Posted once, 3000 ms after the deferred assignment request, unless SHOW_EDIT_ASSIGNMENT
     * cancels it first. It does not reschedule itself, so each request gets at most one resend.
     */
    private Runnable resendRequest = new Runnable() {
        @Override
        public void run() {
            Log.w("addAssignment", "RESEND");
            // Skips the resend if the service was unbound in the meantime.
            if (mBound) {
                RlrpgProto.AssignmentRequest.Builder builder = RlrpgProto.AssignmentRequest.newBuilder();
                builder.setAssignmentId(assignment.getId());
                mService.send(builder.build());
            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            NetService.LocalBinder binder = (NetService.LocalBinder) service;
            mService = binder.getService();
            // The adapter reads from the service's memory cache, so it is redrawn as soon as the
            // cache is handed over.
            adapter.setmMemoryCache(mService.getmMemoryCache());
            adapter.notifyDataSetChanged();
            mBound = true;
            DataBaseAccess dba = new DataBaseAccessImpl(AddAssignmentActivity.this);
            // Account data is requested only for a stored, non-zero user id. The reply arrives as
            // the ACCOUNT_DATA broadcast, which fills the list and may send the deferred
            // assignment request.
            if (dba.getConfig().getUserId() != null && dba.getConfig().getUserId() != 0) {
                setRefreshing(true);
                mService.sendAccountDataRequest(dba.getConfig().getUserId(), false, true, false);
            }
            dba.close();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
            mService = null;
        }
    };

    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", 0);
            if (type == ProtoMessageHandler.ACCOUNT_DATA) {
                Log.w("addAssignment", "ACCOUNT_DATA");
                // Reveals the users panel only once account data has arrived.
                RelativeLayout usersPanel = findViewById(R.id.usersPanel);
                usersPanel.setVisibility(View.VISIBLE);
                RlrpgProto.AccountDataResponse accountDataResponse = (RlrpgProto.AccountDataResponse) intent.getSerializableExtra("message");
                User user = UserConverter.convert(accountDataResponse.getUser());
                // The account owner is pre-selected and placed first. The list is cleared before
                // refilling so repeated broadcasts do not duplicate users.
                user.setSelected(true);
                friendList.clear();
                friendList.add(user);
                for (RlrpgProto.User friend : accountDataResponse.getFriendList()) {
                    friendList.add(UserConverter.convert(friend));
                }
                adapter.notifyDataSetChanged();
                // Height is recomputed because the row count just changed.
                setListViewHeightBasedOnChildren(userListView);
                // Reapplies selections from assignmentResponse, which may have arrived before this
                // list was rebuilt.
                setChosenUsers();
                setRefreshing(false);
                // Deferred request from onCreate, sent now that the connection exists, with one
                // resend scheduled in case no answer arrives within three seconds.
                if (sendAssignmentRequest && assignment != null) {
                    setRefreshing(true);
                    RlrpgProto.AssignmentRequest.Builder builder = RlrpgProto.AssignmentRequest.newBuilder();
                    builder.setAssignmentId(assignment.getId());
                    mService.send(builder.build());
                    handler = new Handler();
                    handler.postDelayed(resendRequest, 3000L);
                }
            } else if (type == ProtoMessageHandler.CONNECTION_ERROR) {
                setRefreshing(false);
            }
        }
    };

    /**
     * Checks each user whose id appears among the server's assignment users. It only ever selects
     * and never clears, so the owner selected on load stays checked. With the owner plus three
     * friends, and assignment users holding the owner's id and one friend's id, those two rows end
     * up checked. If either list is empty, it only refreshes the adapter.
     */
    private void setChosenUsers() {
        if (friendList != null && friendList.size() > 0) {
            if (assignmentResponse != null && assignmentResponse.getAssignmentUserList().size() > 0) {
                for (User user : friendList) {
                    for (RlrpgProto.AssignmentUser assignmentUser : assignmentResponse.getAssignmentUserList()) {
                        if (assignmentUser.getUserId() == user.getId()) {
                            user.setSelected(true);
                            break;
                        }
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", 0);
            Log.w("addAssignment", "onReceive " + type);
            // The server confirmed the create/update. A sync is requested, the caller gets
            // RESULT_OK with "update_assignment" set, and the screen closes.
            if (type == ProtoMessageHandler.ADD_ASSIGNMENT_COMPLETE) {
                Log.w("addAssignment", "ADD_ASSIGNMENT_COMPLETE");
                mService.sendSync();
                Intent resultIntent = new Intent();
                resultIntent.putExtra("update_assignment", true);
                AddAssignmentActivity.this.setResult(RESULT_OK, resultIntent);
                finish();
            }
            if (type == ProtoMessageHandler.SHOW_EDIT_ASSIGNMENT) {
                Log.w("addAssignment", "SHOW_EDIT_ASSIGNMENT");
                // The answer has arrived, so the pending resend is cancelled.
                if (handler != null) {
                    handler.removeCallbacks(resendRequest);
                    handler = null;
                }
                EditText nameText = findViewById(R.id.assignmentName);
                EditText textText = findViewById(R.id.assignmentText);
                EditText rewardText = findViewById(R.id.rewardText);
                EditText expText = findViewById(R.id.expText);
                assignmentResponse = (RlrpgProto.AssignmentResponse) intent.getSerializableExtra("message");
                nameText.setText(assignmentResponse.getAssignment().getName());
                textText.setText(assignmentResponse.getAssignment().getText());
                rewardText.setText(assignmentResponse.getAssignment().getReward());
                expText.setText(String.valueOf(assignmentResponse.getAssignment().getRewardExp()));
                // Re-enables the fields that onCreate disabled while the server copy was loading.
                nameText.setEnabled(true);
                textText.setEnabled(true);
                rewardText.setEnabled(true);
                expText.setEnabled(true);
                setChosenUsers();
                setRefreshing(false);
                // Later ACCOUNT_DATA broadcasts will no longer refetch the assignment.
                sendAssignmentRequest = false;
            }
        }
    };

    @Override
    public void setRefreshing(boolean flag) {
        // The state is stored before the menu is touched, because the menu may not exist yet;
        // onCreateOptionsMenu calls this again with the stored value. While refreshing, the save
        // action shows a progress layout instead of its icon.
        refresh = flag;
        if (refreshMenuItem == null) {
            return;
        }
        if (refresh) {
            refreshMenuItem.setActionView(R.layout.actionbar_refresh_progress);
        } else {
            refreshMenuItem.setActionView(null);
        }
    }

    /**
     * Save action item, which doubles as the progress indicator; it stays null until
     * onCreateOptionsMenu runs.
     */
    private MenuItem refreshMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_assignment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.divider));
        final Drawable overflowDrawable = toolbar.getOverflowIcon();
        if (overflowDrawable != null) {
            final Drawable wrapped = DrawableCompat.wrap(overflowDrawable);
            DrawableCompat.setTint(wrapped.mutate(), getResources().getColor(R.color.white));
            toolbar.setOverflowIcon(wrapped);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        setTitle(R.string.addAssignment);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Listens on AccountActivity's action, the channel the account data reply arrives on.
        // onDestroy unregisters both receivers.
        IntentFilter filter = new IntentFilter(AccountActivity.ACCOUNT_STRING_ACTIVITY);
        this.registerReceiver(activityReceiver, filter);
        Log.w("addAssignment", "REGISTER");
        IntentFilter filterComplete = new IntentFilter(ADD_ASSIGNMENT_STRING_ACTIVITY);
        this.registerReceiver(completeReceiver, filterComplete);
        Intent intent = getIntent();
        friendList = new ArrayList<>();
        DataBaseAccess dba = new DataBaseAccessImpl(this);
        assignment = (Assignment) intent.getSerializableExtra("assignment");
        adapter = new FriendAdapter(this, R.layout.checked_user_layout, friendList, true);
        userListView = findViewById(R.id.userList);
        userListView.setAdapter(adapter);
        // The list is still empty here; its height is recomputed when ACCOUNT_DATA fills it.
        setListViewHeightBasedOnChildren(userListView);
        invalidateOptionsMenu();
        EditText nameText = findViewById(R.id.assignmentName);
        EditText textText = findViewById(R.id.assignmentText);
        EditText rewardText = findViewById(R.id.rewardText);
        EditText expText = findViewById(R.id.expText);
        if (assignment != null) {
            Log.w("addAssignment", "notNull");
            // Only a private assignment authored by the current user is loaded from the server for
            // editing. Locally stored assignments have author id 0 (set in addLocal) and, like all
            // other cases, are filled straight from the passed object.
            if (assignment.getIsPublic() == false && assignment.getAuthorId() != 0 && assignment.getAuthorId().equals(dba.getConfig().getUserId())) {
                // On a new instance mBound is still false here, because binding starts in onStart.
                // The request is therefore normally deferred through sendAssignmentRequest.
                if (mBound) {
                    setRefreshing(true);
                    RlrpgProto.AssignmentRequest.Builder builder = RlrpgProto.AssignmentRequest.newBuilder();
                    builder.setAssignmentId(assignment.getId());
                    mService.send(builder.build());
                } else {
                    sendAssignmentRequest = true;
                }
                // The fields stay read-only until SHOW_EDIT_ASSIGNMENT fills and re-enables them.
                nameText.setEnabled(false);
                textText.setEnabled(false);
                rewardText.setEnabled(false);
                expText.setEnabled(false);
            } else {
                nameText.setText(assignment.getName());
                textText.setText(assignment.getText());
                rewardText.setText(assignment.getReward());
                expText.setText(assignment.getRewardExp().toString());
            }
        }
        dba.close();
    }

    /**
     * Copies the form into the assignment and validates it. It is sent to the server only when the
     * user list is loaded and at least one user is selected; otherwise addLocal saves it locally.
     * The author id set below is kept only on the server path, because addLocal overwrites it with
     * 0.
     */
    private void saveAssignment() {
        DataBaseAccess dba = new DataBaseAccessImpl(this);
        if (assignment == null) {
            assignment = new Assignment();
        }
        EditText nameText = findViewById(R.id.assignmentName);
        assignment.setName(nameText.getText().toString());
        EditText textText = findViewById(R.id.assignmentText);
        assignment.setText(textText.getText().toString());
        EditText rewardText = findViewById(R.id.rewardText);
        assignment.setReward(rewardText.getText().toString());
        // Name and text are required. On failure nothing is stored, although the assignment object
        // already holds the partial edits.
        if (assignment.getName().equals("") || assignment.getText().equals("")) {
            Toast.makeText(this, R.string.assignmentCreateError, Toast.LENGTH_SHORT).show();
            dba.close();
            return;
        }
        EditText expText = findViewById(R.id.expText);
        // An empty exp field means 0; "25" becomes 25.
        if (!expText.getText().toString().equals("")) {
            try {
                assignment.setRewardExp(Integer.parseInt(expText.getText().toString()));
            } catch (NumberFormatException e) {
                // Too long for an int: the field is marked and nothing is saved.
                expText.setError(getString(R.string.error));
                dba.close();
                return;
            }
        } else {
            assignment.setRewardExp(0);
        }
        assignment.setRewardCoins(0);
        assignment.setAuthorId(dba.getConfig().getUserId());
        assignment.setIsPublic(false);
        assignment.setSubmitDate(new Date());
        try {
            // Fixed start date for every saved assignment. The literal matches the pattern, so the
            // catch is not expected to run.
            assignment.setFromDate(new SimpleDateFormat("yyyy.MM.dd").parse("2016.01.01"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (friendList.size() > 0) {
            if (adapter.getSelectedUserIdList().size() > 0) {
                // Sends only while bound. Completion arrives as ADD_ASSIGNMENT_COMPLETE in
                // completeReceiver, which closes the screen.
                if (mBound) {
                    List<RlrpgProto.AssignmentUser> assignmentUserList = new ArrayList<>();
                    for (Integer id : adapter.getSelectedUserIdList()) {
                        RlrpgProto.AssignmentUser assignmentUser = null;
                        // A user already assigned keeps the server's entry with its submitted,
                        // started and completed state. A newly selected user gets a fresh entry
                        // with all three flags false.
                        if (assignmentResponse != null) {
                            for (RlrpgProto.AssignmentUser assignmentUserItem : assignmentResponse.getAssignmentUserList()) {
                                if (assignmentUserItem.getUser().getId() == id) {
                                    assignmentUser = assignmentUserItem;
                                    break;
                                }
                            }
                        }
                        if (assignmentUser == null) {
                            RlrpgProto.AssignmentUser.Builder assignmentUserBuilder = RlrpgProto.AssignmentUser.newBuilder();
                            assignmentUserBuilder.setUserId(id);
                            assignmentUserBuilder.setSubmitted(false);
                            assignmentUserBuilder.setStarted(false);
                            assignmentUserBuilder.setCompleted(false);
                            assignmentUser = assignmentUserBuilder.build();
                        }
                        assignmentUserList.add(assignmentUser);
                    }
                    RlrpgProto.CreateUpdateAssignmentMessage.Builder messageBuilder = RlrpgProto.CreateUpdateAssignmentMessage.newBuilder();
                    messageBuilder.addAllAssignmentUser(assignmentUserList);
                    messageBuilder.setAssignment(AssignmentConverter.convert(assignment));
                    mService.send(messageBuilder.build());
                }
                // The screen stays open with a progress indicator until the server replies.
                setRefreshing(true);
            } else {
                addLocal(dba);
            }
        } else {
            addLocal(dba);
        }
        dba.close();
    }

    /**
     * Sets author id 0 and the update flag, and inserts when there is no id or updates otherwise.
     * It then sends an analytics event and closes the screen without setting a result.
     */
    private void addLocal(DataBaseAccess dba) {
        assignment.setAuthorId(0);
        assignment.setUpdate(true);
        if (assignment.getId() == null) {
            dba.addAssignment(assignment);
        } else {
            dba.updateAssignment(assignment);
        }
        Tracker mTracker = Analytics.getTracker();
        mTracker.send(new HitBuilders.EventBuilder().setCategory("assignment")
                .setAction("Adding")
                .setLabel(assignment.getName() + assignment.getText())
                .setValue(1)
                .build());
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_assignment, menu);
        // Applies the stored refresh state as soon as the save item exists.
        refreshMenuItem = menu.findItem(R.id.action_add_assignment);
        setRefreshing(refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_add_assignment: {
                saveAssignment();
                return true;
            }
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w("addAssignment", "UNREGISTER");
        // Cancels a pending resend so it cannot run after the activity is gone. The receivers
        // registered in onCreate are released here.
        if (handler != null) handler.removeCallbacks(resendRequest);
        this.unregisterReceiver(activityReceiver);
        this.unregisterReceiver(completeReceiver);
    }

    /**
     * Sets the height of the ListView to the total height of its items.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        // Width spec uses the current list width in UNSPECIFIED mode, so each row is measured at
        // its natural size.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row is passed back as convertView, so the adapter may reuse one view
            // for every measurement.
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Row heights are summed, plus one divider between each pair of rows. For example, 3 rows
        // of 48 px with 2 px dividers give 144 + 2*2 = 148.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
}
