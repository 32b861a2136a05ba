/*
 * Hosts the app's main screen: a navigation drawer whose entries either swap fragments into
 * frame_container or start other activities for a result, with a stack of drawer positions driving
 * Back and onResume. onCreate builds the toolbar and drawer and starts on the skills list. It also
 * handles notification extras, sets up in-app billing to decide whether a premium entry is
 * appended, and loads an AdMob banner unless ads are hidden. The options menu reflects flags that
 * selectItem sets, and reorder mode is shared between the toolbar, Back, Home and the current
 * fragment. While started, the activity stays bound to NetService, and on destroy it refreshes the
 * level widget.
 */
package ru.allaro.rlrpg.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import ru.allaro.rlrpg.app.adapter.DrawerAdapter;
import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.AdvertisementSdk;
import ru.allaro.rlrpg.app.domain.Config;
import ru.allaro.rlrpg.app.domain.DrawerMenuItem;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.fragment.AchievementsFragment;
import ru.allaro.rlrpg.app.fragment.AssignmentsFragment;
import ru.allaro.rlrpg.app.fragment.HelpFragment;
import ru.allaro.rlrpg.app.fragment.HistoryFragment;
import ru.allaro.rlrpg.app.fragment.ReorderFragment;
import ru.allaro.rlrpg.app.fragment.SkillListFragment;
import ru.allaro.rlrpg.app.fragment.StatsFragment;
import ru.allaro.rlrpg.app.inapp.IabBroadcastReceiver;
import ru.allaro.rlrpg.app.inapp.IabHelper;
import ru.allaro.rlrpg.app.inapp.IabResult;
import ru.allaro.rlrpg.app.net.NetService;
import ru.allaro.rlrpg.app.widget.LevelWidget;

public class MainScreenActivity extends BaseActivity {
    private static final String ACCOUNT_MENU = "account";
    private static final String SKILLS_MENU = "skills";
    private static final String ACHIEVEMENTS_MENU = "achievements";
    private static final String STATS_MENU = "stats";
    private static final String HISTORY_MENU = "history";
    private static final String ASSIGNMENTS_MENU = "assignments";
    private static final String SETTINGS_MENU = "settings";
    private static final String HELP_MENU = "help_ru";
    private static final String GET_PREMIUM = "premium";
    /**
     * Drawer entries in display order; their indices are the positions kept in fragmentStack and
     * passed to selectItem.
     */
    private List<DrawerMenuItem> menu;
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerMenu;
    private DrawerAdapter menuAdapter;
    /**
     * Fragment currently on screen; the reorder and alphabetical-sort actions cast it to
     * ReorderFragment, and onActivityResult forwards some results to it.
     */
    private Fragment fragment;
    /**
     * Drawer positions visited, with the one on screen on top; it starts as [1] (skills), and
     * selectItem never pushes a position equal to the current top.
     */
    private Stack<Integer> fragmentStack;
    /**
     * True while the current list is in reorder mode; it changes only through toggleReorderMode.
     */
    private boolean reorderMode;
    /**
     * Direction passed to the next alphabetical sort; it is flipped before each use.
     */
    private boolean ascending;
    /**
     * Visibility flags read by onPrepareOptionsMenu; selectItem clears the assignment, achievement
     * and reorder flags, then sets the ones its screen uses.
     */
    private boolean assignmentMenuVisibility;
    private boolean achievementMenuVisibility;
    private boolean reorderMenuVisibility;
    private boolean skillMenuVisibility;
    /**
     * Preference key that is true when ads are hidden; read in onCreate and rewritten by
     * isPremium.
     */
    public static final String HIDE_ADS = "hideAds";
    /**
     * Product id of the remove-ads purchase that isPremium queries.
     */
    public static final String SKU_ADS = "remove_ads";

    private MenuItem reorderMenu;

    private boolean mBound;
    /**
     * Ads provider read from preferences in onCreate, defaulting to AdvertisementSdk.ADMOB.
     */
    private int adsSdk;
    private NetService mService;

