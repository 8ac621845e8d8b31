package com.selvotro.sms.database.local;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A received SMS that waits to be forwarded to the server.
 */
@Entity(tableName = "pending_received_sms")
public class PendingReceivedSms {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String sender;
    public String message;
    public long receivedAtInMillis;
    public int simSubscriptionId;
}
