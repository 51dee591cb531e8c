package com.norranex.audio.mp3.cutter.ringdroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import com.norranex.audio.mp3.cutter.TestProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RingdroidSelectActivityTest {

    static final String COLUMNS = "(_data, title, artist, duration, is_ringtone, is_alarm, is_notification, is_music)";
    TestProvider media;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = TestProvider.register(MediaStore.AUTHORITY, "external" + COLUMNS, "internal" + COLUMNS);
    }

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

    static List<String> titles(RingdroidSelectActivity activity) {
        List<String> titles = new ArrayList<>();
        for (Map<String, Object> row : activity.displayedRows) {
            titles.add(row.get("title").toString());
        }
        return titles;
    }

    static RingdroidSelectActivity start(Intent intent) throws InterruptedException {
        RingdroidSelectActivity activity = Robolectric.buildActivity(RingdroidSelectActivity.class, intent).setup().get();
        for (int i = 0; i < 200 && !activity.listReady; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    @Test
    public void listsSupportedAudioUnderItsTabInSortOrder() throws Exception {
        addSong("external", "/sdcard/b.mp3", "Beta", "x", 3000, true, false);
        addSong("external", "/sdcard/a.wav", "alpha", "x", 5000, true, false);
        addSong("external", "/sdcard/c.ogg", "Gamma", "x", 1000, true, false);
        addSong("internal", "/system/ring.mp3", "Ring", "x", 2000, false, true);
        Intent intent = new Intent().putExtra("filter", 1).putExtra("my", false).putExtra("itemaction", 1);
        RingdroidSelectActivity activity = start(intent);
        assertEquals(List.of("alpha", "Beta"), titles(activity));
        ListView list = activity.findViewById(com.norranex.audio.mp3.cutter.mp3.cutter.R.id.list);
        assertEquals(3, list.getCount()); // header and two rows
    }
}
