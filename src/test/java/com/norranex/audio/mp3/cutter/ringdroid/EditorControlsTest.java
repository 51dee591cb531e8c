/*
 * Tests two editor controls on their own. Their listener interfaces are implemented by a dynamic
 * proxy that records each callback as text in a shared list. The seek bar test feeds touches at
 * known x positions to a bar laid out 400 pixels wide. The marker test feeds a run of key presses
 * and checks the step each callback carries.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorControlsTest {

    Context context = RuntimeEnvironment.getApplication();
    List<String> calls = new ArrayList<>();

    /** A listener that notes each call with its number argument, if any. */
    <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            // A one-argument call records that argument; with more arguments the second is taken,
            // skipping a leading non-number one. A call with no arguments records only the method
            // name.
            Object number = args == null ? null : args[args.length == 1 ? 0 : 1];
            calls.add(m.getName() + (number instanceof Number ? " " + number : ""));
            return null;
        }));
    }

    static MotionEvent touch(int action, float x) {
        // Builds an event at y = 10 with zero times and no meta state; only the action and x
        // matter to the bar.
        return MotionEvent.obtain(0, 0, action, x, 10, 0);
    }

    @Test
    public void seekBarReportsTouchesAsPercentOfItsWidthUnlessLocked() {
        WindowedSeekBar bar = new WindowedSeekBar(context);
        bar.layout(0, 0, 400, 40);
        bar.setSeekBarChangeListener(listener(WindowedSeekBar.SeekBarChangeListener.class));
        assertTrue(bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100)));
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300));
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 320));
        // On a 400-pixel bar, x = 100 is 25 percent, x = 300 is 75 and the release at 320 is 80.
        assertEquals(List.of("onPlayPercentChanged 25.0", "onPlayPercentChanged 75.0", "onTouchReleased 80.0"), calls);

        bar.locked = true;
        // A locked bar declines the touch and reports nothing, so the list keeps its three
        // entries.
        assertFalse(bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100)));
        assertEquals(3, calls.size());
    }

    @Test
    public void markerKeyStepGrowsWhileHeldAndStartsOverAfterRelease() {
        MarkerView marker = new MarkerView(context, null);
        marker.setListener(listener(MarkerView.MarkerListener.class));
        for (int i = 0; i < 16; i++) {
            marker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        }
        marker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        marker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        marker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));

        // Sixteen held presses give a step of 1 five times, 2 ten times, then 3; after the release
        // the first right press starts again at 1.
        List<String> want = new ArrayList<>(Collections.nCopies(5, "onKeyLeft 1"));
        want.addAll(Collections.nCopies(10, "onKeyLeft 2"));
        want.addAll(List.of("onKeyLeft 3", "onKeyReleased", "onKeyRight 1", "onSelected"));
        assertEquals(want, calls);
    }
}
