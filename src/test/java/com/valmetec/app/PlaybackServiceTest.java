package com.valmetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordingMediaSession.class)
public class PlaybackServiceTest {
    private static final int DURATION = 60_000;
    private static final int PREPARE_DELAY = 100;

    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<PlaybackService.StateSnapshot> states = new ArrayList<>();
    private final PlaybackService.StateListener listener = states::add;
    private ServiceController<PlaybackService> controller;
    private ShadowMediaPlayer player;
    private int startId;

    @Before
    public void startService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE_DELAY));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
        PlaybackService.addStateListener(listener);
        controller = Robolectric.buildService(PlaybackService.class).create();
    }

    @After
    public void stopListening() {
        PlaybackService.removeStateListener(listener);
    }

    @Test
    public void setQueuePlaysTheClampedIndexEverywhere() {
        send(queue(1, "One", "Two", "Three"));
        assertTrue(state().loading);
        assertFalse(state().playing);
        advance(PREPARE_DELAY);
        PlaybackService.StateSnapshot playing = state();
        assertTrue(playing.playing);
        assertEquals(1, playing.index);
        assertEquals("Two", playing.title);
        assertEquals("Artist Two", playing.artist);
        assertTrue(playing.hasPrevious && playing.hasNext);

        Intent broadcast = lastStateBroadcast();
        assertEquals(playing.sequence, broadcast.getLongExtra(PlaybackService.EXTRA_STATE_SEQUENCE, -1));
        assertEquals("Two", broadcast.getStringExtra(PlaybackService.EXTRA_TITLE));
        assertTrue(broadcast.getBooleanExtra(PlaybackService.EXTRA_PLAYING, false));

        Notification notification = notification();
        assertEquals("Two", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist Two", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Jam45 preview", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(3, notification.actions.length);
        assertEquals("Pause", notification.actions[1].title);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        MediaMetadata metadata = RecordingMediaSession.last.latest();
        assertEquals("Two", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(2, metadata.getLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER));
        assertEquals(3, metadata.getLong(MediaMetadata.METADATA_KEY_NUM_TRACKS));
        assertEquals(DURATION, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));

        send(queue(7, "One", "Two", "Three"));
        assertEquals(2, state().index);

        Intent unequal = queue(0, "One", "Two");
        unequal.putStringArrayListExtra(PlaybackService.EXTRA_URLS, list("https://media.example/1.mp3"));
        send(unequal);
        assertFalse(state().active);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void playPauseFromIntentsNotificationAndMediaButtons() throws Exception {
        playQueue(0, "One", "Two");
        send(action(PlaybackService.ACTION_TOGGLE));
        assertFalse(state().playing);

        Notification notification = notification();
        assertEquals("Play", notification.actions[1].title);
        notification.actions[1].actionIntent.send();
        deliverStartedServices();
        assertTrue(state().playing);

        send(action(PlaybackService.ACTION_PAUSE));
        assertFalse(state().playing);
        send(action(PlaybackService.ACTION_PLAY));
        assertTrue(state().playing);

        RecordingMediaSession.last.callback.onPause();
        assertFalse(state().playing);
        RecordingMediaSession.last.callback.onPlay();
        assertTrue(state().playing);
        RecordingMediaSession.last.callback.onSkipToNext();
        assertEquals(1, state().index);
    }

    @Test
    public void nextPreviousAndCompletion() {
        playQueue(0, "One", "Two", "Three");
        send(action(PlaybackService.ACTION_NEXT));
        advance(PREPARE_DELAY);
        assertEquals(1, state().index);

        advance(4_000);
        send(action(PlaybackService.ACTION_PREVIOUS));
        assertEquals(1, state().index);
        assertEquals(0, positionAfterSeek());
        send(action(PlaybackService.ACTION_PREVIOUS));
        assertEquals(0, state().index);

        advance(PREPARE_DELAY + DURATION);
        assertEquals(1, state().index);
        advance(PREPARE_DELAY + DURATION);
        advance(PREPARE_DELAY + DURATION);
        PlaybackService.StateSnapshot finished = state();
        assertEquals(2, finished.index);
        assertTrue(finished.active && finished.prepared);
        assertFalse(finished.playing || finished.hasNext);
        assertEquals(0, positionAfterSeek());
    }

    @Test
    public void seekIsClampedToTheTrack() {
        playQueue(0, "One");
        send(action(PlaybackService.ACTION_PAUSE));
        send(seek(30_000));
        assertEquals(30_000, positionAfterSeek());
        send(seek(90_000));
        assertEquals(DURATION, positionAfterSeek());
        send(seek(-5_000));
        assertEquals(0, positionAfterSeek());
    }

    @Test
    public void stopClearsTheQueueAndTheNotification() {
        playQueue(0, "One", "Two");
        assertNotNull(notification());
        send(action(PlaybackService.ACTION_STOP));
        assertFalse(state().active);
        assertNull(state().title);
        assertNull(notification());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        send(action(PlaybackService.ACTION_PLAY));
        assertFalse(state().active);
    }

    @Test
    public void queryReportsTheStateAndStopsAnIdleService() {
        playQueue(0, "One");
        long before = state().sequence;
        send(action(PlaybackService.ACTION_QUERY));
        assertTrue(state().sequence > before);
        assertEquals("One", state().title);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        controller = Robolectric.buildService(PlaybackService.class).create();
        send(action(PlaybackService.ACTION_QUERY));
        assertFalse(state().active);
        assertFalse(lastStateBroadcast().hasExtra(PlaybackService.EXTRA_TITLE));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void listenersAndBroadcastsShareOneGrowingSequence() {
        playQueue(0, "One", "Two");
        send(action(PlaybackService.ACTION_PAUSE));
        List<Intent> broadcasts = stateBroadcasts();
        List<PlaybackService.StateSnapshot> mine = states.subList(states.size() - broadcasts.size(), states.size());
        for (int i = 0; i < broadcasts.size(); i++) {
            assertEquals(mine.get(i).sequence, broadcasts.get(i).getLongExtra(PlaybackService.EXTRA_STATE_SEQUENCE, -1));
            if (i > 0) assertTrue(mine.get(i).sequence > mine.get(i - 1).sequence);
        }
        Intent paused = broadcasts.get(broadcasts.size() - 1);
        assertEquals(app.getPackageName(), paused.getPackage());
        assertTrue(paused.getBooleanExtra(PlaybackService.EXTRA_ACTIVE, false));
        assertTrue(paused.getBooleanExtra(PlaybackService.EXTRA_PREPARED, false));
        assertFalse(paused.getBooleanExtra(PlaybackService.EXTRA_PLAYING, true));
        assertTrue(paused.getBooleanExtra(PlaybackService.EXTRA_HAS_NEXT, false));
        assertEquals(DURATION, paused.getLongExtra(PlaybackService.EXTRA_DURATION, 0));
        assertEquals("Artist One", paused.getStringExtra(PlaybackService.EXTRA_ARTIST));
        assertEquals("", paused.getStringExtra(PlaybackService.EXTRA_ERROR));

        PlaybackService.removeStateListener(listener);
        int received = states.size();
        send(action(PlaybackService.ACTION_PLAY));
        assertEquals(received, states.size());
    }

    @Test
    public void offlineTracksPlayTheirFileOrFallBackOnce() throws Exception {
        File download = folder.newFile("one.mp3");
        java.nio.file.Files.write(download.toPath(), new byte[] {1, 2, 3});
        Intent offline = queue(0, "One", "Two", "Three");
        offline.putStringArrayListExtra(PlaybackService.EXTRA_URLS, list(download.getPath(),
                new File(folder.getRoot(), "missing.mp3").getPath(), folder.newFile("empty.mp3").getPath()));
        offline.putStringArrayListExtra(PlaybackService.EXTRA_SOURCE_KINDS, list("offline", "offline", "offline"));
        offline.putStringArrayListExtra(PlaybackService.EXTRA_FALLBACK_URLS,
                list("https://media.example/1.mp3", "https://media.example/2.mp3", ""));
        offline.putExtra(PlaybackService.EXTRA_PREVIEW, false);
        send(offline);
        advance(PREPARE_DELAY);
        assertTrue(state().playing && state().offline);
        assertEquals("Offline download", notification().extras.getString(Notification.EXTRA_SUB_TEXT));

        // A file the decoder cannot play falls back to its stream once, then reports the error.
        player.invokeErrorListener(1, -1004);
        advance(PREPARE_DELAY);
        assertTrue(state().playing);
        assertFalse(state().offline);
        player.invokeErrorListener(1, -1004);
        assertEquals("Playback unavailable", state().error);

        send(action(PlaybackService.ACTION_NEXT));
        advance(PREPARE_DELAY);
        assertTrue(state().playing);
        assertEquals(DataSource.toDataSource("https://media.example/2.mp3"), player.getDataSource());

        send(action(PlaybackService.ACTION_NEXT));
        assertEquals("Downloaded file is missing or damaged", state().error);
        assertFalse(state().playing || state().loading);
    }

    @Test
    public void artworkFromFileAndHttpIsScaledAndStaleLoadsAreDropped() throws Exception {
        byte[] large = png(1024, 768);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                if (exchange.getRequestURI().getPath().equals("/slow.png")) release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, large.length);
            exchange.getResponseBody().write(large);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            File local = folder.newFile("cover.png");
            java.nio.file.Files.write(local.toPath(), png(2000, 500));
            Intent withArt = queue(0, "One", "Two", "Three");
            withArt.putStringArrayListExtra(PlaybackService.EXTRA_ARTWORK,
                    list(local.getPath(), base + "/cover.png", base + "/slow.png"));
            send(withArt);
            assertArtwork("One", 512, 128);
            send(action(PlaybackService.ACTION_NEXT));
            assertArtwork("Two", 512, 384);

            send(action(PlaybackService.ACTION_NEXT));
            send(action(PlaybackService.ACTION_PREVIOUS));
            release.countDown();
            // Loads run in order, so Two's artwork arrives only after Three's stale one finished.
            assertArtwork("Two", 512, 384);
            for (MediaMetadata metadata : RecordingMediaSession.last.metadata) {
                assertFalse("Three".equals(metadata.getString(MediaMetadata.METADATA_KEY_TITLE))
                        && metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART) != null);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void audioFocusPausesResumesAndDucks() {
        playQueue(0, "One", "Two");
        AudioFocusRequest first = shadowOf(audio()).getLastAudioFocusRequest().audioFocusRequest;
        send(action(PlaybackService.ACTION_NEXT));
        advance(PREPARE_DELAY);
        // The next track's request replaces the first, which must not stay to hear its loss.
        assertSame(first, shadowOf(audio()).getLastAbandonedAudioFocusRequest());
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(state().playing);
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(state().playing);

        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.25f, player.getLeftVolume(), 0f);
        assertTrue(state().playing);
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getLeftVolume(), 0f);

        focusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(state().playing);
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(state().playing);
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    private void focusChange(int change) {
        shadowOf(audio()).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener()
                .onAudioFocusChange(change);
        Host.idle();
    }

    private void assertArtwork(String title, int width, int height) throws InterruptedException {
        // The load's result reaches the main thread, which sets the metadata and the notification.
        Host.idleUntil(() -> notification().getLargeIcon() != null
                && title.equals(notification().extras.getString(Notification.EXTRA_TITLE)));
        MediaMetadata metadata = RecordingMediaSession.last.latest();
        // The load hands its result to the main thread, which owns the queue and the session.
        assertFalse(RecordingMediaSession.last.setOffMainThread);
        Bitmap art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        assertEquals(title, metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(width + "x" + height, art.getWidth() + "x" + art.getHeight());
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    private void playQueue(int index, String... titles) {
        send(queue(index, titles));
        advance(PREPARE_DELAY);
        assertTrue(state().playing);
    }

    private Intent queue(int index, String... titles) {
        ArrayList<String> artists = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            artists.add("Artist " + titles[i]);
            urls.add("https://media.example/" + (i + 1) + ".mp3");
        }
        return action(PlaybackService.ACTION_SET_QUEUE)
                .putStringArrayListExtra(PlaybackService.EXTRA_TITLES, list(titles))
                .putStringArrayListExtra(PlaybackService.EXTRA_ARTISTS, artists)
                .putStringArrayListExtra(PlaybackService.EXTRA_URLS, urls)
                .putExtra(PlaybackService.EXTRA_INDEX, index);
    }

    private Intent seek(long position) {
        return action(PlaybackService.ACTION_SEEK).putExtra(PlaybackService.EXTRA_SEEK_POSITION, position);
    }

    private Intent action(String action) {
        return new Intent(app, PlaybackService.class).setAction(action);
    }

    private static ArrayList<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        Host.idle();
    }

    /** Android delivers the intents that PendingIntents and the app start to the service. */
    private void deliverStartedServices() {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) send(next);
    }

    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private PlaybackService.StateSnapshot state() {
        Host.idle();
        return states.get(states.size() - 1);
    }

    /** The decoder's seek completes on the main looper; a query then reports where it landed. */
    private long positionAfterSeek() {
        send(action(PlaybackService.ACTION_QUERY));
        return state().positionMs;
    }

    private List<Intent> stateBroadcasts() {
        List<Intent> broadcasts = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (PlaybackService.EVENT_STATE.equals(intent.getAction())) broadcasts.add(intent);
        }
        return broadcasts;
    }

    private Intent lastStateBroadcast() {
        List<Intent> broadcasts = stateBroadcasts();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(4510);
    }
}
