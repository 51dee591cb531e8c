package com.norranex.audio.mp3.cutter.ringdroid;

import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Finds out once whether MediaPlayer lands where it is told to seek in an MP3 on this device, and
 * keeps the answer in the given preferences.
 */
class SeekSupportChecker {
    private static final String PREF_KEY = "mp3_seek_supported";

    /** MPEG 1 Layer III, 32 kbit/s, 32000 Hz, no CRC, no padding, mono: 144 bytes, 36 ms. */
    private static final byte[] FRAME_HEADER = {(byte) 0xff, (byte) 0xfb, (byte) 0x18, (byte) 0xc0};
    private static final int FRAME_LENGTH = 144;
    private static final int NUM_FRAMES = 100;
    private static final int SEEK_MS = 2000;
    private static final int TOLERANCE_MS = 200;

    private SeekSupportChecker() {
    }

    /** Any failure of the check counts as no support. */
    static boolean check(SharedPreferences prefs) {
        if (prefs.contains(PREF_KEY)) {
            return prefs.getBoolean(PREF_KEY, false);
        }
        boolean supported;
        try {
            supported = runCheck();
        } catch (Exception e) {
            supported = false;
        }
        prefs.edit().putBoolean(PREF_KEY, supported).apply();
        return supported;
    }

    private static boolean runCheck() throws IOException, InterruptedException {
        File file = File.createTempFile("seektest", ".mp3");
        MediaPlayer player = null;
        try {
            // A silent MP3: each frame is the header followed by zero side info and main data.
            byte[] frame = new byte[FRAME_LENGTH];
            System.arraycopy(FRAME_HEADER, 0, frame, 0, FRAME_HEADER.length);
            try (FileOutputStream out = new FileOutputStream(file)) {
                for (int i = 0; i < NUM_FRAMES; i++) {
                    out.write(frame);
                }
            }
            player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
            final CountDownLatch seeked = new CountDownLatch(1);
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                public void onSeekComplete(MediaPlayer mp) {
                    seeked.countDown();
                }
            });
            player.seekTo(SEEK_MS);
            seeked.await(2, TimeUnit.SECONDS);
            return Math.abs(player.getCurrentPosition() - SEEK_MS) <= TOLERANCE_MS;
        } finally {
            if (player != null) {
                player.release();
            }
            file.delete();
        }
    }
}
