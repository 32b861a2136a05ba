/*
 * Opens the achievements screen from the main drawer before each test, then exercises listing,
 * adding, editing, deleting and reordering achievements. The screen starts AddAchievementActivity
 * for a result; edit builds that activity from the same intent, lets the test fill the form,
 * saves, and hands the result back as Android would. Each result is checked twice: on screen, in a
 * list laid out tall enough for every row, and in the database. Twelve achievements are seeded
 * there, so a new one gets id 13.
 */
package ru.allaro.rlrpg.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Achievement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The achievements screen as a user drives it from the drawer of MainScreenActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementsScreenTest {

    /**
     * Positions in unlockTypeSpinner: 0 unlocks by a skill's level, 1 by a count of done tasks.
     */
    private static final int SKILL_LEVEL = 0, TASK_COUNT = 1;

    private MainScreenActivity screen;

    @Before
    public void openAchievements() {
        // Host.start writes the config and binds the services before the main screen opens.
        Host.start();
        screen = Screens.openMain();
        open();
    }

    private void open() {
        // Reopening through the drawer reloads the list, so tests call it again after changing the
        // database or the sorting.
        Screens.tapDrawer(screen, R.string.achievements);
    }

    /** The list, laid out tall enough for every row. */
    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.achievementListView);
        // At 10000 pixels high every row is bound; a shorter pass would bind only the rows that
        // fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 10000);
        return list;
    }

    private View row(String name) {
        return Ui.row(list(), name);
    }

    private static int iconRes(View row) {
        // The shadow records which drawable resource the icon was created from, so icons compare
        // by resource id.
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private static Achievement stored(int id) {
        // A new DataBaseAccessImpl per read sees what the screen saved, and it is closed before
        // returning.
        DataBaseAccess db = new DataBaseAccessImpl(RuntimeEnvironment.getApplication());
        Achievement achievement = db.getAchievement(id);
        db.close();
        return achievement;
    }

    private static int storedCount() {
        DataBaseAccess db = new DataBaseAccessImpl(RuntimeEnvironment.getApplication());
        int count = db.getAchievementList().size();
        db.close();
        return count;
    }

    /** Runs the AddAchievementActivity the screen started, then hands its result back. */
    private void edit(Consumer<AddAchievementActivity> editing) {
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // Fails unless the last activity started for a result is the editor.
        assertEquals(AddAchievementActivity.class.getName(), started.intent.getComponent().getClassName());
        AddAchievementActivity editor = Robolectric.buildActivity(AddAchievementActivity.class, started.intent).setup().get();
        editing.accept(editor);
        // The save menu item; a refused save leaves the editor open, and the next assertion fails.
        shadowOf(editor).clickMenuItem(R.id.action_add_achievement);
        assertTrue(editor.isFinishing());
        // The screen receives the editor's own result code and data, as on a device.
        shadowOf(screen).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        Screens.idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void unlockBy(AddAchievementActivity editor, int kind, String target, String value) {
        ((Spinner) editor.findViewById(R.id.unlockTypeSpinner)).setSelection(kind);
        // Changing the kind refills unlockTargetSpinner, so the looper is drained before its items
        // are read.
        Screens.idle();
        Spinner targets = (Spinner) editor.findViewById(R.id.unlockTargetSpinner);
        int position = -1;
        for (int i = 0; i < targets.getCount(); i++) {
            // Matches by the shown text; when several items are equal, the last one wins.
            if (target.equals(targets.getItemAtPosition(i))) position = i;
        }
        targets.setSelection(position);
        type(editor, R.id.achievementValueText, value);
    }

    private void add(String name, int kind, String target, String value) {
        screen.findViewById(R.id.fab).performClick();
        edit(editor -> {
            type(editor, R.id.achievementNameText, name);
            unlockBy(editor, kind, target, value);
        });
    }

    @Test
    public void listShowsUnlockedOnesFirstWithTheirIconAndOthersLocked() {
        // Achievement 2 is unlocked directly in the database, and the screen is reopened so the
        // list rereads it.
        DataBaseAccess db = new DataBaseAccessImpl(screen);
        Achievement experienced = db.getAchievement(2);
        experienced.setUnlocked(true);
        db.updateAchievement(experienced);
        db.close();
        open();

        // Unlocked achievements come first; here the locked ones Artist and Bookworm follow.
        assertEquals(Arrays.asList("Experienced", "Artist", "Bookworm"), Ui.names(list()).subList(0, 3));
        assertEquals(R.drawable.achievement2, iconRes(row("Experienced")));
        assertEquals(R.drawable.award_locked, iconRes(row("Artist")));

        // Tapping a row opens a details dialog with the description and the same icon.
        row("Experienced").performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Reach level 5", ((TextView) details.findViewById(R.id.description)).getText().toString());
        assertEquals(R.drawable.achievement2, iconRes(details.getWindow().getDecorView()));
    }

    @Test
    public void addRefusesAnEmptyNameThenStoresIconAndTaskCount() {
        screen.findViewById(R.id.fab).performClick();
        edit(editor -> {
            // Saving without a name shows creatingAchievementError and keeps the editor open.
            shadowOf(editor).clickMenuItem(R.id.action_add_achievement);
            assertEquals(editor.getString(R.string.creatingAchievementError), ShadowToast.getTextOfLatestToast());
            assertFalse(editor.isFinishing());

            type(editor, R.id.achievementNameText, "Gym rat");
            type(editor, R.id.achievementDescriptionText, "Two workouts");
            editor.findViewById(R.id.circle).performClick();
            ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.iconGrid)).performItemClick(null, 4, 4);
            unlockBy(editor, TASK_COUNT, "Gym workout", "2");
        });

        assertTrue(Ui.names(list()).contains("Gym rat"));
        // With twelve achievements seeded, the added one gets id 13.
        Achievement added = stored(13);
        assertEquals("Two workouts", added.getDescription());
        assertEquals("achievement5", added.getImageId());
        // A task-count achievement stores the task's id and no skill id; Gym workout is task 3
        // here, and the value 2 is stored as typed.
        assertEquals(3, added.getTaskId());
        assertEquals(0, added.getSkillId());
        assertEquals(2, added.getValue());
    }

    @Test
    public void editShowsTheStoredValuesAndSavesANameLevelAndDevicePicture() throws Exception {
        add("Strong start", SKILL_LEVEL, "Strength", "3");
        // Added with 3 by skill level but stored as 2, while the editor later shows 3 again, so
        // here the stored value is one below the form's.
        assertEquals(2, stored(13).getValue());
        final File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Entry 0 of the row's context menu opens the editor for that row.
        Ui.contextMenu(row("Strong start"), 0);
        edit(editor -> {
            assertEquals("Strong start", Ui.text(editor, R.id.achievementNameText));
            assertEquals("3", Ui.text(editor, R.id.achievementValueText));
            assertEquals("Strength", ((Spinner) editor.findViewById(R.id.unlockTargetSpinner)).getSelectedItem());
            editor.findViewById(R.id.circle).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.customIcon).performClick();
            ShadowActivity.IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
            // The picker's result points at the temporary PNG, which the editor takes as a custom
            // icon.
            shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            type(editor, R.id.achievementNameText, "Stronger start");
            type(editor, R.id.achievementValueText, "4");
        });

        List<String> names = Ui.names(list());
        assertTrue(names.contains("Stronger start"));
        assertFalse(names.contains("Strong start"));
        // The count is still 13, so editing replaced the row instead of adding one.
        assertEquals(13, storedCount());
        Achievement edited = stored(13);
        assertEquals(3, edited.getValue());
        assertEquals(2, edited.getSkillId());
        // A device picture is stored as a longer value than a resource name such as achievement5.
        assertTrue(edited.getImageId().length() > 30);
    }

    @Test
    public void deleteAsksAndRemovesTheRow() throws InterruptedException {
        // Entry 1 of the row's context menu deletes the row once Ui.confirm accepts the dialog.
        Ui.contextMenu(row("Bookworm"), 1);
        Ui.confirm();

        assertFalse(Ui.names(list()).contains("Bookworm"));
        // The twelve seeded achievements minus Bookworm.
        assertEquals(11, storedCount());
    }

    @Test
    public void reorderByZtoAAndByDragIsSaved() throws InterruptedException {
        // sort toggles reorder mode; the two presses of sortAlphabetical inside it leave the list
        // Z to A, as the list after reopening shows.
        shadowOf(screen).clickMenuItem(R.id.sort);
        shadowOf(screen).clickMenuItem(R.id.sortAlphabetical);
        shadowOf(screen).clickMenuItem(R.id.sortAlphabetical);
        shadowOf(screen).clickMenuItem(R.id.sort);
        open();
        assertEquals(Arrays.asList("Tireless", "Strongman", "Master of life"), Ui.names(list()).subList(0, 3));

        shadowOf(screen).clickMenuItem(R.id.sort);
        Screens.idle();
        // In reorder mode each row shows its drag handle.
        assertEquals(View.VISIBLE, row("Tireless").findViewById(R.id.handle).getVisibility());
        // Drags the first row one place down, which swaps Tireless and Strongman.
        Ui.dragDown(list(), 0, 1);
        shadowOf(screen).clickMenuItem(R.id.sort);
        open();

        assertEquals(Arrays.asList("Strongman", "Tireless", "Master of life"), Ui.names(list()).subList(0, 3));
        // Leaving reorder mode after a drag stores sorting mode 2 in the default shared
        // preferences.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(screen).getInt("achievementSorting", 0));

        // Reorder mode left without a change keeps the dragged order.
        shadowOf(screen).clickMenuItem(R.id.sort);
        shadowOf(screen).clickMenuItem(R.id.sort);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(screen).getInt("achievementSorting", 0));
    }
}
