/*
 * Room data access interface for the app's database; it declares no queries.
 */
package io.github.beltetia.AppManager.db.dao;

import androidx.room.Dao;

@Dao
public interface FileHashDao {
}
