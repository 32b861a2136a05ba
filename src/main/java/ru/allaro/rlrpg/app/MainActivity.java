/*
 * Shows one swipeable page per skill, each listing that skill's tasks, and turns a task tap into
 * experience gain, history and achievement updates. A tap in a page's fragment puts the skill,
 * task and lock onto a shared static blocking queue. A background runnable drains that queue,
 * writes the new experience and unlocked achievements to the database, and posts the result to the
 * current page's fragment on the UI thread. That fragment then animates the progress bar and shows
 * level-up and achievement dialogs, which may trigger a rate-limited full-screen ad. An undo
 * action in the snackbar reverses the last gain. A reorder mode lets the user drag or
 * alphabetically sort tasks, and the chosen order is saved when the mode is left.
 */
package ru.allaro.rlrpg.app;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.allaro.rlrpg.app.adapter.TaskAdapter;
import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Achievement;
import ru.allaro.rlrpg.app.domain.AdvertisementSdk;
import ru.allaro.rlrpg.app.domain.Computing;
import ru.allaro.rlrpg.app.domain.History;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.domain.Task;
import ru.allaro.rlrpg.app.fragment.ReorderFragment;
import ru.allaro.rlrpg.app.util.ContextMenuRecyclerView;
import ru.allaro.rlrpg.app.util.DisablableViewPager;
import ru.allaro.rlrpg.app.util.ItemClickSupport;
import ru.allaro.rlrpg.app.util.ItemTouchHelperAdapter;
import ru.allaro.rlrpg.app.util.OnStartDragListener;
import ru.allaro.rlrpg.app.util.SortCallback;
import ru.allaro.rlrpg.app.util.TaskClickParameters;
import ru.allaro.rlrpg.app.util.TaskClickResult;
import ru.allaro.rlrpg.app.util.ThemePicker;
import ru.allaro.rlrpg.app.widget.LevelWidget;

