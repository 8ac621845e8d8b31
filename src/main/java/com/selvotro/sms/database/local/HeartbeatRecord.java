package com.selvotro.sms.database.local;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A heartbeat snapshot taken while the phone was offline, kept until the server acknowledges it.
 */
@Entity(tableName = "heartbeat_records")
public class HeartbeatRecord {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long recordedAt;
    public long deviceUptimeMillis;
    public int batteryPercentage;
    public boolean isCharging;
    public String networkType;
}
