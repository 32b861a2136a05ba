/*
 * Robolectric tests of the main screen: what a fresh install shows, how Back leaves drawer
 * sections, how unselected drawer icons are tinted, and a database upgrade from schema version 55.
 * Each screen test calls Host.start() and runs the main looper before reading views, so work
 * posted during setup, such as list layout, has run.
 */
package ru.allaro.rlrpg.app;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityTest {
    @Test
    public void freshInstallShowsMainLevelAndDefaultSkills() {
        Host.start();
        MainScreenActivity activity = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        // Runs the tasks posted during setup; the level text and the skill rows are read only
        // after this.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Level 1", ((TextView) activity.findViewById(R.id.level)).getText().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.skillListView);
        List<String> names = new ArrayList<>();
        // getChildCount counts only rows the RecyclerView has laid out, so all five default skills
        // must fit on screen and appear in this order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        assertEquals(Arrays.asList("Communication", "Creativity", "Endurance", "Intelligence", "Strength"), names);
    }

    @Test
    public void backReturnsToTheSkillsEachTime() {
        Host.start();
        MainScreenActivity main = Screens.openMain();
        Screens.tapDrawer(main, R.string.stats);
        // Back is pressed after each of two drawer sections; the screen must stay open and show
        // the skills title again instead of finishing.
        main.onBackPressed();
        Screens.tapDrawer(main, R.string.history);
        main.onBackPressed();
        Screens.idle();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.skills), main.getTitle().toString());
    }

    @Test
    public void unselectedDrawerIconsTakeTheThemesSecondaryTextColour() {
        Host.start();
        MainScreenActivity main = Screens.openMain();
        ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
        int help = Screens.drawer(main).indexOf(main.getString(R.string.help));
        // The row is built straight from the drawer adapter with no convertView, so the tint must
        // come from getView itself and not from a recycled row.
        ImageView icon = (ImageView) drawer.getAdapter().getView(help, null, drawer).findViewById(R.id.icon);
        // textColorSecondary names a colour state list here; its default colour is meant.
        assertEquals(new PorterDuffColorFilter(Util.getColor(main, android.R.attr.textColorSecondary), PorterDuff.Mode.SRC_ATOP),
                icon.getColorFilter());
    }

    @Test
    public void upgradeFromVersion55RunsTheVersion56Script() {
        DataBaseAccessImpl db = new DataBaseAccessImpl(RuntimeEnvironment.getApplication());
        // Marks the row with _id 1 as shown and then stores version 55, so the reopened
        // DataBaseAccessImpl finds the older version; after that, no skill in the sync list may
        // carry MAIN_SKILL_ID.
        db.getWritableDatabase().execSQL("UPDATE skill SET show=1 WHERE _id=1");
        db.getWritableDatabase().setVersion(55);
        db.close();
        db = new DataBaseAccessImpl(RuntimeEnvironment.getApplication());
        for (Skill skill : db.getSyncSkillList()) {
            assertNotEquals(Skill.MAIN_SKILL_ID, skill.getId());
        }
        db.close();
    }
}
