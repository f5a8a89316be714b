/*
 * Checks under Robolectric how Room opens the app's database file. The tests cover creating it on
 * first use, checking a file written beforehand, dropping an older one, keeping rows across a
 * reopen, notifying table observers and clearing tables. Each test reaches the database through
 * AMApplication. Several write a file with prepare() before the first open(), because Room opens
 * lazily and so meets that file. Helpers run SQL straight on the connection, read one value with
 * first(), and move Room calls that refuse the main thread onto a worker with offMain().
 */
package io.github.beltetia.AppManager.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;

import io.github.beltetia.AppManager.AMApplication;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AMDatabaseTest {
    // The version 5 schema, as a file written before the app first opens it would hold it.
    private static final String[] VERSION_5 = {
            "CREATE TABLE app (package_name TEXT NOT NULL, user_id INTEGER NOT NULL DEFAULT -10000, label TEXT, version_name TEXT, version_code INTEGER NOT NULL, flags INTEGER NOT NULL DEFAULT 0, uid INTEGER NOT NULL DEFAULT 0, shared_uid TEXT DEFAULT NULL, first_install_time INTEGER NOT NULL DEFAULT 0, last_update_time INTEGER NOT NULL DEFAULT 0, target_sdk INTEGER NOT NULL DEFAULT 0, cert_name TEXT DEFAULT '', cert_algo TEXT DEFAULT '', is_installed INTEGER NOT NULL DEFAULT true, is_enabled INTEGER NOT NULL DEFAULT false, has_activities INTEGER NOT NULL DEFAULT false, has_splits INTEGER NOT NULL DEFAULT false, rules_count INTEGER NOT NULL DEFAULT 0, tracker_count INTEGER NOT NULL DEFAULT 0, last_action_time INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(package_name, user_id))",
            "CREATE TABLE log_filter (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT)",
            "CREATE UNIQUE INDEX index_name ON log_filter (name)",
            "CREATE TABLE file_hash (path TEXT NOT NULL, hash TEXT, PRIMARY KEY(path))",
            "CREATE TABLE backup (package_name TEXT NOT NULL, backup_name TEXT NOT NULL, label TEXT, version_name TEXT, version_code INTEGER NOT NULL, is_system INTEGER NOT NULL, has_splits INTEGER NOT NULL, has_rules INTEGER NOT NULL, backup_time INTEGER NOT NULL, crypto TEXT, meta_version INTEGER NOT NULL, flags INTEGER NOT NULL, user_id INTEGER NOT NULL, tar_type TEXT, has_key_store INTEGER NOT NULL, installer_app TEXT, PRIMARY KEY(backup_name, package_name))"};
    /**
     * Reads the schema hash Room stores in its own table on open; tests bind id 42 and compare it
     * with the expected hash.
     */
    private static final String IDENTITY = "SELECT identity_hash FROM room_master_table WHERE id = ?";

    private final AMApplication app = (AMApplication) RuntimeEnvironment.getApplication();

    /**
     * The first call in a test opens the file, and that is when Room creates, validates or drops
     * it.
     */
    private SupportSQLiteDatabase open() {
        return app.getDatabase().getOpenHelper().getWritableDatabase();
    }

    /**
     * Returns column 0 of the first row as text, so counts compare as strings such as "5"; every
     * query used here returns at least one row.
     */
    private static String first(SupportSQLiteDatabase db, String sql, Object... args) {
        try (Cursor cursor = db.query(sql, args)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    // Writes a file at the database path before the app opens it.
    private SQLiteDatabase prepare(int version, String... sql) {
        // Uses the same name Room uses, so Room later opens this very file; 0 is private mode and
        // null the default cursor factory.
        SQLiteDatabase file = app.openOrCreateDatabase(AMApplication.DATABASE_NAME, 0, null);
        for (String statement : sql) {
            file.execSQL(statement);
        }
        // Room compares this with its own version 5: an equal version means the schema is checked,
        // a lower one means the file is dropped and rebuilt.
        file.setVersion(version);
        // Left open so callers can add rows first; callers close it before open().
        return file;
    }

    // Room refuses writes and clearAllTables on the main thread, which is the test's thread here.
    private static void offMain(Runnable job) throws Exception {
        // get() blocks until the job ends and rethrows any failure wrapped in ExecutionException,
        // so the test sees both the effects and the errors.
        FutureTask<Void> task = new FutureTask<>(job, null);
        new Thread(task).start();
        task.get();
    }

    @Test
    public void firstOpenCreatesTablesIndexAndIdentity() {
        SupportSQLiteDatabase db = open();
        // Four tables plus the unique index give 5 matching names in sqlite_master.
        assertEquals("5", first(db, "SELECT count(*) FROM sqlite_master WHERE name IN (?, ?, ?, ?, ?)",
                "app", "log_filter", "file_hash", "backup", "index_name"));
        assertEquals("2d67750e288d10d848e222bdbe1942a1", first(db, IDENTITY, 42));
        // The unique index on name makes a second "tag" insert fail.
        db.execSQL("INSERT INTO log_filter (name) VALUES (?)", new Object[]{"tag"});
        assertThrows(SQLiteConstraintException.class,
                () -> db.execSQL("INSERT INTO log_filter (name) VALUES (?)", new Object[]{"tag"}));
    }

    @Test
    public void reopenKeepsRows() {
        open().execSQL("INSERT INTO file_hash (path, hash) VALUES (?, ?)", new Object[]{"/a", "h"});
        // onCreate builds a new AMDatabase over the same file; its version already matches, so
        // nothing is dropped and the row survives.
        app.getDatabase().close();
        app.onCreate();
        assertEquals("h", first(open(), "SELECT hash FROM file_hash WHERE path = ?", "/a"));
    }

    @Test
    public void fileWithoutIdentityIsValidatedAndGetsIt() {
        // The file holds all version 5 tables but no Room identity table: Room accepts the schema
        // and writes the hash.
        prepare(5, VERSION_5).close();
        assertEquals("2d67750e288d10d848e222bdbe1942a1", first(open(), IDENTITY, 42));
    }

    @Test
    public void fileWithMissingColumnIsRefused() {
        // Cloned so the shared array stays whole for other tests; entry 4 is the backup table.
        String[] sql = VERSION_5.clone();
        sql[4] = sql[4].replace(", installer_app TEXT", "");
        prepare(5, sql).close();
        // Validation fails on open with a message naming the table, its entity class, and the
        // expected and found schemas.
        IllegalStateException e = assertThrows(IllegalStateException.class, this::open);
        assertTrue(e.getMessage(), e.getMessage().contains("backup(io.github.beltetia.AppManager.db.entity.Backup)"));
        assertTrue(e.getMessage().contains("Expected") && e.getMessage().contains("Found"));
    }

    @Test
    public void upgradeDropsAndRecreatesTables() {
        // A version 4 file with a one-column app table and one row; with no migration, Room drops
        // it.
        SQLiteDatabase file = prepare(4, "CREATE TABLE app (package_name TEXT NOT NULL PRIMARY KEY)");
        file.execSQL("INSERT INTO app (package_name) VALUES (?)", new Object[]{"old"});
        file.close();
        SupportSQLiteDatabase db = open();
        assertEquals(5, db.getVersion());
        assertEquals("0", first(db, "SELECT count(*) FROM app"));
        // The rebuilt app table has the 20 columns of the version 5 schema and none of the old
        // rows.
        assertEquals("20", first(db, "SELECT count(*) FROM pragma_table_info(?)", "app"));
    }

    @Test
    public void writeInTransactionTellsObserversOfThatTableOnly() throws Exception {
        AMDatabase database = app.getDatabase();
        AtomicBoolean otherTold = new AtomicBoolean();
        CountDownLatch told = new CountDownLatch(1);
        // Observers are told in the order they were added, so the other table's comes first.
        database.getInvalidationTracker().addObserver(new InvalidationTracker.Observer("backup") {
            @Override
            public void onInvalidated(Set<String> tables) {
                otherTold.set(true);
            }
        });
        database.getInvalidationTracker().addObserver(new InvalidationTracker.Observer("log_filter") {
            @Override
            public void onInvalidated(Set<String> tables) {
                told.countDown();
            }
        });
        // Room checks for changed tables when its transaction ends, so the raw insert is wrapped
        // in runInTransaction.
        offMain(() -> database.runInTransaction(() -> database.getOpenHelper().getWritableDatabase()
                .execSQL("INSERT INTO log_filter (name) VALUES (?)", new Object[]{"tag"})));
        // await returns false if no notice comes within 10 seconds, which fails the test.
        assertTrue(told.await(10, TimeUnit.SECONDS));
        // The backup observer must stay silent, as only log_filter changed.
        assertFalse(otherTold.get());
    }

    @Test
    public void clearAllTablesEmptiesEveryTableOffTheMainThreadOnly() throws Exception {
        SupportSQLiteDatabase db = open();
        // Each insert names only the NOT NULL columns without a default; backup has 11 such
        // columns, so all 11 get values.
        db.execSQL("INSERT INTO app (package_name, version_code) VALUES (?, ?)", new Object[]{"p", 1});
        db.execSQL("INSERT INTO log_filter (name) VALUES (?)", new Object[]{"tag"});
        db.execSQL("INSERT INTO file_hash (path) VALUES (?)", new Object[]{"/a"});
        db.execSQL("INSERT INTO backup (package_name, backup_name, version_code, is_system, has_splits, has_rules,"
                + " backup_time, meta_version, flags, user_id, has_key_store) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{"p", "b", 1, 0, 0, 0, 0, 0, 0, 0, 0});
        AMDatabase database = app.getDatabase();
        // On the test thread, which is the main thread here, Room throws.
        assertThrows(IllegalStateException.class, database::clearAllTables);
        offMain(database::clearAllTables);
        // The four counts sum to 0 only if every table was emptied.
        assertEquals("0", first(db, "SELECT (SELECT count(*) FROM app) + (SELECT count(*) FROM log_filter)"
                + " + (SELECT count(*) FROM file_hash) + (SELECT count(*) FROM backup)"));
    }
}