    /**
     * On connect, the service is immediately asked for the ads source; mBound is true while
     * connected.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            NetService.LocalBinder binder = (NetService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            Log.w("adsSource", "sendRequest");
            mService.sendAdsSourceRequest();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
            mService = null;
        }
    };

    @Override
    public void onStart() {
        // Binds through the application context, which onStop also uses for unbindService;
        // BIND_AUTO_CREATE starts NetService if it is not already running.
        Intent intent = new Intent(getApplication(), NetService.class);
        getApplication().bindService(intent, mConnection, BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinds also when the service has not connected yet: the bind in onStart is pending.
        getApplication().unbindService(mConnection);
        mBound = false;
    }

    /**
     * Makes the toolbar the action bar and, when the layout has a drawer, attaches the toggle that
     * opens the drawer from Home; it must run before anything calls getSupportActionBar.
     */
    private void initDrawer() {
        mDrawer = findViewById(R.id.drawer);
        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.divider));
        final Drawable overflowIcon = toolbar.getOverflowIcon();
        if (overflowIcon != null) {
            // Wrapping and mutating lets the white tint apply to this toolbar's icon without
            // changing drawable state shared with other users of the same icon.
            Drawable d = DrawableCompat.wrap(overflowIcon);
            DrawableCompat.setTint(d.mutate(), getResources().getColor(R.color.white));
            toolbar.setOverflowIcon(d);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        // Without a drawer view mDrawerToggle stays null, which is why onConfigurationChanged,
        // onPostCreate and onOptionsItemSelected check it.
        if (mDrawer != null) {
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.opened, R.string.closed);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawer.setDrawerListener(mDrawerToggle);
            mDrawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_screen);
        Log.i("Message", "inside onCreate()");

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        adsSdk = sharedPref.getInt(AdvertisementSdk.ADVERTISEMENT_ID_KEY, AdvertisementSdk.ADMOB);

        initDrawer();
        if (fragmentStack == null) {
            fragmentStack = new Stack<Integer>();
        }
        DataBaseAccess database = new DataBaseAccessImpl(this);

        Config conf = database.getConfig();

        mDrawerMenu = findViewById(R.id.list_slidermenu);

        menu = new ArrayList<DrawerMenuItem>();
        // The first drawer entry shows the stored user name, or the generic account label when the
        // user id is null or 0 or the name is empty.
        if ((conf.getUserId() == null) || (conf.getUserId() == 0) || (conf.getUserName().equals("")))
            menu.add(new DrawerMenuItem(ACCOUNT_MENU, getString(R.string.account), R.drawable.ic_account_circle_white_24dp));
        else
            menu.add(new DrawerMenuItem(ACCOUNT_MENU, conf.getUserName(), R.drawable.ic_account_circle_white_24dp));

        // Order matters: position 1 must stay the skills entry, because the stack starts at 1 and
        // the title below reads menu.get(1); a premium entry, if any, is appended later at
        // position 8.
        menu.add(new DrawerMenuItem(SKILLS_MENU, getString(R.string.skills), R.drawable.ic_storage_white_24dp));
        menu.add(new DrawerMenuItem(ASSIGNMENTS_MENU, getString(R.string.assignments), R.drawable.ic_event_note_white_24dp));
        menu.add(new DrawerMenuItem(ACHIEVEMENTS_MENU, getString(R.string.achievements), R.drawable.ic_stars_white_24dp));
        menu.add(new DrawerMenuItem(STATS_MENU, getString(R.string.stats), R.drawable.ic_format_list_numbered_white_24dp));
        menu.add(new DrawerMenuItem(HISTORY_MENU, getString(R.string.history), R.drawable.ic_history_white_24dp));
        menu.add(new DrawerMenuItem(SETTINGS_MENU, getString(R.string.settings), R.drawable.ic_settings_white_24dp));
        menu.add(new DrawerMenuItem(HELP_MENU, getString(R.string.help), R.drawable.ic_help_white_24dp));
        menuAdapter = new DrawerAdapter(this, R.layout.drawer_item_layout, menu);
        mDrawerMenu.setAdapter(menuAdapter);

        mDrawerMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position, true);
            }
        });
        Fragment fragment = new SkillListFragment();
        FragmentManager fragmentManager = getFragmentManager();
        // With an empty stack the skills list is shown directly and position 1 is pushed; a
        // non-empty stack would instead pop its top and re-show it through selectItem, which
        // pushes it back.
        if (fragmentStack.empty()) {
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment).commit();
            fragmentStack.push(1);
        } else
            selectItem(fragmentStack.pop(), true);
        setTitle(menu.get(1).getTitle());

        Intent intent = this.getIntent();
        // A notification launch shows a notice naming the skill with id skillId. The extra is
        // cleared on the activity's own intent, so a restart from onActivityResult, which reuses
        // getIntent(), does not show it again.
        if (intent.getBooleanExtra("isNotification", false)) {
            Skill skill = database.getSkill(intent.getIntExtra("skillId", 0));
            intent.putExtra("isNotification", false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.notice))
                    .setMessage(getString(R.string.notice_warn, skill.getName()))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog warn = builder.create();
            warn.show();
        }

        // An assignment notice puts the assignments list in place of the skills list, while
        // fragmentStack still holds only position 1.
        if (intent.getBooleanExtra("isAssignmentNotice", false)) {
            fragment = new AssignmentsFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment).commit();
        }
        Analytics.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Activity")
                .setAction("open")
                .setLabel("MainScreen")
                .setValue(1)
                .build());
        // Closed once the config and any notified skill have been read.
        database.close();

        // load in-app helper
        String base64EncodedPublicKey = getString(R.string.base64_encoded_pk);
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        // Setup runs asynchronously, and its callback appends the premium drawer entry after the
        // fixed entries.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.w("menu", "Problem setting up in-app billing: " + result);
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                DrawerMenuItem premiumMenu = new DrawerMenuItem(GET_PREMIUM, getString(R.string.get_premium), R.drawable.ic_account_balance_wallet_white_24dp);

                // Both branches end with the premium entry present exactly when isPremium()
                // returns false. For example, with HIDE_ADS false and isPremium() true, the entry
                // is added and then removed; with HIDE_ADS true and isPremium() false, it is
                // added. isPremium also rewrites HIDE_ADS.
                if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean(HIDE_ADS, false)) {
                    menu.add(premiumMenu);
                    if (isPremium())
                        menu.remove(premiumMenu);
                } else if (!isPremium()) {
                    menu.add(premiumMenu);
                }
                // Refreshes the drawer list so that the appended entry appears.
                menuAdapter.notifyDataSetChanged();
            }
        });

        // Only the AdRequest is built off the main thread; the AdView is created and attached
        // before that and configured afterwards, both on the main thread.
        AsyncTask<String, Void, AdRequest> loadAdvTask = new AsyncTask<String, Void, AdRequest>() {
            FrameLayout container;
            AdView adView;

            @Override
            protected void onPreExecute() {
                container = findViewById(R.id.adView);
                adView = new AdView(MainScreenActivity.this);
                // Clearing the container first leaves only this banner in it.
                container.removeAllViews();
                container.addView(adView);
            }

            @Override
            protected void onPostExecute(AdRequest request) {
                adView.setAdSize(AdSize.SMART_BANNER);
                // The ad unit id comes from the admob_small preference and falls back to the
                // banner_ad_unit_id string resource.
                adView.setAdUnitId(sharedPref.getString("admob_small", getResources().getString(R.string.banner_ad_unit_id)));
                adView.loadAd(request);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {

                    }

                    @Override
                    public void onAdFailedToLoad(int error) {
                        // A failed load hides the banner area, and a later successful load shows
                        // it again.
                        container.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLeftApplication() {

                    }

                    @Override
                    public void onAdOpened() {

                    }

                    @Override
                    public void onAdLoaded() {
                        container.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            protected AdRequest doInBackground(String... params) {
                return new AdRequest.Builder().build();
            }
        };
        // With HIDE_ADS true the banner area is hidden and no ad is requested.
        if (!sharedPref.getBoolean(HIDE_ADS, false)) {
            // The AdMob banner loads only when the provider is ADMOB; other values load nothing here.
            if (adsSdk == AdvertisementSdk.ADMOB) {
                loadAdvTask.execute("");
            }
        } else {
            FrameLayout container = findViewById(R.id.adView);

            container.setVisibility(View.GONE);
        }

    }


    /**
     * Shows the drawer entry at position (must be a valid index into menu). setStack=false
     * shows the top of the stack without touching it, as onResume and Back do.
     */
    private void selectItem(int position, boolean setStack) {
        // Leaving a screen ends its reorder mode, which saves the order; the next screen may not
        // reorder at all.
        if (reorderMode) changeReorderMode();
        DrawerMenuItem menuItem = menu.get(position);
        menuAdapter.select(position);

        setTitle(menuItem.getTitle());

        // Insert the fragment by replacing any existing fragment
        FragmentManager fragmentManager = getFragmentManager();

        // Clearing the flags first leaves the toolbar actions hidden unless the chosen branch
        // turns them on; invalidateOptionsMenu below then applies them.
        assignmentMenuVisibility = false;
        achievementMenuVisibility = false;
        reorderMenuVisibility = false;
        // items that open another activity are not put on the back stack
        boolean opensActivity = false;

        // Account, settings and premium start activities with request code 1, whose results come
        // back to onActivityResult; the fragment on screen stays as it was.
        if (menuItem.getType().equals(ACCOUNT_MENU)) {
            startActivityForResult(new Intent(this, AccountActivity.class), 1);
            opensActivity = true;
        } else if (menuItem.getType().equals(SKILLS_MENU)) {
            fragment = new SkillListFragment();
            reorderMenuVisibility = true;
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment).commit();
        } else if (menuItem.getType().equals(ACHIEVEMENTS_MENU)) {
            achievementMenuVisibility = true;
            reorderMenuVisibility = true;
            fragment = new AchievementsFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment).commit();
        } else if (menuItem.getType().equals(STATS_MENU)) {
            fragment = new StatsFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment).commit();
        } else if (menuItem.getType().equals(HISTORY_MENU)) {
            fragment = new HistoryFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment).commit();
        } else if (menuItem.getType().equals(ASSIGNMENTS_MENU)) {
            assignmentMenuVisibility = true;
            fragment = new AssignmentsFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment).commit();
        } else if (menuItem.getType().equals(HELP_MENU)) {
            fragment = new HelpFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment).commit();
        } else if (menuItem.getType().equals(SETTINGS_MENU)) {
            startActivityForResult(new Intent(this, SettingsActivity.class), 1);
            opensActivity = true;
        } else if (menuItem.getType().equals(GET_PREMIUM)) {
            startActivityForResult(new Intent(this, PremiumActivity.class), 1);
            opensActivity = true;
        }
        // Pushing needs a non-empty stack and a differing top. From [1], choosing stats (4) gives
        // [1,4], and choosing stats again leaves it unchanged; Back then pops to [1] and re-shows
        // skills.
        if (setStack && !opensActivity && !fragmentStack.empty() && !fragmentStack.peek().equals(position))
            fragmentStack.push(position);

        invalidateOptionsMenu();

        mDrawerMenu.setItemChecked(position, true);
        // The drawer closes after every selection, including those made from onResume and Back.
        mDrawer.closeDrawer(mDrawerMenu);
    }


    @Override
    protected void onResume() {
        // Re-shows the top of the stack without pushing, so each resume, including a return from
        // account, settings or premium, replaces the fragment with a new instance.
        if (fragmentStack.size() > 0) {
            selectItem(fragmentStack.peek(), false);
        }
        menuAdapter.notifyDataSetChanged();

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves reorder mode, then walks back through the stack, and finishes the
        // activity only when a single screen is left.
        if (reorderMode) {
            changeReorderMode();
        } else if (fragmentStack.size() > 1) {
            fragmentStack.pop();
            selectItem(fragmentStack.peek(), false);
        } else
            finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after each invalidateOptionsMenu; refresh shows on the assignments screen only, and
        // sort shows on the skills and achievements screens.
        menu.findItem(R.id.refresh).setVisible(assignmentMenuVisibility);

        reorderMenu = menu.findItem(R.id.sort);
        reorderMenu.setVisible(reorderMenuVisibility);
        // In reorder mode the sort action becomes a done button, and the alphabetical sort appears
        // beside it.
        if (reorderMode) {
            reorderMenu.setIcon(R.drawable.ic_done_white_36dp);
            reorderMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.findItem(R.id.sortAlphabetical).setVisible(true);
        } else {
            reorderMenu.setIcon(R.drawable.ic_reorder_horizontal_white_24dp);
            reorderMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            menu.findItem(R.id.sortAlphabetical).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so that the toggle can reload its resources for the new configuration.
        if (mDrawerToggle != null) mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the toggle's indicator match whether the drawer came back
        // open.
        if (mDrawerToggle != null) mDrawerToggle.syncState();
    }

    /**
     * Toggles the mode and tells the current fragment. The cast throws if that fragment is not a
     * ReorderFragment; callers reach it only while reorder mode is on or while the sort action is
     * visible.
     */
    private void changeReorderMode() {
        toggleReorderMode();
        ReorderFragment rf = (ReorderFragment) fragment;
        rf.changeReorderMode(reorderMode);
    }

    /**
     * Toggles reorderMode; the drawer indicator is hidden while reordering so Home exits reorder
     * mode.
     */
    private void toggleReorderMode() {
        reorderMode = !reorderMode;
        invalidateOptionsMenu();
        mDrawerToggle.setDrawerIndicatorEnabled(!reorderMode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // A result without data is ignored entirely, including by the billing helper.
        if (data == null) return;
        // update restarts the activity with its own intent, rebuilding drawer, config and
        // fragments. Assignment and achievement updates go to the current fragment, and those
        // results still reach the billing helper afterwards.
        if (data.getBooleanExtra("update", false)) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
            return;
        } else if (data.getBooleanExtra("update_assignment", false) || data.getBooleanExtra("update_achievement", false))
            fragment.onActivityResult(requestCode, resultCode, data);
        // The helper is asked first, and the superclass sees only results that the helper does not
        // claim.
        if (mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("InApp", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_screen, menu);
        reorderMenu = menu.findItem(R.id.sort);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if ((mDrawerToggle != null) && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.sort:
                changeReorderMode();
                return true;
            case R.id.sortAlphabetical:
                // The field starts false, so the first press sorts with true, the next with false,
                // and so on.
                ascending = !ascending;
                ((ReorderFragment) fragment).alphabeticSort(ascending);
                return true;
            // Reached only when the toggle declines Home, which happens while its indicator is
            // disabled during reorder mode.
            case android.R.id.home:
                if (reorderMode) changeReorderMode();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // The widget refresh runs before the superclass teardown; the receiver is unregistered
        // only if one was set.
        updateWidget(this);
        super.onDestroy();
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Refreshes every LevelWidget on the home screen: it first notifies their stack_view
     * collections that data changed, then broadcasts ACTION_APPWIDGET_UPDATE with all their ids to
     * LevelWidget. It uses only the given activity.
     */
    public void updateWidget(Activity act) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(act);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager
                .getAppWidgetIds(new ComponentName(act.getPackageName(),
                        LevelWidget.class.getName())), R.id.stack_view);

        Intent intent = new Intent(act, LevelWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(
                act.getApplication()).getAppWidgetIds(
                new ComponentName(act.getApplication(), LevelWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        act.sendBroadcast(intent);
    }

    IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Billing helper created in onCreate; the setup callback returns early if it is null.
     */
    private IabHelper mHelper;

    /**
     * Asks the billing service for a buy intent for SKU_ADS and caches the outcome in HIDE_ADS: a
     * RESPONSE_CODE of 7 stores and returns true, and any other or missing code stores and returns
     * false. On RemoteException nothing is stored and false is returned. It needs mHelper's setup
     * to have finished, and only the setup callback calls it.
     */
    private boolean isPremium() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean isPremium = sharedPref.getBoolean(HIDE_ADS, false);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(SKU_ADS);
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle buyIntent = null;

        try {
            buyIntent = mHelper.getService().getBuyIntent(3, getPackageName(), SKU_ADS, "inapp", "");
        } catch (RemoteException e) {
            e.printStackTrace();
            isPremium = false;
        }
        if (buyIntent != null) {
            Integer response = (Integer) buyIntent.get("RESPONSE_CODE");
            if ((response != null) && (response == 7)) {
                prefEditor.putBoolean(HIDE_ADS, true).apply();
                isPremium = true;
            } else {
                prefEditor.putBoolean(HIDE_ADS, false).apply();
                isPremium = false;
            }
        }
        Log.w("premium", "" + isPremium);

        return isPremium;
    }
}
