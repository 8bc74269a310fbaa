/*
 * Gets this phone a Firebase Cloud Messaging token, uploads it to the Jam45 server and shows
 * incoming pushes as system notifications. Registration runs on a background pool, and each
 * attempt is tagged with a generation number so that only the newest one may report progress or
 * failure. A valid token is saved to the jam45_push preferences and then passed to
 * syncStoredToken, which posts it on a single upload thread once a sign-in header exists. Every
 * state change is committed to those preferences and announced by a broadcast limited to this
 * package; statusTitle and statusDetail turn the stored state into display text. Incoming message
 * bundles are sent to one of five channels according to their type string.
 */
package com.valmetec.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Handles the legacy c2dm registration and receive broadcasts and holds the static registration
 * and notification helpers; all state lives in static fields and preferences, so receiver
 * instances carry none.
 */
public final class Jam45PushReceiver extends BroadcastReceiver {
    /**
     * Put into the diagnostics text whenever the signing certificate cannot be read.
     */
    private static final String PACKAGE_SHA1_FALLBACK = "C2ECB8DB08B2AE277060F9CBCD27A3B4317CFD25";
    /**
     * Sent to the server as app_version and stored next to a synced token; changing it makes the
     * next syncStoredToken upload the token again even when the token itself is unchanged.
     */
    private static final String APP_VERSION = "0.3.3-alpha19";
    private static final String API = "https://api.example/wp-json/music/v1/app/push-token";
    private static final String PREFS = "jam45_push";
    private static final String KEY_TOKEN = "registration_token";
    private static final String KEY_TYPE = "registration_type";
    private static final String KEY_SYNCED = "synced_token";
    private static final String KEY_SYNCED_VERSION = "synced_version";
    private static final String KEY_STATUS = "status";
    private static final String KEY_ERROR = "last_error";
    private static final String KEY_DIAGNOSTICS = "registration_diagnostics";
    /**
     * Last named step of a registration attempt; the failure handler in beginRegistration reads it
     * to say where Firebase stopped.
     */
    private static final String KEY_STAGE = "registration_stage";
    /**
     * Time of the last token request, used by ensureRegistered as a throttle; removing it lets the
     * next call request at once.
     */
    private static final String KEY_LAST_REQUEST = "last_registration_request";
    private static final String KEY_LAST_ATTEMPT = "last_attempt_at";
    private static final String KEY_LAST_TOKEN = "last_token_at";
    private static final String KEY_LAST_SYNC = "last_sync_at";
    /**
     * Broadcast after each status write so that screens can reload statusTitle and statusDetail.
     */
    static final String ACTION_STATUS_CHANGED = "com.valmetec.app.PUSH_STATUS_CHANGED";
    static final String CHANNEL_RELEASES = "jam45_new_releases";
    static final String CHANNEL_ARTISTS = "jam45_artist_updates";
    static final String CHANNEL_TOURS = "jam45_tour_dates";
    static final String CHANNEL_PURCHASES = "jam45_purchases_downloads";
    static final String CHANNEL_GENERAL = "jam45_general_alerts";

