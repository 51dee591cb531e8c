/*
 * Lists the device's contacts with any custom ringtone each already has, and sets the URI from the
 * launching intent as the ringtone of the contact the user taps. onCreate queries the contacts and
 * binds the cursor to the list through a SimpleCursorAdapter. Typing in the search field requeries
 * by name and swaps in the new cursor. A row tap moves that cursor to the row, writes the ringtone
 * to the contacts provider, shows a toast and finishes the activity.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.norranex.audio.mp3.cutter.mp3.cutter.R;

public class ChooseContactActivity extends AppCompatActivity
        implements TextWatcher {

    /**
     * Taken from the launching intent's data; setSelectedRingtone calls toString on it, so the
     * intent must carry a data URI before a row is tapped.
     */
    private Uri dataUri;
    /**
     * Stays null when the contacts query throws SecurityException, which is why the search
     * callbacks check it before requerying.
     */
    private SimpleCursorAdapter adapter;
    private TextView searchFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cursor contactCursor = null;
        Log.d("TEST", "ChooseContactActivity-->");
        Intent intent = getIntent();
        dataUri = intent.getData();

        setContentView(R.layout.choose_contact);

        ListView lv = (ListView) findViewById(R.id.list);


        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        try {
            // An empty filter adds no WHERE clause, so the first list shows every contact.
            contactCursor = queryContacts("");
            Log.d("TEST", "contactCursor-->"+contactCursor.toString());

            adapter = new SimpleCursorAdapter(
                    this, R.layout.contact_row, contactCursor,
                    new String[] { Contacts.People.CUSTOM_RINGTONE,
                            Contacts.People.DISPLAY_NAME },
                    new int[] { R.id.ringname, R.id.row_display_name });
            // Only the custom ringtone column is bound here; returning false for the display name
            // leaves it to SimpleCursorAdapter's default text binding.
            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                public boolean setViewValue(View view,
                                            Cursor cursor,
                                            int columnIndex) {
                    String columnName = cursor.getColumnName(columnIndex);
                    String value = cursor.getString(columnIndex);

                    if (columnName.equals(Contacts.People.CUSTOM_RINGTONE)) {
                        // GONE collapses the label for contacts without a ringtone. VISIBLE is set
                        // again on the other branch because list rows are recycled and may arrive
                        // hidden.
                        if (value != null && value.length() > 0) {
                            view.setVisibility(View.VISIBLE);
                            ((TextView)view).setText(value);
                        } else {
                            view.setVisibility(View.GONE);
                        }
                        return true;
                    }
                    return false;
                }
            });
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // A key press can come after a scroll bound other rows, so the cursor is moved
                    // to the clicked row first.
                    adapter.getCursor().moveToPosition(position);
                    setSelectedRingtone();
                }
            });
        } catch (SecurityException e) {
            // Without permission to read contacts the query throws, and the list is left with no
            // adapter and stays empty.
            Log.e("Ringdroid", e.toString());
        }


        searchFilter = (TextView) findViewById(R.id.search_filter);
        // The search field is looked up by id and only wired when the layout has it.
        if (searchFilter != null) {
            searchFilter.addTextChangedListener(this);
        }
        ImageView im = (ImageView) findViewById(R.id.searchimageview);
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TextView) findViewById(R.id.search_filter)).setText("");
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow((findViewById(R.id.search_filter)).getWindowToken(), 0);
                // Requeries with the cleared filter so the full list comes back. Without the
                // contacts permission there is no adapter and nothing to requery.
                if (adapter != null) {
                    adapter.changeCursor(queryContacts(searchFilter.getText().toString()));
                }

            }
        });
    }

    private boolean isNewContactsApi() {
        // ECLAIR is API level 5, from which the com.android.contacts provider is used instead of
        // the older People table.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    }

    private Uri getContactsUri() {
        if (isNewContactsApi()) {
            return Uri.parse("content://com.android.contacts/contacts");
        }

//noinspection deprecation
        return Contacts.People.CONTENT_URI;
    }

    private void setSelectedRingtone() {
        Cursor c = adapter.getCursor();

        String id = c.getString(c.getColumnIndexOrThrow(Contacts.People._ID));
        String name = c.getString(c.getColumnIndexOrThrow(Contacts.People.DISPLAY_NAME));

        Uri personUri = Uri.withAppendedPath(getContactsUri(), id);
        ContentValues values = new ContentValues();
        values.put(Contacts.People.CUSTOM_RINGTONE, dataUri.toString());
        getContentResolver().update(personUri, values, null, null);

        Toast.makeText(this,
                getResources().getText(R.string.success_contact_ringtone) + " " + name,
                Toast.LENGTH_SHORT).show();

        finish();
    }

    /**
     * For filter "ann" the argument is "%ann%", matching any name containing "ann". Results put
     * starred contacts first, then the most contacted, the most recent, then by name. managedQuery
     * ties the cursor to the activity's lifecycle.
     */
    private Cursor queryContacts(String filter) {
        String where = null;
        String[] whereArgs = null;
        if (filter != null && filter.length() > 0) {
            // The filter text is passed as an argument, not concatenated into the SQL
            where = "(DISPLAY_NAME LIKE ?)";
            whereArgs = new String[] { "%" + filter + "%" };
        }
        return managedQuery(getContactsUri(),
                new String[] {
                        Contacts.People._ID,
                        Contacts.People.CUSTOM_RINGTONE,
                        Contacts.People.DISPLAY_NAME
                },
                where,
                whereArgs,
                "STARRED DESC, TIMES_CONTACTED DESC, LAST_TIME_CONTACTED DESC, DISPLAY_NAME ASC");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        ImageView im = (ImageView) findViewById(R.id.searchimageview);
        im.setImageResource(R.drawable.search6);
        // The icon is first reset to the search image and only switched to the close image when
        // text is present, so clearing the text restores it.
        if(s!= null && !"".equals(s.toString())){
            im.setImageResource(R.drawable.ic_close_black_36dp);
        }
        if (adapter != null) {
            adapter.changeCursor(queryContacts(searchFilter.getText().toString()));
        }
    }
}
