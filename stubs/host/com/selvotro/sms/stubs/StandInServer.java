/*
 * Serves the app's REST API from memory through an okhttp MockWebServer on 127.0.0.1. dispatch
 * routes the auth and pairing paths found below /api/v1/. deviceCall checks the x-device-key
 * header on gateway/devices/{id} calls and records each body in that Device's lists, where tests
 * read it. Accounts are seeded in the constructor, and bearer tokens map to their account.
 * shared() starts one server per process on a free port and sets ApiManager.BASE_URL_PROPERTY to
 * it. Bodies that do not parse as a JSON object are treated as empty.
 */
package com.selvotro.sms.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvotro.sms.ApiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the app's server, the REST API under BuildConfig.API_BASE_URL. It runs in-process
 * on 127.0.0.1 (okhttp's MockWebServer does the HTTP) and keeps everything in memory: accounts,
 * access tokens, single-use pairing and handoff codes, paired devices and what each device sent.
 * It answers from its input; errors carry {"error": "..."}.
 */
public final class StandInServer extends Dispatcher {
    /** Seeded accounts: a verified one, one whose email is not yet confirmed, one with two-factor. */
    public static final String OWNER_EMAIL = "owner@booksi.example";
    public static final String OWNER_PASSWORD = "owner-pass-1";
    public static final String NEW_EMAIL = "new@booksi.example";
    public static final String NEW_PASSWORD = "new-pass-1";
    public static final String NEW_EMAIL_CODE = "482913";
    public static final String SECURE_EMAIL = "secure@booksi.example";
    public static final String SECURE_PASSWORD = "secure-pass-1";
    public static final String SECURE_TWO_FACTOR_CODE = "135790";

    private static StandInServer shared;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static final class Account {
        public final String id = randomHex(), name, email, password, emailCode, twoFactorCode;
        public volatile boolean emailConfirmed;

        Account(String name, String email, String password, String emailCode, String twoFactorCode) {
            this.name = name; this.email = email; this.password = password;
            this.emailCode = emailCode; this.twoFactorCode = twoFactorCode; emailConfirmed = emailCode == null;
        }
    }

    public static final class Device {
        public final String id = randomHex(), credential = "dvc_" + randomCode(), accountName;
        public final JsonObject pairing;
        public volatile int heartbeatIntervalMinutes = 5;
        public volatile boolean inboundSmsSyncDisabled;
        public final List<JsonObject> updates = new CopyOnWriteArrayList<>(), heartbeats = new CopyOnWriteArrayList<>(),
                batches = new CopyOnWriteArrayList<>(), diagnostics = new CopyOnWriteArrayList<>(),
                crashReports = new CopyOnWriteArrayList<>(), forwardedSms = new CopyOnWriteArrayList<>();

        Device(String accountName, JsonObject pairing) {
            this.accountName = accountName; this.pairing = pairing;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final Map<String, Account> pairingCodes = new ConcurrentHashMap<>();
    private final Map<String, Account> handoffCodes = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();

    private StandInServer() {
        for (Account account : new Account[]{
                new Account("Owner Workspace", OWNER_EMAIL, OWNER_PASSWORD, null, null),
                new Account("New Workspace", NEW_EMAIL, NEW_PASSWORD, NEW_EMAIL_CODE, null),
                new Account("Secure Workspace", SECURE_EMAIL, SECURE_PASSWORD, null, SECURE_TWO_FACTOR_CODE)}) {
            accounts.put(account.email, account);
        }
    }

    /** The one server of this process, started on first use; the app is pointed at it. */
    public static synchronized StandInServer shared() throws IOException {
        if (shared == null) {
            shared = new StandInServer();
            shared.server.setDispatcher(shared);
            shared.server.start(InetAddress.getByName("127.0.0.1"), 0);
            System.setProperty(ApiManager.BASE_URL_PROPERTY, "http://127.0.0.1:" + shared.server.getPort() + "/api/v1/");
        }
        return shared;
    }

    /** A pairing code as the workspace's "Connect a phone" shows it. */
    public String mintPairingCode(String email) {
        String code = randomCode();
        pairingCodes.put(code, accounts.get(email));
        return code;
    }

    public Account account(String email) {
        return accounts.get(email);
    }

    public Device device(String id) {
        return devices.get(id);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath().replaceFirst("^/api/v1/", "");
        JsonObject body = parse(request.getBody().readUtf8());
        Account bearer = tokens.get(String.valueOf(request.getHeader("Authorization")).replaceFirst("^Bearer ", ""));
        switch (path) {
            case "auth/login": {
                if (text(body, "turnstileToken").isEmpty()) return error(400, "Complete the security check.");
                Account account = accounts.get(text(body, "email"));
                if (account == null || !account.password.equals(text(body, "password"))) {
                    return error(401, "Invalid email or password.");
                }
                return session(account, text(body, "twoFactorCode"));
            }
            case "auth/google-login": {
                Account account = accounts.get(googleEmail(text(body, "idToken")));
                if (account == null) return error(401, "No account uses this Google account.");
                return session(account, text(body, "twoFactorCode"));
            }
            case "auth/verify-email": {
                Account account = accounts.values().stream()
                        .filter(a -> a.id.equals(text(body, "userId"))).findFirst().orElse(null);
                if (account == null || !text(body, "verificationCode").equals(account.emailCode)) {
                    return error(400, "Invalid confirmation code.");
                }
                account.emailConfirmed = true;
                return json(200, "{\"success\":true}");
            }
            case "auth/mobile-handoff":
                if (bearer == null) return error(401, "Sign in again.");
                if (!bearer.emailConfirmed) return error(403, "Confirm your email first.");
                return code(handoffCodes, bearer, 60);
            case "gateway/pairing-codes":
                if (bearer == null) return error(401, "Sign in again.");
                if (!bearer.emailConfirmed) return error(403, "Confirm your email first.");
                return code(pairingCodes, bearer, 600);
            case "gateway/pair": {
                Account account = pairingCodes.remove(text(body, "code"));
                if (account == null) return error(400, "Invalid or expired pairing code.");
                Device device = new Device(account.name, body);
                devices.put(device.id, device);
                JsonObject data = new JsonObject();
                data.addProperty("deviceId", device.id);
                data.addProperty("credential", device.credential);
                data.addProperty("accountName", device.accountName);
                data.addProperty("enabled", false);
                return data(data);
            }
            default:
                return deviceCall(request, path, body);
        }
    }

    private MockResponse deviceCall(RecordedRequest request, String path, JsonObject body) {
        String[] parts = path.split("/");
        if (parts.length < 3 || !"gateway/devices".equals(parts[0] + "/" + parts[1])) return error(404, "Not found.");
        Device device = devices.get(parts[2]);
        if (device == null || !device.credential.equals(request.getHeader("x-device-key"))) {
            return error(401, "Invalid device key.");
        }
        String call = parts.length > 3 ? parts[3] : "";
        switch (call) {
            case "":
                device.updates.add(body);
                return json(200, "{\"success\":true}");
            case "heartbeat":
                device.heartbeats.add(body);
                JsonObject reply = new JsonObject();
                reply.addProperty("success", true);
                reply.addProperty("name", device.pairing.has("name") ? text(device.pairing, "name") : "");
                reply.addProperty("heartbeatIntervalMinutes", device.heartbeatIntervalMinutes);
                reply.addProperty("inboundSmsSyncDisabled", device.inboundSmsSyncDisabled);
                reply.addProperty("fcmTokenUpdated", false);
                return json(200, reply.toString());
            case "heartbeat-batch":
                device.batches.add(body);
                return json(200, "{\"success\":true,\"processed\":" + body.getAsJsonArray("heartbeats").size() + "}");
            case "diagnostics":
                device.diagnostics.add(body);
                return json(200, "{\"success\":true}");
            case "crash-reports":
                device.crashReports.add(body);
                return json(200, "{\"success\":true}");
            case "received-sms":
                device.forwardedSms.add(body);
                return json(200, "{\"success\":true}");
            default:
                return error(404, "Not found.");
        }
    }

    private MockResponse session(Account account, String twoFactorCode) {
        if (account.twoFactorCode != null && !account.twoFactorCode.equals(twoFactorCode)) {
            return error(401, "Enter the two-factor code from your authenticator app.");
        }
        String token = randomCode();
        tokens.put(token, account);
        JsonObject user = new JsonObject();
        user.addProperty("_id", account.id);
        user.addProperty("name", account.name);
        user.addProperty("email", account.email);
        if (account.emailConfirmed) user.addProperty("emailVerifiedAt", "2026-01-01T00:00:00.000Z");
        JsonObject data = new JsonObject();
        data.addProperty("accessToken", token);
        data.add("user", user);
        return data(data);
    }

    private static MockResponse code(Map<String, Account> codes, Account account, int expiresIn) {
        String code = randomCode();
        codes.put(code, account);
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        data.addProperty("expiresIn", expiresIn);
        return data(data);
    }

    /** The email claim of a JWT's payload, or "" when it has none. */
    private static String googleEmail(String idToken) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), StandardCharsets.UTF_8);
            return text(parse(payload), "email");
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static JsonObject parse(String text) {
        try {
            JsonElement element = new JsonParser().parse(text);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String text(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static MockResponse data(JsonObject data) {
        JsonObject body = new JsonObject();
        body.add("data", data);
        return json(200, body.toString());
    }

    private static MockResponse error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return json(status, body.toString());
    }

    private static MockResponse json(int status, String body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body);
    }

    /** 43 characters of [A-Za-z0-9_-]. */
    static String randomCode() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String randomHex() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }
}
