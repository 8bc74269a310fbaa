/*
 * Robolectric shadow for MediaSession that records each metadata value set and the registered
 * callback, publishing the newest constructed session through a static field.
 */
package com.valmetec.app;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

/**
 * Robolectric's MediaSession keeps neither metadata nor callback; this shadow keeps both, as the
 * system's media controllers would see them.
 */
@Implements(MediaSession.class)
public class RecordingMediaSession extends ShadowMediaSession {
    /**
     * Overwritten by every construction, so it always refers to the most recently built session.
     */
    static volatile RecordingMediaSession last;
    final List<MediaMetadata> metadata = new CopyOnWriteArrayList<>();
    MediaSession.Callback callback;
    /**
     * Sticky flag: once any setMetadata call runs off the main looper, it stays true.
     */
    volatile boolean setOffMainThread;

    @Override
    @Implementation
    protected void __constructor__(Context context, String tag) {
        super.__constructor__(context, tag);
        last = this;
    }

    @Implementation
    protected void setMetadata(MediaMetadata value) {
        metadata.add(value);
        if (Looper.myLooper() != Looper.getMainLooper()) setOffMainThread = true;
    }

    @Implementation
    protected void setCallback(MediaSession.Callback value, Handler handler) {
        // The handler is not kept.
        callback = value;
    }

    MediaMetadata latest() {
        // Throws IndexOutOfBoundsException before any metadata is set, since the index would be
        // -1.
        return metadata.get(metadata.size() - 1);
    }
}
