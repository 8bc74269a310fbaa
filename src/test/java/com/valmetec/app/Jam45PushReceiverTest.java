package com.valmetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;
import com.valmetec.server.PushTokenServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Jam45PushReceiverTest {
    private static final String ACCOUNT = "account-access-token";
    private static final String TOKEN = "fcm-token_" + "A".repeat(40);

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private PushTokenServer server;

    @Before
    public void startServer() throws Exception {
        server = PushTokenServer.start(0, ACCOUNT);
        PushTokenServer.routeApiHostTo(server.port());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void registrationBroadcastSavesUploadsOrFails() throws Exception {
        signIn(ACCOUNT);
        app.sendBroadcast(c2dm("REGISTRATION").putExtra("registration_id", "|ID|1|:" + TOKEN));
        awaitStatus("Push notifications connected");
        assertEquals(TOKEN, push().getString("registration_token", ""));
        assertEquals(Collections.singletonList(TOKEN), server.tokensFor(ACCOUNT));

        app.sendBroadcast(c2dm("REGISTRATION").putExtra("error", "RST"));
        Host.idle();
        assertFalse(push().contains("registration_token"));
        assertEquals("Push connection needs attention", Jam45PushReceiver.statusTitle(app));
        assertTrue(Jam45PushReceiver.statusDetail(app).startsWith("Google Play services: RST"));

        app.sendBroadcast(c2dm("REGISTRATION"));
        Host.idle();
        assertTrue(Jam45PushReceiver.statusDetail(app).startsWith("Google Play services returned no registration token."));
    }

    @Test
    public void receivedMessagesPostOnTheirChannelAndOpenMainActivity() {
        app.sendBroadcast(c2dm("RECEIVE").putExtra("title", "New single").putExtra("body", "Out now")
                .putExtra("type", "artist_release").putExtra("notification_id", "42")
                .putExtra("screen", "release").putExtra("artist_slug", "the-band").putExtra("release_id", "7"));
        Host.idle();
        Notification posted = shadowOf(notifications).getNotification("42".hashCode());
        assertEquals(Jam45PushReceiver.CHANNEL_RELEASES, posted.getChannelId());
        assertEquals("New single", posted.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("release", opens.getStringExtra("open_screen"));
        assertEquals("the-band", opens.getStringExtra("artist_slug"));
        assertEquals(7, opens.getIntExtra("release_id", 0));
        assertEquals("42", opens.getStringExtra("notification_id"));
        assertEquals(42, lastAlertedId());

        List<String[]> routes = Arrays.asList(new String[] {"tour_date", Jam45PushReceiver.CHANNEL_TOURS},
                new String[] {"order_ready", Jam45PushReceiver.CHANNEL_PURCHASES},
                new String[] {"artist_message", Jam45PushReceiver.CHANNEL_ARTISTS},
                new String[] {"system", Jam45PushReceiver.CHANNEL_GENERAL});
        for (int i = 0; i < routes.size(); i++) {
            String id = String.valueOf(10 + i);
            app.sendBroadcast(c2dm("RECEIVE").putExtra("type", routes.get(i)[0]).putExtra("notification_id", id));
            Host.idle();
            assertEquals(routes.get(i)[1], shadowOf(notifications).getNotification(id.hashCode()).getChannelId());
        }
        assertEquals(42, lastAlertedId());

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.sendBroadcast(c2dm("RECEIVE").putExtra("notification_id", "99"));
        Host.idle();
        assertEquals(5, shadowOf(notifications).size());
        assertEquals(42, lastAlertedId());
    }

    @Test
    public void ensureRegisteredUploadsAFreshTokenOnceInItsInterval() throws Exception {
        signIn(ACCOUNT);
        Jam45PushReceiver.ensureRegistered(app);
        assertEquals(5, notifications.getNotificationChannels().size());
        awaitStatus("Push notifications connected");
        String token = push().getString("registration_token", "");
        assertEquals(Collections.singletonList(token), server.tokensFor(ACCOUNT));

        Jam45PushReceiver.ensureRegistered(app);
        assertTrue(Jam45PushReceiver.isConnected(app));
    }

    @Test
    public void forceRegisterUploadsADifferentToken() throws Exception {
        signIn(ACCOUNT);
        Jam45PushReceiver.ensureRegistered(app);
        awaitStatus("Push notifications connected");
        String first = push().getString("registration_token", "");

        Jam45PushReceiver.forceRegister(app);
        assertFalse(Jam45PushReceiver.isConnected(app));
        awaitStatus("Push notifications connected");
        String second = push().getString("registration_token", "");
        assertNotEquals(first, second);
        assertEquals(Arrays.asList(first, second), server.tokensFor(ACCOUNT));
    }

    @Test
    public void uploadReportsRejectedFailedAndUnreachableServers() throws Exception {
        signIn("unknown-account");
        Jam45PushReceiver.acceptFirebaseToken(app, TOKEN);
        awaitStatus("Push is waiting for sign-in");
        assertFalse(push().contains("synced_token"));

        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            byte[] body = "{\"error\":{\"message\":\"Database is down\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        PushTokenServer.routeApiHostTo(failing.getAddress().getPort());
        Jam45PushReceiver.syncStoredToken(app);
        awaitStatus("Push connection needs attention");
        failing.stop(0);
        assertTrue(Jam45PushReceiver.statusDetail(app).startsWith(
                "Jam45 push registration returned HTTP 503: Database is down\n\nFirebaseMessagingService delivered"));

        Jam45PushReceiver.syncStoredToken(app);
        awaitStatus("Push connection needs attention");
        assertTrue(Jam45PushReceiver.statusDetail(app).startsWith("Could not reach Jam45: "));
    }

    @Test
    public void signedOutTokenWaitsAndUploadsAgainAfterSignIn() throws Exception {
        signIn(ACCOUNT);
        Jam45PushReceiver.acceptFirebaseToken(app, TOKEN);
        awaitStatus("Push notifications connected");

        signIn("");
        Jam45PushReceiver.markSignedOut(app);
        Jam45PushReceiver.syncStoredToken(app);
        assertEquals("Push is waiting for sign-in", Jam45PushReceiver.statusTitle(app));
        assertEquals(TOKEN, push().getString("registration_token", ""));

        signIn(ACCOUNT);
        Jam45PushReceiver.syncStoredToken(app);
        awaitStatus("Push notifications connected");
        assertEquals(Arrays.asList(TOKEN, TOKEN), server.tokensFor(ACCOUNT));
    }

    @Test
    public void acceptFirebaseTokenRejectsAnInvalidToken() {
        Jam45PushReceiver.acceptFirebaseToken(app, "too short");
        assertEquals("Push connection needs attention", Jam45PushReceiver.statusTitle(app));
        assertEquals("Firebase Messaging supplied an invalid refreshed token.", Jam45PushReceiver.statusDetail(app));
        assertFalse(push().contains("registration_token"));
    }

    @Test
    public void statusOfAFreshInstall() {
        assertEquals("Push notifications not connected yet", Jam45PushReceiver.statusTitle(app));
        assertEquals("Tap Retry push connection to start registration.", Jam45PushReceiver.statusDetail(app));
        assertFalse(Jam45PushReceiver.isConnected(app));
    }

    @Test
    public void downloadCompleteReplacesTheSameTrack() {
        Jam45PushReceiver.postDownloadComplete(app, "Song", "The Band", "t1");
        Jam45PushReceiver.postDownloadComplete(app, "Song", "", "t1");
        assertEquals(1, shadowOf(notifications).size());
        Notification posted = shadowOf(notifications).getNotification("download-t1".hashCode());
        assertEquals(Jam45PushReceiver.CHANNEL_PURCHASES, posted.getChannelId());
        assertEquals("Song downloaded", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Saved for offline playback.", posted.extras.getString(Notification.EXTRA_TEXT));
        Jam45PushReceiver.postDownloadComplete(app, "Other", "The Band", "t2");
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void createChannelsMakesTheFiveChannels() {
        Jam45PushReceiver.createChannels(app);
        String[][] expected = {
                {Jam45PushReceiver.CHANNEL_RELEASES, "New releases"},
                {Jam45PushReceiver.CHANNEL_ARTISTS, "Artist announcements"},
                {Jam45PushReceiver.CHANNEL_TOURS, "Tour dates"},
                {Jam45PushReceiver.CHANNEL_PURCHASES, "Purchases and downloads"},
                {Jam45PushReceiver.CHANNEL_GENERAL, "Jam45 account alerts"}};
        for (String[] channel : expected) {
            NotificationChannel created = notifications.getNotificationChannel(channel[0]);
            assertEquals(channel[1], created.getName().toString());
            assertEquals(NotificationManager.IMPORTANCE_HIGH, created.getImportance());
        }
    }

    private Intent c2dm(String kind) {
        return new Intent("com.google.android.c2dm.intent." + kind).setPackage(app.getPackageName());
    }

    private void signIn(String accessToken) {
        app.getSharedPreferences("jam45_credentials", Context.MODE_PRIVATE).edit()
                .putString("access_token", accessToken).commit();
    }

    private SharedPreferences push() {
        return app.getSharedPreferences("jam45_push", Context.MODE_PRIVATE);
    }

    private int lastAlertedId() {
        return app.getSharedPreferences("jam45_notifications", Context.MODE_PRIVATE).getInt("last_alerted_id", 0);
    }

    private void awaitStatus(String title) throws InterruptedException {
        Host.idleUntil(() -> title.equals(Jam45PushReceiver.statusTitle(app)));
        Thread.sleep(50); // an upload that set the status then frees its slot for the next sync
    }
}
