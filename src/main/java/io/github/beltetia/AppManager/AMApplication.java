package io.github.beltetia.AppManager;

import android.app.Application;

import androidx.room.Room;

import io.github.beltetia.AppManager.db.AMDatabase;

// The app's start: builds its database, which the rest of the app gets through getDatabase().
public class AMApplication extends Application {
    public static final String DATABASE_NAME = "am.db";

    private AMDatabase mDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        // There are no migrations, so an older file is dropped and made anew.
        mDatabase = Room.databaseBuilder(this, AMDatabase.class, DATABASE_NAME)
                .fallbackToDestructiveMigration()
                .build();
    }

    public AMDatabase getDatabase() {
        return mDatabase;
    }
}
