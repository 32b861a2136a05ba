/*
 * Configuration screen that opens while a level widget is being placed. onCreate reads the widget
 * id from the launch intent, sets the result to cancelled and hosts LevelWidgetConfigureFragment,
 * which writes per-widget colours into default shared preferences. Choosing the add action draws
 * the widget via LevelWidget.updateAppWidget and returns the id with RESULT_OK, while leaving by
 * back keeps the cancelled result. The static title helpers keep one string per widget id in their
 * own named preferences file.
 */
package ru.allaro.rlrpg.app.widget;

import android.app.Fragment;
import android.app.FragmentManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import ru.allaro.rlrpg.app.BaseActivity;
import ru.allaro.rlrpg.app.R;

/**
 * The configuration screen for the {@link LevelWidget LevelWidget} AppWidget.
 */
public class LevelWidgetConfigureActivity extends BaseActivity {
    /**
     * Stays INVALID_APPWIDGET_ID when the launch intent has no id, which makes onCreate finish at
     * once.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Title keys live in this separate file as the prefix followed by the widget id, for example
     * appwidget_7.
     */
    private static final String PREFS_NAME = "ru.allaro.rlrpg.app.widget.LevelWidget";
    private static final String PREF_PREFIX_KEY = "appwidget_";

    /**
     * Completes configuration the same way as the add action: it draws the widget, returns its id
     * with RESULT_OK and closes, without clearing the picker colours.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context context = LevelWidgetConfigureActivity.this;

            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            LevelWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set first so that any exit before confirmation, including the early finish below,
        // reports cancellation to the host.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.level_widget_configure);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.divider));

        // The overflow icon is wrapped and mutated before tinting so the white tint stays on this
        // toolbar's own copy of the drawable.
        Drawable overflowIcon = toolbar.getOverflowIcon();
        if (overflowIcon != null) {
            overflowIcon = DrawableCompat.wrap(overflowIcon);
            DrawableCompat.setTint(overflowIcon.mutate(), getResources().getColor(R.color.white));
            toolbar.setOverflowIcon(overflowIcon);
        }
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was installed as the action bar
        // on the previous line.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        // The fragment reads the widget id from its arguments, so the bundle must be attached
        // before the transaction.
        Fragment fragment = new LevelWidgetConfigureFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("widgetId", mAppWidgetId);
        fragment.setArguments(bundle);

        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    // Write the title to the SharedPreferences object for this widget
    static void saveTitlePref(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        prefs.apply();
    }

    // Read the title from the SharedPreferences object for this widget.
    // If there is no preference saved, get the default from a resource
    static String loadTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        // A missing key yields null, which selects the appwidget_text string resource as the
        // default.
        String titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (titleValue != null) {
            return titleValue;
        } else {
            return context.getString(R.string.appwidget_text);
        }
    }

    /**
     * Called from LevelWidget.onDeleted so a removed widget leaves no title entry behind.
     */
    static void deleteTitlePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId);
        prefs.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_level_widget_configure, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_add_widget) {

            final Context context = LevelWidgetConfigureActivity.this;

            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            LevelWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);

            // remove the colour values left by the color pickers
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // The colour pickers keep their last values under unsuffixed keys while the per-widget
            // copies stay. Removing these means the next configuration does not open with them.
            sharedPref.edit().remove("fontColor").apply();
            sharedPref.edit().remove("backgroundColor").apply();

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // remove the colour values left by the color pickers
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The same removal on back, so a cancelled configuration leaves no picker colours behind
        // either.
        sharedPref.edit().remove("fontColor").apply();
        sharedPref.edit().remove("backgroundColor").apply();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result without data changes nothing. Otherwise the fragment is rebuilt so it rereads
        // the preferences.
        if(intent == null) {
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = new LevelWidgetConfigureFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("widgetId", mAppWidgetId);
        fragment.setArguments(bundle);

        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

}
