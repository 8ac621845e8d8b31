/*
 * Heartbeat reply fields; the boxed Integer and Boolean fields may hold null, while the primitive
 * flags default to false.
 */
package com.selvotro.sms.dtos;

public class HeartbeatResponseDTO {
    public boolean success;
    public String lastHeartbeat;
    public String name;
    public Integer heartbeatIntervalMinutes;
    public Boolean inboundSmsSyncDisabled;
    public boolean fcmTokenUpdated;
}
