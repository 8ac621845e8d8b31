/*
 * Wraps a batch of events for submitDeviceDiagnostics; the constructor stores the given list as
 * is.
 */
package com.selvotro.sms.dtos;

import java.util.List;

public class DeviceDiagnosticEventsInputDTO {
    public List<DeviceDiagnosticEventDTO> events;

    public DeviceDiagnosticEventsInputDTO(List<DeviceDiagnosticEventDTO> events) {
        this.events = events;
    }
}
