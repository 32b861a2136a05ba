/*
 * Builds two parallel lists in onCreate from the assignment response, one of users and one of
 * their states. It shows them through a FriendAdapter subclass that adds a state line to each row.
 * Avatars depend on NetService: onStart binds to it through the application context. Once
 * connected, the service hands its memory cache to the adapter, which then redraws. onStop unbinds
 * only if the connection was made.
 */
package ru.allaro.rlrpg.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.allaro.rlrpg.app.adapter.FriendAdapter;
import ru.allaro.rlrpg.app.domain.AssignmentUser;
import ru.allaro.rlrpg.app.domain.User;
import ru.allaro.rlrpg.app.net.AssignmentUserConverter;
import ru.allaro.rlrpg.app.net.NetService;
import ru.allaro.rlrpg.app.net.UserConverter;
import ru.allaro.rlrpg.app.protobuf.RlrpgProto;

/**
 * The author's view of a shared assignment: every user it was given to, from the
 * AssignmentResponse in the "message" extra, with that user's state and avatar from NetService's
 * image cache.
 */
public class StatusUserListActivity extends BaseActivity {

    /**
     * userList and stateList are filled in the same loop, so index i of both lists refers to the
     * same user; getView relies on this.
     */
    private final List<User> userList = new ArrayList<>();
    private final List<AssignmentUser> stateList = new ArrayList<>();
    private FriendAdapter adapter;
    /**
     * Set only when onServiceConnected runs; onStop unbinds only while it is true.
     */
    private boolean mBound;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            NetService.LocalBinder binder = (NetService.LocalBinder) service;
            // Rows drawn before this point had no cache from the service; notifyDataSetChanged
            // redraws them with it.
            adapter.setmMemoryCache(binder.getService().getmMemoryCache());
            adapter.notifyDataSetChanged();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_user_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra must be present: without it, response is null and response.getAssignment()
        // fails.
        RlrpgProto.AssignmentResponse response = (RlrpgProto.AssignmentResponse) getIntent().getSerializableExtra("message");
        setTitle(response.getAssignment().getName());
        for (RlrpgProto.AssignmentUser assignmentUser : response.getAssignmentUserList()) {
            userList.add(UserConverter.convert(assignmentUser.getUser()));
            stateList.add(AssignmentUserConverter.convert(assignmentUser));
        }
        adapter = new FriendAdapter(this, R.layout.status_user_layout, userList) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Reuses FriendAdapter's row and fills only the extra state view, which the
                // status_user_layout row must contain.
                View row = super.getView(position, view, parent);
                ((TextView) row.findViewById(R.id.state)).setText(stateText(stateList.get(position)));
                return row;
            }
        };
        ListView listView = findViewById(R.id.userList);
        listView.setAdapter(adapter);
    }

    /** The furthest state reached: completed, then submitted, then started. */
    private int stateText(AssignmentUser state) {
        // The checks run from the furthest state back, so a user with both submitted and completed
        // set shows stateCompleted. A user with no flag set gets stateNotStarted.
        if (state.isCompleted()) {
            return R.string.stateCompleted;
        } else if (state.isSubmitted()) {
            return R.string.stateSubmitted;
        } else if (state.isStarted()) {
            return R.string.stateStarted;
        }
        return R.string.stateNotStarted;
    }

    @Override
    public void onStart() {
        // Bound through the application context, so unbindService in onStop has to use that same
        // context.
        getApplication().bindService(new Intent(getApplication(), NetService.class), mConnection, Context.BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBound) {
            getApplication().unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
