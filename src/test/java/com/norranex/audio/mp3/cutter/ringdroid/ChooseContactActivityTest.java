/*
 * Tests the contact picker, which writes the ringtone uri from its launch intent's data into one
 * contact's custom ringtone. Each test registers an in-memory contacts table under the contacts
 * authority and inserts rows straight into its database. It then drives the list by a tap or by
 * keys and reads the stored ringtone back by row id. One test swaps in a provider that refuses
 * every query, to check that a search then leaves the screen open.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.norranex.audio.mp3.cutter.TestProvider;
import com.norranex.audio.mp3.cutter.mp3.cutter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChooseContactActivityTest {

    TestProvider contacts;

    @Before
    public void setUp() {
        // The register call adds an _id primary key to the column list, so rows inserted in order
        // get ids 1, 2, 3 and on, which the tests use to find rows again.
        contacts = TestProvider.register("com.android.contacts",
                "contacts(display_name, custom_ringtone, starred, times_contacted, last_time_contacted)");
    }

    long addContact(String name, String ringtone, int starred) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("custom_ringtone", ringtone);
        v.put("starred", starred);
        v.put("times_contacted", 0);
        v.put("last_time_contacted", 0);
        return contacts.db.insert("contacts", null, v);
    }

    String ringtoneOf(long id) {
        // Reads the table directly rather than through the provider; returns null when the contact
        // has no ringtone.
        try (Cursor c = contacts.db.rawQuery("SELECT custom_ringtone FROM contacts WHERE _id=" + id, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Taps the row at the list position as the list itself does: the row's view and its adapter id. */
    static void tap(ListView list, int position) {
        // Idling first lets the list lay out its rows, so getChildAt finds the view; the child
        // index is the position less the first visible position.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getAdapter().getItemId(position));
    }

    @Test
    public void tapWritesTheRingtoneToTheTappedContactAndCloses() {
        long ann = addContact("Ann", null, 0);
        // Ann is row 1 and Bob row 2; the tap at position 1 below must reach Ann, so list position
        // and row id differ in this test.
        long bob = addContact("Bob", null, 1); // starred: listed first
        String ringtone = "content://media/external/audio/media/7";
        ChooseContactActivity activity = Robolectric.buildActivity(ChooseContactActivity.class,
                new Intent().setData(Uri.parse(ringtone))).setup().get();

        tap(activity.findViewById(R.id.list), 1);

        assertEquals(ringtone, ringtoneOf(ann));
        assertNull(ringtoneOf(bob));
        assertEquals("Ringtone set for Ann", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    static void press(ListView list, int key) {
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        // A key counts as a press only with its down and up; idling afterwards lets the selection
        // move and scrolled-in rows bind before the next key.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keyboardPickAfterScrollingWritesTheSelectedContact() {
        for (int i = 0; i < 12; i++) {
            addContact("C" + (char) ('a' + i), null, 0); // ids 1 to 12 in list order
        }
        ChooseContactActivity activity = Robolectric.buildActivity(ChooseContactActivity.class,
                new Intent().setData(Uri.parse("content://media/external/audio/media/7"))).setup().get();
        ListView list = activity.findViewById(R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        list.requestFocus();
        for (int i = 0; i < 9; i++) {
            press(list, KeyEvent.KEYCODE_DPAD_DOWN); // the list scrolls and binds rows below
        }
        press(list, KeyEvent.KEYCODE_DPAD_CENTER);
        // Since ids follow list order, the selected position plus one is that row's id, so the
        // check holds wherever the nine downs leave the selection.
        assertEquals("content://media/external/audio/media/7", ringtoneOf(list.getSelectedItemPosition() + 1));
    }

    /** The contacts provider of a phone where READ_CONTACTS is denied. */
    public static class DeniedProvider extends TestProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            throw new SecurityException("READ_CONTACTS denied");
        }
    }

    @Test
    public void withoutContactsPermissionSearchKeepsTheScreenOpen() {
        // Registering this class under the same authority makes every contacts query throw a
        // SecurityException.
        Robolectric.setupContentProvider(DeniedProvider.class, "com.android.contacts");
        ChooseContactActivity activity = Robolectric.buildActivity(ChooseContactActivity.class,
                new Intent().setData(Uri.parse("content://media/external/audio/media/7"))).setup().get();
        ((TextView) activity.findViewById(R.id.search_filter)).setText("an");
        // The search runs its query after setup, when the screen is already up; the screen must
        // then stay open, not finish.
        activity.findViewById(R.id.searchimageview).performClick();
        assertFalse(activity.isFinishing());
    }
}
