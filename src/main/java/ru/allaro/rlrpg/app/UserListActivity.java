/*
 * Shows a user's friend lists from an account-data message passed in the launching intent, grouped
 * under section headers in a list. It talks to NetService through a binding held only between
 * onResume and onPause. Once the binding connects, the service's memory cache is handed to the
 * adapter and the list is redrawn. Tapping a user or choosing refresh sends an account-data
 * request through the bound service and turns on the refresh spinner; both do nothing while
 * unbound. A search view in the toolbar passes queries to FindUserActivity.
 */
package ru.allaro.rlrpg.app;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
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

import ru.allaro.rlrpg.app.adapter.HeaderListAdapter;
import ru.allaro.rlrpg.app.domain.User;
import ru.allaro.rlrpg.app.net.NetService;
import ru.allaro.rlrpg.app.net.UserConverter;
import ru.allaro.rlrpg.app.protobuf.RlrpgProto;

public class UserListActivity extends BaseNetworkActivity {

    /**
     * Set by the connection callback and null before connecting and after disconnecting, so it is
     * only used while mBound is true.
     */
    private NetService mService;
    private boolean mBound;

    /**
     * Source of every list row, and of the user id that the refresh action requests.
     */
    private RlrpgProto.AccountDataResponse accountDataResponse;
    private HeaderListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    private int lastLoadedElement;

    /**
     * The connection callbacks arrive after bindService in onResume, so the adapter already exists
     * because onCreate has run first.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            NetService.LocalBinder binder = (NetService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // Rows are redrawn so they can use the service's shared cache, which is only available
            // once connected.
            adapter.setmMemoryCache(mService.getmMemoryCache());
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
            mService = null;
        }
    };

    @Override
    public void onResume() {
        // Binding through the application context, paired with the unbind in onPause, keeps the
        // service connection only while the activity is visible.
        Intent intent = new Intent(getApplication(), NetService.class);
        getApplication().bindService(intent, mConnection,
                Context.BIND_AUTO_CREATE);
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also before the service has connected: the bind issued in onResume is pending.
        getApplication().unbindService(mConnection);
        // Cleared here too because onServiceDisconnected is not called for a deliberate unbind;
        // left true, clicks would reach a service that is no longer bound.
        mBound = false;
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_list);

        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        // Pull-to-refresh starts disabled; the layout is enabled only while setRefreshing(true)
        // shows the spinner.
        swipeRefreshLayout.setEnabled(false);

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.divider));

        // The overflow icon is wrapped and mutated before being tinted white, so the tint applies
        // to this toolbar's copy only.
        Drawable drawable = toolbar.getOverflowIcon();
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable.mutate(), getResources().getColor(R.color.white));
            toolbar.setOverflowIcon(drawable);
        }

        setSupportActionBar(toolbar);


        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The intent must carry the "message" extra, because its lists are read below without a
        // check.
        accountDataResponse = (RlrpgProto.AccountDataResponse) getIntent().getSerializableExtra("message");
        Boolean isMyList = getIntent().getBooleanExtra("myList", false);
        adapter = new HeaderListAdapter(this);
        // Sections are added in a fixed order: friendFrom (own list only), then friends, then
        // friendTo (own list only). An empty list adds no header; for example, an own list with 2
        // friendFrom users and no friends gives one header followed by 2 rows.
        if (isMyList && accountDataResponse.getFriendFromList().size() > 0) {
            adapter.addSectionHeaderItem(getResources().getString(R.string.friendsFrom));
            for (RlrpgProto.User user : accountDataResponse.getFriendFromList()) {
                adapter.addItem(UserConverter.convert(user));
            }
        }
        if (accountDataResponse.getFriendList().size() > 0) {
            adapter.addSectionHeaderItem(getResources().getString(R.string.friends));
            for (RlrpgProto.User user : accountDataResponse.getFriendList()) {
                adapter.addItem(UserConverter.convert(user));
            }
        }
        if (isMyList && accountDataResponse.getFriendToList().size() > 0) {
            adapter.addSectionHeaderItem(getResources().getString(R.string.friendsTo));
            for (RlrpgProto.User user : accountDataResponse.getFriendToList()) {
                adapter.addItem(UserConverter.convert(user));
            }
        }

        ListView listView = findViewById(R.id.userList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Section headers are ignored.
                if (mBound && adapter.getItemViewType(position) == HeaderListAdapter.TYPE_ITEM) {
                    // The tapped row's user id is requested, and the spinner stays on until
                    // setRefreshing(false) is called.
                    mService.sendAccountDataRequest(((User) adapter.getItem(position)).getId(), true, true, false);
                    setRefreshing(true);
                }
            }
        });

        // The empty-state label is added as a sibling of the list because setEmptyView only
        // toggles visibility and the view must already be in the layout; it shows when no section
        // added rows.
        TextView emptyElement = new TextView(this);
        emptyElement.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ));
        emptyElement.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        emptyElement.setText(getResources().getString(R.string.noFriends));
        ((ViewGroup) listView.getParent()).addView(emptyElement);
        listView.setEmptyView(emptyElement);

        listView.setAdapter(adapter);
    }


    @Override
    public void setRefreshing(boolean refreshing) {
        // Enabling follows the refreshing flag, so the user cannot pull to refresh while idle.
        swipeRefreshLayout.setEnabled(refreshing);
        swipeRefreshLayout.setRefreshing(refreshing);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_list, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search widget is tied to FindUserActivity's searchable configuration, so a submitted
        // query starts that activity.
        SearchView searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(new ComponentName(this, FindUserActivity.class)));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.refresh: {
                if (mBound) {
                    // Refresh requests the data again for the user whose lists are shown, taken
                    // from the launching message.
                    mService.sendAccountDataRequest(accountDataResponse.getUser().getId(), false, true, true);
                    setRefreshing(true);
                }
                return true;
            }
            // The up arrow only finishes this activity, returning to the one below it.
            case android.R.id.home: {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
