/*
 * Runs a foreground media service that plays a queue of tracks through one MediaPlayer at a time,
 * driven both by start intents and by MediaSession transport callbacks that lead into the same
 * play, pause, next, previous, seek and stop methods. A queue arrives as parallel string lists,
 * and playCurrent builds a fresh player for the current index; each player's callbacks are tied to
 * a generation counter so that events from a released player are ignored. Every state change is
 * pushed to the media session, to the notification, and through broadcastState, which publishes an
 * immutable snapshot to weakly held static listeners and also sends a broadcast scoped to this
 * package. Artwork is decoded on a single background thread and posted back to the main thread,
 * where a second generation counter discards results for tracks that are no longer current.
 */
package com.valmetec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.IBinder;
import android.os.PowerManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PlaybackService extends Service {
    /**
     * Created once by createChannel and used by every notification built here.
     */
    private static final String CHANNEL_ID = "jam45_playback";

    /**
     * Shared by startForeground and every notify call, so each update replaces the one
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 4510;
    /**
     * Main-looper handler used to deliver listener snapshots and artwork results, so that code
     * runs on the main thread whichever thread posted it.
     */
    private static final android.os.Handler MAIN_HANDLER =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Static, so listeners can register whether or not the service exists. References are weak, so
     * a listener left registered does not keep its owner alive, and cleared entries are pruned
     * while iterating. The copy-on-write list allows remove inside a for-each without a
     * ConcurrentModificationException.
     */
    private static final java.util.concurrent.CopyOnWriteArrayList<java.lang.ref.WeakReference<StateListener>> STATE_LISTENERS =
            new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Incremented once per broadcastState call; the same number goes into the snapshot and into
     * the broadcast extra, so receivers can order updates or drop older ones.
     */
    private static final java.util.concurrent.atomic.AtomicLong STATE_SEQUENCE =
            new java.util.concurrent.atomic.AtomicLong();
    /**
     * Last published snapshot, replayed to each listener when it registers. Volatile, so a read
     * from any thread sees the latest write. The initial value describes an idle player: inactive,
     * index -1, preview true, no title or artist.
     */
    private static volatile StateSnapshot lastStateSnapshot =
            new StateSnapshot(0, false, false, false, false, true, false, "", -1,
                    null, null, "", 0, 0, false, false);
    /**
     * Actions handled by onStartCommand; notification buttons send PREVIOUS, PLAY or PAUSE, and
     * NEXT through servicePendingIntent.
     */
    public static final String ACTION_SET_QUEUE = "com.valmetec.app.action.SET_QUEUE";
    public static final String ACTION_TOGGLE = "com.valmetec.app.action.TOGGLE";
    public static final String ACTION_PLAY = "com.valmetec.app.action.PLAY";
    public static final String ACTION_PAUSE = "com.valmetec.app.action.PAUSE";
    public static final String ACTION_NEXT = "com.valmetec.app.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.valmetec.app.action.PREVIOUS";
    public static final String ACTION_QUERY = "com.valmetec.app.action.QUERY";
    public static final String ACTION_STOP = "com.valmetec.app.action.STOP";
    public static final String ACTION_SEEK = "com.valmetec.app.action.SEEK";

    /**
     * Action of the state broadcast. The keys below name its extras and also the queue extras read
     * by loadQueue; EXTRA_INDEX and EXTRA_PREVIEW are used in both directions.
     */
    public static final String EVENT_STATE = "com.valmetec.app.event.PLAYBACK_STATE";
    public static final String EXTRA_ACTIVE = "active";
    public static final String EXTRA_PREPARED = "prepared";
    public static final String EXTRA_PLAYING = "playing";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ARTIST = "artist";
    public static final String EXTRA_TITLES = "titles";
    public static final String EXTRA_ARTISTS = "artists";
    public static final String EXTRA_URLS = "urls";
    public static final String EXTRA_ARTWORK = "artwork";
    public static final String EXTRA_HAS_PREVIOUS = "has_previous";
    public static final String EXTRA_HAS_NEXT = "has_next";
    public static final String EXTRA_PREVIEW = "preview";
    public static final String EXTRA_LOADING = "loading";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_DURATION = "duration";
    public static final String EXTRA_ARTWORK_URL = "artwork_url";
    public static final String EXTRA_OFFLINE = "offline";
    public static final String EXTRA_SOURCE_KINDS = "source_kinds";
    public static final String EXTRA_FALLBACK_URLS = "fallback_urls";
    public static final String EXTRA_STATE_SEQUENCE = "state_sequence";

    /**
     * Millisecond value read by ACTION_SEEK as a long; when the extra is missing the seek goes to
     * 0.
     */
    public static final String EXTRA_SEEK_POSITION = "seek_position";

    /**
     * Parallel per-track lists addressed by index. loadQueue pads the optional lists up to
     * titles.size(), so a get at any valid index succeeds, and stopPlayback clears all six
     * together.
     */
    private final ArrayList<String> titles = new ArrayList<>();
    private final ArrayList<String> artists = new ArrayList<>();
    private final ArrayList<String> urls = new ArrayList<>();
    private final ArrayList<String> artworkUrls = new ArrayList<>();
    private final ArrayList<String> sourceKinds = new ArrayList<>();
    private final ArrayList<String> fallbackUrls = new ArrayList<>();
    /**
     * One worker thread, so artwork loads run one at a time in submission order; shut down in
     * onDestroy.
     */
    private final ExecutorService artworkExecutor = Executors.newSingleThreadExecutor();

    private MediaSession mediaSession;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private MediaPlayer player;
    /**
     * -1 means no current track; hasCurrent checks it against the lists before any element is
     * read.
     */
    private int index = -1;
    /**
     * True until a queue says otherwise; it only changes the labels in metadata, notification and
     * state.
     */
    private boolean preview = true;
    private boolean prepared;
    private boolean loading;
    /**
     * Set when a transient focus loss paused running playback, so that a later focus gain resumes
     * only in that case.
     */
    private boolean pausedForFocusLoss;
    /**
     * Limits trySecureStreamFallback to one switch per track; reset whenever index moves or a new
     * queue loads.
     */
    private boolean fallbackAttempted;
    /**
     * Incremented on every release and every new player. Player callbacks capture the value
     * current at creation and ignore their events once it has moved on.
     */
    private int playerGeneration;
    /**
     * Incremented for each track start and in onDestroy; postArtwork applies a bitmap only while
     * its captured value still matches.
     */
    private int artworkGeneration;
    /**
     * Empty string means no error; copied into each snapshot and broadcast.
     */
    private String playbackError = "";

    /**
     * Decoded cover, at most 512 pixels per side after notificationArtwork, used for session
     * metadata and the notification's large icon.
     */
    private Bitmap artwork;



    /**
     * Called on the main thread through MAIN_HANDLER with each new snapshot, and once with the
     * last snapshot on registration; anything it throws is swallowed.
     */
    public interface StateListener {
        void onPlaybackState(StateSnapshot snapshot);
    }

    /**
     * Immutable copy of the playback state taken at one broadcastState call. A null error or
     * artwork URL becomes an empty string and negative times are clamped to 0, while title and
     * artist stay null when no track is active.
     */
    public static final class StateSnapshot {
        public final long sequence;
        public final boolean active;
        public final boolean prepared;
        public final boolean playing;
        public final boolean loading;
        public final boolean preview;
        public final boolean offline;
        public final String error;
        public final int index;
        public final String title;
        public final String artist;
        public final String artworkUrl;
        public final long positionMs;
        public final long durationMs;
        public final boolean hasPrevious;
        public final boolean hasNext;

        StateSnapshot(
                long sequence,
                boolean active,
                boolean prepared,
                boolean playing,
                boolean loading,
                boolean preview,
                boolean offline,
                String error,
                int index,
                String title,
                String artist,
                String artworkUrl,
                long positionMs,
                long durationMs,
                boolean hasPrevious,
                boolean hasNext) {
            this.sequence = sequence;
            this.active = active;
            this.prepared = prepared;
            this.playing = playing;
            this.loading = loading;
            this.preview = preview;
            this.offline = offline;
            this.error = error == null ? "" : error;
            this.index = index;
            this.title = title;
            this.artist = artist;
            this.artworkUrl = artworkUrl == null ? "" : artworkUrl;
            this.positionMs = Math.max(0L, positionMs);
            this.durationMs = Math.max(0L, durationMs);
            this.hasPrevious = hasPrevious;
            this.hasNext = hasNext;
        }
    }

    /**
     * Registers a listener at most once, compared by identity, pruning cleared references during
     * the scan. In both the new and the existing case it posts the last snapshot, so the caller
     * gets current state without waiting for a change. Null is ignored.
     */
    public static void addStateListener(StateListener listener) {
        if (listener == null) return;
        for (java.lang.ref.WeakReference<StateListener> reference : STATE_LISTENERS) {
            StateListener existing = reference.get();
            if (existing == null) {
                STATE_LISTENERS.remove(reference);
                continue;
            }
            if (existing == listener) {
                deliverSnapshot(listener, lastStateSnapshot);
                return;
            }
        }
        STATE_LISTENERS.add(new java.lang.ref.WeakReference<>(listener));
        deliverSnapshot(listener, lastStateSnapshot);
    }

    /**
     * Removes every entry for this listener, compared by identity, along with any cleared
     * references; removing a listener that was never added changes nothing.
     */
    public static void removeStateListener(StateListener listener) {
        for (java.lang.ref.WeakReference<StateListener> reference : STATE_LISTENERS) {
            StateListener existing = reference.get();
            if (existing == null || existing == listener) STATE_LISTENERS.remove(reference);
        }
    }

    /**
     * Posts instead of calling directly, so delivery is asynchronous and in order on the main
     * looper; by the time it runs a newer snapshot may already exist.
     */
    private static void deliverSnapshot(StateListener listener, StateSnapshot snapshot) {
        MAIN_HANDLER.post(() -> {
            try {
                listener.onPlaybackState(snapshot);
            } catch (Throwable ignored) {
                // Listener failures are ignored.
            }
        });
    }

    /**
     * The snapshot is stored before the fan-out, so a listener that registers during the loop
     * still gets it as its replay.
     */
    private static void publishSnapshot(StateSnapshot snapshot) {
        lastStateSnapshot = snapshot;
        for (java.lang.ref.WeakReference<StateListener> reference : STATE_LISTENERS) {
            StateListener listener = reference.get();
            if (listener == null) {
                STATE_LISTENERS.remove(reference);
            } else {
                deliverSnapshot(listener, snapshot);
            }
        }
    }

    @Override
    public void onCreate() {
        // Builds the channel, the audio manager and an active media session whose callbacks map
        // onto the same private methods that onStartCommand uses, then reports STATE_NONE.
        // onCreate runs before the first onStartCommand, so mediaSession is set in every handler
        // below.
        super.onCreate();
        createChannel();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mediaSession = new MediaSession(this, "Jam45Playback");
        // Lets media buttons and system transport controls reach the callback.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                PlaybackService.this.play();
            }

            @Override
            public void onPause() {
                PlaybackService.this.pause();
            }

            @Override
            public void onSkipToNext() {
                PlaybackService.this.next();
            }

            @Override
            public void onSkipToPrevious() {
                PlaybackService.this.previous();
            }

            @Override
            public void onStop() {
                // A stop from the session also clears the queue, removes the notification and
                // stops the service.
                PlaybackService.this.stopPlayback(true);
            }

            @Override
            public void onSeekTo(long position) {
                PlaybackService.this.seekTo(position);
            }
        });
        mediaSession.setActive(true);
        updatePlaybackState(PlaybackState.STATE_NONE, 0, 0f);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled like a query, so it only reports state.
        String action = intent == null ? ACTION_QUERY : intent.getAction();
        if (ACTION_SET_QUEUE.equals(action)) loadQueue(intent);
        else if (ACTION_TOGGLE.equals(action)) { if (isPlaying()) pause(); else play(); }
        else if (ACTION_PLAY.equals(action)) play();
        else if (ACTION_PAUSE.equals(action)) pause();
        else if (ACTION_NEXT.equals(action)) next();
        else if (ACTION_PREVIOUS.equals(action)) previous();
        else if (ACTION_STOP.equals(action)) stopPlayback(true);
        else if (ACTION_SEEK.equals(action)) seekTo(intent == null ? 0 : intent.getLongExtra(EXTRA_SEEK_POSITION, 0));
        else {
            // Query and unknown actions only report state. With no queue the service stops itself
            // for this start ID, which has no effect if a newer start request has already arrived.
            broadcastState();
            if (titles.isEmpty()) stopSelf(startId);
        }
        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Replaces the queue from the intent extras and starts the requested track. Titles, artists
     * and URLs are required and must have equal, non-zero sizes. Artwork, source kinds and
     * fallbacks are optional: short lists are padded with an empty string, "stream" and an empty
     * string respectively, and longer lists are kept as they are.
     */
    private void loadQueue(Intent intent) {
        ArrayList<String> incomingTitles = intent.getStringArrayListExtra(EXTRA_TITLES);
        ArrayList<String> incomingArtists = intent.getStringArrayListExtra(EXTRA_ARTISTS);
        ArrayList<String> incomingUrls = intent.getStringArrayListExtra(EXTRA_URLS);
        ArrayList<String> incomingArtwork = intent.getStringArrayListExtra(EXTRA_ARTWORK);
        ArrayList<String> incomingKinds = intent.getStringArrayListExtra(EXTRA_SOURCE_KINDS);
        ArrayList<String> incomingFallbacks = intent.getStringArrayListExtra(EXTRA_FALLBACK_URLS);

        if (incomingTitles == null || incomingArtists == null || incomingUrls == null
                || incomingTitles.isEmpty()
                || incomingTitles.size() != incomingArtists.size()
                || incomingTitles.size() != incomingUrls.size()) {
            // Invalid input does not just get ignored; the current queue is also cleared and the
            // service stops.
            stopPlayback(true);
            return;
        }

        titles.clear(); titles.addAll(incomingTitles);
        artists.clear(); artists.addAll(incomingArtists);
        urls.clear(); urls.addAll(incomingUrls);
        artworkUrls.clear();
        if (incomingArtwork != null) artworkUrls.addAll(incomingArtwork);
        while (artworkUrls.size() < titles.size()) artworkUrls.add("");
        sourceKinds.clear();
        if (incomingKinds != null) sourceKinds.addAll(incomingKinds);
        while (sourceKinds.size() < titles.size()) sourceKinds.add("stream");
        fallbackUrls.clear();
        if (incomingFallbacks != null) fallbackUrls.addAll(incomingFallbacks);
        while (fallbackUrls.size() < titles.size()) fallbackUrls.add("");
        // Clamps the requested index into range: with 3 titles, 7 becomes 2 and -4 becomes 0.
        index = Math.max(0, Math.min(intent.getIntExtra(EXTRA_INDEX, 0), titles.size() - 1));
        preview = intent.getBooleanExtra(EXTRA_PREVIEW, true);
        // A new queue restores the fallback allowance for its first track.
        fallbackAttempted = false;
        playCurrent();
    }

    /**
     * Starts the current track from scratch: releases any old player, resets flags, publishes
     * buffering state and a foreground notification, starts the artwork load, then builds a new
     * MediaPlayer that prepares asynchronously. Every later change for this track comes from that
     * player's callbacks.
     */
    private void playCurrent() {
        // Releasing first also advances playerGeneration, so callbacks of the old player are
        // already stale before the new one exists.
        releasePlayer();
        // With nothing to play the queue is cleared and the service stops.
        if (!hasCurrent()) { stopPlayback(true); return; }
        prepared = false;
        loading = true;
        playbackError = "";
        // Drops the previous cover so the new track's notification does not show it while its own
        // artwork loads.
        artwork = null;
        // Makes any artwork still loading for the previous track stale.
        artworkGeneration++;
        requestAudioFocus();
        updateMetadata();
        updatePlaybackState(PlaybackState.STATE_BUFFERING, 0, 0f);
        // The notification is rebuilt here for the new title and the service enters the foreground
        // before preparation finishes.
        startForeground(NOTIFICATION_ID, buildNotification());
        broadcastState();
        loadArtworkAsync(artworkUrls.get(index), artworkGeneration);

        // Captured by the listeners below; any release or later playCurrent moves playerGeneration
        // past it.
        final int generation = ++playerGeneration;
        final MediaPlayer current = new MediaPlayer();
        player = current;
        current.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        // Holds a partial wake lock while playing so decoding continues with the screen off; this
        // needs the WAKE_LOCK permission.
        current.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        current.setOnPreparedListener(mediaPlayer -> {
            // Both checks together drop events from a player that is no longer the current one.
            if (generation != playerGeneration || mediaPlayer != player) return;
            prepared = true;
            loading = false;
            mediaPlayer.start();
            updatePlaybackState(PlaybackState.STATE_PLAYING, safePosition(), 1f);
            updateNotification();
            broadcastState();
        });
        current.setOnCompletionListener(mediaPlayer -> {
            if (generation != playerGeneration || mediaPlayer != player) return;
            // At the end of a track the next queued track starts automatically; after the last one
            // the player rewinds and reports paused at 0, keeping the queue.
            if (index + 1 < titles.size()) { index++; fallbackAttempted = false; playCurrent(); }
            else {
                try { mediaPlayer.seekTo(0); } catch (Exception ignored) {}
                updatePlaybackState(PlaybackState.STATE_PAUSED, 0, 0f);
                updateNotification(); broadcastState();
            }
        });
        current.setOnErrorListener((mediaPlayer, what, extra) -> {
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            if (generation != playerGeneration || mediaPlayer != player) return true;
            // An offline track with a fallback URL gets one retry as a stream, which runs on a new
            // player.
            if (trySecureStreamFallback()) return true;
            prepared = false;
            loading = false;
            playbackError = isCurrentOffline() ? "Downloaded file could not be played" : "Playback unavailable";
            updatePlaybackState(PlaybackState.STATE_ERROR, 0, 0f);
            updateNotification();
            broadcastState();
            return true;
        });
        try {
            String source = urls.get(index);
            // Offline entries are local file paths opened through a file descriptor; a missing or
            // empty file throws into the catch below like any other setup failure.
            if (isCurrentOffline()) {
                java.io.File file = new java.io.File(source);
                if (!file.isFile() || file.length() <= 0) throw new IllegalStateException("Downloaded file is missing");
                // The stream may be closed once setDataSource returns, since the player keeps its
                // own reference to the descriptor.
                try (java.io.FileInputStream input = new java.io.FileInputStream(file)) {
                    current.setDataSource(input.getFD());
                }
            } else {
                current.setDataSource(source);
            }
            // Preparation continues in the background and ends in either the prepared or the error
            // listener.
            current.prepareAsync();
        }
        catch (Exception exception) {
            // Setup failures get the same single fallback as playback errors.
            if (trySecureStreamFallback()) return;
            prepared = false;
            loading = false;
            playbackError = isCurrentOffline()
                    ? "Downloaded file is missing or damaged"
                    : "Playback unavailable";
            updatePlaybackState(PlaybackState.STATE_ERROR, 0, 0f);
            updateNotification();
            broadcastState();
        }
    }

    /**
     * Switches a failed offline track to its fallback stream URL, at most once
     * per track, when a non-blank fallback URL is available.
     */
    private boolean trySecureStreamFallback() {
        // Example: the offline track at index 2 fails with fallbackAttempted false and a non-blank
        // fallbackUrls entry 2. urls entry 2 becomes that URL, its kind becomes stream, and
        // playCurrent retries. A second failure then finds a stream track and returns false, so
        // the recursion stops after one retry.
        if (!hasCurrent() || !isCurrentOffline() || fallbackAttempted
                || index >= fallbackUrls.size()) return false;
        String fallback = fallbackUrls.get(index);
        if (fallback == null || fallback.trim().isEmpty()) return false;
        fallbackAttempted = true;
        // The queue entry itself is rewritten, so returning to this track later plays the stream
        // directly.
        urls.set(index, fallback);
        sourceKinds.set(index, "stream");
        playCurrent();
        return true;
    }

    /**
     * Resumes the current player, or builds one when none exists; while the player is still
     * preparing the request is dropped, and the prepared listener starts playback anyway.
     */
    private void play() {
        if (!hasCurrent()) return;
        if (player == null) { playCurrent(); return; }
        if (!prepared) return;
        requestAudioFocus();
        try {
            player.start();
            updatePlaybackState(PlaybackState.STATE_PLAYING, safePosition(), 1f);
            updateNotification(); broadcastState();
        } catch (Exception ignored) {}
    }

    /**
     * Reports paused even when the player was not playing, so session and notification match; does
     * nothing before preparation.
     */
    private void pause() {
        if (player == null || !prepared) return;
        try {
            if (player.isPlaying()) player.pause();
            updatePlaybackState(PlaybackState.STATE_PAUSED, safePosition(), 0f);
            updateNotification(); broadcastState();
        } catch (Exception ignored) {}
    }

    /**
     * At the last track this does nothing; otherwise the next track starts from the beginning with
     * a fresh fallback allowance.
     */
    private void next() {
        if (index + 1 >= titles.size()) return;
        index++; fallbackAttempted = false; playCurrent();
    }

    private void previous() {
        if (!hasCurrent()) return;
        // More than 3 seconds into a prepared track this rewinds it; otherwise it goes back one
        // track, or rewinds when on track 0. Example: at 5000 ms it seeks to 0; at 2000 ms on
        // index 4 it plays index 3.
        if (prepared && safePosition() > 3000) { seekTo(0); return; }
        if (index > 0) { index--; fallbackAttempted = false; playCurrent(); }
        else seekTo(0);
    }

    private void seekTo(long position) {
        if (player == null || !prepared) return;
        // Clamps to the known duration. Example: with a duration of 180000, a request for 200000
        // seeks to 180000 and -50 seeks to 0.
        long bounded = Math.max(0, Math.min(position, safeDuration()));
        try {
            // The cast cannot overflow because the bound never exceeds getDuration, which returns
            // an int.
            player.seekTo((int) bounded);
            // isPlaying is read after the seek, so seeking while paused still reports paused with
            // speed 0.
            updatePlaybackState(isPlaying() ? PlaybackState.STATE_PLAYING
                            : PlaybackState.STATE_PAUSED,
                    bounded, isPlaying() ? 1f : 0f);
            broadcastState();
        } catch (Exception ignored) {}
    }

    /**
     * Tears everything down: player, queue, session state, focus and finally the service itself.
     * The flag only decides whether the notification is removed; every call in this class passes
     * true.
     */
    private void stopPlayback(boolean removeNotification) {
        releasePlayer();
        titles.clear();
        artists.clear();
        urls.clear();
        artworkUrls.clear();
        sourceKinds.clear();
        fallbackUrls.clear();
        index = -1;
        playbackError = "";
        artwork = null; loading = false; prepared = false;
        // Empty metadata and STOPPED are published before the broadcast, so session clients and
        // listeners see the cleared queue together.
        updateMetadata();
        updatePlaybackState(PlaybackState.STATE_STOPPED, 0, 0f);
        if (removeNotification) stopForeground(true);
        abandonAudioFocus();
        broadcastState();
        stopSelf();
    }

    private void releasePlayer() {
        // Advances playerGeneration even when no player exists, then detaches the listeners,
        // resets and releases; each step has its own try so a player in a bad state still reaches
        // release.
        playerGeneration++; prepared = false; loading = false;
        MediaPlayer current = player; player = null;
        if (current == null) return;
        try { current.setOnPreparedListener(null); } catch (Exception ignored) {}
        try { current.setOnCompletionListener(null); } catch (Exception ignored) {}
        try { current.setOnErrorListener(null); } catch (Exception ignored) {}
        try { current.reset(); } catch (Exception ignored) {}
        try { current.release(); } catch (Exception ignored) {}
    }

    private boolean hasCurrent() {
        // Checks both titles and urls, since they are filled from separate incoming lists.
        return index >= 0 && index < titles.size() && index < urls.size();
    }

    private boolean isCurrentOffline() {
        // Only the exact kind "offline" counts; anything else, including the padded default, is
        // treated as a stream.
        return hasCurrent() && index < sourceKinds.size()
                && "offline".equals(sourceKinds.get(index));
    }

    private boolean isPlaying() {
        // Wrapped because MediaPlayer throws IllegalStateException when queried in some states.
        try { return player != null && prepared && player.isPlaying(); }
        catch (Exception ignored) { return false; }
    }

    private long safePosition() {
        // Returns 0 with no player or when the query throws.
        try { return player == null ? 0 : player.getCurrentPosition(); }
        catch (Exception ignored) { return 0; }
    }

    private long safeDuration() {
        // MediaPlayer reports a negative duration when the length is unknown; that becomes 0.
        try { return player == null ? 0 : Math.max(0, player.getDuration()); }
        catch (Exception ignored) { return 0; }
    }

    /**
     * Rebuilds session metadata from the current track; with no current track an empty metadata
     * object is set, clearing what controllers show.
     */
    private void updateMetadata() {
        MediaMetadata.Builder builder = new MediaMetadata.Builder();
        if (hasCurrent()) {
            builder.putString(MediaMetadata.METADATA_KEY_TITLE, titles.get(index));
            builder.putString(MediaMetadata.METADATA_KEY_ARTIST, artists.get(index));
            builder.putString(
                    MediaMetadata.METADATA_KEY_ALBUM,
                    preview
                            ? "Jam45 Preview"
                            : isCurrentOffline()
                            ? "Downloaded from Jam45"
                            : "MyJam45 Library");
            // Track numbers are 1-based: index 0 of 5 titles shows as track 1 of 5.
            builder.putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, index + 1L);
            builder.putLong(MediaMetadata.METADATA_KEY_NUM_TRACKS, titles.size());
            long duration = safeDuration();
            // Duration is added only once known, so metadata set while buffering omits it and the
            // prepared listener's notification update fills it in.
            if (duration > 0) builder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
            if (artwork != null) {
                builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork);
                builder.putBitmap(MediaMetadata.METADATA_KEY_ART, artwork);
            }
        }
        mediaSession.setMetadata(builder.build());
    }

    private void updatePlaybackState(int state, long position, float speed) {
        // A fixed set of actions is always offered; the skip actions are added depending on queue
        // position.
        long actions = PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY
                | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP
                | PlaybackState.ACTION_SEEK_TO;
        // Previous is offered when there is an earlier track or the current one has moved past 0,
        // matching previous(), which can rewind.
        if (index > 0 || safePosition() > 0) actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        // Next needs a later track: at index 2 of 3 titles, 3 < 3 fails and skip-to-next is left
        // out.
        if (index >= 0 && index + 1 < titles.size()) actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
        // The update time lets controllers extrapolate position from the speed, 1 while playing
        // and 0 otherwise.
        PlaybackState playbackState = new PlaybackState.Builder()
                .setActions(actions)
                .setState(state, position, speed, System.currentTimeMillis())
                .build();
        mediaSession.setPlaybackState(playbackState);
    }

    /**
     * Builds the media notification from the current state; the toggle button and the ongoing flag
     * are fixed when it is built, so callers rebuild it after each change.
     */
    private Notification buildNotification() {
        String title = hasCurrent() ? titles.get(index) : "Jam45";
        String artist = hasCurrent() ? artists.get(index) : "Music player";
        boolean playing = isPlaying();

        // Each button gets its own request code, and the toggle sends PAUSE or PLAY depending on
        // the state at build time instead of TOGGLE.
        PendingIntent previous = servicePendingIntent(ACTION_PREVIOUS, 1);
        PendingIntent toggle = servicePendingIntent(playing ? ACTION_PAUSE : ACTION_PLAY, 2);
        PendingIntent nextIntent = servicePendingIntent(ACTION_NEXT, 3);

        // Tapping the notification brings the existing activity to the front with the
        // open_now_playing extra set.
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.putExtra("open_now_playing", true);
        PendingIntent openApp = PendingIntent.getActivity(this, 4, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Action previousAction = new Notification.Action.Builder(
                android.R.drawable.ic_media_previous, "Previous", previous).build();
        Notification.Action toggleAction = new Notification.Action.Builder(
                playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                playing ? "Pause" : "Play", toggle).build();
        Notification.Action nextAction = new Notification.Action.Builder(
                android.R.drawable.ic_media_next, "Next", nextIntent).build();

        // The ongoing flag is set only while playing or loading. Compact view indices 0, 1 and 2
        // refer to previous, toggle and next, in the order they are added.
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_jam45)
                .setContentTitle(title)
                .setContentText(artist)
                .setSubText(preview
                        ? "Jam45 preview"
                        : isCurrentOffline()
                        ? "Offline download"
                        : "MyJam45 library")
                .setContentIntent(openApp)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setOngoing(playing || loading)
                .setShowWhen(false)
                .addAction(previousAction)
                .addAction(toggleAction)
                .addAction(nextAction)
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));

        if (artwork != null) builder.setLargeIcon(artwork);
        return builder.build();
    }

    /**
     * Builds an immutable PendingIntent that delivers the action to this service's onStartCommand.
     */
    private PendingIntent servicePendingIntent(String action, int request) {
        Intent intent = new Intent(this, PlaybackService.class).setAction(action);
        return PendingIntent.getService(this, request, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void updateNotification() {
        // With an empty queue nothing is reposted, so a stopped player does not bring its
        // notification back; otherwise session metadata is refreshed too, so both change together.
        if (!hasCurrent()) return;
        updateMetadata();
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Derives one state and sends it two ways: as a snapshot to in-process listeners and as a
     * package-scoped broadcast carrying the same sequence number.
     */
    private void broadcastState() {
        boolean active = hasCurrent();
        boolean playing = isPlaying();
        // ready also counts a playing player, and busy means loading with neither ready nor
        // playing. Example while preparing: prepared false, loading true, not playing, giving
        // ready false and busy true.
        boolean ready = prepared || playing;
        boolean busy = loading && !ready && !playing;
        String title = active ? titles.get(index) : null;
        String artist = active ? artists.get(index) : null;
        String artworkUrl = active && index < artworkUrls.size() ? artworkUrls.get(index) : "";
        long position = active ? safePosition() : 0;
        long duration = active ? safeDuration() : 0;
        // Same rule as the session's skip-to-previous action.
        boolean hasPrevious = active && (index > 0 || position > 0);
        boolean hasNext = active && index + 1 < titles.size();
        long sequence = STATE_SEQUENCE.incrementAndGet();
        StateSnapshot snapshot = new StateSnapshot(
                sequence, active, ready, playing, busy, preview, isCurrentOffline(),
                playbackError, index, title, artist, artworkUrl, position, duration,
                hasPrevious, hasNext);
        publishSnapshot(snapshot);

        // The same state is also broadcast to receivers within this package.
        Intent intent = new Intent(EVENT_STATE).setPackage(getPackageName());
        intent.putExtra(EXTRA_STATE_SEQUENCE, sequence);
        intent.putExtra(EXTRA_ACTIVE, active);
        intent.putExtra(EXTRA_PREPARED, ready);
        intent.putExtra(EXTRA_PLAYING, playing);
        intent.putExtra(EXTRA_LOADING, busy);
        intent.putExtra(EXTRA_PREVIEW, preview);
        intent.putExtra(EXTRA_OFFLINE, isCurrentOffline());
        intent.putExtra(EXTRA_ERROR, playbackError);
        intent.putExtra(EXTRA_INDEX, index);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_DURATION, duration);
        intent.putExtra(EXTRA_ARTWORK_URL, artworkUrl);
        intent.putExtra(EXTRA_HAS_PREVIOUS, hasPrevious);
        intent.putExtra(EXTRA_HAS_NEXT, hasNext);
        // Title and artist extras are left out, not set to null, when no track is active.
        if (active) {
            intent.putExtra(EXTRA_TITLE, title); intent.putExtra(EXTRA_ARTIST, artist);
        }
        sendBroadcast(intent);
    }

    private void loadArtworkAsync(String url, int generation) {
        // Blank input leaves the artwork null. A string naming an existing file is decoded from
        // disk; anything else is treated as a URL.
        if (url == null || url.trim().isEmpty()) return;
        java.io.File local = new java.io.File(url);
        if (local.isFile()) {
            artworkExecutor.execute(() -> {
                Bitmap bitmap = BitmapFactory.decodeFile(local.getAbsolutePath());
                if (bitmap != null) bitmap = notificationArtwork(bitmap);
                postArtwork(bitmap, generation);
            });
            return;
        }
        artworkExecutor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // A malformed URL, or a scheme whose connection is not an HttpURLConnection,
                // throws here and is swallowed, leaving the artwork unset.
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Timeouts of 10 and 15 seconds limit how long a stalled server holds the single
                // worker thread, which would otherwise delay the next track's artwork.
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", "Jam45-Android/0.3.0-alpha16");
                int status = connection.getResponseCode();
                // A non-2xx response posts nothing, so the cleared artwork stays null.
                if (status < 200 || status >= 300) return;
                Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                if (bitmap != null) bitmap = notificationArtwork(bitmap);
                postArtwork(bitmap, generation);
            } catch (Exception ignored) {
            } finally {
                // Runs on every path, including the early return for a bad status.
                if (connection != null) connection.disconnect();
            }
        });
    }

    private void postArtwork(Bitmap loaded, int generation) {
        // The result is handed to the main thread, which owns the queue and the session. It is
        // used only if its generation is still current and a track is loaded. Otherwise a slow
        // load could put old artwork on a newer track.
        MAIN_HANDLER.post(() -> {
            if (loaded != null && generation == artworkGeneration && hasCurrent()) {
                artwork = loaded; updateNotification();
            }
        });
    }

    /** Scales artwork down to fit within 512x512 for the notification and media session. */
    private Bitmap notificationArtwork(Bitmap original) {
        int width = original.getWidth();
        int height = original.getHeight();
        int maximum = 512;
        // Example: a 1024x768 image gives scale min(0.5, 0.667) = 0.5 and becomes 512x384; images
        // already within the limit are returned unchanged.
        if (width <= maximum && height <= maximum) return original;
        float scale = Math.min(maximum / (float) width, maximum / (float) height);
        Bitmap resized = Bitmap.createScaledBitmap(original,
                Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
        // The source is recycled only when a new bitmap was made, since createScaledBitmap can
        // return the same object.
        if (resized != original) original.recycle();
        return resized;
    }

    private void requestAudioFocus() {
        // Requests lasting media focus with a fresh listener on each call; without an audio
        // manager nothing is requested.
        if (audioManager == null) return;
        // The previous request is given up first, so its listener cannot hear this one's gain as
        // its own loss.
        abandonAudioFocus();
        AudioManager.OnAudioFocusChangeListener listener = focusChange -> {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss pauses without arranging a resume and gives focus up.
                pausedForFocusLoss = false; pause(); abandonAudioFocus();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Records whether playback was running before pausing, so only a pause caused by
                // this loss is undone on gain.
                pausedForFocusLoss = isPlaying(); pause();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // Ducking lowers the volume to a quarter instead of pausing; the gain branch
                // restores full volume.
                try { if (player != null) player.setVolume(0.25f, 0.25f); }
                catch (Exception ignored) {}
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                try { if (player != null) player.setVolume(1f, 1f); }
                catch (Exception ignored) {}
                if (pausedForFocusLoss) { pausedForFocusLoss = false; play(); }
            }
        };
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        // Delayed gain is refused, so the request is decided at once.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(listener)
                .setAcceptsDelayedFocusGain(false)
                .setWillPauseWhenDucked(false)
                .build();
        audioManager.requestAudioFocus(focusRequest);
    }

    private void abandonAudioFocus() {
        // focusRequest is cleared even if abandoning throws, so the same request is not abandoned
        // twice.
        if (audioManager != null && focusRequest != null) {
            try { audioManager.abandonAudioFocusRequest(focusRequest); }
            catch (Exception ignored) {}
        }
        focusRequest = null;
    }

    private void createChannel() {
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only when absent, so settings the user changed on an existing
        // channel are kept.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Jam45 player",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Playback controls for Jam45 previews and purchased music.");
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    @Override
    public void onDestroy() {
        // Releasing here also advances playerGeneration, so any player event still queued is
        // ignored.
        releasePlayer(); abandonAudioFocus();
        if (mediaSession != null) { mediaSession.setActive(false); mediaSession.release();
            mediaSession = null; }
        // Pending artwork loads are interrupted or dropped, and a result already posted is stale.
        artworkExecutor.shutdownNow(); artworkGeneration++;
        super.onDestroy();
    }
}
