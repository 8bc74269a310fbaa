package com.valmetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchShowsPushStatusAndNothingPlayingAndRetryRegistersAfresh() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent query = shadowOf(app).getNextStartedService();
        assertEquals(PlaybackService.ACTION_QUERY, query.getAction());
        Robolectric.buildService(PlaybackService.class, query).create().startCommand(0, 1);
        Host.idleUntil(() -> text(activity, R.id.push_title).equals("Push is waiting for sign-in"));
        assertEquals(Jam45PushReceiver.statusDetail(app), text(activity, R.id.push_detail));
        assertEquals("Nothing playing", text(activity, R.id.track_title));
        assertFalse(activity.findViewById(R.id.play_pause_button).isEnabled());
        assertFalse(activity.findViewById(R.id.next_button).isEnabled());

        String firstToken = token();
        View retry = activity.findViewById(R.id.retry_push);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        assertEquals("Connecting push notifications", Jam45PushReceiver.statusTitle(app));
        Host.idleUntil(() -> text(activity, R.id.push_title).equals("Push is waiting for sign-in"));
        assertTrue(token().length() >= 40);
        assertNotEquals(firstToken, token());
    }

    @Test
    public void playerRowFollowsTheServiceAndItsButtonsDriveIt() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearStartedServices();
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class,
                new Intent(app, PlaybackService.class).setAction(PlaybackService.ACTION_SET_QUEUE)
                        .putStringArrayListExtra(PlaybackService.EXTRA_TITLES, new ArrayList<>(Arrays.asList("One", "Two")))
                        .putStringArrayListExtra(PlaybackService.EXTRA_ARTISTS, new ArrayList<>(Arrays.asList("A", "B")))
                        .putStringArrayListExtra(PlaybackService.EXTRA_URLS, new ArrayList<>(Arrays.asList("https://m.example/1", "https://m.example/2"))))
                .create().startCommand(0, 1);
        Host.idle();
        assertEquals("One", text(activity, R.id.track_title));
        assertEquals("A", text(activity, R.id.track_artist));
        assertEquals("Pause", text(activity, R.id.play_pause_button));
        assertFalse(activity.findViewById(R.id.previous_button).isEnabled());

        activity.findViewById(R.id.next_button).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Host.idle();
        assertEquals("Two", text(activity, R.id.track_title));
        assertTrue(activity.findViewById(R.id.previous_button).isEnabled());
        assertFalse(activity.findViewById(R.id.next_button).isEnabled());

        activity.findViewById(R.id.play_pause_button).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        Host.idle();
        assertEquals("Play", text(activity, R.id.play_pause_button));
    }

    private String token() {
        return app.getSharedPreferences("jam45_push", Context.MODE_PRIVATE).getString("registration_token", "");
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
