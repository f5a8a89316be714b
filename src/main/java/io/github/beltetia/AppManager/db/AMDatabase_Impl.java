/*
 * Defines the SQLite schema for four tables and serves one lazily created data-access object per
 * table: `app`, `log_filter`, `file_hash` and `backup`. createOpenHelper hands Room's open helper
 * a delegate that creates, drops and validates that schema at version 5, and passes lifecycle
 * events on to any registered callbacks. The actual helper comes from the configured factory. The
 * invalidation tracker watches the same four tables, and clearAllTables empties them in one
 * transaction. The DDL in createAllTables and the expectations in onValidateSchema must describe
 * identical tables, or every open of an existing database reports a mismatch.
 */
package io.github.beltetia.AppManager.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import io.github.beltetia.AppManager.db.dao.AppDao;
import io.github.beltetia.AppManager.db.dao.AppDao_Impl;
import io.github.beltetia.AppManager.db.dao.BackupDao;
import io.github.beltetia.AppManager.db.dao.BackupDao_Impl;
import io.github.beltetia.AppManager.db.dao.FileHashDao;
import io.github.beltetia.AppManager.db.dao.FileHashDao_Impl;
import io.github.beltetia.AppManager.db.dao.LogFilterDao;
import io.github.beltetia.AppManager.db.dao.LogFilterDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AMDatabase_Impl extends AMDatabase {
  // Set once by appDao() and then shared. It is volatile so that a thread reading it outside the
  // lock sees either null or a fully constructed instance.
  private volatile AppDao _appDao;

  // Filled by backupDao() with the same lazy, lock-guarded publication as _appDao.
  private volatile BackupDao _backupDao;

  // Filled by logFilterDao() under the same lazy pattern.
  private volatile LogFilterDao _logFilterDao;

  // Filled by fileHashDao() under the same lazy pattern.
  private volatile FileHashDao _fileHashDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 5 passed to the delegate is the schema version. Of the two strings after the delegate,
    // the first must equal the value written into room_master_table by createAllTables, because
    // the open helper compares them to decide whether the stored schema is the expected one.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The composite key (package_name, user_id) gives one row per package per user, and a row
        // inserted without user_id gets -10000. Default texts such as true, false, '' and NULL are
        // checked verbatim by onValidateSchema, so editing one here without editing the matching
        // column there breaks validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `app` (`package_name` TEXT NOT NULL, `user_id` INTEGER NOT NULL DEFAULT -10000, `label` TEXT, `version_name` TEXT, `version_code` INTEGER NOT NULL, `flags` INTEGER NOT NULL DEFAULT 0, `uid` INTEGER NOT NULL DEFAULT 0, `shared_uid` TEXT DEFAULT NULL, `first_install_time` INTEGER NOT NULL DEFAULT 0, `last_update_time` INTEGER NOT NULL DEFAULT 0, `target_sdk` INTEGER NOT NULL DEFAULT 0, `cert_name` TEXT DEFAULT '', `cert_algo` TEXT DEFAULT '', `is_installed` INTEGER NOT NULL DEFAULT true, `is_enabled` INTEGER NOT NULL DEFAULT false, `has_activities` INTEGER NOT NULL DEFAULT false, `has_splits` INTEGER NOT NULL DEFAULT false, `rules_count` INTEGER NOT NULL DEFAULT 0, `tracker_count` INTEGER NOT NULL DEFAULT 0, `last_action_time` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`package_name`, `user_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `log_filter` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT)");
        // Unique index, so inserting a second filter with an existing name violates the constraint
        // unless the insert names a conflict policy. Because SQLite treats NULLs as distinct,
        // several rows may still have a null name.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_name` ON `log_filter` (`name`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `file_hash` (`path` TEXT NOT NULL, `hash` TEXT, PRIMARY KEY(`path`))");
        // The key order is backup_name first, then package_name. The primary-key positions in
        // onValidateSchema (1 for backup_name, 2 for package_name) depend on this order.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `backup` (`package_name` TEXT NOT NULL, `backup_name` TEXT NOT NULL, `label` TEXT, `version_name` TEXT, `version_code` INTEGER NOT NULL, `is_system` INTEGER NOT NULL, `has_splits` INTEGER NOT NULL, `has_rules` INTEGER NOT NULL, `backup_time` INTEGER NOT NULL, `crypto` TEXT, `meta_version` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `tar_type` TEXT, `has_key_store` INTEGER NOT NULL, `installer_app` TEXT, PRIMARY KEY(`backup_name`, `package_name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 combined with INSERT OR REPLACE keeps exactly one identity row, however
        // often this runs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2d67750e288d10d848e222bdbe1942a1')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the four entity tables are dropped. room_master_table stays, and createAllTables
        // later overwrites its row.
        _db.execSQL("DROP TABLE IF EXISTS `app`");
        _db.execSQL("DROP TABLE IF EXISTS `log_filter`");
        _db.execSQL("DROP TABLE IF EXISTS `file_hash`");
        _db.execSQL("DROP TABLE IF EXISTS `backup`");
        // mCallbacks is null when no callbacks were registered, hence the guard. Each registered
        // callback is told, in registration order, that the data was discarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Tables already exist at this point, so this step only notifies callbacks that the
        // database was newly created.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Storing the connection in the superclass field lets transactions and DAO queries reach
        // it. Tracking is set up on this connection before user callbacks run, so changes those
        // callbacks make can be observed.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration step.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column takes a name, a type, a not-null flag, a 1-based primary-key position (0
        // means not part of the key), the default as SQL text (null means no default), and an
        // origin. Tables are checked in order, and the first mismatch returns at once, so later
        // tables are not inspected.
        final HashMap<String, TableInfo.Column> _columnsApp = new HashMap<String, TableInfo.Column>(20);
        _columnsApp.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 2 follows PRIMARY KEY(package_name, user_id). The default "-10000" must be the
        // same text as in the DDL.
        _columnsApp.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 2, "-10000", TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("label", new TableInfo.Column("label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("version_name", new TableInfo.Column("version_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("version_code", new TableInfo.Column("version_code", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("uid", new TableInfo.Column("uid", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        // The string "NULL" stands for an explicit DEFAULT NULL clause. This differs from a Java
        // null, which means the column declares no default at all.
        _columnsApp.put("shared_uid", new TableInfo.Column("shared_uid", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("first_install_time", new TableInfo.Column("first_install_time", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("last_update_time", new TableInfo.Column("last_update_time", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("target_sdk", new TableInfo.Column("target_sdk", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("cert_name", new TableInfo.Column("cert_name", "TEXT", false, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("cert_algo", new TableInfo.Column("cert_algo", "TEXT", false, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        // SQLite reports the default exactly as written in the DDL, so the expected text is "true"
        // rather than 1.
        _columnsApp.put("is_installed", new TableInfo.Column("is_installed", "INTEGER", true, 0, "true", TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("is_enabled", new TableInfo.Column("is_enabled", "INTEGER", true, 0, "false", TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("has_activities", new TableInfo.Column("has_activities", "INTEGER", true, 0, "false", TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("has_splits", new TableInfo.Column("has_splits", "INTEGER", true, 0, "false", TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("rules_count", new TableInfo.Column("rules_count", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("tracker_count", new TableInfo.Column("tracker_count", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("last_action_time", new TableInfo.Column("last_action_time", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysApp = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesApp = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoApp = new TableInfo("app", _columnsApp, _foreignKeysApp, _indicesApp);
        // TableInfo.read reads the live table's actual columns, foreign keys and indices from the
        // database, which are then compared with the expectation.
        final TableInfo _existingApp = TableInfo.read(_db, "app");
        // The equality check covers the columns, foreign keys and indices. For example, if the
        // stored `app` table lacked last_action_time, the check fails and the message prints both
        // the expected and the found table descriptions.
        if (!_infoApp.equals(_existingApp)) {
          return new RoomOpenHelper.ValidationResult(false, "app(io.github.beltetia.AppManager.db.entity.App).\n"
                  + " Expected:\n" + _infoApp + "\n"
                  + " Found:\n" + _existingApp);
        }
        final HashMap<String, TableInfo.Column> _columnsLogFilter = new HashMap<String, TableInfo.Column>(2);
        _columnsLogFilter.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogFilter.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLogFilter = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLogFilter = new HashSet<TableInfo.Index>(1);
        // This expects one unique index named index_name over name in ascending order, matching
        // the index that createAllTables creates.
        _indicesLogFilter.add(new TableInfo.Index("index_name", true, Arrays.asList("name"), Arrays.asList("ASC")));
        final TableInfo _infoLogFilter = new TableInfo("log_filter", _columnsLogFilter, _foreignKeysLogFilter, _indicesLogFilter);
        final TableInfo _existingLogFilter = TableInfo.read(_db, "log_filter");
        if (!_infoLogFilter.equals(_existingLogFilter)) {
          return new RoomOpenHelper.ValidationResult(false, "log_filter(io.github.beltetia.AppManager.db.entity.LogFilter).\n"
                  + " Expected:\n" + _infoLogFilter + "\n"
                  + " Found:\n" + _existingLogFilter);
        }
        final HashMap<String, TableInfo.Column> _columnsFileHash = new HashMap<String, TableInfo.Column>(2);
        _columnsFileHash.put("path", new TableInfo.Column("path", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileHash.put("hash", new TableInfo.Column("hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFileHash = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFileHash = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFileHash = new TableInfo("file_hash", _columnsFileHash, _foreignKeysFileHash, _indicesFileHash);
        final TableInfo _existingFileHash = TableInfo.read(_db, "file_hash");
        if (!_infoFileHash.equals(_existingFileHash)) {
          return new RoomOpenHelper.ValidationResult(false, "file_hash(io.github.beltetia.AppManager.db.entity.FileHash).\n"
                  + " Expected:\n" + _infoFileHash + "\n"
                  + " Found:\n" + _existingFileHash);
        }
        final HashMap<String, TableInfo.Column> _columnsBackup = new HashMap<String, TableInfo.Column>(16);
        // package_name has position 2 and backup_name position 1, mirroring PRIMARY
        // KEY(backup_name, package_name). Swapping them would make every open of an existing
        // database fail validation.
        _columnsBackup.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackup.put("backup_name", new TableInfo.Column("backup_name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackup.put("label", new TableInfo.Column("label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackup.put("version_name", new TableInfo.Column("version_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackup.put("version_code", new TableInfo.Column("version_code", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackup.put("is_system", new TableInfo.Column("is_system", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackup.put("has_splits", new TableInfo.Column("has_splits", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackup.put("has_rules", new TableInfo.Column("has_rules", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackup.put("backup_time", new TableInfo.Column("backup_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackup.put("crypto", new TableInfo.Column("crypto", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackup.put("meta_version", new TableInfo.Column("meta_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackup.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackup.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackup.put("tar_type", new TableInfo.Column("tar_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackup.put("has_key_store", new TableInfo.Column("has_key_store", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackup.put("installer_app", new TableInfo.Column("installer_app", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBackup = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBackup = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBackup = new TableInfo("backup", _columnsBackup, _foreignKeysBackup, _indicesBackup);
        final TableInfo _existingBackup = TableInfo.read(_db, "backup");
        if (!_infoBackup.equals(_existingBackup)) {
          return new RoomOpenHelper.ValidationResult(false, "backup(io.github.beltetia.AppManager.db.entity.Backup).\n"
                  + " Expected:\n" + _infoBackup + "\n"
                  + " Found:\n" + _existingBackup);
        }
        // Reached only when all four tables matched their expectations.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "2d67750e288d10d848e222bdbe1942a1", "c1b6b85711a6080a6d540f9d418b9e33");
    // The helper is built under the configured database name with the open callback above, so
    // creation, migration, validation and open events flow through the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no shadow tables and no views. Only the four
    // named tables are tracked for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "app","log_filter","file_hash","backup");
  }

  @Override
  public void clearAllTables() {
    // assertNotMainThread throws when called on the main thread unless main-thread queries were
    // allowed, because the deletes below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Running all four deletes in one transaction means either every table is emptied or, if a
      // statement fails, none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `app`");
      _db.execSQL("DELETE FROM `log_filter`");
      _db.execSQL("DELETE FROM `file_hash`");
      _db.execSQL("DELETE FROM `backup`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block ends the transaction even if a delete fails, so the connection is not
      // left inside an open transaction.
      super.endTransaction();
      // After the transaction ends, a full checkpoint writes the WAL contents into the main file.
      // VACUUM is skipped while an outer transaction is still open, because SQLite refuses VACUUM
      // inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO interface maps to the converter classes its implementation reports needing, so the
    // database can check that those converters were supplied.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AppDao.class, AppDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BackupDao.class, BackupDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LogFilterDao.class, LogFilterDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FileHashDao.class, FileHashDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Returns an empty set because no auto-migration specs are required.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // Returns an empty list because there are no auto-migrations, so version changes depend on
    // migrations supplied through the configuration.
    return Arrays.asList();
  }

  @Override
  public AppDao appDao() {
    // The first unlocked read is the fast path once the instance exists. Under the lock the field
    // is checked again, so two threads racing here still create only one instance.
    if (_appDao != null) {
      return _appDao;
    } else {
      synchronized(this) {
        if(_appDao == null) {
          _appDao = new AppDao_Impl(this);
        }
        return _appDao;
      }
    }
  }

  @Override
  public BackupDao backupDao() {
    // This uses the same double-checked creation as appDao(), locking on this database object.
    if (_backupDao != null) {
      return _backupDao;
    } else {
      synchronized(this) {
        if(_backupDao == null) {
          _backupDao = new BackupDao_Impl(this);
        }
        return _backupDao;
      }
    }
  }

  @Override
  public LogFilterDao logFilterDao() {
    // This uses the same double-checked creation as appDao(), so every caller receives one shared
    // instance.
    if (_logFilterDao != null) {
      return _logFilterDao;
    } else {
      synchronized(this) {
        if(_logFilterDao == null) {
          _logFilterDao = new LogFilterDao_Impl(this);
        }
        return _logFilterDao;
      }
    }
  }

  @Override
  public FileHashDao fileHashDao() {
    // This uses the same double-checked creation as appDao(). The instance is built with this
    // database and kept for the database's lifetime.
    if (_fileHashDao != null) {
      return _fileHashDao;
    } else {
      synchronized(this) {
        if(_fileHashDao == null) {
          _fileHashDao = new FileHashDao_Impl(this);
        }
        return _fileHashDao;
      }
    }
  }
}
