/*
 * Tests the audio editor end to end under Robolectric: loading MP3 and WAV files, recording
 * through another app, and marking a range while playing. It also checks the waveform's drag,
 * fling and column gains, saving the range, and setting it as ringtone, alarm or notification.
 * Inputs are synthetic files in a temporary folder, whose lengths the media player shadow is told,
 * and an in-memory media provider takes the saved rows. The editor decodes and plays on its own
 * threads, so helpers alternate short real sleeps with advancing the main looper until a view or
 * dialog shows the awaited state.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norranex.audio.mp3.cutter.TestProvider;
import com.norranex.audio.mp3.cutter.mp3.cutter.R;
import com.norranex.audio.mp3.cutter.soundfile.DecodedSoundFile;
import com.norranex.audio.mp3.cutter.soundfile.SoundFileTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RingdroidEditActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Context app = RuntimeEnvironment.getApplication();
    /**
     * Serves both volume tables; tests insert rows straight into its database or read them through
     * the resolver.
     */
    TestProvider media;

    @Before
    public void setUp() {
        // Mounted external storage gives saving its folder under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String columns = "(_data, title, _size, mime_type, artist, duration, is_ringtone, is_notification,"
                + " is_alarm, is_music)";
        // The host picks the volume of a path: under Robolectric that is "internal".
        media = TestProvider.register(MediaStore.AUTHORITY, "external" + columns, "internal" + columns);
        // A delta of 2 makes each step button move a mark by 0.2 s, as the "+ 0.2s" label and the
        // 200 ms moves below show.
        app.getSharedPreferences("setting", 0).edit().putInt("delta", 2).commit();
        // Tests start with write settings allowed; one test turns it off.
        allowWriteSettings(true);
    }

    /** 100 MPEG 1 frames of 144 bytes, 36 ms each: 3.6 s. */
    File mp3(String name) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), SoundFileTest.frames(SoundFileTest.MPEG1, 144, 100, 0));
        // The player shadow does not read the file, so the path is registered with a 3600 ms
        // duration matching the frames.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(3600, 0));
        return f;
    }

    static RingdroidEditActivity open(File f) throws Exception {
        // Opens with the edit action and the file's absolute path as data, then waits for the
        // editor's decode.
        return loaded(Robolectric.buildActivity(RingdroidEditActivity.class,
                new Intent(Intent.ACTION_EDIT, Uri.parse(f.getAbsolutePath()))).setup());
    }

    /** Waits until the editor shows its file or a dialog. */
    static RingdroidEditActivity loaded(ActivityController<RingdroidEditActivity> editor) throws Exception {
        RingdroidEditActivity a = editor.get();
        // Either outcome ends the wait: the edit UI for a loaded file, an alert for a rejected
        // one.
        waitFor(() -> a.findViewById(R.id.editUi).getVisibility() == View.VISIBLE
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return a;
    }

    /** Idles the main looper while the editor's threads work. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms of looper time, 10 s in all, each with a 5 ms real sleep
        // for the worker threads.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static boolean playing(RingdroidEditActivity a) {
        ImageView button = a.findViewById(R.id.playbutton);
        // The play button shows the stop drawable while playing, so its resource id gives the
        // state without reaching into the player.
        return shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.stop;
    }

    /** Taps play (again while the player is still being made) until it plays. */
    static void play(RingdroidEditActivity a) throws InterruptedException {
        waitFor(() -> {
            if (!playing(a)) {
                // A tap before the player exists may not start playback, so the tap repeats each
                // round until the stop icon shows.
                a.findViewById(R.id.play).performClick();
            }
            return playing(a);
        });
    }

    /** Touches the seek bar at a percent of its width and lets go: playback jumps there. */
    static void jump(RingdroidEditActivity a, float percent) {
        View bar = a.findViewById(R.id.windowedseekbar);
        // Percent of the laid-out width: on a 400-pixel bar, 25 gives x = 100.
        float x = bar.getWidth() * percent / 100;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
        // Idling delivers the seek that the release asks for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** While playing: jump to each percent and mark it with rew, then ffwd. */
    static void mark(RingdroidEditActivity a, float start, float end) throws InterruptedException {
        play(a);
        jump(a, start);
        // While playing, rew marks the start at the current position and ffwd marks the end.
        a.findViewById(R.id.rew).performClick();
        jump(a, end);
        a.findViewById(R.id.ffwd).performClick();
        // The 100 ms lets the label timer refresh the start, end and length texts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String text(RingdroidEditActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static File save(RingdroidEditActivity a) throws InterruptedException {
        a.findViewById(R.id.save).performClick();
        // The set_ring view exists only once saving is done, so its presence ends the wait; the
        // returned folder is where outputs are written.
        waitFor(() -> a.findViewById(R.id.set_ring) != null);
        return new File(Environment.getExternalStorageDirectory(), "MP3 Cutter");
    }

    /** What the system settings screen's "modify system settings" switch does. */
    void allowWriteSettings(boolean allowed) {
        // Write settings is an app op, not a runtime permission, so the test sets its mode for
        // this app's uid; errored plays the switch turned off.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static float lengthSeconds(RingdroidEditActivity a) {
        return ((WaveformView) a.findViewById(R.id.waveform)).getMusicLengthSeconds();
    }

    @Test
    public void loadsMp3AndWavAndRejectsOtherTypes() throws Exception {
        RingdroidEditActivity a = open(mp3("tone.mp3"));
        assertEquals(View.GONE, a.findViewById(R.id.loadingui).getVisibility());
        // 100 frames of 36 ms give 3.6 s.
        assertEquals(3.6f, lengthSeconds(a), 1e-4);

        File wav = tmp.newFile("voice.wav");
        // 16000 samples at 8000 Hz mono give 2 s.
        Files.write(wav.toPath(), SoundFileTest.wav(8000, 1, new short[16000]));
        a = open(wav);
        assertEquals(View.VISIBLE, a.findViewById(R.id.editUi).getVisibility());
        assertEquals(2.0f, lengthSeconds(a), 1e-4);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        WaveformView empty = open(wav("empty.wav", new short[0])).findViewById(R.id.waveform);
        // A zero-frame song maps any time to pixel 0.
        assertEquals("a song of no length has only the start", 0, empty.secondsToPixels(1), 0);
        assertEquals(0, empty.millisecsToPixels(500), 0);

        File ogg = tmp.newFile("notes.ogg");
        Files.write(ogg.toPath(), "just text".getBytes());
        a = open(ogg);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The type comes from the name after the dot; the text content plays no part.
        assertEquals("This file type is not supported: ogg", shadowOf(dialog).getMessage().toString());
        // Confirming the error closes the editor.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());

        File bare = tmp.newFile("notes");
        Files.write(bare.toPath(), "just text".getBytes());
        a = open(bare);
        // A name with no extension gets its own error, not the unsupported-type one.
        assertEquals("a name without a dot", a.getString(R.string.bad_extension_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Opens the editor on "record" and answers the recorder it starts. */
    static RingdroidEditActivity record(int result, Uri recording) {
        RingdroidEditActivity a = Robolectric.buildActivity(RingdroidEditActivity.class,
                new Intent(Intent.ACTION_EDIT, Uri.parse("record"))).setup().get();
        // Opening on "record" starts the sound recorder for a result instead of loading a file.
        ShadowActivity.IntentForResult recorder = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, recorder.intent.getAction());
        // The result's data is the recording's content uri, which the provider row links to the
        // WAV file's path.
        shadowOf(a).receiveResult(recorder.intent, result, new Intent().setData(recording));
        return a;
    }

    @Test
    public void recordOpensTheRecordingAndCancelCloses() throws Exception {
        ContentValues row = new ContentValues();
        row.put("_data", wav("take.wav", new short[16000]).getPath());
        // The row goes into the external table, so the uri ends in the row id the test provider
        // looks up.
        Uri recording = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                media.db.insert("external", null, row));
        // A cancelled recording closes the editor.
        assertTrue(record(Activity.RESULT_CANCELED, null).isFinishing());
        RingdroidEditActivity a = record(Activity.RESULT_OK, recording);
        waitFor(() -> a.findViewById(R.id.editUi).getVisibility() == View.VISIBLE);
        assertEquals(2.0f, lengthSeconds(a), 1e-4);
    }

    @Test
    public void marksWhilePlayingAndStepsByTheDeltaPref() throws Exception {
        RingdroidEditActivity a = open(mp3("tone.mp3"));
        assertEquals("+ 0.2s", text(a, R.id.increasestart));

        a.findViewById(R.id.rew).performClick(); // not playing: only a hint
        TextView hint = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(hint.getText().toString().startsWith(a.getString(R.string.help2)));

        mark(a, 25, 50); // 900 ms and 1800 ms of 3600
        WindowedSeekBar bar = a.findViewById(R.id.windowedseekbar);
        // A layout pass must not reset the thumbs; the private start percent is read by
        // reflection.
        bar.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        Field thumb = WindowedSeekBar.class.getDeclaredField("thumb1Percent");
        thumb.setAccessible(true);
        assertEquals("a layout pass keeps the start thumb", 25, thumb.getDouble(bar), 1e-3);
        assertEquals("00:00.90", text(a, R.id.starttext));
        assertEquals("00:01.80", text(a, R.id.endtext));
        // Length is end minus start: 1800 - 900 = 900 ms.
        assertEquals("00:00.90", text(a, R.id.lengthtext));
        // The end's step buttons show once an end is marked.
        assertEquals(View.VISIBLE, a.findViewById(R.id.increaseend).getVisibility());
        assertFalse("ffwd stops playback", playing(a));

        a.findViewById(R.id.increasestart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The start moves 0.2 s to 1100 ms and a preview plays from there; 20 ms allows for player
        // timing.
        assertEquals("the preview plays from the new start", 1100, a.getCurrentPositionMs(), 20);
        // The end moves back 0.2 s: 1800 - 200 = 1600 ms, leaving a length of 500 ms.
        a.findViewById(R.id.descreaseend).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("00:01.10", text(a, R.id.starttext));
        assertEquals("00:01.60", text(a, R.id.endtext));
        assertEquals("00:00.50", text(a, R.id.lengthtext));
    }

    @Test
    public void aMarkPastTheOtherMovesThatOneToTheSongsEdge() throws Exception {
        RingdroidEditActivity a = open(mp3("tone.mp3"));
        mark(a, 50, 25); // the end (900 ms) before the start: the start goes to 0
        assertEquals("00:00.00", text(a, R.id.starttext));
        assertEquals("00:00.90", text(a, R.id.lengthtext));
        play(a);
        // 75 percent of 3600 ms is 2700 ms.
        jump(a, 75);
        a.findViewById(R.id.rew).performClick(); // the start (2700 ms) past the end: the end goes to 3600
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("00:03.60", text(a, R.id.endtext));
        assertEquals("00:00.90", text(a, R.id.lengthtext));
    }

    @Test
    public void closingTheEditorStopsItsLabelTimer() throws Exception {
        ActivityController<RingdroidEditActivity> editor = Robolectric.buildActivity(RingdroidEditActivity.class,
                new Intent(Intent.ACTION_EDIT, Uri.parse(mp3("tone.mp3").getAbsolutePath()))).setup();
        RingdroidEditActivity a = loaded(editor);
        editor.pause().stop().destroy();
        // The private handler and timer runnable are read to check that destroy removed every
        // pending post of the timer.
        Field handler = RingdroidEditActivity.class.getDeclaredField("mHandler");
        Field timer = RingdroidEditActivity.class.getDeclaredField("mTimerRunnable");
        handler.setAccessible(true);
        timer.setAccessible(true);
        assertFalse(((Handler) handler.get(a)).hasCallbacks((Runnable) timer.get(a)));
    }

    @Test
    public void savesTheSelectedFramesAndSetsThemAsRingtone() throws Exception {
        File in = mp3("tone.mp3");
        RingdroidEditActivity a = open(in);
        mark(a, 25, 50);
        // The output keeps the input's name inside the save folder.
        File out = new File(save(a), "tone.mp3");
        // 0.9 s to 1.8 s are frames 25 to 49
        assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(in.toPath()), 25 * 144, 50 * 144),
                Files.readAllBytes(out.toPath()));
        // The volume uri for the output path, which setUp notes is internal here.
        Uri volume = MediaStore.Audio.Media.getContentUriForPath(out.getPath());
        try (Cursor c = a.getContentResolver().query(volume, new String[]{"_id", "_data", "title", "duration"},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(out.getPath(), c.getString(1));
            assertEquals("tone", c.getString(2));
            // A 900 ms duration is the marked length; a single row means the save added no
            // duplicate.
            assertEquals(900, c.getInt(3));
            assertEquals(1, c.getCount());
            // Set as ringtone stores the saved row's uri as the default ringtone.
            a.findViewById(R.id.set_ring).performClick();
            assertEquals(ContentUris.withAppendedId(volume, c.getLong(0)),
                    RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
        }
    }

    @Test
    public void savesWavRangeUnderAFreeNameOfLettersAndDigits() throws Exception {
        short[] samples = new short[16000];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) i;
        }
        File in = tmp.newFile("My Song!.wav");
        Files.write(in.toPath(), SoundFileTest.wav(8000, 1, samples));
        File dir = new File(Environment.getExternalStorageDirectory(), "MP3 Cutter");
        dir.mkdirs();
        // A file already named MySong.wav takes the first free name.
        Files.write(new File(dir, "MySong.wav").toPath(), new byte[]{1});

        // "My Song!" keeps only letters and digits, MySong; that name is taken, so the save
        // becomes MySong1.wav.
        RingdroidEditActivity a = open(in);
        // At 8000 Hz, 500 ms and 1500 ms are samples 4000 to 12000, the range compared below.
        mark(a, 25, 75); // 500 ms to 1500 ms
        save(a);
        DecodedSoundFile out = DecodedSoundFile.create(new File(dir, "MySong1.wav").getPath(), null);
        short[] got = new short[out.getNumFrames()];
        out.getSamples().get(got);
        assertArrayEquals(Arrays.copyOfRange(samples, 4000, 12000), got);
    }

    @Test
    public void writeSettingsResultRetriesOnceWhenGrantedElseShowsTheError() throws Exception {
        allowWriteSettings(false);
        RingdroidEditActivity a = open(mp3("tone.mp3"));
        save(a);
        ShadowActivity activity = shadowOf(a);
        String error = a.getString(R.string.missingewritesettingpermission);
        // Alarm and notification are tried with and without a rationale; each starts the settings
        // screen for a result, and with the op still errored the error dialog shows.
        for (int button : new int[]{R.id.set_alarm, R.id.set_noti}) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                    android.Manifest.permission.WRITE_SETTINGS, button == R.id.set_noti);
            a.findViewById(button).performClick();
            Intent settings = activity.getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            // The settings screen returns with the switch still off.
            activity.receiveResult(settings, 0, null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(error, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.dismiss();
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));

        a.findViewById(R.id.set_ring).performClick();
        Intent settings = activity.getNextStartedActivityForResult().intent;
        // Turning the switch on before the result lets the retry set the ringtone.
        allowWriteSettings(true);
        activity.receiveResult(settings, 0, null);
        assertNotNull(a.savedUri);
        assertEquals(a.savedUri, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
        RingtoneManager.setActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE, null);
        activity.receiveResult(settings, 0, null); // the retry ran already
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
    }

    File wav(String name, short[] samples) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), SoundFileTest.wav(8000, 1, samples));
        return f;
    }

    static void touch(View v, int action, long down, long at, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + at, action, x, 50, 0));
    }

    @Test
    public void waveformDragsAndFlingsAndComesToRestWithinTheSong() throws Exception {
        // 24000 samples at 8000 Hz give 3 s.
        RingdroidEditActivity a = open(wav("voice.wav", new short[24000]));
        WaveformView w = a.findViewById(R.id.waveform);
        long t = SystemClock.uptimeMillis();
        touch(w, MotionEvent.ACTION_DOWN, t, 0, 200);
        touch(w, MotionEvent.ACTION_MOVE, t, 100, 190);
        assertEquals("the drag moves the view back by the finger's way", 10, w.getOffset(), 1e-9);
        touch(w, MotionEvent.ACTION_MOVE, t, 110, 140);
        // The last moves cover 50 pixels in 10 ms, fast enough for the release to fling.
        touch(w, MotionEvent.ACTION_UP, t, 120, 90);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888));
        double last;
        int frames = 0;
        // Each draw advances the fling one step; the loop ends when the offset stops changing or
        // after 1000 frames.
        do {
            last = w.getOffset();
            w.draw(canvas);
        } while (w.getOffset() != last && ++frames < 1000);
        assertTrue("the fling scrolls on frame by frame and comes to rest", frames > 1 && frames < 1000);
        // The offset ends above 60 and no higher than 100, the end this song allows.
        assertTrue("past the finger, within the song", w.getOffset() > 60 && w.getOffset() <= 100);
    }

    @Test
    public void waveformHasOneColumnAPercentScaledByTheLoudest() throws Exception {
        short[] samples = new short[24000];
        for (int i = 12000; i < samples.length; i++) {
            samples[i] = (short) (i - 12000);
        }
        RingdroidEditActivity a = open(wav("rise.wav", samples));
        Field field = WaveformView.class.getDeclaredField("zoomGains");
        field.setAccessible(true);
        // Row 0 of zoomGains holds one gain per column at the first zoom level.
        double[] columns = ((double[][]) field.get(a.findViewById(R.id.waveform)))[0];
        // 24000 frames in 100 columns is 240 frames a column.
        assertEquals(100, columns.length);
        // The first half is silent, so column 49 is 0; the loudest column, 99, scales to exactly
        // 1.
        assertEquals(0, columns[49], 0);
        assertEquals(1, columns[99], 0);
        // 240 frames a column: column c >= 50 averages 240 (c - 50) + 119.5
        assertEquals((240 * 48 + 119.5) / (240 * 49 + 119.5), columns[98], 1e-12);
    }

    @Test
    public void formatTimeShowsMinutesSecondsHundredthsInAnyTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // UTC+05:30
        try {
            // Built but not set up: formatTime needs no layout or file.
            RingdroidEditActivity a = Robolectric.buildActivity(RingdroidEditActivity.class).get();
            assertEquals("00:00.00", a.formatTime(0, 2));
            // With 2 digits the time shows hundredths: 83456 ms is 1 min 23.456 s, cut to 23.45
            // rather than rounded.
            assertEquals("01:23.45", a.formatTime(83456, 2));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
