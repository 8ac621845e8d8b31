/*
 * Wraps a single string value in a public data field.
 */
package com.selvotro.sms.dtos;

public class AccountApiKeyResponseDTO {
    public String data;
}
