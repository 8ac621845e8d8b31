package com.selvotro.sms.dtos;

/**
 * One heartbeat snapshot: the fields of a queued HeartbeatRecord.
 */
public class HeartbeatBatchItemDTO {
    public long recordedAt;
    public long deviceUptimeMillis;
    public int batteryPercentage;
    public boolean isCharging;
    public String networkType;
}
