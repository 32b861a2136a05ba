/*
 * Drives the account flow end to end under Robolectric against the Net rule. It covers registering
 * and logging in through AccountActivity's form, the own profile, the friends list, user search, a
 * friend's profile and reporting. Each step clicks a view and drains the looper with Screens.idle,
 * then waits through Net.broadcast for the server's answer of a given kind. send pairs the login
 * answer with the account data that follows a successful login. Helpers read what the screen
 * shows: drawer titles, list rows, skill levels and the latest toast or dialog.
 */
package ru.allaro.rlrpg.app;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Achievement;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.domain.User;
import ru.allaro.rlrpg.app.net.ProtoMessageHandler;
import ru.allaro.rlrpg.app.protobuf.RlrpgProto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    private static final String ACCOUNT = AccountActivity.ACCOUNT_STRING_ACTIVITY;

    /**
     * The list that friendsListShowsFriendsAndRequests expects matches reading each pair as
     * from:to. alice and bob name each other and end up friends, carol:alice shows as a request to
     * alice, and alice:dave as one alice sent.
     */
    @Rule
    public final Net net = new Net("alice:bob", "bob:alice", "carol:alice", "alice:dave");

    private AccountActivity account;

    @Before
    public void setUp() throws Exception {
        net.startApp();
    }

    @Test
    public void registerTwoUsersAndLogIn() throws Exception {
        MainScreenActivity main = Screens.openMain();
        assertEquals(string(R.string.account), Screens.drawer(main).get(0));
        Screens.tapDrawer(main, R.string.account);
        account = Screens.next(main, AccountActivity.class);

        click(R.id.toRegister);
        // An empty confirmation is refused on the screen with the creatingAchievementError toast,
        // and a mismatch with passwordMatchError; neither reaches the server, so these steps use
        // click and not send.
        fill("bob", "secret", "");
        click(R.id.register);
        assertEquals(string(R.string.creatingAchievementError), ShadowToast.getTextOfLatestToast());
        fill("bob", "secret", "other");
        click(R.id.register);
        assertEquals(string(R.string.passwordMatchError), ShadowToast.getTextOfLatestToast());
        fill("bob", "secret", "secret");
        assertEquals(ProtoMessageHandler.LOGIN_OK, send(R.id.register));
        logOut();
        // Logging out brings back the start of the form, so toRegister has to be tapped again.
        click(R.id.toRegister);
        // bob is already registered, so the server answers LOGIN_ALREADY_USED; the form stays
        // open, and alice registers from it without another toRegister tap.
        fill("bob", "other", "other");
        assertEquals(ProtoMessageHandler.LOGIN_ALREADY_USED, send(R.id.register));
        assertEquals(string(R.string.loginUsed), dialogMessage());
        fill("alice", "pw", "pw");
        assertEquals(ProtoMessageHandler.LOGIN_OK, send(R.id.register));
        logOut();

        click(R.id.toLogin);
        fill("alice", "secret", "");
        assertEquals(ProtoMessageHandler.LOGIN_FAIL, send(R.id.login));
        assertEquals(string(R.string.loginFailed), dialogMessage());
        fill("alice", "pw", "");
        assertEquals(ProtoMessageHandler.LOGIN_OK, send(R.id.login));
        assertEquals("alice", text(account.findViewById(R.id.userName)));

        // Handing the account result back reopens the main screen, whose first drawer entry now
        // shows the logged-in name instead of the account title.
        Screens.returnResult(main, account);
        assertEquals("alice", Screens.drawer(Screens.next(main, MainScreenActivity.class)).get(0));
    }

    @Test
    public void aLoginTappedBeforeTheServiceConnectsSendsNothing() throws Exception {
        // Shown, with the looper not yet run, so the bind has not been answered.
        account = Robolectric.buildActivity(AccountActivity.class).create().start().resume().get();
        fill("alice", "pw", "");
        // This tap lands before the bind is answered: the button stays enabled and nothing reaches
        // the server.
        account.findViewById(R.id.login).performClick();
        assertTrue(account.findViewById(R.id.login).isEnabled());
        Screens.idle();
        // Once the looper has run, the service is connected and a second tap goes out; no user
        // exists in this test, so the server answers LOGIN_FAIL.
        assertEquals(ProtoMessageHandler.LOGIN_FAIL, send(R.id.login));
    }

    @Test
    public void ownProfileShowsSyncedSkillsAndAchievements() throws Exception {
        // Local data is changed before signing up; the profile shown after registration carries
        // these levels and the unlocked achievement.
        DataBaseAccess db = new DataBaseAccessImpl(RuntimeEnvironment.getApplication());
        setLevel(db, "Strength", 3);
        Achievement achievement = db.getAchievement(1);
        achievement.setUnlocked(true);
        db.updateAchievement(achievement);
        db.close();

        signUp("alice");

        assertEquals("alice", text(account.findViewById(R.id.userName)));
        Map<String, String> levels = skillLevels(account);
        assertEquals("3", levels.get("Strength"));
        assertEquals("1", levels.get("Character"));
        RecyclerView achievements = (RecyclerView) account.findViewById(R.id.achievementList);
        // The RecyclerView creates no rows until it is measured and laid out.
        layOut(achievements);
        assertEquals(achievement.getName(), text(achievements.getChildAt(0).findViewById(R.id.name)));
    }

    @Test
    public void friendsListShowsFriendsAndRequests() throws Exception {
        // Signing up in this order leaves alice logged in, with bob, carol and dave already on the
        // server.
        signUp("bob", "carol", "dave", "alice");

        shadowOf(account).clickMenuItem(R.id.friends);
        UserListActivity list = Screens.next(account, UserListActivity.class);
        assertTrue(list.getIntent().getBooleanExtra("myList", false));
        // The adapter mixes section header strings with User rows: received requests, friends,
        // then sent requests, each followed by its users.
        assertEquals(Arrays.asList(string(R.string.friendsFrom), "carol", string(R.string.friends), "bob",
                string(R.string.friendsTo), "dave"), rows(((ListView) list.findViewById(R.id.userList)).getAdapter()));
    }

    @Test
    public void findUserByPartOfTheNameAndOpenTheProfile() throws Exception {
        signUp("alina", "bob", "alice");

        Menu menu = ((Toolbar) account.findViewById(R.id.toolbar)).getMenu();
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("li", true);
        FindUserActivity find = Screens.next(account, FindUserActivity.class);
        Net.broadcast(FindUserActivity.FIND_USER_STRING_ACTIVITY, ProtoMessageHandler.USER_LIST);
        ListView users = (ListView) find.findViewById(R.id.userList);
        assertEquals(Arrays.asList("alina", "alice"), rows(users.getAdapter()));

        // Tapping a found user makes the own account screen start a profile, which opens as a new
        // AccountActivity.
        shadowOf(users).performItemClick(0);
        awaitProfile();
        assertEquals("alina", text(Screens.next(account, AccountActivity.class).findViewById(R.id.userName)));
    }

    @Test
    public void friendProfileBesideOwnSkillsAndReport() throws Exception {
        // bob signs up while Strength is 5 and Chess exists, so his profile holds those values.
        // The device then drops Strength to 2 and renames Chess to Go before alice registers, so
        // alice's own skills differ from bob's.
        DataBaseAccess db = new DataBaseAccessImpl(RuntimeEnvironment.getApplication());
        setLevel(db, "Strength", 5);
        db.addSkill(new Skill("Chess", 1, 0, false, true));
        signUp("bob");
        logOut();
        setLevel(db, "Strength", 2);
        for (Skill skill : db.getSkillList()) {
            if (skill.getName().equals("Chess")) {
                skill.setName("Go");
                db.updateSkill(skill);
            }
        }
        db.close();
        click(R.id.toRegister);
        fill("alice", "pw", "pw");
        send(R.id.register);
        shadowOf(account).clickMenuItem(R.id.friends);
        UserListActivity list = Screens.next(account, UserListActivity.class);
        // Position 1 is bob, because position 0 is the friends section header.
        shadowOf((ListView) list.findViewById(R.id.userList)).performItemClick(1);

        awaitProfile();
        AccountActivity bob = Screens.next(account, AccountActivity.class);
        assertEquals("bob", text(bob.findViewById(R.id.userName)));
        View strength = skillRow(bob, "Strength");
        // level shows the profile owner's value, and level2 shows the viewer's own value for the
        // skill of the same name.
        assertEquals("5", text(strength.findViewById(R.id.level)));
        assertEquals("2", text(strength.findViewById(R.id.level2)));
        // Bob's Chess has no own skill to match: its row shows no own level, even in Strength's view.
        ListView skills = (ListView) bob.findViewById(R.id.skillList);
        int chess = 0;
        while (!((Skill) skills.getAdapter().getItem(chess)).getName().equals("Chess")) {
            chess++;
        }
        // Binds the Chess row into the Strength row's view, so the checks also prove that a reused
        // view drops the old own level and progress.
        View row = skills.getAdapter().getView(chess, strength, skills);
        assertEquals("", text(row.findViewById(R.id.level2)));
        assertEquals(0, ((ProgressBar) row.findViewById(R.id.progressBar2)).getProgress());

        shadowOf(bob).clickMenuItem(R.id.report);
        // The report goes out from the profile screen; the toast appears once the REPORT answer
        // arrives, and the server has recorded bob.
        Net.broadcast(AccountActivity.USER_STRING_ACTIVITY, ProtoMessageHandler.REPORT);
        assertEquals(string(R.string.reportSent), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("bob"), net.server.reported());
    }

    /** Registers each user in turn through LoginFragment, logging out all but the last. */
    private void signUp(String... names) throws Exception {
        // setup followed by idle connects the service before the first form is filled.
        account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Screens.idle();
        for (int i = 0; i < names.length; i++) {
            click(R.id.toRegister);
            fill(names[i], "pw", "pw");
            assertEquals(ProtoMessageHandler.LOGIN_OK, send(R.id.register));
            if (i < names.length - 1) {
                logOut();
            }
        }
    }

    /** Sends the form; after a login, waits for the own account data too. Returns the server's code. */
    private int send(int button) throws Exception {
        click(button);
        // Net.broadcast returns the delivered intent; its "message" extra holds the server's
        // LoginResponse.
        RlrpgProto.LoginResponse response = (RlrpgProto.LoginResponse) Net.broadcast(ACCOUNT,
                ProtoMessageHandler.LOGIN_MESSAGE).getSerializableExtra("message");
        if (response.getCode() == ProtoMessageHandler.LOGIN_OK) {
            // After LOGIN_OK the server also sends account data; waiting for it here means callers
            // read a filled profile.
            Net.broadcast(ACCOUNT, ProtoMessageHandler.ACCOUNT_DATA);
        }
        return response.getCode();
    }

    private void logOut() {
        shadowOf(account).clickMenuItem(R.id.logout);
        // Idling lets the logout take effect before the next click.
        Screens.idle();
    }

    /** Waits until the own account screen opens a profile, as a tap in a user list asks. */
    private void awaitProfile() throws Exception {
        Net.await("a profile", () -> shadowOf(account).peekNextStartedActivity() != null);
    }

    private void fill(String name, String password, String confirm) {
        ((EditText) account.findViewById(R.id.user_name)).setText(name);
        ((EditText) account.findViewById(R.id.password)).setText(password);
        ((EditText) account.findViewById(R.id.confirm_password)).setText(confirm);
    }

    private void click(int id) {
        account.findViewById(id).performClick();
        Screens.idle();
    }

    /**
     * Changes every skill with that name; when no skill has the name, the database is left
     * unchanged.
     */
    private static void setLevel(DataBaseAccess db, String name, int level) {
        for (Skill skill : db.getSkillList()) {
            if (skill.getName().equals(name)) {
                skill.setLevel(level);
                db.updateSkill(skill);
            }
        }
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Section headers and user names, in the order listed. */
    private static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Section headers are plain objects and are shown by toString.
            rows.add(item instanceof User ? ((User) item).getName() : item.toString());
        }
        return rows;
    }

    private static View skillRow(AccountActivity activity, String name) {
        ListView skills = (ListView) activity.findViewById(R.id.skillList);
        // populateItems creates the ListView's child rows without a layout pass.
        shadowOf(skills).populateItems();
        for (int i = 0; i < skills.getChildCount(); i++) {
            if (text(skills.getChildAt(i).findViewById(R.id.name)).equals(name)) {
                return skills.getChildAt(i);
            }
        }
        // Fails the test when the list has no row of that name.
        throw new AssertionError("no skill " + name);
    }

    private static Map<String, String> skillLevels(AccountActivity activity) {
        ListView skills = (ListView) activity.findViewById(R.id.skillList);
        shadowOf(skills).populateItems();
        Map<String, String> levels = new HashMap<>();
        for (int i = 0; i < skills.getChildCount(); i++) {
            levels.put(text(skills.getChildAt(i).findViewById(R.id.name)), text(skills.getChildAt(i).findViewById(R.id.level)));
        }
        return levels;
    }

    private static void layOut(View view) {
        // A fixed 1000 by 2000 pixel pass makes the RecyclerView create its visible rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 2000);
    }
}
