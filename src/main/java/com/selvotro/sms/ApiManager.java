package com.selvotro.sms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selvotro.sms.helpers.HeartbeatNetworkDiagnostics;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the one Retrofit client of the app. The server is BuildConfig.API_BASE_URL unless the
 * system property "booksi.apiBaseUrl" points it elsewhere, such as a server on this machine.
 */
public final class ApiManager {
    public static final String BASE_URL_PROPERTY = "booksi.apiBaseUrl";
    private static Context diagnosticsContext;
    private static ApiService apiService;

    private ApiManager() {
    }

    /** Each call's heartbeat transport timings are recorded with this context. */
    public static void initializeDiagnostics(Context context) {
        diagnosticsContext = context.getApplicationContext();
    }

    public static synchronized ApiService getApiService() {
        if (apiService == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .eventListenerFactory(call -> new HeartbeatNetworkDiagnostics(diagnosticsContext, call))
                    .build();
            Handler mainThread = new Handler(Looper.getMainLooper());
            apiService = new Retrofit.Builder()
                    .baseUrl(System.getProperty(BASE_URL_PROPERTY, BuildConfig.API_BASE_URL))
                    .client(client)
                    // Callbacks touch the screens, so they run on the main thread.
                    .callbackExecutor(mainThread::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return apiService;
    }
}
