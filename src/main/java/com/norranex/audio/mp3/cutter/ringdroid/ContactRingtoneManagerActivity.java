/*
 * Shows every contact with its current custom ringtone, lets the user search the list by name,
 * pick a new ringtone for a contact or clear one. onCreate loads all contacts once into
 * ContactEntry objects through loadContacts, resolving each stored ringtone URI to a title.
 * filterItems then builds displayedItems from them in memory, and that list backs a SimpleAdapter
 * under a blank header. A row tap starts RingdroidSelectActivity. onActivityResult writes the
 * returned URI to the provider and the returned title into both the row and the loaded entry. The
 * delete icon clears the value the same way. loadContacts must run before filterItems, and every
 * in-place change to displayedItems is followed by notifyDataSetChanged.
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
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.norranex.audio.mp3.cutter.AutoFitTextView;
import com.norranex.audio.mp3.cutter.mp3.cutter.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactRingtoneManagerActivity extends AppCompatActivity
        implements TextWatcher {

    private Uri dataUri;
    /**
     * The full loaded list, sorted with contacts that have a ringtone first; filterItems reads it
     * and setEntryRingtone edits it.
     */
    ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();
    /**
     * This same list object is the adapter's data, so filterItems clears and refills it in place
     * rather than replacing it. Replacing it would leave the adapter showing the old list.
     */
    List<Map<String, Object>> displayedItems = new ArrayList<Map<String, Object>>();
    /**
     * From the "uri" extra; contacts whose stored ringtone value equals it get
     * ContactEntry.selected set.
     */
    String currentRingtoneUri;
    private TextView searchFilter;
    ViewGroup headerView;
    SimpleAdapter adapter;
    ListView listView;
    /**
     * Set on a row tap and read back in onActivityResult, together with selectedItem, to know
     * which contact and row the picked ringtone belongs to.
     */
    String selectedContactId;
    Map<String, Object> selectedItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TEST", "ContactRingtoneManagerActivity-->");
        Intent intent = getIntent();
        dataUri = intent.getData();
        currentRingtoneUri = intent.getStringExtra("uri");

        setContentView(R.layout.choose_contact);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        try {
            Cursor contactCursor = queryContacts("");
            // Fills contacts before filterItems below reads it.
            loadContacts(contactCursor);
        } catch (Exception e) {
        } catch (Error e) {
        }
        try {
            List<? extends Map<String, ?>> data = filterItems("");

            if (data != null) Log.d("TEST", "Contact data-->" + data.size());

            // Maps "title" to the name view, "ringtone" to the ringtone area and "pid" (the
            // contact id) to the delete icon.
            adapter = new SimpleAdapter(
                    this, data, R.layout.people_item_withring,
                    new String[] { "title", "ringtone", "pid" },
                    new int[] { R.id.name, R.id.ringarea, R.id.deleterings });
            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                public boolean setViewValue(View view,
                                            final Object data,
                                            String textRepresentation) {
                    Log.d("aaa", ""+data);
                    boolean result = false;
                    // The title may be a SpannableString from filterItems, hence the CharSequence
                    // cast. The delete icon's listener captures that row's contact id. Returning
                    // false leaves a view to SimpleAdapter's default binding.
                    if (view.getId() == R.id.name){
                        ((TextView) view).setText((CharSequence) data);
                        result=true;
                    }else if (view instanceof ImageView && data instanceof String){
                        ((ImageView) view).setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                // The value is cleared in the provider and the loaded contact
                                // first. Then the matching row is blanked so its ringtone area
                                // hides on the next bind. The loop stops at the first row with
                                // that pid.
                                clearRingtone((String) data);
                                setEntryRingtone((String) data, "");
                                for(Map<String, Object> rm : displayedItems){
                                    if (data.equals(rm.get("pid"))){
                                        rm.put("ringtone", "");
                                        ((SimpleAdapter) ((HeaderViewListAdapter) getListView().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                                        break;
                                    }
                                }
                            }
                        });
                        result=true;
                    }else if (view instanceof LinearLayout && data instanceof String){
                        // An empty ringtone title hides the whole ringtone area; otherwise it is
                        // shown again, since rows are recycled.
                        if( "".equals(data)){
                            view.setVisibility(View.GONE);
                            result=true;
                        }else {
                            view.setVisibility(View.VISIBLE);
                            AutoFitTextView at = (AutoFitTextView) view.findViewById(R.id.ring);
                            at.setText((String) data);
                            result=true;
                        }
                    }

                    return result;
                }
            });


            // The header is added before setAdapter, which older Android versions require. The
            // ListView then wraps the adapter in a HeaderViewListAdapter, which is why later code
            // unwraps it before notifying.
            headerView = (ViewGroup)View.inflate(this, R.layout.blankhead, null);
            getListView().addHeaderView(headerView);
            getListView().setAdapter(adapter);
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The id is used here, not the position. HeaderViewListAdapter passes on the
                    // wrapped SimpleAdapter's id, which is the row's index in displayedItems and
                    // is unaffected by the header. The header itself reports -1 and opens nothing.
                    if (id < 0) {
                        return;
                    }
                    Map<String, Object> selected = displayedItems.get((int) id);
                    selectedItem = selected;
                    launchRingtoneSelect((String) selected.get("pid"));
                }
            });
        } catch (SecurityException e) {
            Log.e("Ringdroid", e.toString());
        }

        searchFilter = (TextView) findViewById(R.id.search_filter);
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
                updateSearch();
            }
        });
    }

    /**
     * Looks the list up once and caches it in listView.
     */
    private ListView getListView() {
        if (listView != null)
            return listView;
        listView = (ListView)findViewById(R.id.list);
        return listView;
    }

    /**
     * Request code 100 is the one onActivityResult checks for.
     */
    void launchRingtoneSelect(String contactId){
        selectedContactId = contactId;
        Intent intent = new Intent(this, RingdroidSelectActivity.class);
        intent.putExtra("contactid", contactId);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // selectedItem is null until a row has been tapped, so a result without a prior tap
        // changes nothing.
        if(requestCode == 100 && resultCode == RESULT_OK && data!=null && selectedItem != null){
            // The URI goes to the provider, while the title is written both to the visible row and
            // to the loaded entry, so the change survives the next filterItems.
            setContactRingtone(selectedContactId, data.getStringExtra("ringtone_uri"));
            String title = data.getStringExtra("ringtone_title");
            selectedItem.put("ringtone", title);
            setEntryRingtone(selectedContactId, title);
            ((SimpleAdapter) ((HeaderViewListAdapter) getListView().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * ringtone holds the display title of the ringtone, or "" when none resolves, while uri holds
     * the raw stored value. equals and hashCode compare only contactId, ringtone and title.
     */
    class ContactEntry{
        String contactId;
        String ringtone;
        String title;
        String uri;

        public ContactEntry(String contactId, String ringtone, String title) {
            this.contactId = contactId;
            this.ringtone = ringtone;
            this.title = title;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ContactEntry that = (ContactEntry) o;

            if (contactId != null ? !contactId.equals(that.contactId) : that.contactId != null) return false;
            if (ringtone != null ? !ringtone.equals(that.ringtone) : that.ringtone != null) return false;
            if (title != null ? !title.equals(that.title) : that.title != null) return false;

            return true;
        }

        public int hashCode() {
            int result = contactId != null ? contactId.hashCode() : 0;
            result = 31 * result + (ringtone != null ? ringtone.hashCode() : 0);
            result = 31 * result + (title != null ? title.hashCode() : 0);
            return result;
        }

        boolean selected;
    }

    private boolean isNewContactsApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    }

    private Uri getContactsUri() {
        if (isNewContactsApi()) {
            return Uri.parse("content://com.android.contacts/contacts");
        }

//noinspection deprecation
        return Contacts.People.CONTENT_URI;
    }


    /**
     * Writes an empty string as the ringtone rather than removing the value, which loadContacts
     * later reads as having no ringtone.
     */
    private void clearRingtone(String contactId) {
        Uri personUri = Uri.withAppendedPath(getContactsUri(), contactId);
        ContentValues values = new ContentValues();
        values.put(Contacts.People.CUSTOM_RINGTONE, "");
        getContentResolver().update(personUri, values, null, null);
    }

    /**
     * Keeps the loaded contact in step with the provider, so a later filterItems shows the change.
     */
    private void setEntryRingtone(String contactId, String ringtone) {
        // Every entry with this id is updated, since the loop does not stop at the first match.
        for (ContactEntry e : contacts) {
            if (e.contactId.equals(contactId)) {
                e.ringtone = ringtone;
            }
        }
    }

    private void setContactRingtone(String contactId, String ringtoneUri) {
        Uri personUri = Uri.withAppendedPath(getContactsUri(), contactId);
        ContentValues values = new ContentValues();
        values.put(Contacts.People.CUSTOM_RINGTONE, ringtoneUri);
        getContentResolver().update(personUri, values, null, null);
    }

    /**
     * Text made only of whitespace counts as empty and shows all contacts. Non-blank text is
     * passed on untrimmed.
     */
    void updateSearch() {
        AppCompatEditText edit = (AppCompatEditText) findViewById(R.id.search_filter);
        String toSearch = "";
        Editable text = edit.getEditableText();
        // Both checks are needed: a null Editable and whitespace-only text both leave toSearch as
        // "".
        if(text!= null && !"".equals(text.toString().trim())){
            toSearch=text.toString();
        }
        filterItems(toSearch);
        ((SimpleAdapter) ((HeaderViewListAdapter) getListView().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        ImageView im = (ImageView) findViewById(R.id.searchimageview);
        im.setImageResource(R.drawable.search6);
        if(toSearch!= null && !"".equals(toSearch)){
            im.setImageResource(R.drawable.ic_close_black_36dp);
        }
    }

    /**
     * Matching is a case-insensitive substring test on the name, and the first match is
     * highlighted. For "Anna Lee" and query "lee", index is 5 and the span covers characters 5 to
     * 8. A blank query keeps every entry with its plain title.
     */
    List<? extends Map<String, ?>> filterItems(String query){
        displayedItems.clear();
        for(ContactEntry e : contacts){
            // With a non-blank query, entries without a name are skipped, as are names not
            // containing it.
            if (query != null && !query.trim().equals("")
                    && (e.title==null || (e.title != null && !e.title.toLowerCase().contains(query.toLowerCase())))){
                continue;
            }
            Map<String, Object> data = new HashMap<String, Object>();
            if (query != null && !query.trim().equals("") && e.title != null){
                int index = e.title.toLowerCase().indexOf(query.toLowerCase());
                SpannableString s = new SpannableString(e.title);

                BackgroundColorSpan bs = new BackgroundColorSpan(
                        ContactRingtoneManagerActivity.this.getResources().getColor(R.color.primary));
                s.setSpan(bs, index, index+query.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                data.put("title", s);
            }else {
                data.put("title", e.title);
            }
            data.put("uri", e.uri);
            data.put("ringtone", e.ringtone);
            data.put("pid", e.contactId);
            data.put("select", e.selected);
            Log.d("TEST", ""+data);
            displayedItems.add(data);
        }
        return  displayedItems;
    }

    void loadContacts(Cursor contactCursor){
        synchronized (contacts) {
            contacts.clear();

            while(contactCursor.moveToNext()) {
                String contactId = contactCursor.getString(contactCursor.getColumnIndexOrThrow(Contacts.People._ID));
                String contactName = contactCursor.getString(contactCursor.getColumnIndexOrThrow(Contacts.People.DISPLAY_NAME));
                String value = contactCursor.getString(contactCursor.getColumnIndexOrThrow(Contacts.People.CUSTOM_RINGTONE));

                if (value == null || value.trim().equals("")){
                    ContactEntry contact = new ContactEntry(contactId, "", contactName);
                    Log.d("aaa", ""+contact);
                    contacts.add(contact); continue;
                }

                Uri uri = Uri.parse(value);
                String scheme = uri.getScheme();
                // A value with no scheme cannot be resolved to a title, but it can still match
                // currentRingtoneUri.
                if (scheme == null){
                    ContactEntry contact = new ContactEntry(contactId, "", contactName);
                    contact.uri = null;
                    if (value.equals(currentRingtoneUri)){
                        contact.selected = true;
                    }
                    Log.d("aaa", ""+contact);
                    contacts.add(contact); continue;
                }
                String title = "";
                if (scheme.equals("file")) {
                    title = uri.getLastPathSegment();
                } else if (scheme.equals("content")) {
                    // Looks up the audio title of the content URI; with no cursor or no rows the
                    // title stays "".
                    Cursor c = getContentResolver().query(
                            uri,
                            new String[] {
                                    MediaStore.Audio.Media.TITLE
                            },
                            null, null, null);
                    if (c != null && c.getCount() != 0) {
                        int colIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                        c.moveToFirst();
                        title = c.getString(colIndex);
                    }
                    // The lookup cursor is closed here because, unlike managedQuery, the resolver
                    // does not tie it to the activity.
                    if (c != null) {
                        c.close();
                    }
                }
                // The resolved title becomes the entry's ringtone, and the raw value is kept in
                // uri for comparison with currentRingtoneUri.
                ContactEntry contact = new ContactEntry(contactId, title, contactName);
                contact.uri = value;
                if (value.equals(currentRingtoneUri)){
                    contact.selected = true;
                }
                Log.d("aaa", ""+contact);
                contacts.add(contact);
            }


            // Contacts with a ringtone first, then by name
            Collections.sort(contacts, new Comparator<ContactEntry>() {
                @Override
                public int compare(ContactEntry o1, ContactEntry o2) {
                    if (o1 == null || o2 == null)
                        return 0;
                    // TextUtils.isEmpty treats null and "" alike, so contacts without a ringtone
                    // of either kind sort together. Names then compare case-sensitively, with a
                    // missing name first.
                    if (TextUtils.isEmpty(o1.ringtone) && (!TextUtils.isEmpty(o2.ringtone)))
                        return 1;
                    if (TextUtils.isEmpty(o2.ringtone) && (!TextUtils.isEmpty(o1.ringtone)))
                        return -1;
                    // With both having a ringtone, "Zed" sorts before "amy" because uppercase
                    // letters compare lower. Collections.sort is stable, so entries that tie keep
                    // the query's order.
                    return (o1.title == null ? "" : o1.title).compareTo(o2.title == null ? "" : o2.title);
                }
            });
        }
    }


    /**
     * onCreate passes "", so no WHERE clause applies and every contact is read. The SQL order only
     * decides ties left by the sort in loadContacts.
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
                        Contacts.People.DISPLAY_NAME,
                        Contacts.People.LAST_TIME_CONTACTED,
                        Contacts.People.STARRED,
                        Contacts.People.TIMES_CONTACTED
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
        // Each edit refilters the already loaded list in memory without querying the provider
        // again.
        updateSearch();
    }
}
