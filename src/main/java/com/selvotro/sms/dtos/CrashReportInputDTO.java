/*
 * Crash payload that DeviceDiagnostics.flushCrashReport fills and submits to the API.
 */
package com.selvotro.sms.dtos;

public class CrashReportInputDTO {
    public String stackTrace;
    public String occurredAt;
    public String appVersion;
    public String manufacturer;
    public String model;
    public String androidVersion;
}
