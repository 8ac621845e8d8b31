/*
 * Body for the device PATCH. The fields are boxed, so any field left null is omitted by the
 * default Gson, and a caller can send just the switch or just the SIM list.
 */
package com.selvotro.sms.dtos;

/**
 * Device update body: the gateway switch, the app version and the SIMs.
 */
public class RegisterDeviceInputDTO {
    private Boolean enabled;
    private Integer appVersionCode;
    private String appVersionName;
    private SimInfoCollectionDTO simInfo;

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setAppVersionCode(Integer appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public void setSimInfo(SimInfoCollectionDTO simInfo) {
        this.simInfo = simInfo;
    }
}
