/*
 * Answers getCredential on the given executor with an unsigned Google ID token for chosenAccount,
 * or with a user-cancelled error when none is set.
 */
package com.selvotro.sms.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

/**
 * Stand-in for the device's credential picker (the framework CredentialManager, which Robolectric
 * does not shadow), for tests only. It answers with a Google ID token for the account that the
 * test chose, or with a cancellation when none was chosen.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class CredentialPickerShadow {
    public static volatile String chosenAccount;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                 Executor executor,
                                 OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        String email = chosenAccount;
        executor.execute(() -> {
            if (email == null) {
                callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "No account chosen"));
                return;
            }
            // No picker is shown and the request is ignored, unlike the platform.
            String payload = "{\"email\":\"" + email + "\",\"iss\":\"https://accounts.google.com\"}";
            String idToken = encode("{\"alg\":\"none\"}") + "." + encode(payload) + ".";
            GoogleIdTokenCredential credential =
                    new GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken).build();
            callback.onResult(new GetCredentialResponse(new Credential(credential.getType(), credential.getData())));
        });
    }

    private static String encode(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
