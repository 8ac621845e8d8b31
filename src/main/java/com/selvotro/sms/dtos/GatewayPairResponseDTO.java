/*
 * Nests a device id, credential, account name and enabled flag under a data field.
 */
package com.selvotro.sms.dtos;

public class GatewayPairResponseDTO {
    public static class Data {
        public String deviceId;
        public String credential;
        public String accountName;
        public boolean enabled;
    }

    public Data data;
}
