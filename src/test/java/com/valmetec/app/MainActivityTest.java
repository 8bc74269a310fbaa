package com.valmetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchShowsPushStatusAndNothingPlayingAndRetryRegistersAfresh() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PlaybackService.ACTION_QUERY, shadowOf(app).getNextStartedService().getAction());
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

    private String token() {
        return app.getSharedPreferences("jam45_push", Context.MODE_PRIVATE).getString("registration_token", "");
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
