/*
 * Nests an access token and a user record (id, name, email, verification time) under a data field.
 */
package com.selvotro.sms.dtos;

public class AccountAuthResponseDTO {
    public static class User {
        public String _id;
        public String name;
        public String email;
        public String emailVerifiedAt;
    }

    public static class Data {
        public String accessToken;
        public User user;
    }

    public Data data;
}
