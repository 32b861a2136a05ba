package ru.allaro.rlrpg.app;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityTest {
    @Test
    public void freshInstallShowsMainLevelAndDefaultSkills() {
        Host.start();
        MainScreenActivity activity = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Level 1", ((TextView) activity.findViewById(R.id.level)).getText().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.skillListView);
        List<String> names = new ArrayList<>();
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
        main.onBackPressed();
        Screens.tapDrawer(main, R.string.history);
        main.onBackPressed();
        Screens.idle();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.skills), main.getTitle().toString());
    }
}
