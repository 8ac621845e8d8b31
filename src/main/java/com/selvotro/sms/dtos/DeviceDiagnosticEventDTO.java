/*
 * One diagnostic event, rebuilt by DeviceDiagnostics.peek from its stored JSON queue and uploaded
 * in batches.
 */
package com.selvotro.sms.dtos;

public class DeviceDiagnosticEventDTO {
    public String eventId;
    public String event;
    public String occurredAt;
    public String appVersion;
    public int appVersionCode;
    public String manufacturer;
    public String model;
    public String androidVersion;
    public String details;
}
