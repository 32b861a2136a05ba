/*
 * A form to create or edit one task of a skill, then hand control back to the screen that opened
 * it. The launching intent gives a serialized "task" (present only when editing) and a "skillId".
 * The task is saved through the database access when the keyboard's Done key or the save menu item
 * is used. After saving, the screen returns RESULT_OK with "update" and "_id" extras. A base task
 * opens read-only, with both fields disabled and the save item hidden.
 */
package ru.allaro.rlrpg.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Config;
import ru.allaro.rlrpg.app.domain.Task;

public class AddTaskActivity extends BaseActivity {

    /**
     * Upper bound for a task's experience; saveTask clamps larger entries, including digit strings
     * too long to parse.
     */
    private static final int MAX_EXP = 1000000;
    private EditText nameEditText;
    private EditText addedExp;
    private int skillId;
    private Config config;
    private boolean edit;
    private Task edited;
    /**
     * Read by onPrepareOptionsMenu to show or hide the save item; it is cleared only for base
     * tasks.
     */
    private boolean menuVisible;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_task);
        menuVisible = true;
        nameEditText = findViewById(R.id.taskNameText);
        addedExp = findViewById(R.id.added_exp);
        // The Done key on the experience field saves directly, so the user need not reach the
        // menu.
        addedExp.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveTask();
                    handled = true;
                }
                return handled;
            }
        });

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.divider));
        // The overflow icon may be shared, so it is wrapped and mutated before tinting; otherwise
        // the white tint could leak to other users of the same drawable.
        Drawable drawable = toolbar.getOverflowIcon();
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable.mutate(), getResources().getColor(R.color.white));
            toolbar.setOverflowIcon(drawable);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        setTitle(R.string.title_activity_add_task);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Intent intent = getIntent();
        Task task = (Task) intent.getSerializableExtra("task");
        // Defaults to 0 when no skill id was passed.
        skillId = intent.getIntExtra("skillId", 0);
        // A passed task switches the screen to edit mode; saveTask then updates that row instead
        // of inserting a new one.
        if (task != null) {
            edited = task;
            nameEditText.setText(task.getName());
            addedExp.setText(String.valueOf(task.getExp()));
            edit = true;
            if (task.isBase()){
                nameEditText.setEnabled(false);
                addedExp.setEnabled(false);
                menuVisible = false;
                // The menu may already be built, so invalidating it makes onPrepareOptionsMenu run
                // again and hide the save item.
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Reads both fields, normalizes them, and writes an update or an insert. It then sets the
     * result and closes the screen, so it runs at most once per visit.
     */
    public void saveTask() {
        DataBaseAccess access = new DataBaseAccessImpl(this);
        config = access.getConfig();
        Intent intent = new Intent();
        // Stays 0 when the field is empty or not a number; a number too long for an int is
        // clamped to MAX_EXP like any larger value.
        int exp = 0;
        try {
            exp = Integer.parseInt(addedExp.getText().toString());
        } catch (NumberFormatException e) {
            // Example: "99999999999" overflows parseInt and throws, but it is all digits, so exp
            // becomes MAX_EXP. Text such as "" or "abc" leaves exp at 0.
            if (addedExp.getText().toString().matches("\\d+")) exp = MAX_EXP;
        }
        if (exp > MAX_EXP) {
            exp = MAX_EXP;
        }
        String name = nameEditText.getText().toString();
        if (name.equals("")) {
            name = getString(R.string.unnamed);
        }
        if (edit) {
            // Keeps the original id and place so the existing row is updated; saved tasks are
            // always marked non-base.
            Task task = new Task(edited.getId(), this.skillId, name, exp, false);
            task.setOrderId(edited.getOrderId());
            access.updateTask(task);
        } else {
            // A new task is built without an id, and the database access assigns one.
            access.addTask(new Task(this.skillId, name, exp, false));
        }
        // The connection is closed before finish, because nothing else releases it.
        access.close();
        // The caller reads "update" to know the data changed, and "_id" to know which skill to
        // refresh.
        intent.putExtra("update", true);
        intent.putExtra("_id", skillId);
        setResult(Activity.RESULT_OK, intent);
        Tracker analyticsTracker = Analytics.getTracker();
        // The same "Adding" event is sent for both new and edited tasks, labelled with the saved
        // name.
        analyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Tasks")
                .setAction("Adding")
                .setLabel(name)
                .setValue(1L).build());
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item exists here because onCreateOptionsMenu inflates the menu before any prepare
        // pass.
        MenuItem item = menu.findItem(R.id.action_add_task);
        item.setVisible(menuVisible);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_task, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_add_task:
                saveTask();
                return true;
            // The toolbar's up arrow only closes the screen, so unsaved input is dropped and no
            // result is set.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
