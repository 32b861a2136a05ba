/*
 * Stores the app's skills, tasks, achievements, assignments, history, localized strings and one
 * config row in an on-device SQLite database, and maps rows to domain objects and back.
 * SQLiteOpenHelper drives the schema: onCreate builds five tables, inserts the config row and
 * replays bundled raw SQL scripts, while onUpgrade replays only the scripts newer than the stored
 * version and posts two recomputation jobs that call back into the read and update methods. Reads
 * build SQL by concatenation, run it through rawQuery and copy columns into objects; names,
 * descriptions and bodies are first looked up in the strings table by a *_string_id column and
 * fall back to the row's own text. Writes build INSERT, UPDATE and DELETE text by hand, doubling
 * single quotes in text values, and skill and task deletes remove dependent rows and refund coins
 * into the config row. Besides the five CREATE statements, the queries also use a history table, a
 * strings table and columns such as show, order_id and updated.
 */
package ru.allaro.rlrpg.app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.domain.Achievement;
import ru.allaro.rlrpg.app.domain.Assignment;
import ru.allaro.rlrpg.app.domain.Config;
import ru.allaro.rlrpg.app.domain.History;
import ru.allaro.rlrpg.app.domain.MessageLine;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.domain.Task;

/**
 * One instance owns the database file named by DATABASE_NAME and opens it lazily. The first
 * getReadableDatabase or getWritableDatabase call is when onCreate or onUpgrade runs, inside the
 * helper's own transaction.
 */
public class DataBaseAccessImpl extends SQLiteOpenHelper implements DataBaseAccess{
    public static final String SKILLS_TABLE_NAME = "skill";

    /**
     * Primary key column name shared by every table created here except config, which has no key
     * column at all.
     */
    public static final String UID = "_id";
    public static final String SKILL_NAME = "name";
    public static final String SKILL_LEVEL = "level";
    public static final String SKILL_EXP = "exp";
    /**
     * Flag column for skills, and the task readers also use this constant to read the task table's
     * own base column, since both tables name it "base".
     */
    public static final String SKILL_BASE = "base";
    public static final String SKILL_SHOW = "show";

    public static final String TASKS_TABLE_NAME = "task";
    /**
     * The same "skill_id" name is used in the history and achievement tables, which is why the
     * history readers pass this constant too.
     */
    public static final String TASKS_SKILL_ID = "skill_id";
    public static final String TASKS_NAME = "name";
    public static final String TASKS_EXP = "exp";
    public static final String ASSIGNMENT_TABLE_NAME = "assignment";
    public static final String ACHIEVEMENT_TABLE_NAME = "achievement";
    public static final String CONFIG_TABLE_NAME = "config";
    /**
     * Kept for opening raw SQL resources during create and upgrade, and for the string resources
     * read by getString and by the history readers.
     */
    private Context context;
    private static final String DATABASE_NAME = "rlrpg.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade with
     * the stored value as oldVersion. Raising it needs a matching branch at the end of onUpgrade,
     * and a matching script call in onCreate so that fresh installs end up at the same point.
     */
    private static final int DATABASE_VERSION = 56;

    /**
     * The base column defaults to 1, so a task inserted without a base value counts as a base
     * task, and deleting it gives no coin refund. The delete methods below remove a task's history
     * and achievements with their own statements.
     */
    private static final String SQL_CREATE_TASKS_TABLE =
            "CREATE TABLE " + TASKS_TABLE_NAME + " (" +
                    UID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    TASKS_SKILL_ID + " INTEGER NOT NULL," +
                    TASKS_NAME + " TEXT NOT NULL," +
                    TASKS_EXP + " INTEGER NOT NULL, base INTEGER NOT NULL DEFAULT 1, " +

                    "FOREIGN KEY(skill_id) REFERENCES skill(_id));";

    /**
     * As with tasks, base defaults to 1 here; only addSkill writes it explicitly, and updateSkill
     * never changes it.
     */
    private static final String SQL_CREATE_SKILLS_TABLE =
            "CREATE TABLE " + SKILLS_TABLE_NAME + " (" +
                    UID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    SKILL_NAME + " TEXT NOT NULL, " +
                    SKILL_LEVEL + " INTEGER NOT NULL ," +
                    SKILL_EXP + " INTEGER NOT NULL, base INTEGER NOT NULL DEFAULT 1);";

    /**
     * An achievement is tied to at most a skill, a task or a job id, and its value column is the
     * threshold compared with the skill level during the upgrade recomputation.
     */
    private static final String SQL_CREATE_ACHIEVEMENT_TABLE =
            "CREATE TABLE " + ACHIEVEMENT_TABLE_NAME + " (" +
                    UID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "name TEXT NOT NULL, " +
                    "description TEXT NOT NULL, " +
                    "image_id TEXT, " +
                    "skill_id INTEGER, " +
                    "task_id INTEGER, " +
                    "job_id INTEGER, " +
                    "value INTEGER, " +
                    "unlocked INTEGER NOT NULL," +
                    "FOREIGN KEY(skill_id) REFERENCES skill(_id)" +
                    "FOREIGN KEY(task_id) REFERENCES task(_id)" +
                    ");";

    /**
     * Unlike the other tables, rows here get their _id from the Assignment object on insert, not
     * from AUTOINCREMENT. The three status columns hold 0 or 1, and submit_date holds text in the
     * pattern used by getDateTime.
     */
    private static final String SQL_CREATE_ASSIGNMENT_TABLE =
            "CREATE TABLE " + ASSIGNMENT_TABLE_NAME + " (" +
                    UID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "author_id INTEGER, " +
                    "name TEXT NOT NULL, " +
                    "body TEXT NOT NULL, " +
                    "image_url TEXT, " +
                    "coin_reward INTEGER, " +
                    "exp_reward INTEGER, " +
                    "started INTEGER, " +
                    "submitted INTEGER, " +
                    "completed INTEGER, " +
                    "submit_date DATETIME" +
                    ");";

    /**
     * Holds a single row inserted by onCreate. Every UPDATE on this table has no WHERE clause, so
     * each one rewrites all rows, and getConfig reads only the first.
     */
    private static final String SQL_CREATE_CONFIG_TABLE =
            "CREATE TABLE " + CONFIG_TABLE_NAME + " (" +
                    "host TEXT NOT NULL, " +
                    "port INTEGER NOT NULL, " +
                    "last_sync_time INTEGER NOT NULL, " +
                    "coins INTEGER NOT NULL, " +
                    "user_id INTEGER, " +
                    "user_name TEXT, " +
                    "user_image TEXT" +
                    ");";

    private static final String SQL_DELETE_TASKS_TABLE =
            "DROP TABLE IF EXISTS " + TASKS_TABLE_NAME;
    private static final String SQL_DELETE_SKILLS_TABLE =
            "DROP TABLE IF EXISTS " + SKILLS_TABLE_NAME;

