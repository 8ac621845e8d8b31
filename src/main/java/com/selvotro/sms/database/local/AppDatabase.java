/*
 * Holds the app's one Room database, opened lazily and shared by the whole process. Its two DAOs
 * serve the offline heartbeat snapshot queue and the received-SMS forwarding queue.
 */
package com.selvotro.sms.database.local;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's one Room database: offline heartbeat snapshots and received SMS waiting to be
 * forwarded.
 */
@Database(entities = {HeartbeatRecord.class, PendingReceivedSms.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    // volatile lets a thread that skips the lock still see a fully built instance.
    private static volatile AppDatabase instance;

    public abstract HeartbeatRecordDao heartbeatRecordDao();

    public abstract PendingReceivedSmsDao pendingReceivedSmsDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context keeps the database from holding an activity alive.
                    // Room refuses main-thread queries by default, so callers run them in workers
                    // or on executors.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class,
                            "booksi_sms.db").build();
                }
            }
        }
        return instance;
    }
}
