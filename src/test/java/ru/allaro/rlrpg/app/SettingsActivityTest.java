/*
 * Robolectric tests of the settings screen reached from the main drawer: database export and
 * import through chooser dialogs, the help text in the default language and in Russian, and theme
 * selection with a locked theme refused while unpaid. Language and theme changes restart screens,
 * so the tests take each started intent with next and hand results back with returnResult to
 * follow the chain of rebuilt activities.
 */
package ru.allaro.rlrpg.app;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.util.Util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.allaro.rlrpg.app.Screens.next;
import static ru.allaro.rlrpg.app.Screens.openMain;
import static ru.allaro.rlrpg.app.Screens.returnResult;
import static ru.allaro.rlrpg.app.Screens.tapDrawer;
import static ru.allaro.rlrpg.app.Screens.tapPreference;
import static ru.allaro.rlrpg.app.Screens.tapRow;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static SettingsActivity openSettings(MainScreenActivity main) {
        tapDrawer(main, R.string.settings);
        return next(main, SettingsActivity.class);
    }

    /** Taps the entry of the chooser dialog's list whose text is `name`. */
    private static void tapEntry(Dialog dialog, String name) {
        // The chooser's list is not looked up by id; it is the first ListView found in the
        // dialog's view tree.
        ListView list = findList(dialog.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are compared with equals against the name, so they must be the
            // displayed strings; the first match is clicked and the search stops.
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private static ListView findList(View view) {
        // Depth-first, checking each view before its children; returns null when the tree holds no
        // ListView.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String helpText(MainScreenActivity main, int raw) throws Exception {
        tapDrawer(main, R.string.help);
        try (InputStream in = main.getResources().openRawResource(raw)) {
            byte[] b = new byte[in.available()];
            in.read(b);
            // The help view must show exactly the HTML resource rendered to text; the returned
            // locale string tells which language's resources were in use.
            assertEquals(Html.fromHtml(new String(b)).toString(),
                    ((TextView) main.findViewById(R.id.help)).getText().toString());
        }
        return main.getString(R.string.locale);
    }

    @Test
    public void exportWritesTheDatabaseAndImportBringsItBack() throws Exception {
        shadowOf(Host.start()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStorageDirectory(), "backups");
        // mkdirs returns true only when it creates the folder, so this also checks that the folder
        // did not exist before.
        assertTrue(folder.mkdirs());
        MainScreenActivity main = openMain();
        SettingsActivity settings = openSettings(main);

        tapPreference(settings, "export");
        Dialog chooser = ShadowDialog.getLatestDialog();
        tapEntry(chooser, "backups");
        chooser.findViewById(R.id.ok).performClick();
        File[] backups = folder.listFiles();
        assertEquals(1, backups.length);
        // The name is rpgirl, then four digits, then four underscore-separated two-digit groups,
        // then the .bck suffix.
        assertTrue(backups[0].getName().matches("rpgirl\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.bck"));
        File db = settings.getDatabasePath("rlrpg.db");
        assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(backups[0].toPath()));

        DataBaseAccessImpl dba = new DataBaseAccessImpl(settings);
        // A skill added after the export, so restoring the backup must remove it again.
        dba.addSkill(new Skill("Juggling", 1, 0, false, true));
        dba.close();

        tapPreference(settings, "import");
        Dialog fileChooser = ShadowAlertDialog.getLatestAlertDialog();
        // The file dialog lists folders with a trailing slash; the folder is entered first and
        // then the backup is picked.
        tapEntry(fileChooser, "backups/");
        tapEntry(fileChooser, backups[0].getName());
        assertEquals(settings.getString(R.string.import_successful), ShadowToast.getTextOfLatestToast());
        dba = new DataBaseAccessImpl(settings);
        List<String> names = new ArrayList<>();
        for (Skill skill : dba.getSkillList()) names.add(skill.getName());
        dba.close();
        // Five is the count of default skills on a fresh install; the restored database holds
        // those and not the skill added after the export.
        assertEquals(5, names.size());
        assertFalse(names.contains("Juggling"));
    }

    @Test
    public void helpShowsEnglishOnTheDefaultLanguage() throws Exception {
        Host.start();
        assertEquals("en", helpText(openMain(), R.raw.help_en));
    }

    @Test
    public void switchingToRussianRebuildsTheScreensInRussian() throws Exception {
        Host.start();
        MainScreenActivity main = openMain();
        SettingsActivity settings = openSettings(main);

        tapPreference(settings, "lang");
        // Item 1 of the language dialog leads to Russian; the settings screen finishes and starts
        // a fresh copy of itself, whose start request is taken before the result reaches the main
        // screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Screens.idle();
        assertTrue(settings.isFinishing());
        next(settings, SettingsActivity.class);
        returnResult(main, settings);
        assertTrue(main.isFinishing());
        MainScreenActivity rebuilt = next(main, MainScreenActivity.class);
        ArrayList<View> coins = new ArrayList<>();
        // Exactly one view of the rebuilt main screen must show the Russian label.
        rebuilt.getWindow().getDecorView().findViewsWithText(coins, "Монеты:", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, coins.size());
        assertEquals("ru", helpText(rebuilt, R.raw.help_ru));
    }

    @Test
    public void aFreeThemeIsAppliedAndALockedOneRefusedWhileUnpaid() {
        Host.start();
        MainScreenActivity main = openMain();
        SettingsActivity settings = openSettings(main);

        tapPreference(settings, "theme");
        ThemeSelectorActivity selector = next(settings, ThemeSelectorActivity.class);
        // Row 3 is a free theme: the selector closes, and once its result is handed back the
        // settings screen restarts itself with that theme's primary colour.
        tapRow(selector, R.id.themeList, 3);
        assertTrue(selector.isFinishing());
        returnResult(settings, selector);
        SettingsActivity themed = next(settings, SettingsActivity.class);
        assertEquals(themed.getResources().getColor(R.color.theme3ColorPrimary),
                Util.getColor(themed, R.attr.colorPrimary));
        // The first settings screen's result carries update=true for whichever screen started it.
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("update", false));

        tapPreference(themed, "theme");
        selector = next(themed, ThemeSelectorActivity.class);
        tapRow(selector, R.id.themeList, 6);
        // A locked row keeps the selector open, shows the theme_locked toast and leaves the stored
        // theme at 3.
        assertFalse(selector.isFinishing());
        assertEquals(selector.getString(R.string.theme_locked), ShadowToast.getTextOfLatestToast());
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(selector).getInt("theme", 0));
    }
}
