/*
 * Builds a bar chart of experience earned per day over the last 31 days, with a checkable skill
 * list that picks which bars are drawn. init loads and orders the skills, puts the main skill
 * first, fetches the period's history once and fills dateDataSet with one date per chart slot.
 * Checking a skill builds its bar data set from that captured history and stores it in
 * barDataSetMap by skill id; unchecking removes it, and each change redraws the chart from the
 * map. The x axis turns a slot index back into a day through dateDataSet, and the view opens
 * zoomed to the last seven days.
 */
package ru.allaro.rlrpg.app.chart;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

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

import ru.allaro.rlrpg.app.NaturalOrderComparator;
import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.adapter.SimpleCheckedAdapter;
import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.domain.History;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.util.ColorSequence;
import ru.allaro.rlrpg.app.util.Util;
import ru.allaro.rlrpg.app.widget.SplitView;

public class DailyExpChartPage {

    /**
     * Number of days, and of bar slots, shown; slot 0 is the oldest day and slot 30 is today.
     */
    private final static int PERIOD_LENGTH = 31;
    /**
     * Days visible at once after the first zoom.
     */
    private static final int ZOOMED_PERIOD = 7;
    private BarChart chart;
    /**
     * Data set of each checked skill, keyed by skill id, so checking a skill again replaces its
     * entry.
     */
    private Map<Integer, BarDataSet> barDataSetMap;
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
    public DailyExpChartPage(View root) {
        this.root = root;
        barDataSetMap = new HashMap<>();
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

        // The main skill takes its name from a string resource, goes to the top whatever the
        // sorting, and starts selected.
        Skill mainSkill = dataBaseAccess.getMainSkill();
        mainSkill.setName(context.getString(R.string.mainSkillExp));

        skillList.add(0, mainSkill);
        mainSkill.setSelected(true);

        // cal2 is the end of today and cal1 the start of the day 31 days before, so the history
        // query spans 32 calendar days, one more than there are slots.
        Calendar cal2 = new GregorianCalendar();
        cal2.setTime(new Date());
        cal2.set(Calendar.HOUR_OF_DAY, 23);
        cal2.set(Calendar.MINUTE, 59);
        cal2.set(Calendar.SECOND, 59);

        Calendar cal1 = new GregorianCalendar();
        cal1.setTime(cal2.getTime());
        cal1.add(Calendar.DAY_OF_YEAR, -PERIOD_LENGTH);
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);

        final List<History> historyList = dataBaseAccess.getHistoryList(cal1.getTime(), cal2.getTime());
        // Prepending while stepping back a day leaves the list oldest first: after 31 steps index
        // 0 holds 30 days ago and index 30 holds today.
        for (int i = 0; i < PERIOD_LENGTH; i++) {
            dateDataSet.add(0, cal2.getTime());
            cal2.add(Calendar.DAY_OF_YEAR, -1);
        }

        chart = root.findViewById(R.id.barChart);

        final RecyclerView skillListView = root.findViewById(R.id.skillListView);
        // The listener captures historyList, so data sets built later still use the rows loaded
        // here.
        adapter = new SimpleCheckedAdapter<Skill>(skillList, new SimpleCheckedAdapter.ElementCheckedListener<Skill>() {
            @Override
            public void onElementChecked(Skill element, int position, boolean isChecked) {
                if (isChecked) {
                    barDataSetMap.put(element.getId(), getDataSet(historyList, element));
                } else {
                    barDataSetMap.remove(element.getId());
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
                        // Values past the last slot get a blank label; others are truncated to an
                        // index, so 29.6 labels as slot 29.
                        if (value > dateDataSet.size() - 1) {
                            return "";
                        }
                        Date date = dateDataSet.get((int) value);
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
        chart.setHighlightFullBarEnabled(false);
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

    public BarChart getChart() {
        return chart;
    }

    /**
     * Scales x by 31/7, about 4.4, leaves y unchanged, then moves the left edge to x 24, so slots
     * 24 to 30, the last seven days, are in view.
     */
    private void zoomForPeriod(BarChart chart) {
        chart.zoom(((float) PERIOD_LENGTH) / ZOOMED_PERIOD, 1, 0, 0);
        chart.moveViewToX(PERIOD_LENGTH - ZOOMED_PERIOD);
    }

    /**
     * With no checked skill the chart gets null data and shows the no-data text set in init. Data
     * sets are taken in HashMap order, not in the order skills were checked.
     */
    private void refreshDataSet(Context context, BarChart chart) {
        if (barDataSetMap.values().size() > 0) {
            ArrayList<IBarDataSet> dataSets = new ArrayList<>(barDataSetMap.values());

            BarData barData = new BarData(dataSets);
            barData.setValueTextColor(Util.getColor(context, android.R.attr.textColorPrimary));
            barData.setValueTextSize(10);
            chart.setData(barData);
        } else {
            chart.setData(null);
        }
        chart.invalidate();
    }


    /**
     * Builds one bar per day for the skill, with zero bars for days without history. A skill with
     * id 1 counts entries of every skill; any other skill counts only its own and skips the rest.
     */
    private BarDataSet getDataSet(List<History> historyList, Skill skill) {

        List<BarEntry> values = new ArrayList<>();

        // Walks the days from the newest back, summing the history entries of each day
        int historyIndex = 0;
        for (int i = PERIOD_LENGTH - 1; i >= 0; i--) {
            int dayValue = 0;
            // historyIndex is not reset between days: the loop stops at the first counted entry
            // from another day and leaves it for the next, older day, so history must come newest
            // first. With entries of 5 and 3 today, then 10 yesterday, slot 30 gets 8, the loop
            // breaks at the 10, and slot 29 gets 10.
            for (; historyIndex < historyList.size(); historyIndex++) {
                if (historyList.get(historyIndex).getSkillId() == skill.getId() || skill.getId() == 1) {
                    Calendar cal1 = new GregorianCalendar();
                    cal1.setTime(historyList.get(historyIndex).getDate());
                    Calendar cal2 = new GregorianCalendar();
                    cal2.setTime(dateDataSet.get(i));
                    if (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
                        dayValue += historyList.get(historyIndex).getValue();
                    } else {
                        break;
                    }
                }
            }
            values.add(new BarEntry(i, dayValue));
        }

        // Entries were added from slot 30 down; this puts them in ascending x order.
        Collections.sort(values, new Comparator<Entry>() {
            @Override
            public int compare(Entry lhs, Entry rhs) {
                return Float.valueOf(lhs.getX()).compareTo(rhs.getX());
            }
        });

        BarDataSet dataSet = new BarDataSet(values, skill.getName());
        // The color is chosen by skill id, so a skill keeps the same color each time it is
        // checked.
        dataSet.setColor(Color.parseColor(ColorSequence.getColor(skill.getId())));


        return dataSet;
    }
}
