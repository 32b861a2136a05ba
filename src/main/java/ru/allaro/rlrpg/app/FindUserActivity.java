/*
 * A user-search screen. An ACTION_SEARCH intent, either at launch or through onNewIntent, sends a
 * find-user request through the bound NetService. Results come back by broadcast with the
 * FIND_USER_STRING_ACTIVITY action and a USER_LIST "type". They are converted into the list
 * backing FriendAdapter. The service is bound in onResume and unbound in onStop, so a search that
 * arrives before the connection is kept in searchIntent and sent once connected. Tapping a user
 * asks the service for that account's data.
 */
package ru.allaro.rlrpg.app;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.allaro.rlrpg.app.adapter.FriendAdapter;
import ru.allaro.rlrpg.app.domain.User;
import ru.allaro.rlrpg.app.net.NetService;
import ru.allaro.rlrpg.app.net.ProtoMessageHandler;
import ru.allaro.rlrpg.app.net.UserConverter;
import ru.allaro.rlrpg.app.protobuf.RlrpgProto;

public class FindUserActivity extends BaseActivity {
    /**
     * The broadcast action this screen listens on for search results.
     */
    public static final String FIND_USER_STRING_ACTIVITY = "FindUserMessageReceiver";
    private SwipeRefreshLayout swipeRefreshLayout;
    private List<User> userList;
    private FriendAdapter adapter;
    private NetService mService;
    private boolean mBound;
    /**
     * The search that arrived while the service was unbound; it is null once sent.
     */
    private Intent searchIntent;

    @Override
    protected void onStop() {
        super.onStop();
        // The binding made in onResume is released whenever the screen leaves view.
        if (mBound) {
            getApplication().unbindService(mConnection);
        }
    }


    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", 0);
            if (type == ProtoMessageHandler.USER_LIST) {
                // The "message" extra carries the serialized protobuf response.
                RlrpgProto.FindUserResponse response = (RlrpgProto.FindUserResponse) intent.getSerializableExtra("message");
                // The list is changed in place because the adapter holds this same list object;
                // assigning a new list would leave the adapter showing the old one.
                userList.clear();
                for (RlrpgProto.User u : response.getUserList()) {
                    userList.add(UserConverter.convert(u));
                }
                // The adapter takes the service's memory cache before redrawing, which needs the
                // service to be connected.
                adapter.setmMemoryCache(mService.getmMemoryCache());
                adapter.notifyDataSetChanged();
                setRefreshing(false);
            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            NetService.LocalBinder binder = (NetService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // This sends a search that was queued while the screen was unbound.
            if (searchIntent != null) {
                handleIntent(searchIntent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_user);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        // The layout serves only as a progress spinner, so pulling is disabled until setRefreshing
        // turns it on.
        swipeRefreshLayout.setEnabled(false);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.divider));
        Drawable drawable = toolbar.getOverflowIcon();
        if(drawable != null) {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable.mutate(), getResources().getColor(R.color.white));
            toolbar.setOverflowIcon(drawable);
        }

        toolbar.setTitle(getString(R.string.settings));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        IntentFilter intentFilter = new IntentFilter(FIND_USER_STRING_ACTIVITY);
        registerReceiver(activityReceiver, intentFilter);
        userList = new ArrayList<User>();
        ListView lv = findViewById(R.id.userList);
        TextView emptyText = new TextView(this);
        emptyText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setText(getResources().getString(R.string.noResults));
        ((ViewGroup)lv.getParent()).addView(emptyText);
        lv.setEmptyView(emptyText);
        adapter = new FriendAdapter(this, R.layout.user_layout, userList);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Taps are ignored while the service is not connected.
                if (mBound) {
                    User user = userList.get(position);
                    mService.sendAccountDataRequest(user.getId(), true, true, false);
                    setRefreshing(true);
                }
            }
        });
        Intent intent = getIntent();
        // On the first launch the service is not yet bound, because binding starts in onResume, so
        // a launch search is always queued here.
        handleIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A later search reuses this screen; it is handled like the first one, including the
        // queueing.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent
                    .getStringExtra(SearchManager.QUERY);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getString(R.string.search_result, query));
            }
            if (mBound) {
                RlrpgProto.FindUserRequest.Builder builder = RlrpgProto.FindUserRequest.newBuilder();
                builder.setName(query);
                mService.send(builder.build());
                setRefreshing(true);
                // Clearing the queued intent stops the same query from being sent again on the
                // next connection.
                searchIntent = null;
            } else {
                // retried once the service is connected
                searchIntent = intent;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_find_user, menu);
        return true;
    }

    private void setRefreshing(boolean b) {
        // The layout is enabled only while refreshing, so the spinner shows without letting the
        // user pull.
        swipeRefreshLayout.setEnabled(b);
        swipeRefreshLayout.setRefreshing(b);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(getApplication(), NetService.class);
        // The service is re-bound on each resume to match the unbind in onStop; the search runs
        // once onServiceConnected fires.
        getApplication().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Any spinner left from before the pause is stopped, since its response may never arrive.
        setRefreshing(false);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The receiver is registered in onCreate and lives until the screen is destroyed, so
        // results can arrive while the screen is stopped.
        unregisterReceiver(activityReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
