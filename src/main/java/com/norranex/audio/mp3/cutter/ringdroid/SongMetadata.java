package com.norranex.audio.mp3.cutter.ringdroid;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * The tags of an audio file. Tags that cannot be read stay null; the title then falls back to the
 * file name without its extension, and the year to 0.
 */
class SongMetadata {
    String title;
    String artistName;
    String albumName;
    int year;
    String genre;

    SongMetadata(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artistName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            albumName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            year = parseYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (Exception e) {
            // Unreadable tags are left absent.
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free.
            }
        }
        if (title == null || title.isEmpty()) {
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            title = dot > 0 ? name.substring(0, dot) : name;
        }
    }

    private static int parseYear(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
