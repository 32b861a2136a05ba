package ru.allaro.rlrpg.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.allaro.rlrpg.app.fragment.SettingsFragment;

/**
 * Shows SettingsFragment. When the language or the theme has changed since this screen opened,
 * it returns "update" so the main screen is built again.
 */
public class SettingsActivity extends BaseActivity {
    private SettingsFragment settingsFragment;
    private String startLanguage;
    private int startTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        startLanguage = sharedPref.getString(LANGUAGE_KEY, "");
        startTheme = sharedPref.getInt("theme", 0);
        settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.frame_container);
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
            getFragmentManager().beginTransaction().replace(R.id.frame_container, settingsFragment).commit();
        }
    }

    /**
     * The fragment asks for storage access through this activity, so the answer is handed on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        settingsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * ThemeSelectorActivity returns "update" once a theme is stored: this screen is opened again
     * in it, as SettingsFragment does on a language change.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.getBooleanExtra("update", false)) {
            Intent refresh = getIntent();
            finish();
            startActivity(refresh);
        }
    }

    @Override
    public void finish() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (!startLanguage.equals(sharedPref.getString(LANGUAGE_KEY, ""))
                || startTheme != sharedPref.getInt("theme", 0)) {
            setResult(RESULT_OK, new Intent().putExtra("update", true));
        }
        super.finish();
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
