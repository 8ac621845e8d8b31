/*
 * Wraps a list of heartbeat items behind a getter and setter; the constructor keeps the list it is
 * given, so later changes to that list show through.
 */
package com.selvotro.sms.dtos;

import java.util.List;

public class HeartbeatBatchInputDTO {
    private List<HeartbeatBatchItemDTO> heartbeats;

    public HeartbeatBatchInputDTO(List<HeartbeatBatchItemDTO> heartbeats) {
        this.heartbeats = heartbeats;
    }

    public List<HeartbeatBatchItemDTO> getHeartbeats() {
        return heartbeats;
    }

    public void setHeartbeats(List<HeartbeatBatchItemDTO> heartbeats) {
        this.heartbeats = heartbeats;
    }
}
