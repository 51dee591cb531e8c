/*
 * Robolectric tests for the default-ringtone screen and the per-contact ringtone list. Both rely
 * on the helpers of RingdroidSelectActivityTest and ChooseContactActivityTest. setUp runs both
 * helpers' setUp to register the fake media and contacts providers, then adds the song "Chime" as
 * the first external row, which CHIME points at. Each test sets system defaults or contact rows,
 * starts an activity, and reads the shown rows, the started intents, dialog text or provider
 * state.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norranex.audio.mp3.cutter.mp3.cutter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RingtoneManagerTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Instances of the other test classes, used for their instance helpers setUp, addSong,
     * addContact and ringtoneOf; both share this test's Robolectric environment.
     */
    final RingdroidSelectActivityTest songs = new RingdroidSelectActivityTest();
    final ChooseContactActivityTest people = new ChooseContactActivityTest();
    /**
     * Content URI of the Chime row, which gets id 1 because setUp inserts it before anything else.
     */
    static final String CHIME = "content://media/external/audio/media/1";

    @Before
    public void setUp() {
        songs.setUp();
        people.setUp();
        // Added only after both setUp calls, because addSong needs the media provider they
        // register.
        songs.addSong("external", "/sdcard/chime.mp3", "Chime", "x", 3000, true, false);
    }

    static String dialogMessage() {
        // Unlike latestDialog this does not idle the looper, so it reads whichever dialog the
        // previous call has already shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void showsDefaultRingtoneAndPickingOneAppliesIt() throws Exception {
        // pick mode opens on My work: the app's own cuts
        songs.addSong("external", "/sdcard/bell.mp3", "Bell", app.getString(R.string.artist_name), 2000, true, false);
        // Setting the system default first lets the screen show its title, "Chime".
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, Uri.parse(CHIME));
        RingtongManagerActivity manager = Robolectric.buildActivity(RingtongManagerActivity.class).setup().get();
        assertEquals("Chime", ((TextView) manager.findViewById(R.id.ringtone)).getText().toString());

        manager.findViewById(R.id.gotochooseringtone).performClick();
        Intent pick = shadowOf(manager).getNextStartedActivity();
        assertEquals(RingdroidSelectActivity.class.getName(), pick.getComponent().getClassName());
        // The picker is started with the extra "setring" set to "1", which makes a row tap apply
        // the tone as the default ringtone.
        assertEquals("1", pick.getStringExtra("setring"));

        // WRITE_SETTINGS allowed, as Settings.System.canWrite reads it
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The captured intent is replayed as is, so the picker runs in the same setring mode and
        // opens on My work.
        RingdroidSelectActivity select = RingdroidSelectActivityTest.start(pick);
        // 1 + the index in displayedRows skips the header row.
        ChooseContactActivityTest.tap(select.findViewById(R.id.list),
                1 + RingdroidSelectActivityTest.titles(select).indexOf("Bell"));

        // Bell was the second external row, so its URI ends in 2; after applying it the picker
        // finishes.
        assertEquals(Uri.parse("content://media/external/audio/media/2"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(select.isFinishing());
    }

    static ContactRingtoneManagerActivity contactsScreen() {
        return Robolectric.buildActivity(ContactRingtoneManagerActivity.class).setup().get();
    }

    /** Names and ringtone titles as the rows show them, after the blank header. */
    static String rows(ContactRingtoneManagerActivity activity) {
        // Only the list's current children are read, starting at 1 to skip the header. The ring
        // text is appended after "=" only when that view is shown, and trim drops the last space,
        // so an empty list gives "".
        ListView list = activity.findViewById(R.id.list);
        StringBuilder shown = new StringBuilder();
        for (int i = 1; i < list.getChildCount(); i++) {
            TextView ring = list.getChildAt(i).findViewById(R.id.ring);
            shown.append(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText())
                    .append(ring.isShown() ? "=" + ring.getText() : "").append(' ');
        }
        return shown.toString().trim();
    }

    @Test
    public void contactsWithRingtoneComeFirstAndOneCanBeCleared() {
        // addContact takes a name, a ringtone URI or null, and a starred flag, and returns the new
        // contact's id.
        long bob = people.addContact("Bob", "file:///sdcard/b.mp3", 0);
        people.addContact("Amy", null, 0);
        long zed = people.addContact("Zed", CHIME, 1); // starred: first as the provider sorts
        ContactRingtoneManagerActivity activity = contactsScreen();
        // Contacts with a ringtone come before Amy, who has none. A file URI shows as its file
        // name, and CHIME shows as the media row's title.
        assertEquals("Bob=b.mp3 Zed=Chime Amy", rows(activity));

        ((ListView) activity.findViewById(R.id.list)).getChildAt(2).findViewById(R.id.deleterings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", people.ringtoneOf(zed));
        assertEquals("Bob=b.mp3 Zed Amy", rows(activity));
        assertEquals("file:///sdcard/b.mp3", people.ringtoneOf(bob));
        search(activity, "ze");
        assertEquals("a search keeps it cleared", "Zed", rows(activity));
    }

    static void search(ContactRingtoneManagerActivity activity, String text) {
        ((TextView) activity.findViewById(R.id.search_filter)).setText(text);
        // Idles so that the filtering triggered by the text change has finished before the rows
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchHighlightsTheMatchOnScreen() {
        people.addContact("Anna Bell", null, 0);
        people.addContact("Bob", null, 0);
        ContactRingtoneManagerActivity activity = contactsScreen();
        // "bel" matches "Anna Bell" regardless of case at index 5, which is where the single
        // highlight span starts.
        search(activity, "bel");
        assertEquals("Anna Bell", rows(activity));
        SpannableString name = new SpannableString(((TextView) ((ListView) activity.findViewById(R.id.list))
                .getChildAt(1).findViewById(R.id.name)).getText());
        BackgroundColorSpan[] spans = name.getSpans(0, name.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(5, name.getSpanStart(spans[0]));
    }

    @Test
    public void tappedContactGetsThePickedRingtone() {
        long amy = people.addContact("Amy", null, 0);
        people.addContact("Bob", CHIME, 0);
        ContactRingtoneManagerActivity activity = contactsScreen();
        // Tapping the header starts nothing.
        ChooseContactActivityTest.tap(activity.findViewById(R.id.list), 0); // the blank header
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Child 2 is Amy, because Bob, who has a ringtone, takes child 1. The picker is opened for
        // a result with request code 100, and the contact's id is passed as a string extra.
        ChooseContactActivityTest.tap(activity.findViewById(R.id.list), 2);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingdroidSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(String.valueOf(amy), pick.intent.getStringExtra("contactid"));
        assertEquals(100, pick.requestCode);

        // The result carries the picked URI and title; applying it stores CHIME for Amy, and her
        // row then shows "=Chime".
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("ringtone_uri", CHIME).putExtra("ringtone_title", "Chime"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CHIME, people.ringtoneOf(amy));
        assertEquals("Bob=Chime Amy=Chime", rows(activity));
        search(activity, "amy");
        assertEquals("a search keeps the picked one", "Amy=Chime", rows(activity));
    }

    @Test
    public void draggingThePreviewsSeekBarShowsThatTime() {
        // The 3000 ms length lets the seek bar map a position to a time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/chime.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, Uri.parse(CHIME));
        RingtongManagerActivity manager = Robolectric.buildActivity(RingtongManagerActivity.class).setup().get();
        manager.findViewById(R.id.playring).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar bar = manager.findViewById(R.id.playing_bar);
        // Pressing at half the bar's width maps to about 1500 ms, which this screen shows
        // truncated to 00:01.
        long t = SystemClock.uptimeMillis();
        float x = bar.getWidth() / 2f;
        RingdroidEditActivityTest.touch(bar, MotionEvent.ACTION_DOWN, t, 0, x);
        assertEquals("00:01", ((TextView) manager.findViewById(R.id.playing_time)).getText().toString());
        // The release ends the drag started by the press.
        RingdroidEditActivityTest.touch(bar, MotionEvent.ACTION_UP, t, 0, x);
    }

    @Test
    public void previewProgressThreadEndsWhenStoppedOrLeft() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/chime.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, Uri.parse(CHIME));
        ActivityController<RingtongManagerActivity> controller = Robolectric.buildActivity(RingtongManagerActivity.class).setup();
        RingtongManagerActivity manager = controller.get();
        // Reuses the shared check with this screen's play button, reading playbackThread after
        // each start.
        RingdroidSelectActivityTest.previewThreadEnds(controller, () -> manager.findViewById(R.id.playring).performClick(),
                () -> manager.playbackThread);
    }

    @Test
    public void contactsPermissionAnswerLeadsToManagerOrDialog() {
        RingtongManagerActivity activity = Robolectric.buildActivity(RingtongManagerActivity.class).setup().get();
        String[] perms = {Manifest.permission.READ_CONTACTS};
        String missing = app.getString(R.string.missingcontactspermission);
        String wantSettings = app.getString(R.string.wantopensetting);

        shadowOf(app).denyPermissions(perms);
        activity.findViewById(R.id.gotocontactsringtone).performClick();
        // While the permission is denied, the button asks for it with request code 10.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Cleared so that the next check sees only the activity started after the grant.
        shadowOf(activity).clearNextStartedActivities();

        // The grant is applied both to the app and to the result, so both agree.
        shadowOf(app).grantPermissions(perms);
        activity.onRequestPermissionsResult(10, perms, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(ContactRingtoneManagerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app).denyPermissions(perms);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], true);
        activity.onRequestPermissionsResult(10, perms, new int[] {PackageManager.PERMISSION_DENIED});
        // With a rationale due, the dialog holds only the missing-permission text.
        assertEquals(missing, dialogMessage());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], false);
        // Without a rationale, the same text is followed by the offer to open settings.
        activity.onRequestPermissionsResult(10, perms, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(dialogMessage().startsWith(missing));
        assertTrue(dialogMessage().contains(wantSettings));

        // Below target 23 the permission's state decides, whatever the answer says.
        activity.getApplicationInfo().targetSdkVersion = 22;
        activity.onRequestPermissionsResult(10, perms, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(missing, dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void ringtoneWithoutSchemeIsListedAsNone() {
        // A ringtone string with no URI scheme counts as none, so Amy shows no "=" and sorts by
        // name with Bob.
        people.addContact("Bob", null, 0);
        people.addContact("Amy", "/sdcard/x.mp3", 0);
        assertEquals("Amy Bob", rows(contactsScreen()));
    }

    @Test
    public void formatTimeDropsZeroHourAndCapsAtHundredHours() {
        // Built without setup, since formatTime needs no lifecycle.
        RingtongManagerActivity activity = Robolectric.buildActivity(RingtongManagerActivity.class).get();
        assertEquals("01:05", activity.formatTime(65_000));
        // 3,725,999 ms gives 3725 whole seconds, so the leftover 999 ms is dropped: 01:02:05.
        assertEquals("01:02:05", activity.formatTime(3_725_999));
        // 360,000,000 ms is exactly 100 hours and comes out as 00:00:00, with the hour field still
        // shown.
        assertEquals("00:00:00", activity.formatTime(360_000_000L));
    }
}