    private static final String SQL_DELETE_ACHIEVEMENT_TABLE =
            "DROP TABLE IF EXISTS " + ACHIEVEMENT_TABLE_NAME;
    private static final String SQL_DELETE_CONFIG_TABLE =
            "DROP TABLE IF EXISTS " + CONFIG_TABLE_NAME;
    private static final String SQL_DELETE_ASSIGNMENT_TABLE =
            "DROP TABLE IF EXISTS " + ASSIGNMENT_TABLE_NAME;


    /**
     * A null CursorFactory selects the default cursors, and nothing is opened here; the file is
     * created or upgraded on the first database request.
     */
    public DataBaseAccessImpl(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs only when the database file does not yet exist. The skill table is created before the
     * task and achievement tables that reference it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.w("create", db.toString());
        db.execSQL(SQL_CREATE_SKILLS_TABLE);
        db.execSQL(SQL_CREATE_TASKS_TABLE);
        db.execSQL(SQL_CREATE_ACHIEVEMENT_TABLE);
        db.execSQL(SQL_CREATE_ASSIGNMENT_TABLE);
        db.execSQL(SQL_CREATE_CONFIG_TABLE);
        // Seeds the single config row with port 5546, a last sync time of 1 and a starting balance
        // of 1000 coins; the user columns stay NULL.
        db.execSQL(getInsertConfigString("sync.example", 5546, 1, 1000));
        // Scripts run in this order, each line as one statement, inside the transaction
        // SQLiteOpenHelper opens for onCreate. An IOException is only printed, so the helper still
        // records version 56 for a partly seeded database, while an SQL error is not caught and
        // aborts the whole creation. The two posted jobs in onUpgrade are not run for a fresh
        // database.
        try {
            insertFromFile(context,R.raw.init, db);
            insertFromFile(context,R.raw.init_tasks, db);
            insertFromFile(context,R.raw.init_achievements, db);
            insertFromFile(context,R.raw.update44, db);
            insertFromFile(context,R.raw.update45, db);
            insertFromFile(context,R.raw.update46, db);
            insertFromFile(context,R.raw.update47, db);
            insertFromFile(context,R.raw.update49, db);
            insertFromFile(context,R.raw.update52, db);
            insertFromFile(context,R.raw.update53, db);
            insertFromFile(context,R.raw.update54, db);
            insertFromFile(context,R.raw.update56, db);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Executes each line of a raw resource as one SQL statement against the given database and
     * returns how many lines it executed; a three-line script gives three execSQL calls and a
     * result of 3. execSQL runs a single statement, so every statement must sit on its own line
     * and no statement may span lines. The db is passed in because calling get*Database from
     * inside onCreate or onUpgrade is not allowed.
     */
    public int insertFromFile(Context context, int resourseId, SQLiteDatabase db) throws IOException {
        // Resetting counter
        int result = 0;

        // Open the resource

        InputStream insertsStream = context.getResources().openRawResource(resourseId);

        // InputStreamReader uses the platform default charset, which is UTF-8 on Android, so
        // scripts must be stored in that encoding.
        BufferedReader insertReader = new BufferedReader(new InputStreamReader(insertsStream));

        // Iterate through lines (assuming each insert has its own line and there's no other stuff)
        while (insertReader.ready()) {

            String insertStmt = insertReader.readLine();
            // readLine returns null at the end of the stream, so this guard stops a null from
            // reaching execSQL.
            if (insertStmt != null) {
                Log.w("sql", insertStmt);
                db.execSQL(insertStmt);
                result++;
            }
        }
        insertReader.close();
        return result;
    }

    /**
     * Each block fires when the stored version is at or below N-1 and the target is above it, so
     * the steps run in ascending order. An upgrade from 45 to 56 runs update46, update47, the exp
     * recomputation, update49 through update54, the history fix and update56. A database older
     * than 43 gets only these steps.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("upgrade", oldVersion + " " + newVersion);
        try {

            if (oldVersion <= 43 && newVersion > 43){
                insertFromFile(context, R.raw.update44, db);
            }
            if (oldVersion <= 44 && newVersion > 44){
                insertFromFile(context, R.raw.update45, db);
            }
            if (oldVersion <= 45 && newVersion > 45){
                insertFromFile(context, R.raw.update46, db);
            }
            if (oldVersion <= 46 && newVersion > 46){
                insertFromFile(context, R.raw.update47, db);
            }
            // The recomputation needs the read and update methods, which call get*Database.
            // Calling those while the helper is still opening throws an IllegalStateException, so
            // the work is posted to a Handler and runs after onUpgrade returns and the open
            // completes, outside the upgrade transaction. new Handler() uses the calling thread's
            // Looper, so the thread that first opens the database must have one.
            if (oldVersion <= 47 && newVersion > 47){
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Rebuilds every non-main skill's exp from its history through getRealExp,
                        // then sums the results. needMainSkillExp adds each skill's exp as read
                        // back after addExp, so any adjustment addExp makes is reflected in the
                        // sum.
                        int needMainSkillExp = 0;
                        for (Skill s : getSkillList()) {
                            s.setExp(0);
                            s.addExp(getRealExp(s.getId()));
                            needMainSkillExp += s.getExp();
                            updateSkill(s);

                            for (Achievement a : getAllAchievementForSkill(s.getId())) {
                                // An achievement unlocks when the level reaches its value plus one
                                // and locks again below that. For example, value 4 is unlocked at
                                // level 5 or higher and locked at level 4.
                                if (s.getLevel() >= a.getValue() + 1) {
                                    a.setUnlocked(true);
                                } else {
                                    a.setUnlocked(false);
                                }
                                updateAchievement(a);
                            }
                        }
                        // The main skill gets a tenth of the summed skill exp, using integer
                        // division, plus the exp reward of each completed assignment. Skills at
                        // 250 and 125 exp sum to 375, which gives 37, and one completed assignment
                        // worth 50 brings it to 87 before updateSkill stores it.
                        Skill mainSkill = getMainSkill();
                        mainSkill.setExp(0);
                        mainSkill.addExp(needMainSkillExp / 10);
                        // getAssignmentsList() leaves out rows that are completed but never
                        // started, so those assignments add nothing here.
                        for (Assignment a : getAssignmentsList()){
                            if (a.getCompleted()){
                                mainSkill.addExp(a.getRewardExp());
                            }
                        }
                        updateSkill(mainSkill);

                        // Same threshold rule as the per-skill loop, applied to the main skill's
                        // level after its exp is rebuilt.
                        for (Achievement a : getAllAchievementForSkill(mainSkill.getId())) {
                            if (mainSkill.getLevel() >= a.getValue() + 1) {
                                a.setUnlocked(true);
                            } else {
                                a.setUnlocked(false);
                            }
                            updateAchievement(a);
                        }
                    }
                });
            }
            if (oldVersion <= 48 && newVersion > 48){
                insertFromFile(context, R.raw.update49, db);
            }
            if (oldVersion <= 49 && newVersion > 49){
                insertFromFile(context, R.raw.update50, db);
            }
            if (oldVersion <= 50 && newVersion > 50){
                insertFromFile(context, R.raw.update51, db);
            }
            if (oldVersion <= 51 && newVersion > 51){
                insertFromFile(context, R.raw.update52, db);
            }
            if (oldVersion <= 52 && newVersion > 52){
                insertFromFile(context, R.raw.update53, db);
            }

            if (oldVersion <= 53 && newVersion > 53){
                insertFromFile(context, R.raw.update54, db);
            }

            if (oldVersion <= 54 && newVersion > 54){
                // Messages posted to one Looper run in post order, so when an upgrade crosses both
                // 47 and 54, this job runs after the recomputation above.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("history fix", "start");
                        // Sets main-skill exp to the plain sum of every history row's value,
                        // replacing the result of any earlier recomputation. A history row whose
                        // value column was NULL keeps History's null value, and adding it throws a
                        // NullPointerException.
                        int newMainSkillExp = 0;
                        for (History h : getHistoryList()){
                            newMainSkillExp += h.getValue();
                        }
                        Skill mainSkill = getMainSkill();
                        // The log shows the stored main-skill exp before it is overwritten, for
                        // comparison with the new sum.
                        Log.d("history fix", "old=" + mainSkill.getExp() +  "nwe =" + newMainSkillExp);
                        mainSkill.setExp(newMainSkillExp);
                        updateSkill(mainSkill);
                    }
                });
            }

            if (oldVersion <= 55 && newVersion > 55){
                insertFromFile(context, R.raw.update56, db);
            }


        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Totals the current exp of each task across the skill's history rows, so three history rows
     * of a task worth 20 give 60. The sum uses the task table's exp rather than history.value, so
     * editing a task's exp changes this total after the fact, and history of a deleted task drops
     * out of the join. SUM without GROUP BY yields exactly one row, so the loop reads it once.
     */
    public int getRealExp(int skill_id){
        String query = "SELECT sum(task.exp) FROM history join task on task._id=history.task_id where history.skill_id=" + skill_id;
        Cursor c = getReadableDatabase().rawQuery(query, null);
        int result = 0;
        while (c.moveToNext()){
            result = c.getInt(0);
        }
        c.close();
        return result;
    }

    /**
     * Returns all history, newest first, with a display name chosen per row. Rows with neither a
     * task nor an assignment get the exp_reduce string formatted with the skill's name, which
     * requires that skill row to exist. A nonzero task id takes priority over an assignment id,
     * and a task or assignment that no longer exists is labelled "Deleted".
     */
    @Override
    public List<History> getHistoryList(){
        List<History> historyList = new ArrayList<>();
        String query = "SELECT * FROM history ORDER BY date desc";
        Cursor c = getReadableDatabase().rawQuery(query, null);
        while (c.moveToNext()){
            History history = new History();
            history.setId(c.getInt(c.getColumnIndex(UID)));
            history.setSkillId(c.getInt(c.getColumnIndex(TASKS_SKILL_ID)));
            history.setTaskId(c.getInt(c.getColumnIndex("task_id")));
            history.setAssignmentId(c.getInt(c.getColumnIndex("assignment_id")));
            // date is stored as Unix seconds, so it is multiplied by 1000 for java.util.Date;
            // getInsertHistoryString divides by 1000 when writing.
            history.setDate(new Date(c.getLong(c.getColumnIndex("date")) * 1000));
            // value may be NULL, and setValue is skipped in that case so History keeps its own
            // default; getInsertHistoryString writes such a value back as SQL NULL.
            if (!c.isNull(c.getColumnIndex("value"))){
            history.setValue(c.getInt(c.getColumnIndex("value")));}
            if (history.getTaskId() == 0 && history.getAssignmentId() == 0){
                history.setTaskName(context.getString(R.string.exp_reduce, getSkill(history.getSkillId()).getName().replaceAll("'", "'")));
            } else if (history.getTaskId() != 0) {
                if (null != getTask(history.getTaskId())){
                    history.setTaskName(getTask(history.getTaskId()).getName().replaceAll("'", "'"));
                } else {
                    history.setTaskName("Deleted");
                };
            } else if (history.getAssignmentId() != 0){
                if (null != getAssignment(history.getAssignmentId())){
                    history.setTaskName(getAssignment(history.getAssignmentId()).getName().replaceAll("'", "'"));
                } else {
                    history.setTaskName("Deleted");
                };
            }

            historyList.add(history);
        }
        c.close();
        return historyList;
    }

    @Override
    public List<History> getHistoryList(Date start, Date end){
        List<History> historyList = new ArrayList<>();
        String query = "SELECT * FROM history where date >=" + start.getTime() / 1000 + " and date < " + end.getTime() / 1000 + " ORDER BY date desc";
        Cursor c = getReadableDatabase().rawQuery(query, null);
        while (c.moveToNext()){
            History history = new History();
            history.setId(c.getInt(c.getColumnIndex(UID)));
            history.setSkillId(c.getInt(c.getColumnIndex(TASKS_SKILL_ID)));
            history.setTaskId(c.getInt(c.getColumnIndex("task_id")));
            history.setAssignmentId(c.getInt(c.getColumnIndex("assignment_id")));
            history.setDate(new Date(c.getLong(c.getColumnIndex("date")) * 1000));
            if (!c.isNull(c.getColumnIndex("value"))){
                history.setValue(c.getInt(c.getColumnIndex("value")));}
            if (history.getTaskId() == 0 && history.getAssignmentId() == 0){
                history.setTaskName(context.getString(R.string.exp_reduce, getSkill(history.getSkillId()).getName().replaceAll("'", "'")));
            } else if (history.getTaskId() != 0) {
                if (null != getTask(history.getTaskId())){
                    history.setTaskName(getTask(history.getTaskId()).getName().replaceAll("'", "'"));
                } else {
                    history.setTaskName("Deleted");
                };
            } else if (history.getAssignmentId() != 0){
                if (null != getAssignment(history.getAssignmentId())){
                    history.setTaskName(getAssignment(history.getAssignmentId()).getName().replaceAll("'", "'"));
                } else {
                    history.setTaskName("Deleted");
                };
            }

            historyList.add(history);
        }
        c.close();
        return historyList;
    }

    @Override
    public History getLastHistory(int skillId){
        String query = "SELECT * FROM history where skill_id=" + skillId + " and task_id != 0" + " ORDER BY date desc limit 1";
        Cursor c = getReadableDatabase().rawQuery(query, null);
        while (c.moveToNext()){
            History history = new History();
            history.setId(c.getInt(c.getColumnIndex(UID)));
            history.setSkillId(c.getInt(c.getColumnIndex(TASKS_SKILL_ID)));
            history.setTaskId(c.getInt(c.getColumnIndex("task_id")));
            history.setDate(new Date(c.getLong(c.getColumnIndex("date")) * 1000));
            if (history.getTaskId() != 0) {
                if (null != getTask(history.getTaskId())){
                    history.setTaskName(getTask(history.getTaskId()).getName().replaceAll("'", "'"));
                } else {
                    history.setTaskName("Deleted");
                };
            }
            c.close();
            return history;
        }
        c.close();
        return null;
    }

    /**
     * Looks up the message for a string id in the locale named by the R.string.locale resource. If
     * there is no match and that locale is not "ru", it retries with "en"; otherwise it returns
     * null. Callers pass a row's *_string_id value and use the row's own text when null comes
     * back.
     */
    public String getString(int id){
        String locale = context.getResources().getString(R.string.locale);
        String query = "SELECT message  FROM strings WHERE _id="+ id + " and locale='"+ locale +"'";
        Cursor c = getWritableDatabase().rawQuery(query, null);
        while (c.moveToNext()){
            String result = c.getString(0);
            c.close();
            return result;
        }
        // The first cursor is closed here before the variable is reused for the English query,
        // because the return inside the loop is the only other path that closes it.
        if (!locale.equals("ru")){
            c.close();
            query = "SELECT message  FROM strings WHERE _id="+ id + " and locale='en'";
            c = getWritableDatabase().rawQuery(query, null);
            while (c.moveToNext()){
                String result = c.getString(0);
                c.close();
                return result;
            }
        }
        c.close();
        return null;
    }

    /**
     * Shared row mapper for the two skill list queries. It takes ownership of the cursor and
     * closes it after the last row, so callers must not use the cursor again. A localized name
     * from the strings table wins over the name column.
     */
    private List<Skill> getSkillList(Cursor c){
        List<Skill> skillList = new ArrayList<>();
        while (c.moveToNext()){
            int id = c.getInt(c.getColumnIndex(UID));
            String name = this.getString(c.getInt(c.getColumnIndex("name_string_id")));
            if (null == name){
                name = c.getString(c.getColumnIndex(SKILL_NAME));
            }
            int level = c.getInt(c.getColumnIndex(SKILL_LEVEL));
            int exp = c.getInt(c.getColumnIndex(SKILL_EXP));
            boolean isBase = c.getInt(c.getColumnIndex(SKILL_BASE)) > 0;
            boolean isShow = c.getInt(c.getColumnIndex(SKILL_SHOW)) > 0;
            int orderId = c.getInt(c.getColumnIndex("order_id"));
            Skill s = new Skill(id, name.replaceAll("'", "'"), level, exp, isBase, isShow);
            s.setOrderId(orderId);
            skillList.add(s);
        }
        c.close();
        return skillList;
    }

    @Override
    public List<Skill> getSkillList(){
        // Excludes the main skill by keeping only ids above MAIN_SKILL_ID, so any lower id is
        // excluded too. Sorting uses the stored name column, not the localized name that getString
        // may substitute, so the order can differ from the names shown.
        String query = "SELECT * FROM " + SKILLS_TABLE_NAME +" WHERE "+ UID +">" + Skill.MAIN_SKILL_ID + " order by name";
        Cursor c = getReadableDatabase().rawQuery(query, null);

        return getSkillList(c);
    }

    @Override
    public List<Skill> getSyncSkillList(){
        // Unlike getSkillList(), this does not exclude the main skill, which appears whenever its
        // show flag is 1, and it applies no ordering.
        String query = "SELECT * FROM " + SKILLS_TABLE_NAME +" WHERE "+ SKILL_SHOW +"=1";
        Cursor c = getReadableDatabase().rawQuery(query, null);
        return getSkillList(c);
    }

    @Override
    public Skill getSkill(int id){
        String query = "SELECT * FROM " + SKILLS_TABLE_NAME +" WHERE "+ UID +"="+id;
        Cursor c = getReadableDatabase().rawQuery(query, null);
        Skill s = null;
        while (c.moveToNext()){
            int idSkill = c.getInt(c.getColumnIndex(UID));
            String name = this.getString(c.getInt(c.getColumnIndex("name_string_id")));
            if (null == name){
                name = c.getString(c.getColumnIndex(SKILL_NAME));
            }
            int level = c.getInt(c.getColumnIndex(SKILL_LEVEL));
            int exp = c.getInt(c.getColumnIndex(SKILL_EXP));
            boolean isBase = c.getInt(c.getColumnIndex(SKILL_BASE)) > 0;
            boolean isShow = c.getInt(c.getColumnIndex(SKILL_SHOW)) > 0;
            int orderId = c.getInt(c.getColumnIndex("order_id"));
            s = new Skill(idSkill, name.replaceAll("'", "'"), level, exp, isBase, isShow);
            s.setOrderId(orderId);
        }
        c.close();
        return s;
    }

    @Override
    public int getTaskHistoryCount(int taskId) {
        int count = 0;
        String query = "SELECT COUNT(*) as count FROM history WHERE task_id=" + taskId;
        Cursor c = getWritableDatabase().rawQuery(query, null);
        while (c.moveToNext()){
            count = c.getInt(c.getColumnIndex("count"));
        }
        c.close();
        return count;
    }

    @Override
    public List<Task> getTaskList(int skillId){
        List<Task> taskList = new ArrayList<>();
        String query = "SELECT * FROM " + TASKS_TABLE_NAME + " WHERE " + TASKS_SKILL_ID + "=" + skillId + " order by name";
        Cursor c = getWritableDatabase().rawQuery(query, null);
        while (c.moveToNext()){
            int id = c.getInt(c.getColumnIndex(UID));
            String name = this.getString(c.getInt(c.getColumnIndex("name_string_id")));
            if (null == name){
                name = c.getString(c.getColumnIndex(TASKS_NAME));
            }
            int exp = c.getInt(c.getColumnIndex(TASKS_EXP));
            boolean isBase = c.getInt(c.getColumnIndex(SKILL_BASE)) > 0;
            int orderId = c.getInt(c.getColumnIndex("order_id"));
            Task t = new Task(id, skillId, name.replaceAll("'", "'"), exp, isBase);
            t.setOrderId(orderId);
            taskList.add(t);
        }
        c.close();
        return taskList;
    }

    @Override
    public Task getTask(int id){
        String query = "SELECT * FROM " + TASKS_TABLE_NAME + " WHERE " + UID + "=" + id;
        Cursor c = getReadableDatabase().rawQuery(query, null);
        Task t = null;
        while (c.moveToNext()){
            int idFromDb = c.getInt(c.getColumnIndex(UID));
            int skillId = c.getInt(c.getColumnIndex(TASKS_SKILL_ID));
            String name = this.getString(c.getInt(c.getColumnIndex("name_string_id")));
            if (null == name){
                name = c.getString(c.getColumnIndex(TASKS_NAME));
            }
            int exp = c.getInt(c.getColumnIndex(TASKS_EXP));
            boolean isBase = c.getInt(c.getColumnIndex(SKILL_BASE)) > 0;
            int orderId = c.getInt(c.getColumnIndex("order_id"));
            t = new Task(idFromDb, skillId, name.replaceAll("'", "'"), exp, isBase);
            t.setOrderId(orderId);
        }
        c.close();
        return t;
    }

    @Override
    public List<Assignment> getAssignmentsList(boolean onlyUpdated) {
        List<Assignment> assignmentList = new ArrayList<>();
        String query = "SELECT * from " + ASSIGNMENT_TABLE_NAME
                + " where not (not started and completed)"
                + (onlyUpdated ? " and updated = 1" : "");
        Cursor c = getReadableDatabase().rawQuery(query, null);
        while (c.moveToNext()){
            Assignment assignment = new Assignment();
            assignment.setId(c.getInt(c.getColumnIndex(UID)));
            String name = this.getString(c.getInt(c.getColumnIndex("name_string_id")));
            if (null == name){
                // TASKS_NAME is reused only because the assignment table's column is also called
                // "name".
                name = c.getString(c.getColumnIndex(TASKS_NAME));
            }
            assignment.setName(name.replaceAll("'", "'"));
            String text = this.getString(c.getInt(c.getColumnIndex("body_string_id")));
            if (null == text){
                text = c.getString(c.getColumnIndex("body"));
            }
            String reward = c.getString(c.getColumnIndex("reward"));
            String authorName = c.getString(c.getColumnIndex("author_name"));
            // A NULL author_name becomes an empty string here, whereas getAssignment leaves it
            // null.
            if (null == authorName){
                authorName = "";
            }
            authorName = authorName.replaceAll("'", "'");
            if (null != text) {
                text = text.replaceAll("'", "'");

            }
            // A NULL reward becomes an empty string here; getAssignment keeps it null.
            if (null != reward){
                reward = reward.replaceAll("'", "'");
            } else {
                reward = "";
            }
            if (null != authorName){
                authorName = authorName.replaceAll("'", "'");

            }
            assignment.setText(text);
            assignment.setReward(reward);
            assignment.setAuthorName(authorName);
            assignment.setAuthorId(c.getInt(c.getColumnIndex("author_id")));
            assignment.setImageUrl(c.getString(c.getColumnIndex("image_url")));
            assignment.setRewardCoins(c.getInt(c.getColumnIndex("coin_reward")));
            assignment.setRewardExp(c.getInt(c.getColumnIndex("exp_reward")));
            assignment.setStarted(c.getInt(c.getColumnIndex("started")) == 1);
            assignment.setSubmitted(c.getInt(c.getColumnIndex("submitted")) == 1);
            assignment.setCompleted(c.getInt(c.getColumnIndex("completed")) == 1);
            // is_custom is stored inverted: 0 means public, and updateAssignment and the insert
            // builder write it the same way.
            assignment.setIsPublic(c.getInt(c.getColumnIndex("is_custom")) == 0);
            assignment.setUpdate(c.getInt(c.getColumnIndex("updated")) == 1);
            try {
                // submit_date must match getDate's pattern; a ParseException is only printed,
                // leaving this assignment's submit date unset.
                assignment.setSubmitDate(getDate(c.getString(c.getColumnIndex("submit_date"))));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            assignmentList.add(assignment);
        }
        c.close();
        return assignmentList;
    }

    @Override
    public List<Assignment> getAssignmentsList() {
        return getAssignmentsList(false);
    }

    @Override
    public Skill getMainSkill(){
        Skill s = new Skill();
        String query = "SELECT * FROM " + SKILLS_TABLE_NAME + " WHERE " + UID + "=" + Skill.MAIN_SKILL_ID;
        Cursor c = getReadableDatabase().rawQuery(query, null);

            c.moveToFirst();
            s.setId(c.getInt(c.getColumnIndex(UID)));
        String name = this.getString(c.getInt(c.getColumnIndex("name_string_id")));
        if (null == name){
            name = c.getString(c.getColumnIndex(SKILL_NAME));
        }
            s.setName(name);
            s.setLevel(c.getInt(c.getColumnIndex(SKILL_LEVEL)));
            s.setExp(c.getInt(c.getColumnIndex(SKILL_EXP)));

        c.close();
        return s;
    }

    @Override
    public Config getConfig(){
        Config config = new Config();
        String query = "SELECT * FROM " + CONFIG_TABLE_NAME;
        Cursor c = getReadableDatabase().rawQuery(query, null);

        c.moveToFirst();
        config.setHost(c.getString(c.getColumnIndex("host")));
        config.setPort(c.getInt(c.getColumnIndex("port")));
        config.setLastSyncTime(c.getInt(c.getColumnIndex("last_sync_time")));
        config.setCoins(c.getInt(c.getColumnIndex("coins")));
        config.setUserId(c.getInt(c.getColumnIndex("user_id")));
        config.setUserName(c.getString(c.getColumnIndex("user_name")));
        config.setUserImage(c.getString(c.getColumnIndex("user_image")));
        config.setNoticeAll(c.getInt(c.getColumnIndex("allow_notification")) != 0 );
        config.setNoticeTimerDate(new Date(c.getLong(c.getColumnIndex("notice_timer_date")) * 1000));
        config.setSkillCheckTimerDate(new Date(c.getLong(c.getColumnIndex("skill_check_timer_date")) * 1000));
        c.close();
        return config;
    }

    @Override
    public List<Achievement> getAchievementForTask(int taskId){
        String query = "SELECT * from " + ACHIEVEMENT_TABLE_NAME + " WHERE task_id=" + taskId  + " and unlocked=0";
        Cursor c = getReadableDatabase().rawQuery(query, null);
        return convertCursor(c);
    }

    @Override
    public List<Achievement> getAchievementForSkill(int skillId){
        String query = "SELECT * from " + ACHIEVEMENT_TABLE_NAME + " WHERE skill_id=" + skillId  + " and unlocked=0";
        Cursor c = getReadableDatabase().rawQuery(query, null);
        return convertCursor(c);
    }

    @Override
    public List<Achievement> getAllAchievementForSkill(int skillId){
        String query = "SELECT * from " + ACHIEVEMENT_TABLE_NAME + " WHERE skill_id=" + skillId;
        Cursor c = getReadableDatabase().rawQuery(query, null);
        return convertCursor(c);
    }

    @Override
    public List<Achievement> getAllAchievementForTask(int taskId){
        String query = "SELECT * from " + ACHIEVEMENT_TABLE_NAME + " WHERE task_id=" + taskId;
        Cursor c = getReadableDatabase().rawQuery(query, null);
        return convertCursor(c);
    }

    @Override
    public List<Achievement> getAchievementForJob(int jobId){
        String query = "SELECT * from " + ACHIEVEMENT_TABLE_NAME + " WHERE job_id=" + jobId  + " and unlocked=0";
        Cursor c = getReadableDatabase().rawQuery(query, null);
        return convertCursor(c);
    }



    @Override
    public List<Achievement> getAchievementList(){
        String query = "SELECT * from " + ACHIEVEMENT_TABLE_NAME;
        Cursor c = getReadableDatabase().rawQuery(query, null);
        return convertCursor(c);
    }

    @Override
    public List<Achievement> getSyncAchievementList(){
        String query = "SELECT * from " + ACHIEVEMENT_TABLE_NAME + " WHERE unlocked=1 and show=1";
        Cursor c = getReadableDatabase().rawQuery(query, null);
        return convertCursor(c);
    }

    @Override
    public Achievement getAchievement(int id){
        String query = "SELECT * from " + ACHIEVEMENT_TABLE_NAME + " WHERE _id=" + id;
        Cursor c = getReadableDatabase().rawQuery(query, null);
        return convertCursor(c).get(0);
    }

    @Override
    public Assignment getAssignment(int id){
        String query = "SELECT * from " + ASSIGNMENT_TABLE_NAME + " WHERE _id=" + id;
        List<Assignment> assignmentList = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(query, null);
        while (c.moveToNext()){
            Assignment assignment = new Assignment();
            assignment.setId(c.getInt(c.getColumnIndex(UID)));
            String name = this.getString(c.getInt(c.getColumnIndex("name_string_id")));
            if (null == name){
                name = c.getString(c.getColumnIndex(TASKS_NAME));
            }
            assignment.setName(name.replaceAll("'", "'"));
            String text = this.getString(c.getInt(c.getColumnIndex("body_string_id")));
            if (null == text){
                text = c.getString(c.getColumnIndex("body"));
            }
            String reward = c.getString(c.getColumnIndex("reward"));
            String authorName = c.getString(c.getColumnIndex("author_name"));
            if (null != text) {
                text = text.replaceAll("'", "'");

            }
            if (null != reward){
                reward = reward.replaceAll("'", "'");

            }
            if (null != authorName){
                authorName = authorName.replaceAll("'", "'");

            }
            assignment.setText(text);
            assignment.setReward(reward);
            assignment.setAuthorName(authorName);
            assignment.setAuthorId(c.getInt(c.getColumnIndex("author_id")));
            assignment.setImageUrl(c.getString(c.getColumnIndex("image_url")));
            assignment.setRewardCoins(c.getInt(c.getColumnIndex("coin_reward")));
            assignment.setRewardExp(c.getInt(c.getColumnIndex("exp_reward")));
            assignment.setStarted(c.getInt(c.getColumnIndex("started")) == 1);
            assignment.setSubmitted(c.getInt(c.getColumnIndex("submitted")) == 1);
            assignment.setCompleted(c.getInt(c.getColumnIndex("completed")) == 1);
            assignment.setIsPublic(c.getInt(c.getColumnIndex("is_custom")) == 0);
            try {
                assignment.setSubmitDate(getDate(c.getString(c.getColumnIndex("submit_date"))));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            assignmentList.add(assignment);
        }
        c.close();
        if (assignmentList.size() > 0) {
            return assignmentList.get(0);
        }
        return null;

    }

    /**
     * Maps achievement rows and closes the cursor it is given. A localized name and description
     * from the strings table win over the row's text. The link ids and value come from getInt and
     * are boxed, so these Integers are never null.
     */
    List<Achievement> convertCursor(Cursor c){
        List<Achievement> achievementList = new ArrayList<>();
        while (c.moveToNext()){
            int id = c.getInt(c.getColumnIndex(UID));
            String name = this.getString(c.getInt(c.getColumnIndex("name_string_id")));
            if (null == name){
                name = c.getString(c.getColumnIndex("name"));
            }
            String description = this.getString(c.getInt(c.getColumnIndex("description_string_id")));
            if (null == description){
                description = c.getString(c.getColumnIndex("description"));
            }
            String imageId = c.getString(c.getColumnIndex("image_id"));
            Integer skillId = c.getInt(c.getColumnIndex("skill_id"));
            Integer taskId = c.getInt(c.getColumnIndex("task_id"));
            Integer jobId = c.getInt(c.getColumnIndex("job_id"));
            Integer value = c.getInt(c.getColumnIndex("value"));
            Boolean isUnlocked = c.getInt(c.getColumnIndex("unlocked")) != 0;
            Boolean isShow = c.getInt(c.getColumnIndex("show")) != 0;
            int orderId = c.getInt(c.getColumnIndex("order_id"));
            Achievement a = new Achievement(id, name.replaceAll("'", "'"), description.replaceAll("'", "'"), imageId, skillId, taskId, jobId, value, isUnlocked, isShow);
            a.setOrderId(orderId);
            achievementList.add(a);
        }
        c.close();
        return achievementList;
    }

    @Override
    public void addSkill(Skill skill){
        getReadableDatabase().execSQL(getInsertSkillString(skill.getName(), skill.getLevel(), skill.getExp(), skill.isBase(), skill.isShow()));
    }

    @Override
    public void addTask(Task task){
        getReadableDatabase().execSQL(getInsertTaskString(task.getName(), task.getSkillId(), task.getExp(), task.isBase()));
    }

    @Override
    public void addAchievement(Achievement achievement){
        if (null == achievement.getDescription()){
            achievement.setDescription("");
        }
        if (null == achievement.getName()) {
            achievement.setName("");
        }
        getReadableDatabase().execSQL(getInsertAchievementString(achievement));
    }

    /**
     * Formats with the default locale and time zone; the pattern is shared with getDate so that
     * stored values can be parsed back.
     */
    private String getDateTime(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * Throws ParseException for text that does not match the "yyyy-MM-dd HH:mm:ss" pattern; the
     * assignment readers catch it.
     */
    private Date getDate(String dateString) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return dateFormat.parse(dateString);
    }

    @Override
    public void addAssignment(Assignment assignment){
        if (null == assignment.getReward()){
            assignment.setReward("");
        }
        if (null == assignment.getText()){
            assignment.setText("");
        }
        if (null == assignment.getName()){
            assignment.setName("");
        }
        assignment.setSubmitDate(new Date());
        getReadableDatabase().execSQL(getInsertAssignmentString(assignment));
    }

    @Override
    public void addHistory(History history){
        getReadableDatabase().execSQL(getInsertHistoryString(history));
    }

    @Override
    public void updateTask(Task task){
        String query = "UPDATE " + TASKS_TABLE_NAME + " Set " +
                TASKS_NAME + "=" + "'" + task.getName().replaceAll("'", "''") + "', " +
                TASKS_EXP + "=" + task.getExp() + " , order_id=" + task.getOrderId() +  " "
                + " WHERE _id="+ task.getId()+";";
        getWritableDatabase().execSQL(query);
    }

    @Override
    public void updateSkill(Skill skill){
        String query = "UPDATE " + SKILLS_TABLE_NAME + " Set " +
                SKILL_NAME + "=" + "'" + skill.getName().replaceAll("'", "''") + "', " +
                SKILL_LEVEL + "=" + skill.getLevel() + ", " +
                SKILL_EXP + "=" + skill.getExp() + ", " +
                SKILL_SHOW + "=" + (skill.isShow() ? 1 : 0)  + ", order_id=" + skill.getOrderId() +
                 " WHERE _id="+ skill.getId()+";";
        getWritableDatabase().execSQL(query);
    }

    @Override
    public void updateAchievement(Achievement achievement){
        if (null == achievement.getDescription()){
            achievement.setDescription("");
        }
        if (null == achievement.getName()) {
            achievement.setName("");
        }
        String query = "UPDATE " + ACHIEVEMENT_TABLE_NAME + " Set " +
                "name=" + "'" + achievement.getName().replaceAll("'", "''") + "', " +
                "description=" + "'" + achievement.getDescription().replaceAll("'", "''") + "', " +
                "image_id=" + "'" + String.valueOf(achievement.getImageId()).replaceAll("'", "''") + "', " +
                "skill_id=" + achievement.getSkillId() + ", " +
                "task_id=" + achievement.getTaskId() + ", " +
                "job_id=" + achievement.getJobId()+ ", " +
                "unlocked=" + (achievement.isUnlocked() ? 1 : 0) + ", " +
                "show=" + (achievement.isShow() ? 1 : 0) + ", " +
                "value=" + achievement.getValue() + ", " +
                "order_id=" + achievement.getOrderId() +
                " WHERE _id="+ achievement.getId()+";";
        getWritableDatabase().execSQL(query);
    }

    @Override
    public void updateAssignment(Assignment assignment){
        if (null == assignment.getReward()){
            assignment.setReward("");
        }
        if (null == assignment.getText()){
            assignment.setText("");
        }
        if (null == assignment.getName()){
            assignment.setName("");
        }
        assignment.setSubmitDate(new Date());
        String query = "UPDATE " + ASSIGNMENT_TABLE_NAME + " Set started=" + (assignment.getStarted() ? 1 : 0) + ", submitted=" +
                (assignment.getSubmitted() ? 1 : 0) + ", completed=" + (assignment.getCompleted() ? 1 : 0) +
                ", is_custom=" + (assignment.getIsPublic() ? 0 : 1) +
                ", name='" + assignment.getName().replaceAll("'", "''") +
                "', body='" + assignment.getText().replaceAll("'", "''") + "', reward='" + assignment.getReward().replaceAll("'", "''") +
                "', image_url='" + String.valueOf(assignment.getImageUrl()).replaceAll("'", "''") +
                "', coin_reward=" + assignment.getRewardCoins() + ", exp_reward=" + assignment.getRewardExp() +
                ", submit_date='" + getDateTime(assignment.getSubmitDate()) + "'" +
                 ", name_string_id=" + assignment.getNameStringId() +
                ", body_string_id=" + assignment.getBodyStringId() +
                ", updated=" + (assignment.getUpdate() ? 1 : 0) +
                " WHERE _id=" + assignment.getId() +
                ";";
        getWritableDatabase().execSQL(query);
    }

    @Override
    public synchronized void updateConfig(Config config){
        String query = "UPDATE " + CONFIG_TABLE_NAME + " Set " +
                "allow_notification=" + (config.getNoticeAll() ? 1 : 0) + ", " +
                "notice_timer_date=" + config.getNoticeTimerDate().getTime() / 1000 + ", " +
                "skill_check_timer_date=" + config.getSkillCheckTimerDate().getTime() / 1000  + ", " +
                "user_id=" + config.getUserId() + ", " +
                "last_sync_time=" + config.getLastSyncTime()+ ", " +
                "user_name=" + "'" + String.valueOf(config.getUserName()).replaceAll("'", "''") + "', "
                + "user_image=" + "'" + String.valueOf(config.getUserImage()).replaceAll("'", "''") + "'"
                + ";";
        getWritableDatabase().execSQL(query);
    }

    @Override
    public void updateLastSyncTime(long lastSyncTime){
        String query = "UPDATE " + CONFIG_TABLE_NAME + " Set "
                + "last_sync_time=" + lastSyncTime
                + ";";
        getWritableDatabase().execSQL(query);
    }

    @Override
    public void updateLastCheckTime(long lastCheckTime){
        String query = "UPDATE " + CONFIG_TABLE_NAME + " Set "
                + "last_check=" + lastCheckTime
                + ";";
        getWritableDatabase().execSQL(query);
    }

    @Override
    public void insertMessage(MessageLine messageLine) {
        getReadableDatabase().execSQL(getInsertMessageLineString(messageLine));
    }

    @Override
    public void updateCoins(int coins){
        String query = "UPDATE " + CONFIG_TABLE_NAME + " Set "
                + "coins=" + coins
                + ";";
        getWritableDatabase().execSQL(query);
    }

    @Override
    public void deleteTask(int id){
        if (! getTask(id).isBase()){
            updateCoins(getConfig().getCoins() + 50);
        }
        getReadableDatabase().execSQL(getDeleteTaskString(id));
        deleteHistoryForTask(id);
        deleteAchievementForTask(id);
    }

    public void deleteTasksForSkill(int skillId){
        // Each non-base task refunds 50 coins, one updateCoins call per task. The achievements of
        // every task go; history is not touched, and deleteSkill clears it by skill_id.
        for (Task task : getTaskList(skillId)){
            if (! task.isBase()){
                updateCoins(getConfig().getCoins() + 50);
            }
            deleteAchievementForTask(task.getId());
        }
        getReadableDatabase().execSQL(getDeleteTaskForSkillString(skillId));
    }

    public void deleteAchievementForSkill(int skillId){
        getReadableDatabase().execSQL("DELETE FROM "+ACHIEVEMENT_TABLE_NAME+" WHERE skill_id="+skillId);
    }

    public void deleteAchievementForTask(int taskId){
        getReadableDatabase().execSQL("DELETE FROM "+ACHIEVEMENT_TABLE_NAME+" WHERE task_id="+taskId);
    }

    @Override
    public boolean deleteSkill(int id){
        boolean isNotBase = false;
        if (! getSkill(id).isBase()){
            updateCoins(getConfig().getCoins() + 100);
            isNotBase = true;
        }
        deleteTasksForSkill(id);
        deleteAchievementForSkill(id);
        deleteHistoryForSkill(id);
        getReadableDatabase().execSQL(getDeleteSkillString(id));
        return isNotBase;
    }

    @Override
    public void deleteAchievement(int id){
        getReadableDatabase().execSQL(getDeleteAchievementString(id));
    }

    @Override
    public void deleteAssignment(int id){
        getReadableDatabase().execSQL(getDeleteAssignmentString(id));
    }

    @Override
    public void deleteHistory(int id){
        getReadableDatabase().execSQL(getDeleteHistoryString(id));
    }

    public void deleteHistoryForTask(int task_id){
        getReadableDatabase().execSQL("DELETE FROM history WHERE task_id="+task_id);
    }

    public void deleteHistoryForSkill(int skill_id){
        getReadableDatabase().execSQL("DELETE FROM history WHERE skill_id="+skill_id);
    }

    /**
     * The delete builders below concatenate integer ids only, so no quoting is involved.
     */
    private String getDeleteSkillString(int id){
        return "DELETE FROM "+ SKILLS_TABLE_NAME+" WHERE _id="+id;
    }

    private String getDeleteTaskString(int id){
        return "DELETE FROM "+ TASKS_TABLE_NAME+" WHERE _id="+id;
    }

    private String getDeleteTaskForSkillString(int skill_id){
        return "DELETE FROM "+ TASKS_TABLE_NAME+" WHERE skill_id="+skill_id;
    }

    private String getDeleteAssignmentString(int id){
        return "DELETE FROM "+ ASSIGNMENT_TABLE_NAME+" WHERE _id="+id;
    }

    private String getDeleteAchievementString(int id){
        return "DELETE FROM "+ ACHIEVEMENT_TABLE_NAME+" WHERE _id="+id;
    }

    private String getDeleteHistoryString(int id){
        return "DELETE FROM history WHERE _id="+id;
    }

    /**
     * Used once by onCreate to seed the config row; the host is wrapped in quotes without doubling
     * any quotes it contains.
     */
    private String getInsertConfigString(String host, int port, int lastSyncTime, int coins){
        return "INSERT INTO " + CONFIG_TABLE_NAME + " ("
                + "host, "
                + "port,"
                + "last_sync_time, "
                + "coins"
                + ") "
                + "VALUES ("
                + "'" + host + "'," + port + "," + lastSyncTime + "," + coins
                + ")";
    }

    /**
     * Doubles single quotes so the name fits inside a SQL string literal: O'Neil becomes
     * 'O''Neil'. Booleans are stored as 1 or 0.
     */
    private String getInsertSkillString(String name, int lvl, int exp, boolean isBase, boolean isShow){
        return "INSERT INTO " + SKILLS_TABLE_NAME + " ("
                + SKILL_NAME + ","
                + SKILL_LEVEL
                + "," + SKILL_EXP
                + "," + SKILL_BASE
                + "," + SKILL_SHOW
                +") "
                + "VALUES ("
                + "'" + name.replaceAll("'", "''") + "'," + lvl + "," + exp
                + ", " + (isBase ? 1 : 0)
                + ", " + (isShow ? 1 : 0) +")";
    }

    /**
     * The task's exp and base flag are written along with its name and skill; order_id and
     * name_string_id keep their column defaults.
     */
    private String getInsertTaskString(String name, int skillId, int exp, boolean isBase){
        return "INSERT INTO " + TASKS_TABLE_NAME + " ("
                + TASKS_NAME + "," + TASKS_SKILL_ID + "," + TASKS_EXP + ", base"
                + ") "
                + "VALUES ("
                + "'" + name.replaceAll("'", "''") + "',"+skillId+"," + exp + ", " + (isBase ? 1 : 0)
                + ")";
    }

    /**
     * Writes every field except the id and order_id; addAchievement guarantees a non-null name and
     * description first, since replaceAll is called on both here.
     */
    private String getInsertAchievementString(Achievement achievement){
        return "INSERT INTO " + ACHIEVEMENT_TABLE_NAME + " ("
                + "name, "
                + "description, "
                + "image_id, "
                + "skill_id, "
                + "task_id, "
                + "job_id, "
                + "value, "
                + "unlocked, "
                + "show"
                + ") "
                + "VALUES ("
                + "'" + achievement.getName().replaceAll("'", "''") + "', "
                + "'" + achievement.getDescription().replaceAll("'", "''") + "',"
                + "'" + String.valueOf(achievement.getImageId()).replaceAll("'", "''") + "',"
                + achievement.getSkillId() + ","
                + achievement.getTaskId() + ","
                + achievement.getJobId() + ","
                + achievement.getValue() + ","
                + (achievement.isUnlocked() ? 1 : 0) + ","
                + (achievement.isShow() ? 1 : 0)
                + ")";
    }

    /**
     * Includes _id and the two string ids from the object, so the stored row keeps the same id the
     * caller holds. getName, getText and getReward must be non-null, which addAssignment ensures.
     */
    private String getInsertAssignmentString(Assignment assignment){
        return "INSERT INTO " + ASSIGNMENT_TABLE_NAME + " ("
                + "_id, "
                + "author_id, "
                + "author_name, "
                + "name, "
                + "body, "
                + "reward, "
                + "image_url, "
                + "coin_reward, "
                + "exp_reward, "
                + "started, "
                + "submitted, "
                + "completed,"
                + "submit_date,"
                + "name_string_id,"
                + "body_string_id,"
                + "is_custom,"
                + "updated"
                + ") "
                + "VALUES ("
                + assignment.getId() + ", "
                + assignment.getAuthorId() + ", "
                + "'" + String.valueOf(assignment.getAuthorName()).replaceAll("'", "''") + "' , "
                + "'" + assignment.getName().replaceAll("'", "''") + "', "
                + "'" + assignment.getText().replaceAll("'", "''") + "',"
                + "'" + assignment.getReward().replaceAll("'", "''") + "',"
                + "'" + String.valueOf(assignment.getImageUrl()).replaceAll("'", "''") + "',"
                + assignment.getRewardCoins() + ","
                + assignment.getRewardExp() + ","

                + (assignment.getStarted() ? 1 : 0) + ","
                + (assignment.getSubmitted() ? 1 : 0) + ","
                + (assignment.getCompleted() ? 1 : 0) + ","
                + "'" + (getDateTime(assignment.getSubmitDate())) + "',"
                + assignment.getNameStringId() + ","
                + assignment.getBodyStringId() + ","
                + (assignment.getIsPublic() ? 0 : 1) + ","
                + (assignment.getUpdate() ? 1 : 0)
                + ")";
    }

    /**
     * Converts the date to Unix seconds by integer division. When getValue returns null,
     * concatenation writes the keyword null, so the column stores SQL NULL, which the history
     * readers check with isNull.
     */
    private String getInsertHistoryString(History history){
        return "INSERT INTO history ("
                + "skill_id, "
                + "task_id, "
                + "assignment_id, "
                + "date, "
                + "value"
                + ") "
                + "VALUES ("
                + history.getSkillId() + ", "
                + history.getTaskId() + ","
                + history.getAssignmentId() + ","
                + (history.getDate().getTime() / 1000) + ","
                + history.getValue()
                + ")";
    }

    /**
     * Builds the upsert used by insertMessage. The locale passes through String.valueOf, but the
     * message must be non-null because replaceAll is called on it directly.
     */
    private String getInsertMessageLineString(MessageLine messageLine){
        return "INSERT OR REPLACE INTO strings ("
                + "_id, "
                + "locale, "
                + "message"
                + ") "
                + "VALUES ("
                + messageLine.getId() + ", "
                + "'" + String.valueOf(messageLine.getLocale()).replaceAll("'", "''") + "',"
                + "'" + messageLine.getMessage().replaceAll("'", "''") + "'"
                + ")";
    }
}
