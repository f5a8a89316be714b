package io.github.beltetia.AppManager.db;

import androidx.room.RoomDatabase;

import io.github.beltetia.AppManager.db.dao.AppDao;
import io.github.beltetia.AppManager.db.dao.BackupDao;
import io.github.beltetia.AppManager.db.dao.FileHashDao;
import io.github.beltetia.AppManager.db.dao.LogFilterDao;

// Room finds AMDatabase_Impl, this class's generated implementation, by its name when the database
// is built.
public abstract class AMDatabase extends RoomDatabase {
    public abstract AppDao appDao();

    public abstract BackupDao backupDao();

    public abstract LogFilterDao logFilterDao();

    public abstract FileHashDao fileHashDao();
}
