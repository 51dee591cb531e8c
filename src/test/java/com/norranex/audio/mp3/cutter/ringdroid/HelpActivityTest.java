/*
 * Tests the help screen's animated demo, which runs on its own threads and paints the replay and
 * ok labels in the primary color when it ends. The test advances the main looper until that color
 * appears and checks the start and end times the demo leaves. It then replays the demo, waits
 * again and closes the screen.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norranex.audio.mp3.cutter.mp3.cutter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /** Advances the main looper's clock while the demo's threads sleep their way on. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1500 rounds of 50 ms of looper time, 75 s of demo time, with a short real sleep
        // each round so the demo's threads can move between steps.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("the demo did not finish", done.getAsBoolean());
    }

    @Test
    public void demoRunsToItsEndAndReplayStartsItAgain() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // the labels hold in a half-hour zone
        try {
            HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
            TextView replay = a.findViewById(R.id.replay);
            TextView ok = a.findViewById(R.id.ok);
            TextView end = a.findViewById(R.id.endtext);
            int primary = a.getResources().getColor(R.color.primary);
            // The replay label turns primary only when a run ends, which makes it the signal to
            // wait on.
            waitFor(() -> replay.getCurrentTextColor() == primary);
            assertEquals(primary, ok.getCurrentTextColor());
            assertEquals("00:01.50", ((TextView) a.findViewById(R.id.starttext)).getText().toString());
            assertEquals("00:03.50", end.getText().toString());

            replay.performClick();
            assertEquals(0xffaaaaaa, replay.getCurrentTextColor()); // off while the demo runs
            // Replay clears the end time and shows the first hand again while the demo runs.
            assertEquals("", end.getText().toString());
            assertEquals(View.VISIBLE, a.findViewById(R.id.hand1).getVisibility());
            waitFor(() -> replay.getCurrentTextColor() == primary);
            assertEquals("00:03.50", end.getText().toString());
            ok.performClick();
            assertTrue(a.isFinishing());
        } finally {
            // Restores the default zone even when an assertion fails, so later tests run in the
            // usual zone.
            TimeZone.setDefault(zone);
        }
    }
}
