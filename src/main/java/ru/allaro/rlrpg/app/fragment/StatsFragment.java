/*
 * Builds the stats screen's three pages up front and shows them as tabs of a ViewPager. The first
 * page is an expandable list with one group per skill, holding each of its tasks with how many
 * times it was done. The other two pages are chart layouts, filled by their page classes from the
 * same database access. A small inline PagerAdapter hands out these ready-made views by position,
 * and the TabLayout takes its tab titles from that adapter.
 */
package ru.allaro.rlrpg.app.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.adapter.ExpListAdapter;
import ru.allaro.rlrpg.app.chart.DailyExpChartPage;
import ru.allaro.rlrpg.app.chart.ProgressChartPage;
import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Group;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.domain.Stat;
import ru.allaro.rlrpg.app.domain.Task;

/**
 * Stats screen with three tabs: how many times each task was done, grouped by skill; the
 * progress chart; the daily experience chart.
 */
public class StatsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stats, container, false);
        ViewPager pager = rootView.findViewById(R.id.pager);

        // One access serves the counts and both chart pages, so it is closed only after both init
        // calls have used it.
        DataBaseAccess dataBaseAccess = new DataBaseAccessImpl(getActivity());
        List<Group> groups = new ArrayList<>();
        // Each skill becomes a group even if it has no tasks. For example, a skill whose two tasks
        // were done 3 and 0 times gives a group with two Stat rows, counts 3 and 0.
        for (Skill skill : dataBaseAccess.getSkillList()) {
            Group group = new Group(skill.getName());
            for (Task task : dataBaseAccess.getTaskList(skill.getId())) {
                group.getChildList().add(new Stat(task.getName(), dataBaseAccess.getTaskHistoryCount(task.getId())));
            }
            groups.add(group);
        }
        ExpandableListView countList = new ExpandableListView(getActivity());
        countList.setAdapter(new ExpListAdapter(getActivity(), groups));

        // Inflated against the pager for layout params but not attached, because instantiateItem
        // adds it.
        View progressPage = inflater.inflate(R.layout.progress_chart_page, pager, false);
        new ProgressChartPage(progressPage).init(getActivity(), dataBaseAccess);
        View dailyExpPage = inflater.inflate(R.layout.daily_exp_chart_page, pager, false);
        new DailyExpChartPage(dailyExpPage).init(getActivity(), dataBaseAccess);
        dataBaseAccess.close();

        // Index i of pages and titles is the same tab, so the two arrays must stay in the same
        // order.
        final View[] pages = {countList, progressPage, dailyExpPage};
        final String[] titles = {getString(R.string.stats_counts), getString(R.string.stats_progress),
                getString(R.string.stats_daily_exp)};
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page view itself is the key that instantiateItem returns.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The same view objects are added again whenever a page comes back, because
                // destroyItem only removes them and does not rebuild them.
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) rootView.findViewById(R.id.tabs)).setupWithViewPager(pager);
        return rootView;
    }
}
