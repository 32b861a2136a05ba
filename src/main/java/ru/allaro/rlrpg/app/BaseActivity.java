package ru.allaro.rlrpg.app;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

import ru.allaro.rlrpg.app.util.ThemePicker;

/**
 * Base of every screen: applies the chosen theme and the language saved under "lang" before the
 * activity builds its views.
 */
public class BaseActivity extends AppCompatActivity {

    public static final String LANGUAGE_KEY = "lang";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both must be set before super.onCreate and setContentView, which read the theme and
        // the resources.
        setTheme(ThemePicker.get().getCurrentTheme(this).getStyle());
        applyLanguage();
        super.onCreate(savedInstanceState);
    }

    /**
     * Switches the resources to the saved language, as SettingsFragment does when it changes.
     * Without a saved language the system one stays.
     */
    private void applyLanguage() {
        String language = PreferenceManager.getDefaultSharedPreferences(this).getString(LANGUAGE_KEY, null);
        if (language == null || language.length() == 0) {
            return;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        updateLocale(getResources(), locale);
        // The application's resources too, so services and the database helper built on the
        // application context read the same language.
        if (getApplicationContext() != null) {
            updateLocale(getApplicationContext().getResources(), locale);
        }
    }

    private static void updateLocale(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
