/*
 * Keeps the app's local state in an SQLite database: a settings table (Options) plus bookmark,
 * like and follow tables. The data methods open the database on demand through getReadableDatabase
 * or getWritableDatabase, so callers only need to construct it with a Context. Options is handled
 * as a single row. The save methods count rows first, INSERT only when the table is empty, and
 * otherwise UPDATE with no WHERE clause, while the getters read just the first row. Bookmark, like
 * and follow methods are existence checks and toggles keyed on post id plus type, or on artist id.
 */
package lanritec.ir.DataBase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import lanritec.ir.Splash;

public class DataBase extends SQLiteOpenHelper {

    /**
     * Every Options column is Text and there is no key, so the single-row rule rests only on the
     * save methods inserting when the count is zero.
     */
    public static final String CreateOption = "CREATE TABLE IF NOT EXISTS " + DbContract.Options.TableName + " (" +
            DbContract.Options.NAME + " Text, " + DbContract.Options.EMAIL + " Text, " +
            DbContract.Options.HASH + " Text, " + DbContract.Options.DLMusic + " Text, " +
            DbContract.Options.DLMovie + " Text, " + DbContract.Options.UserCountry + " Text, " +
            DbContract.Options.Theme + " Text, " + DbContract.Options.AutoPlayNext + " Text)";

    /**
     * Nothing makes a POSTID and TYPE pair unique, so duplicate rows are kept out only because
     * AddRemoveBookMark checks for a row before inserting.
     */
    public static final String CreateBookMark = "CREATE TABLE IF NOT EXISTS " + DbContract.BookMark.TableName + " (" +
            DbContract.BookMark.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DbContract.BookMark.POSTID + " Text, " +
            DbContract.BookMark.TYPE + " Text)";

    /**
     * Like has the same shape as BookMark and likewise has no uniqueness on POSTID and TYPE.
     */
    public static final String CreateLike = "CREATE TABLE IF NOT EXISTS " + DbContract.Like.TableName + " (" +
            DbContract.Like.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DbContract.Like.POSTID + " Text, " +
            DbContract.Like.TYPE + " Text)";

    /**
     * The artist id is stored as text, so it must match ARTISTID exactly as written for a lookup
     * to hit.
     */
    public static final String CreateFollow = "CREATE TABLE IF NOT EXISTS " + DbContract.Follow.TableName + " (" +
            DbContract.Follow.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DbContract.Follow.ARTISTID + " Text)";

    /**
     * SQLiteOpenHelper runs onCreate for a new database file and onUpgrade when the stored version
     * is below 101, on the first getReadableDatabase or getWritableDatabase call.
     */
    public DataBase(Context context) {
        super(context, "Nex1DB", null, 101);

    }


    /**
     * Builds all four tables for a fresh install. The same statements are reused in onUpgrade,
     * which is why they say IF NOT EXISTS.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CreateOption);
        db.execSQL(CreateBookMark);
        db.execSQL(CreateLike);
        db.execSQL(CreateFollow);
    }


    /**
     * Returns "" when Options has no row. Unlike getInfo, a NULL hash column comes back as null,
     * not "".
     */
    public String getHash() {
        SQLiteDatabase d = getReadableDatabase();
        Cursor c = d.rawQuery("SELECT * FROM " + DbContract.Options.TableName, null);
        String result = "";
        if (c.getCount() > 0) {
            c.moveToFirst();
            result = c.getString(c.getColumnIndex(DbContract.Options.HASH));
            c.close();
        } else {
            c.close();
        }

        return result;
    }

    /**
     * With an empty table, this inserts a row holding only the hash, and the two UPDATEs below
     * then fill name and email on that same row. With an existing row, all three columns are
     * overwritten in place.
     */
    public void saveHash(String val, String name, String email) {
        SQLiteDatabase db = getWritableDatabase();

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + DbContract.Options.TableName, null);

        if (c.getCount() > 0) {
            db.execSQL("UPDATE " + DbContract.Options.TableName + " SET " + DbContract.Options.HASH + " = ?", new Object[]{val});
        } else {
            db.execSQL("INSERT INTO " + DbContract.Options.TableName + " (" + DbContract.Options.HASH + ") VALUES (?)", new Object[]{val});
        }

        // These UPDATEs run in both branches and touch every Options row, which is the single
        // settings row under the insert-when-empty rule.
        db.execSQL("UPDATE " + DbContract.Options.TableName + " SET " + DbContract.Options.NAME + " = ?", new Object[]{name});
        db.execSQL("UPDATE " + DbContract.Options.TableName + " SET " + DbContract.Options.EMAIL + " = ?", new Object[]{email});

