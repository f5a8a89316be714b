/*
 * Room's implementation of BackupDao: it keeps no database reference and lists no required type
 * converters.
 */
package io.github.beltetia.AppManager.db.dao;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

public final class BackupDao_Impl implements BackupDao {
  public BackupDao_Impl(RoomDatabase __db) {
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
