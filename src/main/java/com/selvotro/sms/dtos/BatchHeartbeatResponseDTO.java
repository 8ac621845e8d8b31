/*
 * Holds a success flag and an integer count of processed items.
 */
package com.selvotro.sms.dtos;

public class BatchHeartbeatResponseDTO {
    public boolean success;
    public int processed;
}
