/*
 * Form for adding a new skill or editing one passed in the "skill" extra. Base skills are shown
 * read-only: their fields are disabled and the save action is hidden through menuVisible and
 * onPrepareOptionsMenu. Saving can come from the menu or from the keyboard's Done action on the
 * level field. It clamps the level, stores the skill, returns RESULT_OK with "update" true and
 * closes the screen.
 */
package ru.allaro.rlrpg.app;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Computing;
import ru.allaro.rlrpg.app.domain.Skill;

public class AddSkillActivity extends BaseActivity {
    /**
     * Skill being edited; its id, base flag and order id are carried into the saved copy.
     */
    private Skill edited;
    private boolean edit;
    /**
     * Read by onPrepareOptionsMenu; it is false only for base skills.
     */
    private boolean menuVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_skill);
        menuVisible = true;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.divider));
        final Drawable overflowDrawable = toolbar.getOverflowIcon();
        if (overflowDrawable != null) {
            final Drawable wrapped = DrawableCompat.wrap(overflowDrawable);
            DrawableCompat.setTint(wrapped.mutate(), getResources().getColor(R.color.white));
            toolbar.setOverflowIcon(wrapped);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        setTitle(R.string.title_activity_add_skill);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final EditText skillNameText = findViewById(R.id.skillNameText);
        final EditText skillLevelText = findViewById(R.id.skillLevelText);
        final CheckBox skillShowCheckBox = findViewById(R.id.skillShowCheckBox);
        // Pressing Done on the level field saves directly, without going through the menu.
        skillLevelText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveSkill();
                    return true;
                }
                return false;
            }
        });
        Intent intent = getIntent();
        Skill skill = (Skill) intent.getSerializableExtra("skill");
        if (skill != null) {
            edited = skill;
            skillNameText.setText(skill.getName());
            skillLevelText.setText(String.valueOf(skill.getLevel()));
            skillShowCheckBox.setChecked(skill.isShow());
            edit = true;
            // Base skills cannot be changed here. invalidateOptionsMenu makes onPrepareOptionsMenu
            // run again and hide the save action.
            if (skill.isBase()) {
                skillNameText.setEnabled(false);
                skillLevelText.setEnabled(false);
                skillShowCheckBox.setEnabled(false);
                menuVisible = false;
                invalidateOptionsMenu();
            }
        }
    }

    public void saveSkill() {
        DataBaseAccess dba = new DataBaseAccessImpl(this);
        Intent resultIntent = new Intent();
        EditText skillNameText = findViewById(R.id.skillNameText);
        EditText skillLevelText = findViewById(R.id.skillLevelText);
        CheckBox skillShowCheckBox = findViewById(R.id.skillShowCheckBox);
        int level;
        // Unparsable input becomes level 1. This includes an empty field and a number too large
        // for an int.
        try {
            level = Integer.parseInt(skillLevelText.getText().toString());
        } catch (NumberFormatException e) {
            level = 1;
        }
        // The level is clamped to 1..100: "0" or "-5" give 1 and "250" gives 100. "99999999999"
        // gives 1, because parsing fails before clamping.
        if (level < 1) {
            level = 1;
        } else if (level > 100) {
            level = 100;
        }
        String name = skillNameText.getText().toString();
        // An empty name falls back to the localized unnamed string.
        if (name.equals("")) {
            name = getString(R.string.unnamed);
        }
        if (edit) {
            // Experience is recomputed from the clamped level rather than kept from the old skill.
            Skill skill = new Skill(edited.getId(), name, level, Computing.get().getExpForLevel(level), edited.isBase(), skillShowCheckBox.isChecked());
            skill.setOrderId(edited.getOrderId());
            dba.updateSkill(skill);
        } else {
            // New skills are never base skills.
            dba.addSkill(new Skill(name, level, Computing.get().getExpForLevel(level), false, skillShowCheckBox.isChecked()));
        }
        // Tells the calling screen to reload its skills.
        resultIntent.putExtra("update", true);
        this.setResult(RESULT_OK, resultIntent);
        dba.close();
        Tracker mTracker = Analytics.getTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Skills")
                .setAction("Adding")
                .setLabel(name)
                .setValue(1)
                .build());
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_add_skill);
        item.setVisible(menuVisible);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_skill, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_add_skill: {
                saveSkill();
                return true;
            }
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
