package ru.allaro.rlrpg.app;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.allaro.rlrpg.app.adapter.AchievementAdapter;
import ru.allaro.rlrpg.app.adapter.SkillProgressAdapter;
import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Achievement;
import ru.allaro.rlrpg.app.domain.Config;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.fragment.LoginFragment;
import ru.allaro.rlrpg.app.net.AchievementConverter;
import ru.allaro.rlrpg.app.net.NetService;
import ru.allaro.rlrpg.app.net.ProtoMessageHandler;
import ru.allaro.rlrpg.app.net.SkillConverter;
import ru.allaro.rlrpg.app.protobuf.RlrpgProto;

/**
 * The account. Logged out it shows LoginFragment; logged in, the own profile (skills and
 * achievements as last synced), the friends list, the search, and log out. Started with an
 * AccountDataResponse in "message" it shows that other user's profile, its skills beside one's
 * own, with a report. The own account screen opens those profiles when another user's account data
 * arrives, as a tap in UserListActivity or FindUserActivity asks for it.
 */
public class AccountActivity extends BaseNetworkActivity {
    public static final String ACCOUNT_STRING_ACTIVITY = "AccountMessageReceiver";
    public static final String USER_STRING_ACTIVITY = "UserActivityReceiver";

    private NetService mService;
    private boolean mBound;
    private LoginFragment loginFragment;
    /** The profile shown; null until it arrives. */
    private RlrpgProto.AccountDataResponse accountData;
    /** Shows another user's profile, given in "message". */
    private boolean otherUser;
    /** The own account data was asked for and has not arrived yet. */
    private boolean accountDataAsked;
    private MenuItem refreshMenuItem;
    private boolean refresh;
    private List<Skill> skillList = new ArrayList<>();
    private List<Achievement> achievementList = new ArrayList<>();
    private SkillProgressAdapter skillAdapter;
    private AchievementAdapter achievementAdapter;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            NetService.LocalBinder binder = (NetService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            showAvatar();
            if (!otherUser && myUserId() != 0) {
                requestAccountData();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
            mService = null;
        }
    };

    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", 0);
            if (otherUser) {
                return;
            }
            if (type == ProtoMessageHandler.LOGIN_MESSAGE) {
                RlrpgProto.LoginResponse response = (RlrpgProto.LoginResponse) intent.getSerializableExtra("message");
                if (response.getCode() == ProtoMessageHandler.LOGIN_OK) {
                    // MainScreenActivity rebuilds its drawer, which then shows the user's name.
                    AccountActivity.this.setResult(RESULT_OK, new Intent().putExtra("update", true));
                    showProfile();
                    if (mBound) {
                        mService.sendSync();
                        requestAccountData();
                    }
                } else if (loginFragment != null) {
                    loginFragment.setRefreshing(false);
                    loginFragment.error(response.getCode());
                }
            } else if (type == ProtoMessageHandler.ACCOUNT_DATA) {
                RlrpgProto.AccountDataResponse response = (RlrpgProto.AccountDataResponse) intent.getSerializableExtra("message");
                if (response.getUser().getId() != myUserId()) {
                    Intent profile = new Intent(AccountActivity.this, AccountActivity.class);
                    profile.putExtra("message", response);
                    startActivity(profile);
                } else if (accountDataAsked) {
                    accountDataAsked = false;
                    accountData = response;
                    setRefreshing(false);
                    showProfile();
                }
            }
        }
    };

    private BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", 0);
            if (type == ProtoMessageHandler.IMAGE) {
                showAvatar();
            } else if (type == ProtoMessageHandler.REPORT && otherUser) {
                setRefreshing(false);
                Toast.makeText(AccountActivity.this, R.string.reportSent, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.divider));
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
        setTitle(R.string.account);

        registerReceiver(accountReceiver, new IntentFilter(ACCOUNT_STRING_ACTIVITY));
        registerReceiver(userReceiver, new IntentFilter(USER_STRING_ACTIVITY));

        accountData = (RlrpgProto.AccountDataResponse) getIntent().getSerializableExtra("message");
        otherUser = accountData != null;
        List<Skill> mySkillList = null;
        if (otherUser) {
            DataBaseAccess db = new DataBaseAccessImpl(this);
            mySkillList = db.getSyncSkillList();
            mySkillList.add(db.getMainSkill());
            db.close();
        }
        skillAdapter = new SkillProgressAdapter(this, R.layout.skill_progress_layout, skillList, mySkillList);
        ((ListView) findViewById(R.id.skillList)).setAdapter(skillAdapter);
        achievementAdapter = new AchievementAdapter(this, R.layout.achievement_layout, achievementList, null);
        RecyclerView achievements = findViewById(R.id.achievementList);
        achievements.setLayoutManager(new LinearLayoutManager(this));
        achievements.setAdapter(achievementAdapter);

        if (otherUser || myUserId() != 0) {
            showProfile();
        } else {
            showLogin();
        }
    }

    @Override
    public void onStart() {
        Intent intent = new Intent(getApplication(), NetService.class);
        getApplication().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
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
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(accountReceiver);
        unregisterReceiver(userReceiver);
    }

    private int myUserId() {
        DataBaseAccess db = new DataBaseAccessImpl(this);
        Integer userId = db.getConfig().getUserId();
        db.close();
        return userId == null ? 0 : userId;
    }

    private void requestAccountData() {
        accountDataAsked = true;
        setRefreshing(true);
        mService.sendAccountDataRequest(myUserId(), true, true, true);
    }

    private void showLogin() {
        findViewById(R.id.profile).setVisibility(View.GONE);
        findViewById(R.id.loginContainer).setVisibility(View.VISIBLE);
        loginFragment = new LoginFragment();
        getFragmentManager().beginTransaction().replace(R.id.loginContainer, loginFragment).commit();
        invalidateOptionsMenu();
    }

    /** Shows the profile received, or before it arrives the own name alone. */
    private void showProfile() {
        if (loginFragment != null) {
            getFragmentManager().beginTransaction().remove(loginFragment).commit();
            loginFragment = null;
        }
        findViewById(R.id.loginContainer).setVisibility(View.GONE);
        findViewById(R.id.profile).setVisibility(View.VISIBLE);
        skillList.clear();
        achievementList.clear();
        String name;
        if (accountData != null) {
            name = accountData.getUser().getName();
            for (RlrpgProto.Skill skill : accountData.getSkillList()) {
                skillList.add(SkillConverter.convert(skill));
            }
            for (RlrpgProto.Achievement achievement : accountData.getAchievementList()) {
                achievementList.add(AchievementConverter.convert(achievement));
            }
        } else {
            DataBaseAccess db = new DataBaseAccessImpl(this);
            name = db.getConfig().getUserName();
            db.close();
        }
        ((TextView) findViewById(R.id.userName)).setText(name);
        if (otherUser) {
            setTitle(name);
        }
        skillAdapter.notifyDataSetChanged();
        achievementAdapter.notifyDataSetChanged();
        showAvatar();
        invalidateOptionsMenu();
    }

    /** The avatar from NetService's image cache, or the placeholder until it is fetched. */
    private void showAvatar() {
        ImageView avatar = findViewById(R.id.avatar);
        Bitmap bitmap = null;
        if (mBound && accountData != null) {
            bitmap = mService.getBitmapFromMemCache(accountData.getUser().getId());
        }
        if (bitmap != null) {
            avatar.setImageBitmap(bitmap);
        } else {
            avatar.setImageResource(R.drawable.noavatar);
        }
    }

    private void logout() {
        DataBaseAccess db = new DataBaseAccessImpl(this);
        Config config = db.getConfig();
        config.setUserId(0);
        config.setUserName("");
        db.updateConfig(config);
        db.close();
        accountData = null;
        accountDataAsked = false;
        // MainScreenActivity rebuilds its drawer, which then shows the generic account label.
        setResult(RESULT_OK, new Intent().putExtra("update", true));
        showLogin();
    }

    @Override
    public void setRefreshing(boolean flag) {
        refresh = flag;
        if (!flag && loginFragment != null && loginFragment.getView() != null) {
            loginFragment.setRefreshing(false);
        }
        if (refreshMenuItem == null) {
            return;
        }
        if (refresh) {
            refreshMenuItem.setActionView(R.layout.actionbar_refresh_progress);
        } else {
            refreshMenuItem.setActionView(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_account, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        setRefreshing(refresh);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(new ComponentName(this, FindUserActivity.class)));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean own = loginFragment == null && !otherUser;
        menu.findItem(R.id.search).setVisible(own);
        menu.findItem(R.id.refresh).setVisible(own);
        menu.findItem(R.id.logout).setVisible(own);
        menu.findItem(R.id.friends).setVisible(accountData != null);
        menu.findItem(R.id.report).setVisible(otherUser);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (mBound) {
                    requestAccountData();
                }
                return true;
            case R.id.friends: {
                Intent intent = new Intent(this, UserListActivity.class);
                intent.putExtra("message", accountData);
                intent.putExtra("myList", !otherUser);
                startActivity(intent);
                return true;
            }
            case R.id.report:
                if (mBound) {
                    mService.sendReport(accountData.getUser().getId());
                    setRefreshing(true);
                }
                return true;
            case R.id.logout:
                logout();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
