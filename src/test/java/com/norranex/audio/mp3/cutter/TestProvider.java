package com.norranex.audio.mp3.cutter;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;

/**
 * Stands in for the host's MediaStore or Contacts provider in tests: an in-memory SQLite table per
 * first path segment (content://media/external/audio/media is table "external"), with a trailing
 * number as the row id.
 */
public class TestProvider extends ContentProvider {

    public SQLiteDatabase db;

    /** Registers a provider for the authority, with the tables given as "name(col, col, ...)". */
    public static TestProvider register(String authority, String... tables) {
        TestProvider provider = Robolectric.setupContentProvider(TestProvider.class, authority);
        for (String table : tables) {
            provider.db.execSQL("CREATE TABLE " + table.replace("(", "(_id INTEGER PRIMARY KEY, "));
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (!TextUtils.isDigitsOnly(last)) {
            return selection;
        }
        String byId = "_id=" + last;
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(uri.getPathSegments().get(0), projection, where(uri, selection), args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(uri.getPathSegments().get(0), where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(uri.getPathSegments().get(0), values, where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
