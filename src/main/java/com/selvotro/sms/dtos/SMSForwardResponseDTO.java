package com.selvotro.sms.dtos;

/**
 * Plain acknowledgement: a forwarded SMS, or a confirmed account email.
 */
public class SMSForwardResponseDTO {
    public boolean success;
}