public class MainActivity extends BaseActivity implements
        ActionBar.TabListener {

    /**
     * Item ids for the task context menu built in the fragment's onCreateContextMenu and matched
     * in onContextItemSelected.
     */
    private static final int IDM_EDIT = 1, IDM_DELETE = 2, IDM_PLAN=3;
    /**
     * Loaded and sorted once in onCreate; its order defines the page order, and the pager adapter,
     * the tab titles and the add-task button all index into it by page position.
     */
    private List<Skill> skillList;

    /**
     * Static so the static nested fragment can enqueue clicks without a reference to the activity;
     * onCreate replaces it with a fresh queue, and TaskClickExecutor is its only consumer.
     */
    private static BlockingQueue<TaskClickParameters> taskClickParametersBlockingQueue;
    /**
     * The same object is handed to TaskClickExecutor, so experience added there is visible through
     * this field too.
     */
    private Skill mainSkill;

    /**
     * Toggled before each alphabetical sort, so the first press sorts with true and the next with
     * false.
     */
    private boolean ascending = false;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private DisablableViewPager mViewPager;
    private CoordinatorLayout coordinator_panel;
    private TaskClickExecutor taskClickExecutor;
    private FloatingActionButton fab;
    /**
     * Static so the static fragment can show it and swap in a freshly loaded ad after each
     * display; it stays null unless ads are enabled with SDK id 0.
     */
    private static InterstitialAd mInterstitialAd;
    /**
     * Read from the ADVERTISEMENT_ID_KEY preference; only ADMOB enables the ad code in this class.
     */
    private int adsSdk;
    /**
     * True while tasks are being dragged or sorted; the tabs, pager swiping and add button are
     * disabled for that time.
     */
    private boolean reorderMode;
    private MenuItem reorderMenu;
    private TabLayout tabs;

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters here: the skill list must be loaded and sorted before the pager
        // adapter is created, because the adapter's count and titles read skillList directly.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        coordinator_panel = findViewById(R.id.coordinator_panel);
        final SharedPreferences mPrefs =  PreferenceManager.getDefaultSharedPreferences(this);
        adsSdk = mPrefs.getInt(AdvertisementSdk.ADVERTISEMENT_ID_KEY, AdvertisementSdk.ADMOB);


        final DataBaseAccess dataBaseAdapter = new DataBaseAccessImpl(this);
        skillList = dataBaseAdapter.getSkillList();

        // Sorting mode 2 uses the user's saved order; 0 and 1 go to NaturalOrderComparator, and
        // only 0 passes true to it.
        int skillSorting = mPrefs.getInt("skillSorting", 0);
        if(skillSorting == 2) {
            Collections.sort(skillList, new Comparator<Skill>() {
                public int compare(Skill s1, Skill s2) {
                    // Skills with no saved order (orderId 0), such as one added after the last
                    // reorder, come after the ordered ones, by database id among themselves. For
                    // example, orderIds 3 and 0 with ids 7 and 2 put id 7 first.
                    if (s1.getOrderId() == 0 && s2.getOrderId() == 0) {
                        return Integer.valueOf(s1.getId()).compareTo(Integer.valueOf(s2.getId()));
                    } else if (s1.getOrderId() == 0 || s2.getOrderId() == 0) {
                        return s1.getOrderId() == 0 ? 1 : -1;
                    } else {
                        return Integer.valueOf(s1.getOrderId()).compareTo(Integer.valueOf(s2.getOrderId()));
                    }
                }
            });
        }
        else {
            Collections.sort(skillList, new NaturalOrderComparator(skillSorting==0));
        }
        mainSkill = dataBaseAdapter.getMainSkill();
        // Capacity 100 with fair ordering, so clicks are taken in arrival order, and put() in the
        // fragment blocks once 100 clicks are pending.
        taskClickParametersBlockingQueue = new ArrayBlockingQueue<>(100, true);
        // The executor gets its own DataBaseAccessImpl, so closing the local adapter on the next
        // line does not affect it.
        taskClickExecutor = new TaskClickExecutor(mainSkill, new DataBaseAccessImpl(this));
        dataBaseAdapter.close();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(this.getResources().getColor(R.color.white));
        toolbar.setSubtitleTextColor(this.getResources().getColor(R.color.divider));
        // The overflow icon is wrapped and mutated before tinting so the white tint applies only
        // to this toolbar's copy of the drawable.
        Drawable icon = toolbar.getOverflowIcon();
        if(icon != null) {
            icon = DrawableCompat.wrap(icon);
            DrawableCompat.setTint(icon.mutate(), getResources().getColor(R.color.white));
            toolbar.setOverflowIcon(icon);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSectionsPagerAdapter = new SectionsPagerAdapter(
                getSupportFragmentManager());
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabs = findViewById(R.id.tabs);
        tabs.setTabTextColors(this.getResources().getColor(R.color.divider),this.getResources().getColor(R.color.white));
        tabs.setupWithViewPager(mViewPager);
        Intent intent = getIntent();
        // The caller may pass a skill id in "_id"; the loop picks the page of the matching skill,
        // and position stays 0 when no skill matches or no id is given.
        int skillId = intent.getIntExtra("_id", 0);
        int position = 0;
        // getCount() returns skillList.size(), so every index checked here is valid.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            if (skillList.get(i).getId() == skillId) {
                position = i;
            }
        }

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, AddTaskActivity.class);
                // The new task is attached to the skill of the page currently shown.
                intent.putExtra("skillId",skillList.get(mViewPager.getCurrentItem()).getId());
                startActivityForResult(intent, 1);
            }
        });
        mViewPager.setCurrentItem(position);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Brings the add button back after a page change in case it was hidden.
                if(!fab.isShown()) fab.show();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Sets an "update" result on the launching intent so the starting activity is told to
        // refresh when this one returns.
        intent.putExtra("update", true);
        setResult(RESULT_OK, intent);

        // Only the AdRequest is built off the UI thread; the AdView is created and attached in
        // onPreExecute and configured and loaded in onPostExecute, both on the UI thread.
        AsyncTask<String, Void, AdRequest> adshow = new AsyncTask<String, Void, AdRequest>() {

            AdView adView;
            FrameLayout container;
            @Override
            protected void onPreExecute() {
                container = findViewById(R.id.adView);
                adView = new AdView(MainActivity.this);
                container.removeAllViews();
                container.addView(adView);
            }
            @Override
            protected void onPostExecute(AdRequest adRequest) {
                adView.setAdSize(AdSize.SMART_BANNER);
                // The banner unit id comes from the "admob_small" preference, with the string
                // resource as the fallback.
                adView.setAdUnitId(mPrefs.getString("admob_small",MainActivity.this.getResources().getString(R.string.banner_ad_unit_id)));
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The banner container is shown only after an ad has loaded and hidden
                        // when loading fails.
                        container.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        container.setVisibility(View.GONE);
                    }
                    @Override
                    public void onAdOpened() {

                    }
                    @Override
                    public void onAdLeftApplication() {

                    }
                    @Override
                    public void onAdClosed() {

                    }
                });
            }
            @Override
            protected AdRequest doInBackground(String... params) {
                return new AdRequest.Builder().build();
            }
        };

        // The banner and interstitial are set up only when ads are not hidden and the SDK id is 0;
        // with hideAds set the container is hidden, and with another SDK id nothing here touches
        // it.
        if(!mPrefs.getBoolean("hideAds", false)) {
            if (adsSdk == AdvertisementSdk.ADMOB) {

                adshow.execute("");
                // Loads the first interstitial now, so the fragment can show it later once
                // isLoaded() reports true.
                mInterstitialAd= new InterstitialAd(this);
                mInterstitialAd.setAdUnitId(mPrefs.getString("admob_fullscreen",this.getResources().getString(R.string.fullscreen_banner_ad_unit_id)));
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
                Log.w("fullscreen","load");
            }
        }
        else{

            FrameLayout container = findViewById(R.id.adView);
            container.setVisibility(View.GONE);

        }
    }


    /**
     * Builds one PlaceholderFragment per skill and keeps a map of live fragments by position so
     * the activity can reach the fragment on screen.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Filled in instantiateItem and cleared in destroyItem, so it holds only fragments the
         * pager currently has instantiated.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            // ARG_OBJECT is given the 1-based page number, so position 0 is stored as 1.
            args.putInt(PlaceholderFragment.ARG_OBJECT, position + 1);
            // The fragment gets its Skill through the arguments bundle as a Serializable, so it
            // works with its own deserialized copy rather than the list entry.
            args.putSerializable("skill", skillList.get(position));
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may hand back an already existing fragment instead of calling
            // getItem, so the map is filled here to capture fragments in both cases.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for a position whose fragment is not currently instantiated; the callers
         * here cast and use the result directly.
         */
        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public int getCount() {
            return skillList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return skillList.get(position).getName();
        }
    }


    @Override
    public void onTabSelected(ActionBar.Tab tab,
                              FragmentTransaction fragmentTransaction) {
        // Keeps the pager in step with a selected action bar tab.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab,
                                FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab,
                                FragmentTransaction fragmentTransaction) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns early when the started activity gives back no data, such as after a back press.
        if(data==null) return;
        boolean update = data.getBooleanExtra("update", false);
        int id = data.getIntExtra("_id", 0);
        // When the child activity reports a change, the activity is finished and restarted with
        // the same intent, so the skill and task lists are reloaded from the database; "_id"
        // carries the skill id so the restart opens on the matching page.
        if (update) {
            Intent intent = getIntent();
            finish();
            Bundle mBundle = new Bundle();
            mBundle.putInt("_id", id);
            mBundle.putBoolean("update", true);
            intent.putExtras(mBundle);
            startActivity(intent);
            // Also refreshes the home screen widget because the skill data may have changed.
            updateWidget(this);
        }
    }

    /**
     * Runs after invalidateOptionsMenu in toggleReorderMode. In reorder mode the sort item becomes
     * a done icon shown in the bar and the alphabetical sort item becomes visible; outside reorder
     * mode it is hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        reorderMenu = menu.findItem(R.id.sort);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        reorderMenu = menu.findItem(R.id.sort);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.sort:
                changeReorderMode();
                return true;

            case R.id.sortAlphabetical:
                // Each press flips the direction and sorts only the fragment on the current page.
                ascending = !ascending;
                ((PlaceholderFragment) mSectionsPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem())).alphabeticSort(ascending);
                return true;

            case android.R.id.home:
                // While reordering, the up arrow leaves reorder mode instead of closing the
                // activity.
                if(reorderMode) changeReorderMode();
                else finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * toggleReorderMode flips reorderMode first, so the fragment receives the new state; leaving
     * the mode is what makes the fragment save its order.
     */
    private void changeReorderMode() {
        toggleReorderMode();
        ((PlaceholderFragment) mSectionsPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem())).changeReorderMode(reorderMode);
    }

    /**
     * Toggles the mode and switches the activity's controls to match.
     */
    private void toggleReorderMode() {
        reorderMode = !reorderMode;
        fab.setVisibility(reorderMode ? View.GONE : View.VISIBLE);
        fab.setEnabled(!reorderMode);
        tabs.setVisibility(reorderMode ? View.GONE : View.VISIBLE);
        mViewPager.setEnabled(!reorderMode);
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        // Refreshes the widget before teardown so it reflects changes made on this screen.
        updateWidget(this);
        if(taskClickExecutor!=null) taskClickExecutor.dataBaseAccess.close();
        super.onDestroy();
    }

    /**
     * Tells every LevelWidget instance that its stack_view collection data changed, then
     * broadcasts ACTION_APPWIDGET_UPDATE with all widget ids so the provider redraws them.
     */
    public void updateWidget(Activity a){
        AppWidgetManager mgr = AppWidgetManager.getInstance(a);
        mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(new ComponentName(a.getPackageName(), LevelWidget.class.getName())), R.id.stack_view);
        Intent intent = new Intent(this, LevelWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(a.getApplication()).getAppWidgetIds(new ComponentName(a.getApplication(), LevelWidget.class)));
        sendBroadcast(intent);
    }

    @Override
    protected void onStop() {
        // Stopping only clears the executor's runner; its thread ends after its current poll, which
        // waits up to one second.
        if(taskClickExecutor!=null) {
            taskClickExecutor.stop();
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Starts a consumer thread on the same executor as its runner, so task clicks are processed
        // again after the activity returns to the foreground; an older thread then ends.
        if(taskClickExecutor!=null) {
            Thread thread = new Thread(taskClickExecutor);
            taskClickExecutor.runner = thread;
            thread.start();
        }
        super.onStart();
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment implements
            OnStartDragListener, ItemTouchHelperAdapter, ReorderFragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        public static final String ARG_OBJECT = "object";
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String LAST_ADS_TIME = "last_ads_time";
        /**
         * Minimum gap of 60 000 ms between full-screen ad attempts, compared against the time
         * saved under LAST_ADS_TIME.
         */
        private static final long TIMEOUT_ADS = 60 * 1000;
        private TextView levelText, expToNext;
        private RecyclerView lvMain;
        private ProgressBar progressBar;
        private List<Task> taskList;
        private TaskAdapter adapter;
        private Skill skill;
        /**
         * Passed along with every click placed on the queue.
         */
        private Lock lock = new ReentrantLock();
        private ItemTouchHelper touchHelper;
        /**
         * The sorting mode that changeReorderMode writes to preferences: 0 A to Z, 1 Z to A, 2
         * manual order. A drag sets 2 and an alphabetical sort sets 0 or 1.
         */
        private int sortMode;
        private int adsSdk;

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container,
                    false);
            // Each fragment reads the ad SDK id itself because it is static and cannot use the
            // activity's field.
            adsSdk = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(AdvertisementSdk.ADVERTISEMENT_ID_KEY, AdvertisementSdk.ADMOB);
            skill = ((Skill) getArguments().getSerializable("skill"));

            levelText = rootView.findViewById(R.id.textView1);
            levelText.setText(getString(R.string.level, skill.getLevel()));
            progressBar = rootView.findViewById(R.id.progressBar);
            progressBar.setProgressDrawable(getActivity().getResources().getDrawable(ThemePicker.get().getCurrentTheme(getActivity()).getProgressDrawable()));
            progressBar.setMax(100);
            double exp = skill.getExp();
            double expCurrentLevel = Computing.get().getExpForLevel(skill.getLevel());
            double expNextLevel = Computing.get().getExpForLevel(skill.getLevel() + 1);
            // Progress is the share of the current level's experience range already earned, in
            // percent. For example, with 150 xp, 100 needed for this level and 200 for the next,
            // (150-100)/(200-100)*100 gives 50. Negative experience leaves the bar untouched.
            if (exp >= 0) progressBar.setProgress((int) ((exp - expCurrentLevel) / (expNextLevel - expCurrentLevel) * 100));
            expToNext = rootView.findViewById(R.id.expToNext);
            // Level 100 shows the max-level text instead of the experience still needed.
            if(skill.getLevel()==100) expToNext.setText(getString(R.string.max_level));
            else expToNext.setText(getString(R.string.exp_to_next, String.valueOf(Math.round(expNextLevel - exp))));

            // The adapter is built over this same list instance, so the async load fills it in
            // place and then notifies the adapter.
            taskList = new ArrayList<Task>();

            AsyncTask<Context, Void, List<Task>> asyncTask = new AsyncTask<Context, Void, List<Task>>() {

                protected List<Task> doInBackground(Context... params) {
                    DataBaseAccess dataBaseAdapter;
                    // Uses the passed context first and falls back to the fragment's activity;
                    // with neither, an empty list is returned and the page stays empty.
                    if (params.length > 0 && params[0] != null) {
                        dataBaseAdapter = new DataBaseAccessImpl(params[0]);
                    } else if (getActivity() != null) {
                        dataBaseAdapter = new DataBaseAccessImpl(getActivity());
                    } else return new ArrayList<>();
                    List<Task> tList = dataBaseAdapter.getTaskList(skill.getId());
                    // Sorting mode is stored per skill under "taskSorting" plus the skill id, and
                    // is written by changeReorderMode.
                    int taskSorting = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("taskSorting" + skill.getId(), 0);
                    sortMode = taskSorting;
                    if (taskSorting == 2) {
                        Collections.sort(tList, new Comparator<Task>() {
                            public int compare(Task s1, Task s2) {
                                // Same rule as the skill sort: tasks with orderId 0 come after the
                                // ordered ones, by database id among themselves.
                                if (s1.getOrderId() == 0 && s2.getOrderId() == 0) {
                                    return Integer.valueOf(s1.getId()).compareTo(Integer.valueOf(s2.getId()));
                                } else if (s1.getOrderId() == 0 || s2.getOrderId() == 0) {
                                    return s1.getOrderId() == 0 ? 1 : -1;
                                } else {
                                    return Integer.valueOf(s1.getOrderId()).compareTo(Integer.valueOf(s2.getOrderId()));
                                }
                            }
                        });
                    } else {
                        Collections.sort(tList, new NaturalOrderComparator(taskSorting==0));
                    }
                    dataBaseAdapter.close();
                    return tList;
                }

                protected void onPostExecute(List<Task> result) {
                    // Runs on the UI thread, so adding to the adapter's list here cannot race with
                    // drawing.
                    taskList.addAll(result);
                    adapter.notifyDataSetChanged();
                }
            };
            asyncTask.execute(getActivity());

            lvMain = rootView.findViewById(R.id.taskListView);
            lvMain.setLayoutManager(new LinearLayoutManager(getActivity()));
            adapter = new TaskAdapter(getActivity(), R.layout.task_layout, taskList, this);
            lvMain.setAdapter(adapter);
            registerForContextMenu(lvMain);
            // Only moves are handled; swipes do nothing, and each move is passed to onItemMove.
            SortCallback callback = new SortCallback() {
                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                }

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                    onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
                    return true;
                }
            };

            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(lvMain);
            ItemClickSupport.addTo(lvMain).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                    // The click is not processed here; it is queued for TaskClickExecutor, and the
                    // result comes back through updateUi. put() blocks if the queue is full.
                    Task task = taskList.get(position);
                    try {
                        taskClickParametersBlockingQueue.put(new TaskClickParameters(skill, task, lock));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            return rootView;
        }

        /**
         * Used by undo: any unlocked achievement for the skill whose value plus one is above the
         * skill's new level is locked again. For example, value 4 needs level 5, so at level 4 it
         * is relocked.
         */
        public void checkLockAchievementsSkill(DataBaseAccess dataBaseAdapter, Skill skill){
            List<Achievement> achievementList = dataBaseAdapter.getAllAchievementForSkill(skill.getId());
            for(Achievement achievement: achievementList){
                if(achievement.isUnlocked() && achievement.getValue()+1>skill.getLevel()){
                    achievement.setUnlocked(false);
                    dataBaseAdapter.updateAchievement(achievement);
                }
            }
        }

        /**
         * The reverse of checkAchievementsTask: the counter of each achievement that the tap
         * counted down (those still locked and those it unlocked) is raised by one, and any
         * unlocked one whose counter is now above zero is relocked. One unlocked before the tap is
         * left as it is.
         */
        public void checkLockAchievementsTask(DataBaseAccess dataBaseAdapter, Task task, List<Achievement> unlockedByTap){
            List<Achievement> achievementList = dataBaseAdapter.getAchievementForTask(task.getId());
            for(Achievement achievement: unlockedByTap){
                if(achievement.getTaskId() == task.getId()) achievementList.add(achievement);
            }
            for(Achievement achievement: achievementList){
                achievement.setValue(achievement.getValue()+1);
                if(achievement.isUnlocked() && achievement.getValue()>0){
                    achievement.setUnlocked(false);
                }
                dataBaseAdapter.updateAchievement(achievement);
            }
        }

        /**
         * Runs on the UI thread with the result computed by TaskClickExecutor. It redraws the
         * level, progress and remaining experience, shows a dialog for a main-skill level-up and
         * for each new achievement, and offers undo in a snackbar.
         */
        public void updateUi(final TaskClickResult result) {
            levelText.setText(getString(R.string.level, result.getSkill().getLevel()));
            final Task task = result.getTask();
            final Skill skill = result.getSkill();
            final Skill mainSkill = result.getMainSkill();
            final int exp = result.getRealExp();
            double expCurrentLevel;
            double expNextLevel;
            double xp = skill.getExp();
            expCurrentLevel = Computing.get().getExpForLevel(skill.getLevel());
            expNextLevel = Computing.get().getExpForLevel(skill.getLevel() + 1);
            int progressValue = (int) ((xp - expCurrentLevel) / (expNextLevel - expCurrentLevel) * 100);
            // The old bar value is read before setting the new one, so the animation can run from
            // the previous position.
            int progress=progressBar.getProgress();
            progressBar.setProgress(progressValue);
            // The last two arguments tell startAnimation whether the skill gained or lost a level
            // since the click started.
            startAnimation(progressBar, progress, progressValue, skill.getLevel() > result.getPrevLevel(), skill.getLevel() < result.getPrevLevel());
            if(skill.getLevel()==100) expToNext.setText(getString(R.string.max_level));
            else{
                expToNext.setText(getString(R.string.exp_to_next, String.valueOf(Math.round(expNextLevel - xp))));
            }
            // Only a rise in the main skill's level opens the level-up dialog; a level-up of the
            // page's own skill changes only the bar.
            if (mainSkill.getLevel() > result.getMainPrevLevel()) {
                createlevelupDialog(mainSkill);
            }
            for (Achievement achievement : result.getAchievementList()) {
                createAchievementDialog(achievement);
            }
            // The snackbar shows the experience actually gained, which may differ from the task's
            // nominal value.
            Snackbar snackbar = Snackbar
                    .make(getActivity().findViewById(R.id.coordinator_panel), getString(R.string.xp, exp), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.undo), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AsyncTask<Task, Void, Skill> asyncTask = new AsyncTask<Task, Void, Skill>() {

                                // The in-memory skills are rolled back and the UI redrawn on the
                                // UI thread first; the database is changed afterwards in the
                                // background.
                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    int prevLevel = skill.getLevel();
                                    // Subtracts the experience actually gained, so undo reverses
                                    // exactly what was added.
                                    skill.addExp(-exp);
                                    mainSkill.addExp(-exp);
                                    levelText.setText(getString(R.string.level, skill.getLevel()));
                                    double expCurrentLevel;
                                    double expNextLevel;
                                    double xp = skill.getExp();
                                    expCurrentLevel = Computing.get().getExpForLevel(skill.getLevel());
                                    expNextLevel = Computing.get().getExpForLevel(skill.getLevel() + 1);
                                    int progressValue = (int) ((xp - expCurrentLevel) / (expNextLevel - expCurrentLevel) * 100);
                                    int progress = progressBar.getProgress();
                                    progressBar.setProgress(progressValue);
                                    startAnimation(progressBar, progress, progressValue, skill.getLevel() > prevLevel, skill.getLevel() < prevLevel);
                                    if (skill.getLevel() == 100) expToNext.setText(getString(R.string.max_level));
                                    else {
                                        expToNext.setText(getString(R.string.exp_to_next, String.valueOf(Math.round(expNextLevel - xp))));
                                    }
                                }

                                protected Skill doInBackground(Task... params) {
                                    DataBaseAccess dataBaseAdapter = new DataBaseAccessImpl(getActivity());
                                    // The most recent history row for this skill is treated as the
                                    // entry being undone. Without one, nothing is written, though
                                    // the in-memory change has already been applied.
                                    History history = dataBaseAdapter.getLastHistory(skill.getId());
                                    if(history!=null) {
                                        dataBaseAdapter.deleteHistory(history.getId());
                                        dataBaseAdapter.updateSkill(mainSkill);
                                        dataBaseAdapter.updateSkill(skill);
                                        // Achievements are relocked only after both skills are
                                        // saved with their reduced levels.
                                        checkLockAchievementsSkill(dataBaseAdapter, skill);
                                        checkLockAchievementsSkill(dataBaseAdapter, mainSkill);
                                        checkLockAchievementsTask(dataBaseAdapter, task, result.getAchievementList());
                                        updateWidget(getActivity());
                                    }
                                    dataBaseAdapter.close();
                                    return null;
                                }
                            };
                            // The serial executor runs undos one at a time, so two quick undo
                            // presses do not write to the database at once.
                            asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        }
                    });
            snackbar.show();
        }

        /**
         * Shows the interstitial at most once per TIMEOUT_ADS. Whenever the interval has passed
         * and ads are not hidden, the timestamp is saved, even if no loaded ad was available, so
         * the next attempt waits another minute.
         */
        private void showFullScreenBanner(){
            SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getActivity());
            Long lastAdsTime = prefs.getLong(LAST_ADS_TIME, 0);
            Long cur_time = System.currentTimeMillis();
            boolean hideAds = prefs.getBoolean("hideAds", false);
            Log.w("fullscreen","pre show");
            if(!hideAds && cur_time-lastAdsTime>TIMEOUT_ADS) {
                if (adsSdk == AdvertisementSdk.ADMOB) {
                    Log.w("fullscreen","time ok");
                    if(mInterstitialAd!=null && mInterstitialAd.isLoaded()){
                        Log.w("fullscreen","show");
                        // After showing, a new interstitial is created and loaded at once, because
                        // the next call checks isLoaded() on the static field.
                        mInterstitialAd.show();
                        mInterstitialAd = new InterstitialAd(getActivity());
                        mInterstitialAd.setAdUnitId(prefs.getString("admob_fullscreen",getResources().getString(R.string.fullscreen_banner_ad_unit_id)));
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mInterstitialAd.loadAd(adRequest);
                        Log.w("fullscreen","load");
                    }
                }
                prefs.edit().putLong(LAST_ADS_TIME, cur_time).apply();
            }
        }

        /**
         * Both the OK button and cancelling the dialog lead to a full-screen ad attempt.
         */
        private void createAchievementDialog(Achievement achievement) {
            DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    showFullScreenBanner();
                }
            };
            View layout = getActivity().getLayoutInflater().inflate(R.layout.achievement_extended_layout, null);
            TextView nameTextView = layout.findViewById(R.id.name);
            nameTextView.setText(achievement.getName());
            TextView descriptionTextView = layout.findViewById(R.id.description);
            descriptionTextView.setText(achievement.getDescription());
            TextView headerTextView = layout.findViewById(R.id.header);
            headerTextView.setVisibility(View.VISIBLE);
            ImageView imageView = layout.findViewById(R.id.icon);
            if (achievement.isUnlocked()) {
                String imageId = achievement.getImageId();
                // A null or empty image id uses the default award drawable.
                if (imageId == null || imageId.equals("")) imageView.setImageResource(R.drawable.award);
                else {
                    // Ids longer than 30 characters are treated as Base64 image data and decoded
                    // to a bitmap; shorter ones are looked up as a drawable resource name in this
                    // package.
                    if (imageId.length() > 30) {
                        byte[] imageData = Base64.decode(imageId, Base64.DEFAULT);
                        Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        imageView.setImageBitmap(bm);
                    } else
                        imageView.setImageResource(this.getResources().getIdentifier(imageId, "drawable", getActivity().getPackageName()));
                }
            } else {
                imageView.setImageResource(R.drawable.award_locked);
            }

            new AlertDialog.Builder(getActivity()).setView(layout)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showFullScreenBanner();
                        }
                    }).setCancelable(true).setOnCancelListener(listener).show();
        }

        private void createlevelupDialog(Skill skill) {
            DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    showFullScreenBanner();
                }
            };
            View layout = getActivity().getLayoutInflater().inflate(R.layout.levelup_layout, null);
            TextView nameTextView = layout.findViewById(R.id.name);
            TextView levelTextView = layout.findViewById(R.id.level);
            levelTextView.setText(String.valueOf(skill.getLevel()));
            // Skill id 1 uses the overall level text; other skills use the text that includes the
            // skill's name.
            if (skill.getId() == 1)
                nameTextView.setText(getString(R.string.level_reached, skill.getLevel()));
            else nameTextView.setText(getString(R.string.skill_level_reached, skill.getName(), skill.getLevel()));
            new AlertDialog.Builder(getActivity()).setView(layout)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showFullScreenBanner();
                        }
                    }).setCancelable(true).setOnCancelListener(listener).show();
        }

        public Skill getSkill() {
            return skill;
        }

        /**
         * Animates the bar over 200 ms. On a level gain, if the new value is not above the old, it
         * starts from 0, so 80 to 20 plays as 0 to 20. On a level loss, if the new value is not
         * below the old, it starts from 100, so 20 to 80 plays as 100 to 80.
         */
        private void startAnimation(ProgressBar progressBar, int progress, int progressValue, boolean levelGained, boolean levelLost) {
            ObjectAnimator animation;
            if (levelGained) {
                animation = ObjectAnimator.ofInt(progressBar, "progress",
                        progress >= progressValue ? 0 : progress, progressValue);
            } else if (levelLost) {
                animation = ObjectAnimator.ofInt(progressBar, "progress",
                        progressValue >= progress ? 100 : progress, progressValue);
            } else {
                animation = ObjectAnimator.ofInt(progressBar, "progress",
                        progress, progressValue);
            }
            animation.setDuration(200);
            animation.setInterpolator(new LinearInterpolator());
            animation.start();
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            menu.add(0, IDM_EDIT, 0, getString(R.string.edit));
            menu.add(0, IDM_DELETE, 0, getString(R.string.delete));
            menu.add(0, IDM_PLAN, 0, getString(R.string.plan));

        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // Context menu selections are offered to every fragment in the pager; returning false
            // for hidden pages lets only the visible page act on the item.
            if (!getUserVisibleHint())
                return false;
            ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
            // The position comes from the menu info the RecyclerView attached when the menu was
            // opened.
            int position = info.position;
            switch (item.getItemId()) {
                case IDM_EDIT:
                    Intent intent = new Intent(getActivity(), AddTaskActivity.class);
                    // Editing opens the same add-task screen with the task filled in; its result
                    // comes back through onActivityResult.
                    intent.putExtra("task", taskList.get(position));
                    intent.putExtra("skillId",skill.getId());
                    startActivityForResult(intent, 1);
                    break;
                case IDM_DELETE:
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.deleting))
                            .setMessage(getString(R.string.rUsure, taskList.get(position).getName()))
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
                                            // The captured position is used when the user
                                            // confirms. The row is deleted in the database before
                                            // it is removed from the list, and then the widget is
                                            // refreshed.
                                            DataBaseAccess dataBaseAdapter = new DataBaseAccessImpl(getActivity());
                                            dataBaseAdapter.deleteTask(taskList.get(position).getId());
                                            taskList.remove(position);
                                            adapter.notifyDataSetChanged();
                                            dataBaseAdapter.close();
                                            updateWidget(getActivity());
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                    break;
                case IDM_PLAN:
                    // Opens the calendar's new-event screen with the task name as title and the
                    // time marked busy.
                    startActivity(new Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.Events.TITLE, taskList.get(position).getName())
                            .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY));
                    break;
            }
            return true;
        }

        @Override
        public void onPause() {
            super.onPause();

        }

        /**
         * Same widget refresh as the activity's method, rebuilt here because this fragment is
         * static and cannot call the activity's instance method.
         */
        public void updateWidget(Activity a) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(a);
            mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(new ComponentName(a.getPackageName(), LevelWidget.class.getName())), R.id.stack_view);
            Intent intent = new Intent(a, LevelWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(a.getApplication()).getAppWidgetIds(new ComponentName(a.getApplication(), LevelWidget.class)));
            a.sendBroadcast(intent);
        }

        @Override
        public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
            // Called by the adapter when a drag handle is touched, so dragging begins without a
            // long press.
            touchHelper.startDrag(viewHolder);
        }

        @Override
        public void onItemDismiss(int position) {
            taskList.remove(position);
            adapter.notifyItemRemoved(position);
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // Moves the item by successive adjacent swaps. Moving from 1 to 3 swaps 1 and 2, then
            // 2 and 3, so the item ends at 3 and the two below it shift up one place.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(taskList, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(taskList, i, i - 1);
                }
            }
            adapter.notifyItemMoved(fromPosition, toPosition);
            // Any drag switches the saved sort mode to the manual order.
            sortMode = 2;
        }

        @Override
        public void changeReorderMode(boolean reorderMode) {
            adapter.changeReorderMode(reorderMode);
            adapter.notifyDataSetChanged();
            lvMain.setEnabled(!reorderMode);
            if(!reorderMode) {
                DataBaseAccess dataBaseAdapter = new DataBaseAccessImpl(getActivity());
                int i = 1;
                for (Task task : taskList) {
                    task.setOrderId(i++);
                    dataBaseAdapter.updateTask(task);
                }
                dataBaseAdapter.close();
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("taskSorting" + skill.getId(), sortMode).apply();
            }
        }

        @Override
        public void alphabeticSort(boolean ascending) {
            // Non-ascending maps to mode 1 and ascending to mode 0, matching the values read when
            // tasks are loaded.
            sortMode = !ascending ? 1 : 0; //0 A to Z, 1 Z to A, 2 self order
            Collections.sort(taskList, new NaturalOrderComparator(ascending));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Background consumer of the click queue. It owns its own database access, which the
     * activity's onDestroy closes, and the activity's onStart and onStop start and stop it.
     */
    private class TaskClickExecutor implements Runnable {

        private Skill mainSkill;
        private DataBaseAccess dataBaseAccess;
        /**
         * The thread that onStart started last, checked once per loop pass: a thread that is no
         * longer the runner (after stop() or a newer start) ends after its current poll returns.
         */
        private volatile Thread runner;

        public TaskClickExecutor(Skill mainSkill, DataBaseAccess dataBaseAccess) {
            this.dataBaseAccess = dataBaseAccess;
            this.mainSkill = mainSkill;
        }

        @Override
        public void run() {
            Log.w("WTF", "BACKGROUND TASK");
            try {
                do {
                    // Waits at most one second so the stop flag is checked regularly even with no
                    // clicks.
                    TaskClickParameters taskClickParameters = taskClickParametersBlockingQueue.poll(1000, TimeUnit.MILLISECONDS);
                    if (taskClickParameters != null) {
                        // Levels are recorded before adding experience so updateUi can detect a
                        // level change.
                        int prevLevel = taskClickParameters.getSkill().getLevel();
                        int prevLevelGlobal = mainSkill.getLevel();
                        // addExp returns the experience actually applied, and that amount is
                        // passed to the main skill, the history row and the snackbar.
                        int realExp = taskClickParameters.getSkill().addExp(taskClickParameters.getTask().getExp());
                        dataBaseAccess.updateSkill(taskClickParameters.getSkill());
                        mainSkill.addExp(realExp);
                        dataBaseAccess.updateSkill(mainSkill);
                        History history = new History();
                        history.setSkillId(taskClickParameters.getSkill().getId());
                        history.setTaskId(taskClickParameters.getTask().getId());
                        history.setDate(new Date());
                        history.setValue(realExp);
                        dataBaseAccess.addHistory(history);
                        List<Achievement> achievementList = new ArrayList<Achievement>();
                        // Task achievements are checked first, then those of the clicked skill and
                        // of the main skill; all unlocked ones are gathered in one list for the
                        // dialogs.
                        checkAchievementsTask(dataBaseAccess, achievementList, taskClickParameters.getTask());
                        checkAchievementsSkill(dataBaseAccess, achievementList, taskClickParameters.getSkill());
                        checkAchievementsSkill(dataBaseAccess, achievementList, mainSkill);
                        // The fragment shown at processing time is used, which may differ from the
                        // page where the tap happened.
                        final PlaceholderFragment fragment = (PlaceholderFragment) mSectionsPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
                        final TaskClickResult taskClickResult = new TaskClickResult(
                                mainSkill,
                                taskClickParameters.getSkill(),
                                taskClickParameters.getTask(),
                                realExp, achievementList, prevLevel, prevLevelGlobal);
                        // The UI is updated only when the visible page belongs to the clicked
                        // skill; otherwise the database is updated with no on-screen feedback.
                        if (fragment.getSkill().getId() == taskClickParameters.getSkill().getId()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The fragment may have been detached between posting and
                                    // running, so it is checked again on the UI thread.
                                    if(fragment.isAdded() && fragment.getActivity()!=null) {
                                        fragment.updateUi(taskClickResult);
                                        updateWidget(MainActivity.this);
                                    }
                                }
                            });
                        }
                    }
                } while(runner == Thread.currentThread());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void stop(){
            runner = null;
        }
    }

    /**
     * Counts a task completion down on each achievement for the task; each one whose counter
     * reaches zero or below is unlocked and reported. For example, counters 1 and 3 become 0 and
     * 2.
     */
    public void checkAchievementsTask(DataBaseAccess dataBaseAccess, List<Achievement> achievementList, Task task){
        List<Achievement> achievementListTemp = dataBaseAccess.getAchievementForTask(task.getId());
        for (Achievement achievement : achievementListTemp) {
            achievement.setValue(achievement.getValue() - 1);
            if (achievement.getValue() <= 0) {
                achievement.setUnlocked(true);
                dataBaseAccess.updateAchievement(achievement);
                achievementList.add(achievement);
            } else {
                dataBaseAccess.updateAchievement(achievement);
            }
        }
    }

    /**
     * Unlocks and reports at most one achievement for the skill per click: the first whose value
     * plus one is within the skill's level. For example, value 4 unlocks at level 5.
     */
    public void checkAchievementsSkill(DataBaseAccess dataBaseAccess, List<Achievement> achievementList, Skill skill){
        List<Achievement> achievementListTemp = dataBaseAccess.getAchievementForSkill(skill.getId());
        for (Achievement achievement : achievementListTemp) {
            if (achievement.getValue() + 1 <= skill.getLevel()) {
                achievement.setUnlocked(true);
                dataBaseAccess.updateAchievement(achievement);
                achievementList.add(achievement);
                break;
            }
        }
    }


}
