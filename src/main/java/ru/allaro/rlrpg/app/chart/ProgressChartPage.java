/*
 * Builds a line chart of a skill's total experience at the end of each of the last 31 days, with a
 * checkable skill list choosing which lines are drawn. init orders the skills, puts the main skill
 * first, loads the period's history once and fills dateDataSet with one date per x slot. Checking
 * a skill turns its current exp and that history into a line data set stored in lineDataSetMap by
 * skill id; unchecking removes it, and each change redraws the chart from the map. The x axis maps
 * a slot back to a date, and the view opens zoomed to the last seven days.
 */
package ru.allaro.rlrpg.app.chart;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ru.allaro.rlrpg.app.NaturalOrderComparator;
import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.adapter.SimpleCheckedAdapter;
import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.domain.History;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.util.ColorSequence;
import ru.allaro.rlrpg.app.util.Util;
import ru.allaro.rlrpg.app.widget.SplitView;

public class ProgressChartPage {

    /**
     * Days, and x slots, covered; slot 0 is the oldest day and slot 30 is today.
     */
    private final static int PERIOD_LENGTH = 31;
    /**
     * Days in view after the first zoom.
     */
    private static final int ZOOMED_PERIOD = 7;
    private com.github.mikephil.charting.charts.LineChart chart;
    /**
     * Line data set of each checked skill by skill id; checking a skill again overwrites its
     * entry.
     */
    private Map<Integer, LineDataSet> lineDataSetMap;
    private boolean closed;
    /**
     * Date of each x slot, oldest first, each at 23:59:59.
     */
    private List<Date> dateDataSet;
    private SimpleCheckedAdapter<Skill> adapter;

    private DataBaseAccess dataBaseAccess;
    private View root;

    /**
     * Only prepares the empty collections; init must run before getChart returns a chart.
     */
    public ProgressChartPage(View root) {
        this.root = root;
        lineDataSetMap = new HashMap<>();
        dateDataSet = new ArrayList<>();
    }

    public void init(final Context context, DataBaseAccess dataBaseAccess) {
        this.dataBaseAccess = dataBaseAccess;

        List<Skill> skillList = dataBaseAccess.getSkillList();
        int skillSorting = PreferenceManager.getDefaultSharedPreferences(context).getInt("skillSorting", 0);
        // Sorting mode 2 orders by orderId when both skills have one set; a skill without one comes
        // after those that have one, and two without one go by id. Any other value uses natural name
        // order, ascending when the mode is 0.
        if (skillSorting == 2) {
            Collections.sort(skillList, new Comparator<Skill>() {
                @Override
                public int compare(Skill o1, Skill o2) {
                    if (o1.getOrderId() != 0 && o2.getOrderId() != 0) {
                        return Integer.valueOf(o1.getOrderId()).compareTo(o2.getOrderId());
                    } else if (o1.getOrderId() != o2.getOrderId()) {
                        return o1.getOrderId() == 0 ? 1 : -1;
                    } else {
                        return Integer.valueOf(o1.getId()).compareTo(o2.getId());
                    }
                }
            });
        } else {
            Collections.sort(skillList, new NaturalOrderComparator<Skill>(skillSorting == 0));
        }

        // The main skill gets its name from a resource, goes to the top regardless of sorting, and
        // starts selected.
        Skill mainSkill = dataBaseAccess.getMainSkill();
        mainSkill.setName(context.getString(R.string.mainSkillExp));

        skillList.add(0, mainSkill);
        mainSkill.setSelected(true);

        // The query range runs from 00:00:00 thirty-one days back to 23:59:59 today, 32 calendar
        // days, both in the device's default time zone.
        Calendar cal2 = new GregorianCalendar();
        cal2.setTime(new Date());
        cal2.setTimeZone(TimeZone.getDefault());
        cal2.set(Calendar.HOUR_OF_DAY, 23);
        cal2.set(Calendar.MINUTE, 59);
        cal2.set(Calendar.SECOND, 59);

        Calendar cal1 = new GregorianCalendar();
        cal1.setTime(cal2.getTime());
        cal1.setTimeZone(TimeZone.getDefault());
        cal1.add(Calendar.DAY_OF_YEAR, -PERIOD_LENGTH);
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);

        final List<History> historyList = dataBaseAccess.getHistoryList(cal1.getTime(), cal2.getTime());
        // Each step prepends, then goes back a day, so index 0 ends up as 30 days ago and index 30
        // as today.
        for (int i = 0; i < PERIOD_LENGTH; i++) {
            dateDataSet.add(0, cal2.getTime());
            cal2.add(Calendar.DAY_OF_YEAR, -1);
        }

        chart = root.findViewById(R.id.lineChart);

        final RecyclerView skillListView = root.findViewById(R.id.skillListView);
        // The listener holds on to historyList, so data sets built later use the history loaded in
        // init.
        adapter = new SimpleCheckedAdapter<Skill>(skillList, new SimpleCheckedAdapter.ElementCheckedListener<Skill>() {
            @Override
            public void onElementChecked(Skill element, int position, boolean isChecked) {
                if (isChecked) {
                    lineDataSetMap.put(element.getId(), getDataSet(historyList, element));
                } else {
                    lineDataSetMap.remove(element.getId());
                }
                refreshDataSet(context, chart);
            }

        }) {
            @Override
            public String getName(Skill element) {
                return element.getName();
            }
        };


        skillListView.setAdapter(adapter);
        skillListView.setLayoutManager(new LinearLayoutManager(context));

