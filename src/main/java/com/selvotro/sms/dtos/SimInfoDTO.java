package com.selvotro.sms.dtos;

/**
 * One active SIM; slotIndex is zero-based.
 */
public class SimInfoDTO {
    public int subscriptionId;
    public int slotIndex;
    public String displayName;
    public String carrierName;
}
