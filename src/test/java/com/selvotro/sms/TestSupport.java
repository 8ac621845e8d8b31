package com.selvotro.sms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvotro.sms.dtos.GatewayPairResponseDTO;
import com.selvotro.sms.helpers.SharedPreferenceHelper;
import com.selvotro.sms.stubs.AndroidKeyStoreStandIn;
import com.selvotro.sms.stubs.StandInServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** What the tests share: the server stand-in, the device's keystore, waiting and reading screens. */
public final class TestSupport {
    private TestSupport() {
    }

    public static StandInServer server() throws Exception {
        AndroidKeyStoreStandIn.install();
        return StandInServer.shared();
    }

    /** Idles the main looper until the condition holds, as the device's main thread would run. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** Room refuses the main thread, so tests read and write it from another. */
    public static <T> T offMain(Callable<T> work) {
        try {
            return Executors.newSingleThreadExecutor().submit(work).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A validated connection, as an online phone has: WorkManager's network constraint waits for one. */
    public static void validatedNetwork() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** A phone paired with the owner's account and its gateway on, as setup leaves it. */
    public static StandInServer.Device startedGateway() throws Exception {
        StandInServer server = server();
        validatedNetwork();
        Context app = RuntimeEnvironment.getApplication();
        Map<String, String> body = new HashMap<>();
        body.put("code", server.mintPairingCode(StandInServer.OWNER_EMAIL));
        GatewayPairResponseDTO.Data paired = ApiManager.getApiService().pairGateway(body).execute().body().data;
        StandInServer.Device device = server.device(paired.deviceId);
        SharedPreferenceHelper.setSharedPreferenceString(app, "DEVICE_ID", paired.deviceId);
        SharedPreferenceHelper.setSharedPreferenceString(app, "GATEWAY_ACCOUNT", paired.accountName);
        SharedPreferenceHelper.setSharedPreferenceString(app, "API_KEY", device.credential);
        SharedPreferenceHelper.setSharedPreferenceBoolean(app, "GATEWAY_ENABLED", true);
        SharedPreferenceHelper.setSharedPreferenceBoolean(app, "ONBOARDING_COMPLETED", true);
        return device;
    }

    /** The visible view of that type whose text or hint is the given one. */
    public static <T extends TextView> T find(Activity activity, Class<T> type, String text) {
        return find(activity.getWindow().getDecorView(), type, text);
    }

    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        if (!view.isShown()) return null;
        if (type.isInstance(view) && (text.contentEquals(((TextView) view).getText())
                || text.equals(String.valueOf(((TextView) view).getHint())))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The visible texts of a screen, top to bottom, one a line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