        chart.getXAxis().setValueFormatter(
                new IAxisValueFormatter() {

                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        // Values past the last slot get a blank label; a value such as 12.7 is
                        // truncated to slot 12.
                        if (value > dateDataSet.size() - 1) {
                            return "";
                        }
                        Date date = dateDataSet.get((int) value);
                        Log.w("date", date.toString());
                        // Formats as day/month in the app's current locale.
                        SimpleDateFormat sd = new SimpleDateFormat("dd/MM", Util.getCurrentLocale(context));
                        return sd.format(date);
                    }
                }
        );

        chart.getLegend().setWordWrapEnabled(true);
        chart.getLegend().setTextSize(10);
        chart.getLegend().setTextColor(Util.getColor(context, android.R.attr.textColorPrimary));
        chart.getAxisLeft().setTextColor(Util.getColor(context, android.R.attr.textColorPrimary));
        chart.getAxisRight().setEnabled(false);
        chart.getXAxis().setTextColor(Util.getColor(context, android.R.attr.textColorPrimary));
        chart.getDescription().setEnabled(false);
        chart.setNoDataText(context.getString(R.string.noChartData));
        chart.invalidate();
        // Applied after the axes are set up, so the chart opens on the newest week.
        zoomForPeriod(chart);

        final CoordinatorLayout listContainer = root.findViewById(R.id.listContainer);
        final ImageView closeIcon = root.findViewById(R.id.closeIcon);
        final SplitView splitView = root.findViewById(R.id.container);
        FrameLayout stub = root.findViewById(R.id.closeButton);
        // Turns the close icon 180 degrees when the divider reaches position 0 and back to 0 at
        // any other position.
        splitView.setOnDividerClickListener(new SplitView.DividerMoveHandler() {
            @Override
            public void onDividerMove(int position) {
                if (position == 0) {
                    closeIcon.setRotation(180);
                } else {
                    closeIcon.setRotation(0);
                }
            }
        });
    }

    public com.github.mikephil.charting.charts.LineChart getChart() {
        return chart;
    }

    /**
     * Zooms x by 31/7, about 4.4, keeps y unchanged, then puts the left edge at x 24, so slots 24
     * to 30 are shown.
     */
    private void zoomForPeriod(com.github.mikephil.charting.charts.LineChart chart) {
        chart.zoom(((float) PERIOD_LENGTH) / ZOOMED_PERIOD, 1, 0, 0);
        chart.moveViewToX(PERIOD_LENGTH - ZOOMED_PERIOD);
    }

    /**
     * With no checked skill the chart gets null data and shows the no-data text; data sets come in
     * HashMap order, not in the order skills were checked.
     */
    private void refreshDataSet(Context context, com.github.mikephil.charting.charts.LineChart chart) {
        if (lineDataSetMap.values().size() > 0) {
            ArrayList<ILineDataSet> dataSets = new ArrayList<>(lineDataSetMap.values());

            LineData lineData = new LineData(dataSets);
            lineData.setValueTextColor(Util.getColor(context, android.R.attr.textColorPrimary));
            lineData.setValueTextSize(10);
            chart.setData(lineData);
        } else {
            chart.setData(null);
        }
        chart.invalidate();
    }


    /**
     * Each point is the skill's exp at the end of that day, found by subtracting from the current
     * exp what was earned on later days. A skill with id 1 counts entries of every skill; any
     * other skill counts only its own.
     */
    private LineDataSet getDataSet(List<History> historyList, Skill skill) {

        List<Entry> values = new ArrayList<>();
        int exp = skill.getExp();

        List<History> skillHistoryList = new ArrayList<>();
        for (History history : historyList) {
            if (history.getSkillId() == skill.getId()) {
                skillHistoryList.add(history);
            }
        }

        // Starts from the current exp and walks back day by day, subtracting what was earned since
        int historyIndex = 0;
        int sum = 0;
        for (int i = PERIOD_LENGTH - 1; i >= 0; i--) {
            // The point is added before that day's entries are summed, so it subtracts only later
            // days. With exp 100, 20 earned today and 10 yesterday, today plots 100, yesterday 80
            // and the day before 70.
            values.add(new Entry(i, exp - sum));
            // historyIndex carries over between days: the loop stops at the first counted entry of
            // another day and leaves it for the next, older day, so history must come newest
            // first.
            for (; historyIndex < historyList.size(); historyIndex++) {
                if (historyList.get(historyIndex).getSkillId() == skill.getId() || skill.getId() == 1) {
                    Calendar cal1 = new GregorianCalendar();
                    cal1.setTime(historyList.get(historyIndex).getDate());
                    Calendar cal2 = new GregorianCalendar();
                    cal2.setTime(dateDataSet.get(i));
                    if (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
                        sum += historyList.get(historyIndex).getValue();

                    } else {
                        break;
                    }
                }
            }
        }

        // Entries were added from slot 30 down; sorting puts x in ascending order.
        Collections.sort(values, new Comparator<Entry>() {
            @Override
            public int compare(Entry lhs, Entry rhs) {
                return Float.valueOf(lhs.getX()).compareTo(rhs.getX());
            }
        });

        LineDataSet dataSet = new LineDataSet(values, skill.getName());
        dataSet.setLineWidth(4);
        // Line, circles and fill share the color chosen by skill id, so a skill keeps its color
        // across toggles.
        dataSet.setCircleColor(Color.parseColor(ColorSequence.getColor(skill.getId())));
        dataSet.setFillColor(Color.parseColor(ColorSequence.getColor(skill.getId())));
        dataSet.setColor(Color.parseColor(ColorSequence.getColor(skill.getId())));
        return dataSet;
    }
}
