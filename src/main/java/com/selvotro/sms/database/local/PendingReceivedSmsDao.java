/*
 * Room access to received SMS waiting for forwarding. SMSReceivedWorker lists the rows to enqueue
 * one job each, then loads each row by id and deletes it after the server accepts it.
 */
package com.selvotro.sms.database.local;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface PendingReceivedSmsDao {
    @Insert
    long insert(PendingReceivedSms sms);

    @Query("SELECT * FROM pending_received_sms ORDER BY receivedAtInMillis ASC, id ASC")
    List<PendingReceivedSms> getAll();

    /**
     * Returns null when no row has this id, such as the default -1 or a row that was already
     * forwarded and deleted.
     */
    @Query("SELECT * FROM pending_received_sms WHERE id = :id")
    PendingReceivedSms getById(long id);

    @Delete
    void delete(PendingReceivedSms sms);

    /**
     * Empties the whole queue, whatever state its rows are in.
     */
    @Query("DELETE FROM pending_received_sms")
    void deleteAll();
}
