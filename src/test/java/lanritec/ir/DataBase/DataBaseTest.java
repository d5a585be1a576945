/*
 * Exercises the app's SQLite helper directly against a fresh database in Robolectric's application
 * context. It covers the single settings row that holds the login hash, the commenter info and the
 * preferences; the bookmark, like and follow tables, whose adds toggle; and opening an existing
 * file that has no settings table. Each test gets its own DataBase through the field, and every
 * check reads back through that helper, except where rows counts a table's raw rows.
 */
package lanritec.ir.DataBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import lanritec.ir.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {

    private final DataBase db = new DataBase(RuntimeEnvironment.getApplication());

    /**
     * Counts every row of a table through a raw query. The name is pasted into the SQL, so callers
     * pass only DbContract table constants, and the cursor is closed before the count is returned.
     */
    private int rows(String table) {
        Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM " + table, null);
        int rows = c.getCount();
        c.close();
        return rows;
    }

    @Test
    public void settingsRowLoginAndCommenterInfo() {
        assertEquals("", db.getHash());
        assertFalse(db.InfoIsSave());
        assertEquals("", db.getInfoCM("name"));

        // InfoIsSave stays false after a name with an empty mail and turns true once the mail is
        // given as well.
        db.saveCmInfo("Sara", "");
        assertFalse(db.InfoIsSave());
        db.saveCmInfo("Sara", "sara@example.com");
        assertTrue(db.InfoIsSave());
        assertEquals("Sara", db.getInfoCM("name"));
        assertEquals("sara@example.com", db.getInfoCM("mail"));

        db.saveInfo("Sara", "sara@example.com", "in", "out", "iran", "night", "no");
        db.saveHash("h1", "Ali", "ali@example.com");
        // saveHash after saveInfo still leaves exactly one settings row, and it replaces the
        // commenter name with the name passed to saveHash.
        assertEquals(1, rows(DbContract.Options.TableName));
        assertEquals("h1", db.getHash());
        assertEquals("Ali", db.getInfoCM("name"));
        assertEquals("night", db.getInfo(DbContract.Options.Theme));

        Splash.LoginHash = "h1";
        // removeHash clears the stored hash, the in-memory Splash.LoginHash and the commenter
        // info, but the saved preferences survive it.
        db.removeHash();
        assertEquals("", db.getHash());
        assertEquals("", Splash.LoginHash);
        assertFalse(db.InfoIsSave());
        assertEquals("in", db.getInfo(DbContract.Options.DLMusic));
        assertEquals("no", db.getInfo(DbContract.Options.AutoPlayNext));
    }

    @Test
    public void bookmarksLikesAndFollows() {
        db.AddRemoveBookMark("12", "music");
        db.AddRemoveBookMark("40", "music");
        db.AddRemoveBookMark("12", "movie");
        String list = db.ShowBookMarkList("music");
        // The list is each id followed by a comma, in no fixed order, so both orders pass. Adding
        // an id already present removes it, and each type keeps its own set.
        assertTrue(list.equals("12,40,") || list.equals("40,12,"));
        db.AddRemoveBookMark("12", "music");
        assertEquals("40,", db.ShowBookMarkList("music"));
        assertTrue(db.CheckBookMark("12", "movie"));
        assertEquals("", db.ShowBookMarkList("videows"));

        db.Like("7", "music", "");
        assertTrue(db.CheckLike("7", "music"));
        // Like with an empty action toggles. Calling "like" twice still leaves one row, and
        // "unlike" removes it.
        db.Like("7", "music", "");
        assertFalse(db.CheckLike("7", "music"));
        db.Like("7", "music", "like");
        db.Like("7", "music", "like");
        assertEquals(1, rows(DbContract.Like.TableName));
        db.Like("7", "music", "unlike");
        assertFalse(db.CheckLike("7", "music"));
        assertFalse(db.CheckLike("7", "movie"));

        assertEquals("follow", db.AddRemoveFollows("3"));
        assertTrue(db.CheckFollow("3"));
        assertEquals("unfollow", db.AddRemoveFollows("3"));
        assertFalse(db.CheckFollow("3"));
        // AddRemoveFollows reports the new state as follow or unfollow, and it rejects an id that
        // does not parse as a number by throwing.
        assertThrows(NumberFormatException.class, () -> db.AddRemoveFollows("3' OR '1"));
    }

    @Test
    public void upgradeOfAFileWithoutTheSettingsTable() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("Nex1DB");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Writes a file under the helper's database name that holds only the bookmark table, at
        // version 100. No call on db has opened anything yet, so saveInfo is the first to open
        // this file and has to provide the missing settings table.
        old.execSQL(DataBase.CreateBookMark);
        old.setVersion(100);
        old.close();
        db.saveInfo("Sara", "sara@example.com", "in", "out", "iran", "day", "yes");
        assertEquals("yes", db.getInfo(DbContract.Options.AutoPlayNext));
    }
}
