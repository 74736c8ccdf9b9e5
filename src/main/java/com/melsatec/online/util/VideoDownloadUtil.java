/*
 * Keeps per-lesson download records (status, progress, local path, file length) in one SQLite
 * database with one table per course, named table_ plus the course ID and created on first use.
 * Each getter first checks a SharedPreferences entry keyed by lesson ID, then the lesson's row,
 * then a default (an empty string for the path). Each update method clears those preference
 * entries for the lesson before writing, so later reads come from the row; writes try an insert
 * that ignores conflicts and update the row when the id already exists.
 */
package com.melsatec.online.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melsatec.online.APP;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Lesson;

import java.io.File;

public class VideoDownloadUtil {
    public static final String PACK_NAME = "com.melsatec.online";
    /**
     * Name of the SharedPreferences file that the getters read first and removeFromSP clears per
     * lesson.
     */
    public static final String LESSON = PACK_NAME + ".lesson";
    private static SharedPreferences sp;
    private static SQLiteDatabase db;


    static {
        // Opened once at class load; getDB reopens it lazily if the field is null.
        DBHelper dbHelper = new DBHelper(APP.context());
        db = dbHelper.getWritableDatabase();
    }


    /**
     * onCreate and onUpgrade are empty because tables are made per course by createIfNeed rather
     * than with the database.
     */
    private static class DBHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "db.course";
        private static final int version = 1;

