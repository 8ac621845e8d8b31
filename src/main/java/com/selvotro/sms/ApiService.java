/*
 * Declares the Retrofit endpoints the app calls; ApiManager builds the one implementation, with
 * Gson bodies and callbacks posted to the main thread. Account calls (login, Google login, email
 * verification) send a plain string map. The handoff and pairing-code calls carry an Authorization
 * header instead of a body. Every call under gateway/devices/{id} names the device in the path and
 * proves it with the device key header. The two heartbeat endpoints share the per-snapshot item
 * shape: one sends it alone, the other wraps a list in a batch.
 */
package com.selvotro.sms;

import com.selvotro.sms.database.local.PendingReceivedSms;
import com.selvotro.sms.dtos.AccountAuthResponseDTO;
import com.selvotro.sms.dtos.BatchHeartbeatResponseDTO;
import com.selvotro.sms.dtos.CrashReportInputDTO;
import com.selvotro.sms.dtos.DeviceDiagnosticEventsInputDTO;
import com.selvotro.sms.dtos.GatewayPairResponseDTO;
import com.selvotro.sms.dtos.HeartbeatBatchInputDTO;
import com.selvotro.sms.dtos.HeartbeatBatchItemDTO;
import com.selvotro.sms.dtos.HeartbeatResponseDTO;
import com.selvotro.sms.dtos.MobileHandoffResponseDTO;
import com.selvotro.sms.dtos.RegisterDeviceInputDTO;
import com.selvotro.sms.dtos.RegisterDeviceResponseDTO;
import com.selvotro.sms.dtos.SMSForwardResponseDTO;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The server's REST API. Device calls carry the device key in the x-device-key header.
 */
public interface ApiService {
    /**
     * Header name shared by every device-scoped call; the workers pass the value stored under
     * API_KEY, which SharedPreferenceHelper returns decrypted.
     */
    String DEVICE_KEY = "x-device-key";

    @POST("auth/login")
    Call<AccountAuthResponseDTO> login(@Body Map<String, String> body);

    @POST("auth/google-login")
    Call<AccountAuthResponseDTO> googleLogin(@Body Map<String, String> body);

    @POST("auth/verify-email")
    Call<SMSForwardResponseDTO> verifyAccountEmail(@Body Map<String, String> body);

    @POST("auth/mobile-handoff")
    Call<MobileHandoffResponseDTO> createMobileHandoff(@Header("Authorization") String authorization);

    @POST("gateway/pairing-codes")
    Call<MobileHandoffResponseDTO> createPairingCode(@Header("Authorization") String authorization);

    /**
     * Pairing sends only a map and needs neither a device key nor an Authorization header.
     */
    @POST("gateway/pair")
    Call<GatewayPairResponseDTO> pairGateway(@Body Map<String, String> body);

    /**
     * The default Gson from ApiManager leaves out fields that are null, so the PATCH body carries
     * only what the caller set on RegisterDeviceInputDTO.
     */
    @PATCH("gateway/devices/{id}")
    Call<RegisterDeviceResponseDTO> updateDevice(@Path("id") String deviceId, @Header(DEVICE_KEY) String deviceKey,
                                                 @Body RegisterDeviceInputDTO body);

    /**
     * HeartbeatFlushWorker fills this item from the phone's current state and reads the interval
     * and inbound-sync settings from the reply.
     */
    @POST("gateway/devices/{id}/heartbeat")
    Call<HeartbeatResponseDTO> heartbeat(@Path("id") String deviceId, @Header(DEVICE_KEY) String deviceKey,
                                         @Body HeartbeatBatchItemDTO body);

    /**
     * HeartbeatFlushWorker deletes the queued rows only when this reply's success flag is true.
     */
    @POST("gateway/devices/{id}/heartbeat-batch")
    Call<BatchHeartbeatResponseDTO> heartbeatBatch(@Path("id") String deviceId, @Header(DEVICE_KEY) String deviceKey,
                                                   @Body HeartbeatBatchInputDTO body);

    /**
     * The reply is a raw ResponseBody and is not parsed into a DTO.
     */
    @POST("gateway/devices/{id}/diagnostics")
    Call<ResponseBody> submitDeviceDiagnostics(@Path("id") String deviceId, @Header(DEVICE_KEY) String deviceKey,
                                               @Body DeviceDiagnosticEventsInputDTO body);

    @POST("gateway/devices/{id}/crash-reports")
    Call<ResponseBody> submitCrashReport(@Path("id") String deviceId, @Header(DEVICE_KEY) String deviceKey,
                                         @Body CrashReportInputDTO body);

    /**
     * The Room entity itself is the body, so Gson serializes every field as it stands, including
     * the local row id.
     */
    @POST("gateway/devices/{id}/received-sms")
    Call<SMSForwardResponseDTO> forwardReceivedSms(@Path("id") String deviceId, @Header(DEVICE_KEY) String deviceKey,
                                                   @Body PendingReceivedSms body);
}
