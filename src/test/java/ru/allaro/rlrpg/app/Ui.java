package ru.allaro.rlrpg.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Skill;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the screens, for the tests. */
final class Ui {
    private Ui() {
    }

    /** Lets the main looper (20 ms of its clock a round) and the AsyncTasks finish their work. */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        Net.await("the AsyncTasks", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            quiet[0] = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() ? 0 : quiet[0] + 1;
            return quiet[0] == 3;
        });
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The names shown by the rows of a list. */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.name));
        }
        return names;
    }

    /** The row of a list that shows this name. */
    static View row(RecyclerView list, String name) {
        return list.getChildAt(names(list).indexOf(name));
    }

    /** Gives a stored skill (Skill.MAIN_SKILL_ID: the main one) this experience, its level following. */
    static void setExp(int skillId, int exp) {
        DataBaseAccess db = new DataBaseAccessImpl(RuntimeEnvironment.getApplication());
        Skill skill = db.getSkill(skillId);
        skill.addExp(exp - skill.getExp());
        db.updateSkill(skill);
        db.close();
    }

    /** Long-presses a row and picks an entry of the context menu that opens. */
    static void contextMenu(View row, int entry) throws InterruptedException {
        row.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, entry, entry);
        settle();
    }

    /** Presses the positive button of the dialog on top. */
    static void confirm() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The texts of the given view in every dialog shown so far. */
    static List<String> dialogTexts(int id) {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.findViewById(id);
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /**
     * Drags a row by its handle (shown in reorder mode) down onto the place of a lower row. (A row
     * held past the list's edge scrolls it, which the looper here would repeat without end.)
     */
    static void dragDown(RecyclerView list, int from, int to) throws InterruptedException {
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.handle);
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // Quarter-row steps, half a row past the target so that its place is taken.
        float step = row.getHeight() / 4f;
        int steps = (to - from) * 4 + 2;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + step * i, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + step * steps, 0));
        settle();
    }
}