        public DBHelper(Context context) {
            super(context, DB_NAME, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    private VideoDownloadUtil() {
    }

    public static String getVideoUrl(Lesson lesson) {
        return "http://video.vendor.example/kjv2/"
                + lesson.getIdSubject() + "/"
                + lesson.getId() + ".kjv2";
    }

    /**
     * get LessonStatus
     *
     * @param course of the lesson
     * @param lesson lesson
     */
    public static int getLessonStatus(Course course, Lesson lesson, int state) {
        // Integer.MIN_VALUE marks a missing preference entry, so a stored value equal to it also
        // falls through to the database.
        int orig = getSp().getInt(spGetLessonStateKey(lesson.getId()), Integer.MIN_VALUE);

        if (orig == Integer.MIN_VALUE) {
            // Flag 1 selects the status column; the long result is narrowed to int.
            orig = (int) checkInt(course, lesson, 1, state);
        }
        return orig;
    }

    public static int getLessonProgress(Course course, Lesson lesson, int progress) {
        int orig = getSp().getInt(spGetLessonProgressKey(lesson.getId()), Integer.MIN_VALUE);

        if (orig == Integer.MIN_VALUE) {
            orig = (int) checkInt(course, lesson, 2, progress);
        }
        return orig;
    }


    public static String getLessonVideoPath(Course course, Lesson lesson) {
        // NO_PATH is the sentinel for a missing preference entry.
        String orig = getSp().getString(spGetLessonPathKey(lesson.getId()), "NO_PATH");

        if (orig.equals("NO_PATH")) {
            createIfNeed(course);
            String path;
            SQLiteDatabase db = getDB();
            String tableName = getTableName(course);
            String sql = "SELECT path FROM " + tableName + " WHERE id = ?";
            Cursor c = db.rawQuery(sql, new String[]{lesson.getId()});
            // No row gives an empty string; a row whose path column was never written can yield
            // null from getString.
            if (c.getCount() == 0)
                path = "";
            else {
                c.moveToFirst();
                path = c.getString(0);
            }
            c.close();
            orig = path;
        }

        return orig;
    }

    /**
     * Returns long because the column is BIGINT, though a preference entry is read as an int.
     */
    public static long getLessonVideoLength(Course course, Lesson lesson, int defaultLength) {
        int orig = getSp().getInt(spGetLessonLengthKey(lesson.getId()), Integer.MIN_VALUE);
        if (orig == Integer.MIN_VALUE)
            return checkInt(course, lesson, 3, defaultLength);
        return orig;
    }

    /**
     * read one column of the lesson row, or defaultValue if there is no row
     *
     * @param flag   1:status; 2:progress; 3:length;
     */
    private static long checkInt(Course course, Lesson lesson, int flag, int defaultValue) {

        createIfNeed(course);

        // flag is a 1-based index into this array, so only 1 to 3 are valid; flag 2 selects
        // progress.
        String[] fields = {"status", "progress", "length"};

        long value;

        SQLiteDatabase db = getDB();
        String tableName = getTableName(course);
        // Column and table names are concatenated because ? binds only values; the lesson id is
        // bound as a parameter.
        String sql = "SELECT " + fields[flag - 1] + " FROM " + tableName + " WHERE id = ?";
        Cursor c = db.rawQuery(sql, new String[]{lesson.getId()});
        if (c.getCount() == 0)
            value = defaultValue;
        else {
            c.moveToFirst();
            value = c.getLong(0);
        }
        c.close();
        return value;
    }

    public static boolean insertLesson(Course course, Lesson lesson) {
        SQLiteDatabase db = getDB();
        ContentValues cv = generateCV(lesson);
        // insert returns -1 on failure, such as a duplicate id, which gives false.
        long row = db.insert(getTableName(course), null, cv);
        return row > 0L;
    }


    public static boolean deleteLesson(Course course, Lesson lesson) {
        SQLiteDatabase db = getDB();
        int res = db.delete(getTableName(course), "id=?", new String[]{lesson.getId()});
        // True only when exactly one row was removed; a missing row gives false.
        return res == 1;
    }

    /**
     * 生成一个ContentValues
     */
    private static ContentValues generateCV(Lesson lesson) {
        // Carries the four NOT NULL columns that any insert must supply; on the update path they
        // are rewritten with the same values.
        ContentValues cv = new ContentValues();
        cv.put("id", lesson.getId());
        cv.put("title", lesson.getTitle());
        cv.put("idsubject", lesson.getIdSubject());
        cv.put("type", lesson.getType());
        return cv;
    }

    public static void updateLessonStatus(Course course, Lesson lesson, int status) {

        // Cleared first so a stale preference value cannot hide the value written below.
        removeFromSP(lesson);

        createIfNeed(course);

        ContentValues cv = generateCV(lesson);

        cv.put("status", status);

        //直接添加
        SQLiteDatabase db = getDB();
        // CONFLICT_IGNORE makes an existing id return -1 instead of throwing, which sends the
        // write to the update below.
        int row = (int) db.insertWithOnConflict(getTableName(course), null,
                cv, SQLiteDatabase.CONFLICT_IGNORE);

        //添加失败(已有)
        if (row == -1)
            db.update(getTableName(course), cv, "id=?", new String[]{lesson.getId()});
    }

    public static void updateLessonProgress(Course course, Lesson lesson, int progress) {
        removeFromSP(lesson);

        createIfNeed(course);

        ContentValues cv = generateCV(lesson);

        cv.put("progress", progress);

        //直接添加
        SQLiteDatabase db = getDB();
        int row = (int) db.insertWithOnConflict(getTableName(course), null,
                cv, SQLiteDatabase.CONFLICT_IGNORE);

        //添加失败(已有)
        if (row == -1)
            db.update(getTableName(course), cv, "id=?", new String[]{lesson.getId()});
    }

    /**
     * Called before the getters and update methods so a course's table exists on first use; IF NOT
     * EXISTS makes repeat calls no-ops.
     */
    private static void createIfNeed(Course course) {
        SQLiteDatabase db = getDB();

        String sql = "CREATE TABLE IF NOT EXISTS "
                + getTableName(course)
                + " (  "
                + " id   VARCHAR PRIMARY KEY NOT NULL,"
                + "   title VARCHAR  NOT NULL,"
                + "   idsubject VARCHAR  NOT NULL,"
                + "   type VARCHAR NOT NULL,"
                + "   status INT,"
                + "   progress INT,"
                + "   path VARCHAR,"
                + "   length BIGINT)";
        db.execSQL(sql);
    }

    /**
     * create video File and store its path and a length of 0
     *
     * @param course course of the lesson
     * @param lesson lesson
     * @return File of the video
     */
    public static File createVideoFile(Course course, Lesson lesson) {
        // Returns null when there is no external cache directory or the course directory cannot be
        // created.
        File cacheDir = APP.context().getExternalCacheDir();
        if (cacheDir != null) {
            File courseFile = new File(cacheDir + File.separator + course.getID());
            if (courseFile.exists() || courseFile.mkdir()) {

                // Named subjectId_lessonId inside the course directory; only the path is recorded,
                // and the file itself is not created here.
                File lessonFile = new File(courseFile + File.separator
                        + lesson.getIdSubject() + "_" + lesson.getId());

                updateLessonPath(course, lesson, lessonFile.getPath());

                // Length is reset to 0 so the new file starts with no recorded size.
                updateLessonFileLength(course, lesson, 0);

                return lessonFile;

            }
        }

        return null;
    }

    /**
     * update length, progress and status。
     */
    public static void updateLesson(Course course, Lesson lesson, long videoLength,
                                    int progress, int status) {

        removeFromSP(lesson);

        createIfNeed(course);

        ContentValues cv = generateCV(lesson);

        // All three columns change in a single insert or update.
        cv.put("length", videoLength);
        cv.put("progress", progress);
        cv.put("status", status);


        //直接添加
        SQLiteDatabase db = getDB();
        int row = (int) db.insertWithOnConflict(getTableName(course), null,
                cv, SQLiteDatabase.CONFLICT_IGNORE);

        //添加失败(已有)
        if (row == -1)
            db.update(getTableName(course), cv, "id=?", new String[]{lesson.getId()});

    }

    public static void updateLessonPath(Course course, Lesson lesson, String path) {

        removeFromSP(lesson);

        createIfNeed(course);

        ContentValues cv = generateCV(lesson);

        cv.put("path", path);

        //直接添加
        SQLiteDatabase db = getDB();
        int row = (int) db.insertWithOnConflict(getTableName(course), null,
                cv, SQLiteDatabase.CONFLICT_IGNORE);

        //添加失败(已有)
        if (row == -1)
            db.update(getTableName(course), cv, "id=?", new String[]{lesson.getId()});

    }

    public static void updateLessonFileLength(Course course, Lesson lesson, long length) {

        removeFromSP(lesson);

        createIfNeed(course);

        ContentValues cv = generateCV(lesson);

        cv.put("length", length);

        //直接添加
        SQLiteDatabase db = getDB();
        int row = (int) db.insertWithOnConflict(getTableName(course), null,
                cv, SQLiteDatabase.CONFLICT_IGNORE);

        if (row == -1)
            db.update(getTableName(course), cv, "id=?", new String[]{lesson.getId()});

    }

    /**
     * Reopens the database when the field is null; otherwise returns the connection opened at
     * class load.
     */
    private static SQLiteDatabase getDB() {
        if (db == null)
            db = new DBHelper(APP.context()).getWritableDatabase();
        return db;
    }

    private static String getTableName(Course course) {
        return "table_" + course.getID();
    }

    public static String spGetLessonStateKey(String lessonId) {
        return lessonId + ".download";
    }

    public static String spGetLessonLengthKey(String lessonId) {
        return lessonId + ".length";
    }

    public static String spGetLessonPathKey(String lessonId) {
        return lessonId + ".path";
    }

    public static String spGetLessonProgressKey(String lessonId) {
        return lessonId + ".progress";
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * the getters see the removal immediately.
     */
    private static void removeFromSP(Lesson lesson) {
        getSp()
                .edit()
                .remove(spGetLessonStateKey(lesson.getId()))
                .remove(spGetLessonLengthKey(lesson.getId()))
                .remove(spGetLessonProgressKey(lesson.getId()))
                .remove(spGetLessonPathKey(lesson.getId()))
                .apply();
    }

    /**
     * Opened on first use and reused afterwards.
     */
    private static SharedPreferences getSp() {
        if (sp == null)
            sp = APP.context().getSharedPreferences(LESSON, Context.MODE_PRIVATE);
        return sp;
    }
}
