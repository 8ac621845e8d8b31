package com.selvotro.sms.dtos;

/**
 * Reply to a device update; callers only check that it succeeded.
 */
public class RegisterDeviceResponseDTO {
}