        c.close();
    }

    /**
     * Writes only name and email. On an existing row the hash and the other settings are left
     * unchanged.
     */
    public void saveCmInfo(String name, String email) {
        SQLiteDatabase db = getWritableDatabase();

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + DbContract.Options.TableName, null);

        if (c.getCount() > 0) {
            db.execSQL("UPDATE " + DbContract.Options.TableName + " SET " + DbContract.Options.NAME + " = ?, " +
                    DbContract.Options.EMAIL + " = ?", new Object[]{name, email});
        } else {
            db.execSQL("INSERT INTO " + DbContract.Options.TableName + " (" + DbContract.Options.NAME + ", " +
                    DbContract.Options.EMAIL + ") VALUES (?, ?)", new Object[]{name, email});
        }

        c.close();
    }

    /**
     * Overwrites all seven settings columns but not HASH, so a saved login hash survives this
     * call.
     */
    public void saveInfo(String name, String email, String DLMusic, String DLMovie, String UserCountry, String Theme, String AutoPlayNext) {
        SQLiteDatabase db = getWritableDatabase();

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + DbContract.Options.TableName, null);

        if (c.getCount() > 0) {
            db.execSQL("UPDATE " + DbContract.Options.TableName + " SET " + DbContract.Options.NAME + " = ?, " +
                    DbContract.Options.EMAIL + " = ?, " + DbContract.Options.DLMusic + " = ?, " +
                    DbContract.Options.DLMovie + " = ?, " + DbContract.Options.UserCountry + " = ?, " +
                    DbContract.Options.Theme + " = ?, " + DbContract.Options.AutoPlayNext + " = ?",
                    new Object[]{name, email, DLMusic, DLMovie, UserCountry, Theme, AutoPlayNext});

        } else {
            db.execSQL("INSERT INTO " + DbContract.Options.TableName + " (" + DbContract.Options.NAME + ", " +
                    DbContract.Options.EMAIL + ", " + DbContract.Options.DLMusic + ", " + DbContract.Options.DLMovie + ", " +
                    DbContract.Options.UserCountry + ", " + DbContract.Options.Theme + ", " + DbContract.Options.AutoPlayNext + ") VALUES (?, ?, " +
                    "?, ?, ?, ?, ?)",
                    new Object[]{name, email, DLMusic, DLMovie, UserCountry, Theme, AutoPlayNext});
        }

        c.close();
        db.close();

    }

    /**
     * col must be one of the DbContract.Options column names. A NULL value and a missing row both
     * come back as "".
     */
    public String getInfo(String col) {
        SQLiteDatabase d = getReadableDatabase();
        Cursor c = d.rawQuery("SELECT * FROM " + DbContract.Options.TableName, null);
        String result = "";

        if (c.getCount() > 0) {
            c.moveToFirst();
            result = c.getString(c.getColumnIndex(col));
            c.close();
            if (result == null) {
                result = "";
            }
        } else {
            c.close();
        }

        return result;
    }

    /**
     * Returns true only when a row exists and both name and email are non-empty. A NULL in either
     * column counts as empty, so a row created by saveHash with a null name gives false.
     */
    public boolean InfoIsSave() {
        SQLiteDatabase d = getReadableDatabase();
        Cursor c = d.rawQuery("SELECT * FROM " + DbContract.Options.TableName, null);

        boolean result = false;

        if (c.getCount() > 0) {
            c.moveToFirst();
            String name = c.getString(c.getColumnIndex(DbContract.Options.NAME));
            if (name == null) {
                name = "";
            }

            String email = c.getString(c.getColumnIndex(DbContract.Options.EMAIL));
            if (email == null) {
                email = "";
            }

            c.close();
            result = !name.isEmpty() && !email.isEmpty();
        } else {
            c.close();
        }


        return result;
    }

    /**
     * Returns name when col is exactly "name" and email for any other value. With no row it
     * returns "" without reading col. With a row present, a null col throws NullPointerException
     * at col.equals.
     */
    public String getInfoCM(String col) {
        SQLiteDatabase d = getReadableDatabase();
        Cursor c = d.rawQuery("SELECT * FROM " + DbContract.Options.TableName, null);
        String nameRes = "", emailRes = "", result = "";

        if (c.getCount() > 0) {
            c.moveToFirst();
            String name = c.getString(c.getColumnIndex(DbContract.Options.NAME));
            if (name == null) {
                name = "";
            }

            String email = c.getString(c.getColumnIndex(DbContract.Options.EMAIL));
            if (email == null) {
                email = "";
            }

            nameRes = name;
            emailRes = email;

            c.close();

            if (col.equals("name")) {
                result = nameRes;
            } else {
                result = emailRes;
            }
        } else {
            c.close();
        }


        return result;
    }

    /**
     * Blanks hash, name and email but keeps the download, country, theme and autoplay settings.
     */
    public void removeHash() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        // If the UPDATE throws, the catch swallows it and setTransactionSuccessful is never
        // reached, so endTransaction rolls back. Splash.LoginHash below is still set to "" either
        // way.
        try {
            db.execSQL("UPDATE " + DbContract.Options.TableName + " SET " + DbContract.Options.HASH + " = '', " + DbContract.Options.NAME + " = '', " + DbContract.Options.EMAIL + " = ''");
            db.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            db.endTransaction();
        }

        Splash.LoginHash = "";
    }

    /**
     * Only the number of matching rows matters. Both id and type must match, so post 5 bookmarked
     * as "music" does not count for post 5 as "movie".
     */
    public boolean CheckBookMark(String id, String type) {
        SQLiteDatabase database = this.getReadableDatabase();

        Cursor c = database.rawQuery("SELECT " + DbContract.BookMark.POSTID + ", " + DbContract.BookMark.TYPE + " FROM " + DbContract.BookMark.TableName + " WHERE  " + DbContract.BookMark.POSTID + "=? AND " + DbContract.BookMark.TYPE + "=? ", new String[]{String.valueOf(id), String.valueOf(type)});
        int i = c.getCount();
        c.close();

        return i > 0;
    }

    public boolean CheckFollow(String id) {

        Cursor c = this.getReadableDatabase().rawQuery("SELECT * FROM " + DbContract.Follow.TableName + " WHERE  " + DbContract.Follow.ARTISTID + "=? ", new String[]{String.valueOf(id)});
        int i = c.getCount();
        c.close();

        return i > 0;
    }

    /**
     * Toggles the bookmark. For example, calling with ("5", "music") inserts a row when none
     * exists, and the next call with the same pair deletes it. If duplicate rows exist, the DELETE
     * removes every one of them.
     */
    public void AddRemoveBookMark(String id, String type) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = this.getReadableDatabase().rawQuery("SELECT " + DbContract.BookMark.POSTID + ", " + DbContract.BookMark.TYPE + " FROM " + DbContract.BookMark.TableName + " WHERE " + DbContract.BookMark.POSTID + "=? AND " + DbContract.BookMark.TYPE + "=? ", new String[]{String.valueOf(id), String.valueOf(type)});
        int i = c.getCount();
        c.close();
        if (i > 0)
            db.execSQL("DELETE FROM " + DbContract.BookMark.TableName + " WHERE " + DbContract.BookMark.POSTID + "=? AND " + DbContract.BookMark.TYPE + "=? ", new Object[]{String.valueOf(id), String.valueOf(type)});
        else
            db.execSQL("INSERT INTO " + DbContract.BookMark.TableName + " (" + DbContract.BookMark.POSTID + ", " + DbContract.BookMark.TYPE + ") VALUES (?, ?)", new Object[]{String.valueOf(id), String.valueOf(type)});

        db.close();
    }

    /**
     * Toggles following an artist and returns "unfollow" when a row was deleted or "follow" when
     * one was inserted. A non-numeric id throws NumberFormatException before any query runs.
     */
    public String AddRemoveFollows(String id) {
        SQLiteDatabase db = getWritableDatabase();
        // parseInt rejects anything that is not a plain integer before the id reaches the SQL below
        int v_id = Integer.parseInt(id);
        Cursor c = this.getReadableDatabase().rawQuery("SELECT * FROM " + DbContract.Follow.TableName + " WHERE " + DbContract.Follow.ARTISTID + "='" + v_id + "'", null);
        int i = c.getCount();
        c.close();
        if (i > 0) {
            db.execSQL("DELETE FROM " + DbContract.Follow.TableName + " WHERE " + DbContract.Follow.ARTISTID + "='" + id + "' ");
            return "unfollow";
        } else {
            db.execSQL("INSERT INTO " + DbContract.Follow.TableName + " (" + DbContract.Follow.ARTISTID + ") VALUES ('" + id + "')");
            return "follow";
        }
    }

    /**
     * Builds a comma-terminated list of the post ids bookmarked under type. For example, posts 3
     * and 9 give "3,9,". No match gives "", so callers must handle the trailing comma.
     */
    public String ShowBookMarkList(String type) {
        String result;
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT " + DbContract.BookMark.POSTID + ", " + DbContract.BookMark.TYPE + " FROM " + DbContract.BookMark.TableName + " WHERE " + DbContract.BookMark.TYPE + "=? ", new String[]{String.valueOf(type)});
        if (cursor.getCount() == 0) {
            cursor.close();
            result = "";
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            while (cursor.moveToNext()) {
                stringBuilder.append(cursor.getString(cursor.getColumnIndex(DbContract.BookMark.POSTID)) + ",");
            }

            cursor.close();
            result = stringBuilder.toString();
        }
        return result;
    }

    /**
     * A like exists only for the exact post id and type pair, the same keying as bookmarks.
     */
    public boolean CheckLike(String id, String type) {
        Cursor c = this.getReadableDatabase().rawQuery("SELECT * FROM " + DbContract.Like.TableName + " WHERE " + DbContract.Like.POSTID + "=? AND " + DbContract.Like.TYPE + "=? ", new String[]{String.valueOf(id), String.valueOf(type)});
        int i = c.getCount();
        c.close();

        return i > 0;
    }

    /**
     * AddRemove picks the mode. "" toggles based on the current row count, "unlike" deletes, and
     * "like" deletes and then inserts so exactly one row remains for the pair. Any other string
     * changes nothing, and a null AddRemove throws at isEmpty.
     */
    public void Like(String id, String type, String AddRemove) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = this.getReadableDatabase().rawQuery("SELECT * FROM " + DbContract.Like.TableName + " WHERE " + DbContract.Like.POSTID + "=? AND " + DbContract.Like.TYPE + "=? ", new String[]{String.valueOf(id), String.valueOf(type)});
        int i = c.getCount();
        c.close();

        if (AddRemove.isEmpty()) {
            if (i > 0)
                db.execSQL("DELETE FROM " + DbContract.Like.TableName + " WHERE " + DbContract.Like.POSTID + "=? AND " + DbContract.Like.TYPE + "=? ", new Object[]{String.valueOf(id), String.valueOf(type)});
            else
                db.execSQL("INSERT INTO " + DbContract.Like.TableName + " (" + DbContract.Like.POSTID + ", " + DbContract.Like.TYPE + ") VALUES (?, ?)", new Object[]{String.valueOf(id), String.valueOf(type)});
        } else {
            if (AddRemove.equals("unlike"))
                db.execSQL("DELETE FROM " + DbContract.Like.TableName + " WHERE " + DbContract.Like.POSTID + "=? AND " + DbContract.Like.TYPE + "=? ", new Object[]{String.valueOf(id), String.valueOf(type)});

            // Deleting before inserting keeps repeated "like" calls from piling up duplicate rows.
            // For example, two calls still leave one row.
            if (AddRemove.equals("like")) {
                db.execSQL("DELETE FROM " + DbContract.Like.TableName + " WHERE " + DbContract.Like.POSTID + "=? AND " + DbContract.Like.TYPE + "=? ", new Object[]{String.valueOf(id), String.valueOf(type)});
                db.execSQL("INSERT INTO " + DbContract.Like.TableName + " (" + DbContract.Like.POSTID + ", " + DbContract.Like.TYPE + ") VALUES (?, ?)", new Object[]{String.valueOf(id), String.valueOf(type)});
            }

        }
    }

    /**
     * The CREATE IF NOT EXISTS statements run first so every table exists before the ALTER on
     * Options. The ALTER runs only when Options still lacks the autoplay column.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(CreateOption);
        db.execSQL(CreateBookMark);
        db.execSQL(CreateLike);
        db.execSQL(CreateFollow);

        // A SELECT * cursor carries the column names even when the table has no rows, so
        // getColumnIndex returns -1 only when the column itself is missing.
        Cursor c = db.rawQuery("SELECT * FROM " + DbContract.Options.TableName, null);
        int autoPlay = c.getColumnIndex(DbContract.Options.AutoPlayNext);
        c.close();
        if (newVersion > oldVersion && autoPlay < 0) {
            db.execSQL("ALTER TABLE " + DbContract.Options.TableName + " ADD COLUMN " + DbContract.Options.AutoPlayNext + " text");
        }
    }
}