    /**
     * One thread, so token uploads run one after another in the order they are queued.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * A growing pool, so an attempt still blocked in awaitFirebaseTask (up to 30 s plus 45 s) does
     * not hold back a newer attempt.
     */
    private static final ExecutorService REGISTRATION_EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Raised by each beginRegistration call; a worker whose number no longer matches has been
     * replaced and must stop writing status.
     */
    private static final AtomicLong REGISTRATION_GENERATION = new AtomicLong();
    /**
     * Guards uploadToken so that at most one upload is scheduled at a time.
     */
    private static final AtomicBoolean SYNC_RUNNING = new AtomicBoolean(false);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        Context app = context.getApplicationContext();
        String action = intent.getAction();
        // The registration_id extra may carry an |ID| prefix, which extractRegistrationValue
        // strips before the token is validated.
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
             String token = extractRegistrationValue(intent.getStringExtra("registration_id"));
             String error = extractRegistrationValue(intent.getStringExtra("error"));
             if (isValidRegistration(token)) {
                  saveRegistration(app, token, "token");
             } else if (error == null || error.trim().isEmpty()) {
                  setStatus(app, "failed", "Google Play services returned no registration token.");
             } else {
                  // For these reset errors the stored token and the request throttle are dropped,
                  // so the next ensureRegistered call asks for a token at once.
                  if ("RST".equalsIgnoreCase(error) || "INSTANCE_ID_RESET".equalsIgnoreCase(error)) clearFirebaseIdentity(app);
                  setStatus(app, "failed", "Google Play services: " + safeMessage(error));
             }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
             // Extras are shown through the same path used for bundles passed in directly by other
             // callers.
             postIncomingNotification(app, intent.getExtras());
        }
    }

    static void ensureRegistered(Context context) {
        Context app = context.getApplicationContext();
        createChannels(app);
        // A token already on disk is uploaded first if it is not yet synced, whether or not a new
        // request follows.
        syncStoredToken(app);
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String existing = prefs.getString(KEY_TOKEN, "");
        long now = System.currentTimeMillis();
        long lastRequest = prefs.getLong(KEY_LAST_REQUEST, 0L);
        // With a valid token stored, requests are limited to one per 7 days; without one, to one
        // per 45 s. For example, no token and a request 30 s ago gives 30000 < 45000, so the call
        // returns.
        long minimumInterval = isValidRegistration(existing) ? AlarmManager.INTERVAL_DAY * 7L : 45_000L;
        if (now - lastRequest < minimumInterval) return;
        beginRegistration(app, false);
    }

    static void forceRegister(Context context) {
        Context app = context.getApplicationContext();
        // Committed synchronously so the old token and its sync marks are gone before the worker
        // starts; the token that arrives is then stored and uploaded as new.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(KEY_TOKEN).remove(KEY_TYPE).remove(KEY_SYNCED).remove(KEY_SYNCED_VERSION).remove(KEY_LAST_REQUEST)
                .putString(KEY_STAGE, "starting")
                .putString(KEY_DIAGNOSTICS, "Fresh Firebase attempt requested")
                .putString(KEY_ERROR, "")
                .commit();
        beginRegistration(app, true);
    }

    static void markSignedOut(Context context) {
        Context app = context.getApplicationContext();
        // Dropping the sync marks makes the next signed-in syncStoredToken upload the token again,
        // while the token itself is kept.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(KEY_SYNCED).remove(KEY_SYNCED_VERSION)
                .putString(KEY_STATUS, "waiting_for_sign_in").putString(KEY_ERROR, "").commit();
        notifyStatusChanged(app);
    }

    private static void beginRegistration(Context app, boolean freshRegistration) {
        // Incremented before the worker is queued, so any attempt already running sees it has been
        // replaced from this point on.
        final long generation = REGISTRATION_GENERATION.incrementAndGet();
        setStatus(app, "registering", freshRegistration
                ? "Starting a completely fresh Firebase registration…"
                : "Connecting this phone to Firebase…");
        REGISTRATION_EXECUTOR.execute(() -> {
            try {
                registerWithGooglePlayServices(app, generation, freshRegistration);
            } catch (Throwable error) {
                // Errors from a replaced attempt are discarded so they cannot overwrite the status
                // of the newer one.
                if (isCurrentAttempt(generation)) {
                    String stage = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .getString(KEY_STAGE, "unknown");
                    setStatus(app, "failed", "Firebase stopped during " + stage + ": " + safeMessage(error.getMessage()));
                }
            }
        });
    }

    private static boolean isCurrentAttempt(long generation) {
        return REGISTRATION_GENERATION.get() == generation;
    }

    private static void registerWithGooglePlayServices(Context app, long generation, boolean freshRegistration) throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Both timestamps are committed before any Firebase call, so an attempt that hangs or
        // crashes still counts toward the ensureRegistered throttle.
        prefs.edit()
                .putLong(KEY_LAST_ATTEMPT, now)
                .putLong(KEY_LAST_REQUEST, now)
                .putString(KEY_STAGE, freshRegistration ? "Firebase Messaging token reset" : "Firebase Messaging token request")
                .putString(KEY_DIAGNOSTICS, "Official Firebase Messaging SDK · GMS " + packageVersionCode(app, "com.google.android.gms") + " · SHA-1 " + formatSha1(packageCertificateSha1(app)))
                .commit();

        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        if (freshRegistration) {
            setStatusIfCurrent(app, generation, "registering", "Refreshing this phone's Firebase messaging token…");
            // The old token is deleted first so that getToken below issues a new one rather than
            // returning the cached one.
            awaitFirebaseTask(messaging.deleteToken(), generation, 30_000L, "Firebase Messaging token reset");
            if (!isCurrentAttempt(generation)) return;
        }

        prefs.edit()
                .putString(KEY_STAGE, "Firebase Messaging getToken")
                .putString(KEY_DIAGNOSTICS, "FirebaseMessaging.getToken() · GMS " + packageVersionCode(app, "com.google.android.gms") + " · SHA-1 " + formatSha1(packageCertificateSha1(app)))
                .commit();
        setStatusIfCurrent(app, generation, "waiting_for_google", "Firebase's official Android SDK is requesting this phone's FCM token…");
        String token = awaitFirebaseTask(messaging.getToken(), generation, 45_000L, "Firebase Messaging token request");
        // awaitFirebaseTask returns null when the attempt was replaced, so that case ends here
        // before validation would throw.
        if (!isCurrentAttempt(generation)) return;

        if (!isValidRegistration(token)) {
            throw new IllegalStateException("Firebase Messaging returned an invalid or empty FCM token.");
        }
        // Only the abbreviated token is written to diagnostics, because that text is shown to the
        // user.
        prefs.edit()
                .putString(KEY_DIAGNOSTICS, "Official Firebase Messaging token received · " + abbreviate(token) + " · GMS " + packageVersionCode(app, "com.google.android.gms"))
                .commit();
        saveRegistration(app, token, "token");
    }

    /**
     * Blocks the calling worker until the task finishes, the deadline passes or the attempt is
     * replaced. It returns the result, returns null when replaced, throws a timeout error, or
     * rethrows the task's own failure.
     */
    private static <T> T awaitFirebaseTask(Task<T> task, long generation, long maximumWaitMs, String description)
            throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<Exception> error = new AtomicReference<>();
        // The listener only records the outcome and releases the latch; all decisions are made on
        // the waiting thread.
        task.addOnCompleteListener(completed -> {
            if (completed.isSuccessful()) {
                result.set(completed.getResult());
            } else if (completed.isCanceled()) {
                error.set(new IllegalStateException(description + " was cancelled."));
            } else {
                Exception failure = completed.getException();
                // A failed task without an exception gets a generic message, so the caller always
                // has something to throw.
                error.set(failure == null ? new IllegalStateException(description + " failed.") : failure);
            }
            latch.countDown();
        });

        long deadline = SystemClock.elapsedRealtime() + maximumWaitMs;
        // Waiting in slices of at most 1 s lets a replaced attempt give up within about a second
        // instead of waiting out the full deadline.
        while (isCurrentAttempt(generation) && latch.getCount() > 0L && SystemClock.elapsedRealtime() < deadline) {
            long remaining = deadline - SystemClock.elapsedRealtime();
            if (remaining <= 0L) break;
            latch.await(Math.min(remaining, 1_000L), TimeUnit.MILLISECONDS);
        }
        if (!isCurrentAttempt(generation)) return null;
        if (latch.getCount() > 0L) {
            // The message gives whole seconds, for example 45000 ms becomes "45 seconds".
            throw new IllegalStateException(description + " did not finish after " + (maximumWaitMs / 1_000L) + " seconds.");
        }
        Exception failure = error.get();
        if (failure != null) throw failure;
        return result.get();
    }

    /**
     * Takes a token supplied from outside the generation-tagged flow; it does not change the
     * generation, so an attempt that is still running may later save its own token over this one.
     */
    static void acceptFirebaseToken(Context context, String token) {
        Context app = context.getApplicationContext();
        if (!isValidRegistration(token)) {
            setStatus(app, "failed", "Firebase Messaging supplied an invalid refreshed token.");
            return;
        }
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_STAGE, "Firebase Messaging token refresh")
                .putString(KEY_DIAGNOSTICS, "FirebaseMessagingService delivered a refreshed FCM token · " + abbreviate(token))
                .commit();
        saveRegistration(app, token, "token");
    }

    private static void setStatusIfCurrent(Context context, long generation, String status, String detail) {
        if (isCurrentAttempt(generation)) setStatus(context, status, detail);
    }

    private static String extractRegistrationValue(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        // Strips an "|ID|<n>|" prefix and one optional colon. For example "|ID|1|:abc" finds the
        // second bar at index 5 and gives ":abc", then "abc". When there is no second bar, or it
        // is the last character, the trimmed value is returned unchanged.
        if (value.startsWith("|ID|")) {
             int second = value.indexOf('|', 4);
             if (second >= 0 && second + 1 < value.length()) {
                  value = value.substring(second + 1);
                  if (value.startsWith(":")) value = value.substring(1);
             }
        }
        return value;
    }

    private static void saveRegistration(Context app, String token, String type) {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_TYPE, "fid".equals(type) ? "fid" : "token")
                .remove(KEY_SYNCED).remove(KEY_SYNCED_VERSION)
                .putString(KEY_STATUS, "token_ready").putString(KEY_ERROR, "")
                .putLong(KEY_LAST_TOKEN, System.currentTimeMillis()).commit();
        notifyStatusChanged(app);
        syncStoredToken(app);
    }

    static void syncStoredToken(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, "");
        // Uploads are always labelled "token", whatever type was stored.
        String type = "token";
        if (!isValidRegistration(token)) return;
        String authorization = new CredentialStore(app).authorizationHeader();
        // An empty header means no sign-in, so nothing is sent and the status waits for sign-in
        // instead.
        if (authorization.isEmpty()) {
            setStatus(app, "waiting_for_sign_in", "Firebase is ready. Sign in to connect alerts to MyJam45.");
            return;
        }
        String synced = prefs.getString(KEY_SYNCED, "");
        String syncedVersion = prefs.getString(KEY_SYNCED_VERSION, "");
        long lastSync = prefs.getLong(KEY_LAST_SYNC, 0L);
        long now = System.currentTimeMillis();
        // Skips the network when the same token was synced for the same app version less than a
        // day ago. For example, a matching token synced 3 hours ago only restates "connected".
        if (token.equals(synced) && APP_VERSION.equals(syncedVersion) && now - lastSync < AlarmManager.INTERVAL_DAY) {
            setStatus(app, "connected", "Push notifications are connected to this phone.");
            return;
        }
        // Only one upload runs at a time. A call that arrives while an upload is running returns
        // without queueing, so a token saved meanwhile is uploaded once the running upload ends.
        if (!SYNC_RUNNING.compareAndSet(false, true)) return;
        setStatus(app, "syncing", "Registering this phone with MyJam45…");
        // The token and header are captured now, so the upload sends the values read at scheduling
        // time.
        EXECUTOR.execute(() -> {
            try { uploadToken(app, token, type, authorization); } finally { SYNC_RUNNING.set(false); }
            // If a different token was saved while this upload ran, it is synced next; the flag is
            // already cleared, so this call can start a new upload.
            if (!token.equals(prefs.getString(KEY_TOKEN, ""))) syncStoredToken(app);
        });
    }

    private static void uploadToken(Context app, String token, String type, String authorization) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(API).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", authorization);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            String device = (Build.MANUFACTURER + " " + Build.MODEL).trim();
            // The token and device name go through escapeJson; the type and version are inserted
            // as they are.
            String payload = "{\"token\":\"" + escapeJson(token) + "\",\"registration_type\":\"" + type
                    + "\",\"platform\":\"android\",\"app_version\":\"" + APP_VERSION
                    + "\",\"device_name\":\"" + escapeJson(device) + "\"}";
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            int responseCode = connection.getResponseCode();
            // Error bodies are read from the error stream, which carries the server's message for
            // non-2xx codes.
            InputStream stream = responseCode >= 200 && responseCode < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            String response = readStream(stream);
            if (responseCode >= 200 && responseCode < 300) {
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString(KEY_SYNCED, token).putString(KEY_SYNCED_VERSION, APP_VERSION)
                        .putLong(KEY_LAST_SYNC, System.currentTimeMillis())
                        .putString(KEY_STATUS, "connected")
                        .putString(KEY_ERROR, "").commit();
                notifyStatusChanged(app);
            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_SYNCED).remove(KEY_SYNCED_VERSION).commit();
                setStatus(app, "waiting_for_sign_in", "Jam45 needs a fresh secure sign-in before push can connect.");
            } else {
                // formatRemoteMessage returns either "." or ": <message>", so the text always ends
                // as a sentence.
                setStatus(app, "failed", "Jam45 push registration returned HTTP " + responseCode + formatRemoteMessage(response));
            }
        } catch (Throwable error) {
            setStatus(app, "failed", "Could not reach Jam45: " + safeMessage(error.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static String statusTitle(Context context) {
        String status = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_STATUS, "not_started");
        if ("connected".equals(status)) return "Push notifications connected";
        if ("registering".equals(status)) return "Connecting push notifications";
        if ("waiting_for_google".equals(status)) return "Waiting for Google Play services";
        // Both intermediate states, token saved and upload running, share one title.
        if ("token_ready".equals(status) || "syncing".equals(status)) return "Finishing push connection";
        if ("waiting_for_sign_in".equals(status)) return "Push is waiting for sign-in";
        if ("failed".equals(status)) return "Push connection needs attention";
        return "Push notifications not connected yet";
    }

    static String statusDetail(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String error = prefs.getString(KEY_ERROR, "");
        String diagnostics = prefs.getString(KEY_DIAGNOSTICS, "");
        // A stored error takes priority over the status text, with any diagnostics added after a
        // blank line.
        if (error != null && !error.isEmpty()) {
            return diagnostics == null || diagnostics.isEmpty() ? error : error + "\n\n" + diagnostics;
        }
        String status = prefs.getString(KEY_STATUS, "not_started");
        if ("connected".equals(status)) {
            return "This phone is registered with Firebase and MyJam45.";
        }
        if ("waiting_for_sign_in".equals(status)) {
            return "Sign in securely, then Jam45 will register this phone automatically.";
        }
        if ("waiting_for_google".equals(status)) {
            return "Firebase's official Android Messaging SDK is requesting a real FCM token from Google Play services.";
        }
        if ("registering".equals(status)) {
            return "Refreshing the Firebase Messaging registration for this phone.";
        }
        if ("token_ready".equals(status) || "syncing".equals(status)) {
            return "Firebase is ready and this phone's registration is being attached to your Jam45 account.";
        }
        // Statuses not matched above, including "not_started", show the last diagnostics if there
        // are any.
        return diagnostics == null || diagnostics.isEmpty() ? "Tap Retry push connection to start registration." : diagnostics;
    }

    static boolean isConnected(Context context) {
        return "connected".equals(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_STATUS, ""));
    }

    /**
     * The text is stored only for "failed"; every other status clears the error key, so its text
     * is not kept.
     */
    private static void setStatus(Context context, String status, String error) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_STATUS, status);
        if ("failed".equals(status)) editor.putString(KEY_ERROR, safeMessage(error));
        else editor.putString(KEY_ERROR, "");
        editor.commit();
        notifyStatusChanged(context);
    }

    private static void notifyStatusChanged(Context context) {
        Intent intent = new Intent(ACTION_STATUS_CHANGED);
        // Setting the package keeps the status broadcast inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static void clearFirebaseIdentity(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(KEY_TOKEN).remove(KEY_TYPE).remove(KEY_SYNCED).remove(KEY_SYNCED_VERSION).remove(KEY_LAST_REQUEST)
                .commit();
    }

    private static String packageCertificateSha1(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Signature signature;
            // From Android P onward, multiple signers use the APK content signers; a single signer
            // uses the certificate history. In both cases the first entry is hashed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                Signature[] signers = info.signingInfo.hasMultipleSigners()
                        ? info.signingInfo.getApkContentsSigners()
                        : info.signingInfo.getSigningCertificateHistory();
                signature = signers[0];
            } else {
                signature = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
            }
            return bytesToHex(MessageDigest.getInstance("SHA-1").digest(signature.toByteArray()));
        } catch (Throwable ignored) {
            return PACKAGE_SHA1_FALLBACK;
        }
    }

    private static String packageVersionCode(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // From Android P onward the long version code is used; older releases have only the
            // int field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Long.toString(info.getLongVersionCode()) : Integer.toString(info.versionCode);
        } catch (Throwable ignored) {
            // "0" means the package could not be read.
            return "0";
        }
    }

    private static String formatSha1(String value) {
        if (value == null) return "unknown";
        String compact = value.replace(":", "").trim().toUpperCase(Locale.US);
        // Only a 40-character digest is split into colon-separated byte pairs (40 characters plus
        // 19 colons is 59); any other length is returned compacted and uppercased.
        if (compact.length() != 40) return compact;
        StringBuilder formatted = new StringBuilder(59);
        for (int i = 0; i < compact.length(); i += 2) {
            if (formatted.length() > 0) formatted.append(':');
            formatted.append(compact, i, i + 2);
        }
        return formatted.toString();
    }

    private static String abbreviate(String value) {
        if (value == null || value.isEmpty()) return "unknown";
        if (value.length() <= 10) return value;
        // Keeps the first 6 and last 4 characters; for example "abcdefghijkl" becomes
        // "abcdef…ijkl". Values of 10 characters or fewer are shown whole.
        return value.substring(0, 6) + "…" + value.substring(value.length() - 4);
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        // Masking with 0xff stops negative bytes from sign-extending, so each byte gives exactly
        // two hex digits.
        for (byte value : bytes) hex.append(String.format(Locale.US, "%02X", value & 0xff));
        return hex.toString();
    }

    private static String readStream(InputStream input) {
        if (input == null) return "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null && response.length() < 4096) response.append(line);
            return response.toString();
        } catch (Exception ignored) { return ""; }
    }

    private static String formatRemoteMessage(String response) {
        if (response == null || response.trim().isEmpty()) return ".";
        try {
            JSONObject payload = new JSONObject(response);
            JSONObject error = payload.optJSONObject("error");
            // A nested error.message is preferred over a top-level message.
            String message = error == null ? payload.optString("message", "") : error.optString("message", "");
            return message.isEmpty() ? "." : ": " + safeMessage(message);
        } catch (Exception ignored) { return "."; }
    }

    private static boolean isValidRegistration(String value) {
        if (value == null) return false;
        String token = value.trim();
        // Counts as valid only when the trimmed value is 40 to 4096 characters of letters, digits,
        // underscore, colon or hyphen; the caller's untrimmed value is what gets stored.
        return token.length() >= 40 && token.length() <= 4096 && token.matches("^[A-Za-z0-9_:-]+$");
    }

    private static String safeMessage(String value) {
        String clean = value == null ? "Unknown registration error." : value.replace('\n', ' ').replace('\r', ' ').trim();
        if (clean.isEmpty()) clean = "Unknown registration error.";
        // Line breaks become spaces and the text is cut to 180 characters so it stays on one
        // status line.
        return clean.length() > 180 ? clean.substring(0, 180) : clean;
    }

    private static String escapeJson(String value) {
        if (value == null) return "";
        // Backslashes are escaped first, so the backslashes added for quotes and line breaks are
        // not doubled.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    static void postIncomingNotification(Context context, Bundle extras) {
        if (extras == null) return;
        String title = first(extras, "title", "Jam45");
        String body = first(extras, "body", "You have a new Jam45 update.");
        String type = first(extras, "type", "system");
        String screen = first(extras, "screen", "notifications");
        // Without a server id, the current time is used, so each such message gets its own
        // notification.
        String id = first(extras, "notification_id", String.valueOf(System.currentTimeMillis()));
        String artistSlug = first(extras, "artist_slug", "");
        String releaseId = first(extras, "release_id", "0");
        String orderId = first(extras, "order_id", "0");
        String targetUrl = first(extras, "url", "");
        postNotification(context, title, body, type, screen, id, artistSlug, releaseId, orderId, targetUrl);
    }

    static void postDownloadComplete(Context context, String title, String artist, String trackId) {
        String body = artist == null || artist.isEmpty()
                ? "Saved for offline playback."
                : artist + " · Saved for offline playback.";
        // The id "download-<trackId>" makes a repeat download of the same track replace its
        // earlier notification; it is not numeric, so it never updates last_alerted_id.
        postNotification(context, title + " downloaded", body, "download", "library", "download-" + trackId, "", "0", "0", "");
    }

    private static void postNotification(Context context, String title, String body, String serverType, String screen,
            String stableId, String artistSlug, String releaseId, String orderId, String targetUrl) {
        createChannels(context);
        // On Android 13 and later, a missing notification permission drops the notification
        // without any error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Intent activity = new Intent(context, MainActivity.class);
        activity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.putExtra("open_screen", screen);
        if (!artistSlug.isEmpty()) activity.putExtra("artist_slug", artistSlug);
        try {
            // A value that does not parse is left out of the intent; the default "0" is put as 0.
            activity.putExtra("release_id", Integer.parseInt(releaseId));
        } catch (Exception ignored) {
            // Malformed server metadata is left out of the intent.
        }
        try {
            activity.putExtra("order_id", Integer.parseInt(orderId));
        } catch (Exception ignored) {
            // Malformed server metadata is left out of the intent.
        }
        if (!targetUrl.isEmpty()) activity.putExtra("target_url", targetUrl);
        activity.putExtra("notification_id", stableId);
        // The hash is both the PendingIntent request code and the notification id, so the same
        // stableId replaces the shown notification and, through FLAG_UPDATE_CURRENT, its extras.
        int requestCode = stableId.hashCode();
        PendingIntent content = PendingIntent.getActivity(context, requestCode, activity,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(context, channelFor(serverType));
        builder.setSmallIcon(R.drawable.ic_stat_jam45)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(content)
                .setAutoCancel(true)
                .setColor(Color.rgb(30, 115, 190))
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_HIGH);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(requestCode, builder.build());

        try {
            // The largest numeric id shown so far is kept in last_alerted_id; lower ids do not
            // lower it.
            int serverId = Integer.parseInt(stableId);
            SharedPreferences notifyPrefs = context.getSharedPreferences("jam45_notifications", Context.MODE_PRIVATE);
            int current = notifyPrefs.getInt("last_alerted_id", 0);
            if (serverId > current) {
                notifyPrefs.edit().putInt("last_alerted_id", serverId).apply();
            }
        } catch (Exception ignored) {
            // Non-numeric identifiers are not tracked as the last alerted id.
        }
    }

    static void createChannels(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Calling this again is harmless, because the system keeps the settings of channels that
        // already exist.
        if (manager == null) return;
        createChannel(manager, CHANNEL_RELEASES, "New releases", "New music from artists you follow");
        createChannel(manager, CHANNEL_ARTISTS, "Artist announcements", "Updates from artists you follow");
        createChannel(manager, CHANNEL_TOURS, "Tour dates", "New shows from followed artists");
        createChannel(manager, CHANNEL_PURCHASES, "Purchases and downloads", "Purchase availability and download completion");
        createChannel(manager, CHANNEL_GENERAL, "Jam45 account alerts", "Other important Jam45 updates");
    }

    private static void createChannel(NotificationManager manager, String id, String name, String description) {
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
    }

    private static String channelFor(String type) {
        String lower = type == null ? "" : type.toLowerCase(Locale.US);
        // Checks run in order and match substrings, so "release_order" goes to releases and
        // "message" goes to artist updates; any unmatched type, including null, goes to general
        // alerts.
        if (lower.contains("release")) return CHANNEL_RELEASES;
        if (lower.contains("artist") || lower.contains("message")) return CHANNEL_ARTISTS;
        if (lower.contains("tour") || lower.contains("show")) return CHANNEL_TOURS;
        if (lower.contains("purchase") || lower.contains("download") || lower.contains("order")) return CHANNEL_PURCHASES;
        return CHANNEL_GENERAL;
    }

    private static String first(Bundle extras, String key, String fallback) {
        Object value = extras.get(key);
        // A plain key is preferred; otherwise the "gcm.notification." form is used, and values
        // that are empty after trimming give the fallback.
        if (value == null) value = extras.get("gcm.notification." + key);
        String stringValue = value == null ? "" : String.valueOf(value).trim();
        return stringValue.isEmpty() ? fallback : stringValue;
    }
}
