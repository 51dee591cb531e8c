/*
 * Robolectric tests for the song picker activity. Each test fills the fake MediaStore provider
 * registered in setUp with rows. It then starts the activity with the intent extras "filter", "my"
 * and "itemaction" and polls through ready until the activity's listReady flag is set. After that
 * it drives the list, sort and search views, the row menu dialogs and the permission callbacks,
 * and checks displayedRows, started intents, system settings and the provider's table. The helpers
 * are static or plain instance methods so that RingtoneManagerTest can reuse them. setUp must run
 * before addSong, because it creates the media field that addSong writes to.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norranex.audio.mp3.cutter.TestProvider;
import com.norranex.audio.mp3.cutter.mp3.cutter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class RingdroidSelectActivityTest {

    /**
     * Column list shared by both fake tables: it is appended to each of the names "external" and
     * "internal" in the strings passed to TestProvider.register, so both tables hold the fields
     * that addSong fills.
     */
    static final String COLUMNS = "(_data, title, artist, album, duration, is_ringtone, is_alarm, is_notification, is_music)";
    /**
     * Provider registered under MediaStore.AUTHORITY; addSong writes to its db directly, and the
     * delete test queries it to check that the row is gone.
     */
    TestProvider media;

    @Before
    public void setUp() {
        // Storage is marked as mounted before any activity starts, so every test runs with
        // external storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = TestProvider.register(MediaStore.AUTHORITY, "external" + COLUMNS, "internal" + COLUMNS);
    }

    /**
     * Inserts one row straight into the named table, which must be "external" or "internal" as
     * registered. Album is never set, and alarm and notification are always false. Rows get ids in
     * insertion order: the first external row is the ".../1" URI that later tests expect.
     */
    void addSong(String table, String path, String title, String artist, long duration, boolean music, boolean ring) {
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("title", title);
        v.put("artist", artist);
        v.put("duration", duration);
        v.put("is_music", music);
        v.put("is_ringtone", ring);
        v.put("is_alarm", false);
        v.put("is_notification", false);
        media.db.insert(table, null, v);
    }

    /**
     * Reads displayedRows rather than the views, so the result reflects filtering and sorting;
     * toString flattens a highlighted Spanned title to plain text.
     */
    static List<String> titles(RingdroidSelectActivity activity) {
        List<String> titles = new ArrayList<>();
        for (Map<String, Object> row : activity.displayedRows) {
            titles.add(row.get("title").toString());
        }
        return titles;
    }

    /**
     * setup() runs the activity through create, start and resume, and ready then waits for the
     * asynchronous loaders.
     */
    static RingdroidSelectActivity start(Intent intent) throws InterruptedException {
        return ready(Robolectric.buildActivity(RingdroidSelectActivity.class, intent).setup());
    }

    /** Waits until both loaders have delivered and the list is built. */
    static RingdroidSelectActivity ready(ActivityController<RingdroidSelectActivity> controller) throws InterruptedException {
        RingdroidSelectActivity activity = controller.get();
        // Polls at most 200 times with 10 ms sleeps, about two seconds, and idles the main looper
        // on each pass so that results posted to it are delivered. If listReady never turns true,
        // the activity is still returned, and the timeout shows up as a failed assertion.
        for (int i = 0; i < 200 && !activity.listReady; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    static Intent music() {
        // Music-tab setup used by most tests: filter 1, my false, itemaction 1. With these extras
        // a row tap opens the editor, as rowTapEditsOrInMyWorkPlays checks.
        return new Intent().putExtra("filter", 1).putExtra("my", false).putExtra("itemaction", 1);
    }

    static RingdroidSelectActivity startMusic() throws InterruptedException {
        return start(music());
    }

    /**
     * Under music() only alpha and Beta show: the .ogg path is outside the extensions the loader
     * selects (%.mp3 and %.wav), and Ring sits in the internal table with is_music false.
     */
    void addThreeSongs() {
        addSong("external", "/sdcard/b.mp3", "Beta", "x", 3000, true, false);
        addSong("external", "/sdcard/a.wav", "alpha", "x", 5000, true, false);
        addSong("external", "/sdcard/c.ogg", "Gamma", "x", 1000, true, false);
        addSong("internal", "/system/ring.mp3", "Ring", "x", 2000, false, true);
    }

    static Dialog latestDialog() {
        // Idles first so that a dialog shown through a posted message exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        // Works for any dialog whose text sits in the standard android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Opens the row menu of the first row and picks an entry. */
    static void rowMenu(RingdroidSelectActivity activity, int entry) {
        // Position 1 is the first song, because position 0 is the list header.
        ListView list = activity.findViewById(R.id.list);
        // Calls the long-click listener directly with a null view. The menu dialog's entry index
        // picks the action: in these tests 2 sets the ringtone, 4 sets the alarm, 5 assigns to a
        // contact and 7 deletes.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getItemIdAtPosition(1));
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, entry, entry);
        // Idles so that work posted by the menu click has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsSupportedAudioUnderItsTabInSortOrder() throws Exception {
        addThreeSongs();
        RingdroidSelectActivity activity = startMusic();
        // "alpha" comes before "Beta" because the default order is title COLLATE NOCASE ASC, which
        // ignores case.
        assertEquals(List.of("alpha", "Beta"), titles(activity));
        ListView list = activity.findViewById(R.id.list);
        // getCount includes the header row, so two songs give 3.
        assertEquals(3, list.getCount()); // header and two rows

        activity.findViewById(R.id.sort).performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(List.of("Beta", "alpha"), titles(activity));
        assertEquals(1, activity.getSharedPreferences("setting", 0).getInt("sort2", 0));
    }

    @Test
    public void rotationListsTheSameSongsAgain() throws Exception {
        addThreeSongs();
        ActivityController<RingdroidSelectActivity> controller = Robolectric.buildActivity(RingdroidSelectActivity.class, music()).setup();
        ready(controller);
        // recreate() builds a new activity instance, so ready must wait again for its own loaders
        // before the rows are compared.
        assertEquals(List.of("alpha", "Beta"), titles(ready(controller.recreate())));
    }

    @Test
    public void searchKeepsTheMatchingTitles() throws Exception {
        addThreeSongs();
        RingdroidSelectActivity activity = startMusic();
        activity.findViewById(R.id.searchbutton).performClick();
        ((EditText) activity.findViewById(R.id.search_filter)).setText("PH");
        assertEquals(List.of("alpha"), titles(activity));
        // displayedRows keeps the title as a Spanned, which holds the highlight span.
        Spanned title = (Spanned) activity.displayedRows.get(0).get("title");
        BackgroundColorSpan span = title.getSpans(0, title.length(), BackgroundColorSpan.class)[0];
        assertEquals(2, title.getSpanStart(span));
        assertEquals(4, title.getSpanEnd(span));
        ListView list = activity.findViewById(R.id.list);
        // getView at position 1 (after the header) checks that the adapter carries the span into
        // the R.id.name view.
        CharSequence shown = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.name)).getText();
        assertEquals("the row shows the highlight", 1,
                new SpannableString(shown).getSpans(0, shown.length(), BackgroundColorSpan.class).length);
    }

    @Test
    public void rowTapEditsOrInMyWorkPlays() throws Exception {
        addSong("external", "/sdcard/a.mp3", "Song", "x", 3000, true, false);
        RingdroidSelectActivity activity = startMusic();
        ListView list = activity.findViewById(R.id.list);
        // In the music setup the tap opens RingdroidEditActivity, with the song's path as the
        // intent data.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("/sdcard/a.mp3", edit.getDataString());

        // An artist equal to the app's artist_name string marks a row as the user's own cut; music
        // is false here, so only the "my" listing picks it up.
        addSong("external", "/sdcard/cut.mp3", "Cut", activity.getString(R.string.artist_name), 3000, false, false);
        // MediaInfo gives the shadow player a 3000 ms length and no preparation delay for this
        // path, so the preview can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/cut.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // filter 5 with my true and itemaction 0 lists only own cuts, and a tap plays a preview in
        // place instead of opening the editor.
        activity = start(new Intent().putExtra("filter", 5).putExtra("my", true).putExtra("itemaction", 0));
        assertEquals(List.of("Cut"), titles(activity));
        list = activity.findViewById(R.id.list);
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playing_area).getVisibility());
        assertEquals("Cut", ((TextView) activity.findViewById(R.id.playing_title)).getText().toString());
        // A null next activity confirms that the preview tap did not also launch the editor.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void previewUpdaterEndsWhenStoppedOrLeft() throws Exception {
        addSong("external", "/sdcard/a.mp3", "Song", "x", 3000, true, false);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/a.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ActivityController<RingdroidSelectActivity> controller = Robolectric.buildActivity(RingdroidSelectActivity.class,
                new Intent().putExtra("filter", 1).putExtra("my", false).putExtra("itemaction", 0)).setup();
        RingdroidSelectActivity activity = ready(controller);
        ListView list = activity.findViewById(R.id.list);
        // The thread is read lazily through the supplier, because progressUpdater only exists
        // after a tap starts playback.
        previewThreadEnds(controller, () -> list.performItemClick(null, 1, list.getItemIdAtPosition(1)),
                () -> activity.progressUpdater);
    }

    /** Starts a preview twice, ends it with its stop button, then by leaving: its thread ends each time. */
    static void previewThreadEnds(ActivityController<? extends Activity> controller, Runnable play,
            Supplier<Thread> thread) throws InterruptedException {
        // The first pass ends playback with the playing_play button and the second by leaving the
        // screen; play runs again each time, so each pass has its own thread.
        for (boolean leave : new boolean[] {false, true}) {
            play.run();
            shadowOf(Looper.getMainLooper()).idle();
            // Read after idling so the reference is the thread started by this play.
            Thread progress = thread.get();
            if (leave) {
                // Pause and then stop, in the order the framework uses when the screen is left.
                controller.pause().stop();
            } else {
                controller.get().findViewById(R.id.playing_play).performClick();
            }
            // Waits at most two seconds; a thread that is still running then fails assertFalse
            // instead of hanging the test.
            progress.join(2000);
            assertFalse(progress.isAlive());
        }
    }

    @Test
    public void rowMenuSetsRingtoneAssignsToContactAndDeletes() throws Exception {
        // A real file under the app's files directory lets the delete step be checked on disk.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.mp3");
        assertTrue(file.createNewFile());
        addSong("external", file.getPath(), "Song", "x", 3000, true, false);
        // Both permissions are granted up front, so entries 2 and 5 act without any prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_SETTINGS, Manifest.permission.READ_CONTACTS);
        RingdroidSelectActivity activity = startMusic();
        String uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1";

        // Entry 2 writes the song's content URI into Settings.System.RINGTONE.
        rowMenu(activity, 2);
        assertEquals(uri, Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));

        // Entry 5 starts ChooseContactActivity with the same song URI as its data.
        rowMenu(activity, 5);
        Intent choose = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseContactActivity.class.getName(), choose.getComponent().getClassName());
        assertEquals(uri, choose.getDataString());

        // Entry 7 asks for confirmation; the positive button deletes the file, the provider row
        // and the list row.
        rowMenu(activity, 7);
        ((AlertDialog) latestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(0, media.db.query("external", null, null, null, null, null, null).getCount());
        assertEquals(List.of(), titles(activity));
        // Switching to the ringtone tab and back runs the filter again, so the deletion must reach
        // the data the refilter reads and not only the displayed rows.
        tab(activity, R.id.type_ringtone);
        tab(activity, R.id.type_music);
        assertEquals("a refilter keeps the deleted file gone", List.of(), titles(activity));
    }

    static void tab(RingdroidSelectActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Advances the looper by one second of virtual time, so that work the tab click delays
        // also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void formatTimePadsAndDropsAnEmptyHour() throws Exception {
        RingdroidSelectActivity activity = startMusic();
        // 3,725,000 ms is 1 h 2 min 5 s; 65,000 ms has no hour and drops that field; 400 ms shows
        // as 00:01, not 00:00.
        assertEquals("01:02:05", activity.formatTime(3725000));
        assertEquals("01:05", activity.formatTime(65000));
        assertEquals("00:01", activity.formatTime(400));
    }

    @Test
    public void loaderSelectsSupportedExtensionsAndTheTitleFilter() throws Exception {
        RingdroidSelectActivity activity = startMusic();
        // Loader id 1 queries the external table, with one _data LIKE per supported extension and
        // one exclusion of espeak-data/scratch paths; the arguments follow that order.
        CursorLoader loader = (CursorLoader) activity.onCreateLoader(1, null);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, loader.getUri());
        assertEquals("(((_data LIKE ?) OR (_data LIKE ?))) AND (_data NOT LIKE ?)", loader.getSelection());
        assertArrayEquals(new String[] {"%.mp3", "%.wav", "%espeak-data/scratch%"}, loader.getSelectionArgs());
        assertEquals("title COLLATE NOCASE ASC", loader.getSortOrder());

        Bundle args = new Bundle();
        args.putString("filter", "ro");
        // Loader id 0 queries the internal table. A "filter" argument adds a title LIKE clause
        // whose argument, %ro%, comes fourth, after the three path arguments.
        loader = (CursorLoader) activity.onCreateLoader(0, args);
        assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, loader.getUri());
        assertTrue(loader.getSelection().endsWith(" AND (title LIKE ?))"));
        assertEquals("%ro%", loader.getSelectionArgs()[3]);
        // Any id other than 0 or 1 gives no loader.
        assertNull(activity.onCreateLoader(2, null));

        // The stored "sort2" value 2 becomes "duration DESC" in the loader of a newly started
        // activity.
        activity.getSharedPreferences("setting", 0).edit().putInt("sort2", 2).commit();
        assertEquals("duration DESC", ((CursorLoader) startMusic().onCreateLoader(1, null)).getSortOrder());
    }

    static RingdroidSelectActivity.Ringtone ringtone(String title, long duration, String artist, boolean music) {
        RingdroidSelectActivity.Ringtone r = new RingdroidSelectActivity.Ringtone();
        r.title = title;
        r.duration = duration;
        r.artist = artist;
        r.isMusic = music;
        // isAlarm is always the opposite of isMusic, so every test entry has exactly one of the
        // two types.
        r.isAlarm = !music;
        return r;
    }

    @Test
    public void sortRingtonesByTitleLengthOrSearchPosition() throws Exception {
        RingdroidSelectActivity activity = startMusic();
        RingdroidSelectActivity.Ringtone hello = ringtone("Hello", 2000, "x", true);
        RingdroidSelectActivity.Ringtone love = ringtone("love", 3000, "x", true);
        RingdroidSelectActivity.Ringtone none = ringtone(null, 1000, "x", true);
        activity.allRingtones.addAll(List.of(love, hello, none));
        // Mode 0 sorts by title ascending with the null title first; mode 1 reverses that; modes 2
        // and 3 sort by duration, 3000 > 2000 > 1000 descending and the reverse ascending.
        activity.sortRingtones(0, null);
        assertEquals(List.of(none, hello, love), activity.allRingtones);
        activity.sortRingtones(1, "");
        assertEquals(List.of(love, hello, none), activity.allRingtones);
        activity.sortRingtones(2, null);
        assertEquals(List.of(love, hello, none), activity.allRingtones);
        activity.sortRingtones(3, null);
        assertEquals(List.of(none, hello, love), activity.allRingtones);
        // With search text, title order follows where the match starts: "love" has "lo" at 0 and
        // "Hello" at 3, so love comes before Hello; the null title still leads.
        activity.sortRingtones(0, "LO");
        assertEquals(List.of(none, love, hello), activity.allRingtones);
    }

    @Test
    public void filterRingtonesByTypeAndMyWork() throws Exception {
        RingdroidSelectActivity activity = startMusic();
        String own = activity.getString(R.string.artist_name);
        activity.allRingtones.addAll(List.of(ringtone("Song", 1, "x", true), ringtone("Cut", 2, own, false)));
        ArrayList<RingdroidSelectActivity.Ringtone> all = activity.allRingtones;
        // With my false, filters 1 and 4 keep one of the two entries, and filters 2 and 3 keep
        // none.
        assertEquals(1, activity.filterRingtones(all, 0, null, false, 1).size());
        assertEquals(1, activity.filterRingtones(all, 0, null, false, 4).size());
        assertEquals(0, activity.filterRingtones(all, 0, null, false, 2).size());
        assertEquals(0, activity.filterRingtones(all, 0, null, false, 3).size());
        // With my true only "Cut", whose artist is the app's own name, survives; this call also
        // rebuilds displayedRows, which titles reads.
        activity.filterRingtones(all, 0, "", true, 5);
        assertEquals(List.of("Cut"), titles(activity));
        assertEquals(2, activity.filterRingtones(all, 0, "", false, 5).size());
        // "so" keeps "Song" but not "Cut", so the title match ignores case.
        assertEquals(1, activity.filterRingtones(all, 0, "so", false, 5).size());
    }

    @Test
    public void contactsPermissionResultBranches() throws Exception {
        addSong("external", "/sdcard/a.mp3", "Song", "x", 3000, true, false);
        // READ_CONTACTS is denied, so entry 5 must ask for it before it can assign.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        RingdroidSelectActivity activity = startMusic();
        String[] permissions = {Manifest.permission.READ_CONTACTS};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        String plain = activity.getString(R.string.missingcontactspermission);
        rowMenu(activity, 5);
        // Robolectric records the permission prompt as a started ACTION_REQUEST_PERMISSIONS
        // intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        // Request code 9 with a grant resumes the pending assignment and opens
        // ChooseContactActivity.
        activity.onRequestPermissionsResult(9, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(ChooseContactActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The retry is used up: a second grant assigns nothing.
        activity.onRequestPermissionsResult(9, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A denial while a rationale should be shown gives only the plain missing-permission
        // message.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
        activity.onRequestPermissionsResult(9, permissions, denied);
        assertEquals(plain, message(latestDialog()));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], false);
        // A denial without a rationale ends the message with the offer to open settings.
        activity.onRequestPermissionsResult(9, permissions, denied);
        assertTrue(message(latestDialog()).endsWith(activity.getString(R.string.wantopensetting)));
        // With target SDK 22 the grant in the result is not acted on: the permission is still
        // denied, so the plain message appears.
        activity.getApplicationInfo().targetSdkVersion = 22;
        activity.onRequestPermissionsResult(9, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(plain, message(latestDialog()));
    }

    @Test
    public void writeSettingsGoesThroughTheSettingsScreenAndRetriesOnReturn() throws Exception {
        addSong("external", "/sdcard/a.mp3", "Song", "x", 3000, true, false);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Both the denied permission and the errored WRITE_SETTINGS app op are set, so the
        // activity finds that it cannot write settings.
        app.denyPermissions(Manifest.permission.WRITE_SETTINGS);
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ERRORED);
        RingdroidSelectActivity activity = startMusic();
        // Entry 4 (set as alarm) sends the user to the system screen for writing settings, with
        // request code 8.
        rowMenu(activity, 4);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(8, request.requestCode);

        // Returning cancelled shows the missing-permission dialog and leaves ALARM_ALERT unset.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.missingewritesettingpermission), message(latestDialog()));
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.ALARM_ALERT));

        rowMenu(activity, 4);
        request = shadowOf(activity).getNextStartedActivityForResult();
        // The permission is granted before the result returns, so the retry on return writes the
        // first song's URI into ALARM_ALERT.
        app.grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1",
                Settings.System.getString(activity.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}
