package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a Firebase user. Its ID token is an unsigned JWT whose payload names the Google
 * account (email) the user signed in with; the app's server stand-in reads that claim.
 */
public final class FirebaseUser {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    private final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        try {
            String payload = new JSONObject().put("email", email).put("iss", "firebase-stand-in")
                    .put("iat", System.currentTimeMillis() / 1000).toString();
            return Tasks.forResult(new GetTokenResult(encode("{\"alg\":\"none\"}") + "."
                    + encode(payload) + "."));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    private static String encode(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), FLAGS);
    }
}
