package com.norranex.audio.mp3.cutter.ringdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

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
        try (Cursor c = contacts.db.rawQuery("SELECT custom_ringtone FROM contacts WHERE _id=" + id, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Taps the row at the list position as the list itself does: the row's view and its adapter id. */
    static void tap(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getAdapter().getItemId(position));
    }

    @Test
    public void tapWritesTheRingtoneToTheTappedContactAndCloses() {
        long ann = addContact("Ann", null, 0);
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
}
