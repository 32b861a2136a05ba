/*
 * Checks the statistics screen after real task taps on skill pages plus one history entry written
 * directly, dated two days back. The @Before hook opens the main screen, opens each skill's page
 * from the skills list, taps the named tasks and waits for each one to add a history row. It then
 * writes the older entry and opens Stats from the drawer. The tests read the pager's first page
 * for per-task counts, the progress line chart of 31 daily points ending today, and the daily bar
 * chart, including how checking and unchecking skills adds and removes data sets.
 */
package ru.allaro.rlrpg.app;

import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.History;
import ru.allaro.rlrpg.app.domain.Skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tasks are done on the skill page (Communication: Meet friends twice, Call relatives once;
 * Strength: Push-ups once), and two days ago Communication's Meet friends (30 XP) was done, written
 * to the history as the skill page writes it. Then the drawer's Stats entry is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsFragmentTest {
    private MainScreenActivity screen;

    @Before
    public void doTasksThenOpenStats() throws InterruptedException {
        Host.start();
        screen = Screens.openMain();
        doTasks("Communication", "Meet friends", "Call relatives", "Meet friends");
        doTasks("Strength", "Push-ups");
        // Skill 6 and task 13 are Communication and Meet friends, the 30 XP task named in the
        // class comment.
        addHistoryTwoDaysAgo(6, 13, 30);

        // Stats opens only after all history exists, so its lists and charts are built from the
        // full set.
        Screens.tapDrawer(screen, R.string.stats);
    }

    @Test
    public void countsEachTaskUnderItsSkill() {
        // The first pager child holds the expandable list of skills and their tasks.
        ExpandableListView list = (ExpandableListView) pager().getChildAt(0);
        // Expanding Communication puts its three tasks between it and the next group, so the first
        // five rows are that group, three task rows and Creativity.
        list.expandGroup(0);
        Screens.idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            View row = list.getChildAt(i);
            TextView count = (TextView) row.findViewById(R.id.count);
            // Group rows have no count view, which tells them apart from task rows.
            rows.add(count == null ? ((TextView) row.findViewById(R.id.textGroup)).getText().toString()
                    : ((TextView) row.findViewById(R.id.textChild)).getText() + "=" + count.getText());
        }
        // Meet friends counts 3: two taps today and the entry from two days ago.
        assertEquals(Arrays.asList("Communication", "Call relatives=1", "Meet friends=3", "Meet new people=0", "Creativity"),
                rows);
        // The adapter colours the task name with the theme's textColorPrimary: it must show.
        assertEquals(0xDE, Color.alpha(((TextView) list.getChildAt(1).findViewById(R.id.textChild)).getCurrentTextColor()));
    }

    @Test
    public void progressChartWalksBackFromTheCheckedSkillsExp() {
        LineChart chart = (LineChart) screen.findViewById(R.id.lineChart);
        // Checking Communication adds its line next to the main skill's, giving two data sets.
        checkBox((View) chart.getParent(), "Communication").performClick();
        Screens.idle();

        LineData data = chart.getData();
        assertEquals(2, data.getDataSets().size());
        ILineDataSet communication = lineSet(data, "Communication");
        // 31 entries, one a day: index 30 is today and index 0 is thirty days back.
        assertEquals(31, communication.getEntryCount());
        // Now 2*30 + 15 today plus 30 two days ago: 105.
        assertEquals(105f, communication.getEntryForIndex(30).getY(), 0);
        // Walking back from today's 105, today's 75 is taken off at index 29, index 28 still holds
        // the 30 earned two days ago, and at 27 that is gone too.
        assertEquals(30f, communication.getEntryForIndex(29).getY(), 0);
        assertEquals(30f, communication.getEntryForIndex(28).getY(), 0);
        assertEquals(0f, communication.getEntryForIndex(27).getY(), 0);
        ILineDataSet main = lineSet(data, screen.getString(R.string.mainSkillExp));
        // The main skill also got Push-ups' 20 today: 75 + 20 = 95 today on top of 30, ending at
        // 125.
        assertEquals(125f, main.getEntryForIndex(30).getY(), 0);
        assertEquals(30f, main.getEntryForIndex(29).getY(), 0);
        assertEquals(0f, main.getEntryForIndex(0).getY(), 0);
    }

    @Test
    public void dailyExpChartHasOneBarADay() {
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(2).select();
        Screens.idle();
        BarChart chart = (BarChart) screen.findViewById(R.id.barChart);
        IBarDataSet main = chart.getData().getDataSets().get(0);
        assertEquals(screen.getString(R.string.mainSkillExp), main.getLabel());
        List<Float> bars = new ArrayList<>();
        for (int i = 0; i < main.getEntryCount(); i++) {
            // Each bar's x is its index in the 31-day window.
            assertEquals(i, main.getEntryForIndex(i).getX(), 0);
            bars.add(main.getEntryForIndex(i).getY());
        }
        // The bars for two days ago, yesterday and today are 30, nothing, and 75 + 20 = 95.
        assertEquals(Arrays.asList(30f, 0f, 95f), bars.subList(28, 31));
        // The sum equals the main skill's total of 125, so no other day in the window holds any
        // experience.
        assertEquals(125f, sum(bars), 0);
    }

    @Test
    public void uncheckingASkillRemovesItsDataSet() {
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(2).select();
        Screens.idle();
        BarChart chart = (BarChart) screen.findViewById(R.id.barChart);
        View page = (View) chart.getParent();
        // Checking Communication adds its set and unchecking the main skill removes its own set,
        // leaving only Communication.
        checkBox(page, "Communication").performClick();
        checkBox(page, screen.getString(R.string.mainSkillExp)).performClick();
        Screens.idle();
        BarData data = chart.getData();
        assertEquals(1, data.getDataSets().size());
        assertEquals("Communication", data.getDataSets().get(0).getLabel());

        checkBox(page, "Communication").performClick();
        Screens.idle();
        // With no skill checked, the chart has no data at all rather than an empty set.
        assertNull(chart.getData());
    }

    private ViewGroup pager() {
        return (ViewGroup) screen.findViewById(R.id.pager);
    }

    private static ILineDataSet lineSet(LineData data, String label) {
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getLabel().equals(label)) {
                return set;
            }
        }
        throw new AssertionError("no data set " + label);
    }

    private static float sum(List<Float> values) {
        float sum = 0;
        for (float value : values) {
            sum += value;
        }
        return sum;
    }

    /**
     * Rows are matched by their textChild label in the page's skill list, searching only laid-out
     * rows.
     */
    private static CheckBox checkBox(View page, String skillName) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.skillListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textChild)).getText().toString().equals(skillName)) {
                return (CheckBox) row.findViewById(R.id.checkBox);
            }
        }
        throw new AssertionError("no row " + skillName);
    }

    /** Opens the skill from the skills list and taps each task in turn, waiting for each to count. */
    private void doTasks(String skillName, String... taskNames) throws InterruptedException {
        // Tapping a skill row starts MainActivity; the recorded intent is built into a page by
        // hand.
        Ui.row((RecyclerView) screen.findViewById(R.id.skillListView), skillName).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Ui.settle();
        ViewGroup pager = (ViewGroup) controller.get().findViewById(R.id.pager);
        RecyclerView tasks = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the pager child whose left edge matches the pager's scroll
            // position.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                tasks = (RecyclerView) pager.getChildAt(i).findViewById(R.id.taskListView);
            }
        }
        for (String taskName : taskNames) {
            // The click is handled off the main thread, so each tap is awaited by watching the
            // history count grow.
            int before = historyCount();
            Ui.row(tasks, taskName).performClick();
            Net.await(taskName, () -> historyCount() > before);
        }
        // The page is destroyed before the next skill's page opens.
        controller.pause().stop().destroy();
        Screens.idle();
    }

    private int historyCount() {
        // A fresh access is opened for each count and closed right away.
        DataBaseAccess db = new DataBaseAccessImpl(screen);
        int count = db.getHistoryList().size();
        db.close();
        return count;
    }

    /** What the skill page's task click writes, dated two days back. */
    private void addHistoryTwoDaysAgo(int skillId, int taskId, int exp) {
        DataBaseAccess db = new DataBaseAccessImpl(screen);
        Skill skill = db.getSkill(skillId);
        // The experience goes to both the skill and the main skill, so both totals include these
        // 30 and the charts' walk back finds them two days ago.
        skill.addExp(exp);
        db.updateSkill(skill);
        Skill mainSkill = db.getMainSkill();
        mainSkill.addExp(exp);
        db.updateSkill(mainSkill);
        Calendar date = Calendar.getInstance();
        // Adding -2 to DAY_OF_YEAR rolls back across month and year ends and keeps the time of
        // day.
        date.add(Calendar.DAY_OF_YEAR, -2);
        History history = new History();
        history.setSkillId(skillId);
        history.setTaskId(taskId);
        history.setDate(date.getTime());
        history.setValue(exp);
        db.addHistory(history);
        db.close();
    }
}
