package com.selvotro.sms.dtos;

import java.util.List;

/**
 * The phone's active SIMs and when they were read (epoch milliseconds).
 */
public class SimInfoCollectionDTO {
    private long lastUpdated;
    private List<SimInfoDTO> sims;

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setSims(List<SimInfoDTO> sims) {
        this.sims = sims;
    }
}
