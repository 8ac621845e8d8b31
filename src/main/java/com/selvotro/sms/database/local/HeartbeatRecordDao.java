/*
 * Queues heartbeat snapshots: insert one, read all of them oldest first, and delete a batch once
 * the server has accepted it.
 */
package com.selvotro.sms.database.local;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface HeartbeatRecordDao {
    @Insert
    long insert(HeartbeatRecord record);

    /** Oldest first. */
    @Query("SELECT * FROM heartbeat_records ORDER BY recordedAt ASC, id ASC")
    List<HeartbeatRecord> getAll();

    /**
     * Deletes by primary key, so rows inserted after a getAll read stay queued.
     */
    @Delete
    void delete(List<HeartbeatRecord> records);
}
