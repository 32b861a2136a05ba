package ru.allaro.rlrpg.app.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.allaro.rlrpg.app.BaseActivity;
import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.adapter.ExpWidgetListAdapter;
import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.domain.Task;

/**
 * Chooses the tasks of one widget (the "widgetId" extra): the tasks under their skills with check
 * boxes. Leaving the screen stores the checked ids in the string set "widget_task_list" + widget
 * id, which LevelWidgetConfigureFragment and TaskRemoteViewFactory read.
 */
public class TaskChooserActivity extends BaseActivity {

    private ExpWidgetListAdapter adapter;
    private int widgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_chooser);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.widget_tasks);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        widgetId = getIntent().getIntExtra("widgetId", 0);
        Set<String> chosen = PreferenceManager.getDefaultSharedPreferences(this)
                .getStringSet("widget_task_list" + widgetId, new HashSet<String>());

        adapter = new ExpWidgetListAdapter(this);
        DataBaseAccess dbAccess = new DataBaseAccessImpl(this);
        for (Skill skill : dbAccess.getSkillList()) {
            List<Task> tasks = dbAccess.getTaskList(skill.getId());
            // A skill without tasks gets no header.
            if (tasks.isEmpty()) {
                continue;
            }
            adapter.addSectionHeaderItem(skill);
            for (Task task : tasks) {
                adapter.addItem(task, chosen.contains(String.valueOf(task.getId())));
            }
        }
        dbAccess.close();
        ((ListView) findViewById(R.id.taskList)).setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Back and the up arrow both end here, so the choice is stored either way. */
    @Override
    public void finish() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.edit().putStringSet("widget_task_list" + widgetId,
                new HashSet<>(adapter.getSelectedTaskIdList())).apply();
        setResult(RESULT_OK);
        super.finish();
    }
}
