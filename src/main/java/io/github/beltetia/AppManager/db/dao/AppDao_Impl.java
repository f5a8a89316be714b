/*
 * Room's implementation of AppDao: it keeps no database reference and lists no required type
 * converters.
 */
package io.github.beltetia.AppManager.db.dao;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

public final class AppDao_Impl implements AppDao {
  public AppDao_Impl(RoomDatabase __db) {
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
