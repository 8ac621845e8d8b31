/*
 * Nests a code and an integer expiresIn under a data field.
 */
package com.selvotro.sms.dtos;

public class MobileHandoffResponseDTO {
    public static class Data {
        public String code;
        public int expiresIn;
    }

    public Data data;
}
