package ru.allaro.rlrpg.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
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

    private static final int SKILLS = 1, ACHIEVEMENTS = 3;
    private static final int SKILL_LEVEL = 0, TASK_COUNT = 1;

    private MainScreenActivity screen;

    @Before
    public void openAchievements() {
        Host.start();
        screen = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        open(ACHIEVEMENTS);
    }

    private void open(int drawerPosition) {
        ((ListView) screen.findViewById(R.id.list_slidermenu)).performItemClick(null, drawerPosition, drawerPosition);
        idle();
    }

    private View root() {
        return screen.getWindow().getDecorView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out tall enough for every row and returns it. */
    private static RecyclerView laidOut(View root, int id) {
        RecyclerView list = (RecyclerView) root.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 10000);
        return list;
    }

    private static View row(View root, int id, String name) {
        RecyclerView list = laidOut(root, id);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private List<String> names() {
        RecyclerView list = laidOut(root(), R.id.achievementListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static int iconRes(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private static Achievement stored(int id) {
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
        assertEquals(AddAchievementActivity.class.getName(), started.intent.getComponent().getClassName());
        AddAchievementActivity editor = Robolectric.buildActivity(AddAchievementActivity.class, started.intent).setup().get();
        editing.accept(editor);
        shadowOf(editor).clickMenuItem(R.id.action_add_achievement);
        assertTrue(editor.isFinishing());
        shadowOf(screen).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void unlockBy(AddAchievementActivity editor, int kind, String target, String value) {
        ((Spinner) editor.findViewById(R.id.unlockTypeSpinner)).setSelection(kind);
        idle();
        Spinner targets = (Spinner) editor.findViewById(R.id.unlockTargetSpinner);
        int position = -1;
        for (int i = 0; i < targets.getCount(); i++) {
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

    /** Long-presses the row and picks the context menu entry (0 edit, 1 delete). */
    private void contextMenu(String name, int entry) {
        row(root(), R.id.achievementListView, name).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        idle();
    }

    @Test
    public void listShowsUnlockedOnesFirstWithTheirIconAndOthersLocked() {
        DataBaseAccess db = new DataBaseAccessImpl(screen);
        Achievement experienced = db.getAchievement(2);
        experienced.setUnlocked(true);
        db.updateAchievement(experienced);
        db.close();
        open(ACHIEVEMENTS);

        List<String> names = names();
        assertEquals(Arrays.asList("Experienced", "Artist", "Bookworm"), names.subList(0, 3));
        assertEquals(R.drawable.achievement2, iconRes(row(root(), R.id.achievementListView, "Experienced")));
        assertEquals(R.drawable.award_locked, iconRes(row(root(), R.id.achievementListView, "Artist")));

        row(root(), R.id.achievementListView, "Experienced").performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Reach level 5", ((TextView) details.findViewById(R.id.description)).getText().toString());
        assertEquals(R.drawable.achievement2, shadowOf(((ImageView) details.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void addRefusesAnEmptyNameThenStoresIconAndTaskCount() {
        screen.findViewById(R.id.fab).performClick();
        edit(editor -> {
            shadowOf(editor).clickMenuItem(R.id.action_add_achievement);
            assertEquals(editor.getString(R.string.creatingAchievementError), ShadowToast.getTextOfLatestToast());
            assertFalse(editor.isFinishing());

            type(editor, R.id.achievementNameText, "Gym rat");
            type(editor, R.id.achievementDescriptionText, "Two workouts");
            editor.findViewById(R.id.circle).performClick();
            ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.iconGrid)).performItemClick(null, 4, 4);
            unlockBy(editor, TASK_COUNT, "Gym workout", "2");
        });

        assertTrue(names().contains("Gym rat"));
        Achievement added = stored(13);
        assertEquals("Two workouts", added.getDescription());
        assertEquals("achievement5", added.getImageId());
        assertEquals(3, added.getTaskId());
        assertEquals(0, added.getSkillId());
        assertEquals(2, added.getValue());
    }

    @Test
    public void editShowsTheStoredValuesAndSavesANameLevelAndDevicePicture() throws Exception {
        add("Strong start", SKILL_LEVEL, "Strength", "3");
        assertEquals(2, stored(13).getValue());
        final File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        contextMenu("Strong start", 0);
        edit(editor -> {
            assertEquals("Strong start", text(editor, R.id.achievementNameText));
            assertEquals("3", text(editor, R.id.achievementValueText));
            assertEquals("Strength", ((Spinner) editor.findViewById(R.id.unlockTargetSpinner)).getSelectedItem());
            editor.findViewById(R.id.circle).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.customIcon).performClick();
            ShadowActivity.IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
            shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            type(editor, R.id.achievementNameText, "Stronger start");
            type(editor, R.id.achievementValueText, "4");
        });

        List<String> names = names();
        assertTrue(names.contains("Stronger start"));
        assertFalse(names.contains("Strong start"));
        assertEquals(13, storedCount());
        Achievement edited = stored(13);
        assertEquals(3, edited.getValue());
        assertEquals(2, edited.getSkillId());
        assertTrue(edited.getImageId().length() > 30);
    }

    @Test
    public void deleteAsksAndRemovesTheRow() {
        contextMenu("Bookworm", 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(names().contains("Bookworm"));
        assertEquals(11, storedCount());
    }

    /** Drags the row at position from by its handle just past the row below it. */
    private void dragDown(int from) {
        RecyclerView list = laidOut(root(), R.id.achievementListView);
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.handle);
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 6; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y + row.getHeight() * 0.2f * step, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.2f, 0));
        idle();
    }

    @Test
    public void reorderByZtoAAndByDragIsSaved() {
        shadowOf(screen).clickMenuItem(R.id.sort);
        shadowOf(screen).clickMenuItem(R.id.sortAlphabetical);
        shadowOf(screen).clickMenuItem(R.id.sortAlphabetical);
        shadowOf(screen).clickMenuItem(R.id.sort);
        open(ACHIEVEMENTS);
        assertEquals(Arrays.asList("Tireless", "Strongman", "Master of life"), names().subList(0, 3));

        shadowOf(screen).clickMenuItem(R.id.sort);
        idle();
        assertEquals(View.VISIBLE, row(root(), R.id.achievementListView, "Tireless").findViewById(R.id.handle).getVisibility());
        dragDown(0);
        shadowOf(screen).clickMenuItem(R.id.sort);
        open(ACHIEVEMENTS);

        assertEquals(Arrays.asList("Strongman", "Tireless", "Master of life"), names().subList(0, 3));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(screen).getInt("achievementSorting", 0));
    }

    /** Idles the main looper until the condition holds, while the skill page's executor works. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void achievementsAddedHereUnlockByTaskClicksAndLevelOnTheSkillPage() throws Exception {
        add("First workout", TASK_COUNT, "Gym workout", "1");
        add("Gym rat", TASK_COUNT, "Gym workout", "2");
        add("Strong start", SKILL_LEVEL, "Strength", "2");

        open(SKILLS);
        row(root(), R.id.skillListView, "Strength").performClick();
        Intent skillPage = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, skillPage).setup();
        try {
            View page = null;
            for (android.support.v4.app.Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
                if (((MainActivity.PlaceholderFragment) f).getSkill().getName().equals("Strength")) page = f.getView();
            }
            final RecyclerView tasks = (RecyclerView) page.findViewById(R.id.taskListView);
            await(() -> tasks.getAdapter().getItemCount() > 0);

            row(page, R.id.taskListView, "Gym workout").performClick();
            await(() -> stored(13).isUnlocked());
            assertEquals(1, stored(14).getValue());
            assertFalse(stored(14).isUnlocked() || stored(15).isUnlocked());

            row(page, R.id.taskListView, "Gym workout").performClick();
            await(() -> stored(14).isUnlocked() && stored(15).isUnlocked());
        } finally {
            controller.pause().stop().destroy();
        }

        open(ACHIEVEMENTS);
        assertEquals(Arrays.asList("First workout", "Gym rat", "Strong start"), names().subList(0, 3));
        assertEquals(R.drawable.award, iconRes(row(root(), R.id.achievementListView, "Gym rat")));
    }
}
