/*
 * Reads the theme list and the premium flag once in onCreate and gives both to the adapter, so it
 * can draw locked rows. A tap is checked against the same flag before the row's position is
 * written. The stored value is the list position, so it names the same theme only while
 * ThemePicker keeps its list order. Leaving through the up arrow sets no result, so the caller
 * gets no update.
 */
package ru.allaro.rlrpg.app;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import ru.allaro.rlrpg.app.adapter.ThemeAdapter;
import ru.allaro.rlrpg.app.domain.Theme;
import ru.allaro.rlrpg.app.util.ItemClickSupport;
import ru.allaro.rlrpg.app.util.ThemePicker;

/**
 * Lists the themes; a tap on a free theme, or on any theme with premium ("hideAds"), stores its
 * index under "theme" and returns "update" so the screens are built again in it. A locked theme
 * is refused while unpaid.
 */
public class ThemeSelectorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_selector);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.pref_theme);

        final List<Theme> themes = ThemePicker.get().getThemeList();
        // Read only once: a purchase made while this screen is open is not seen until the screen
        // is opened again.
        final boolean premium = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(MainScreenActivity.HIDE_ADS, false);
        RecyclerView list = findViewById(R.id.themeList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new ThemeAdapter(this, R.layout.theme_layout, themes, premium));
        ItemClickSupport.addTo(list).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Example: tapping a paid theme while premium is false shows the toast and stores
                // nothing, while the same tap with premium true goes through.
                if (!themes.get(position).isFree() && !premium) {
                    Toast.makeText(ThemeSelectorActivity.this, R.string.theme_locked, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The list position itself becomes the stored theme index.
                PreferenceManager.getDefaultSharedPreferences(ThemeSelectorActivity.this).edit()
                        .putInt("theme", position).apply();
                setResult(RESULT_OK, new Intent().putExtra("update", true));
                finish();
            }
        });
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
