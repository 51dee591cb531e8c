/*
 * Lists audio files from the device's internal and external media stores, lets the user narrow
 * them by type or by title, and then previews, edits, deletes or assigns a chosen file. Two cursor
 * loaders fill allRingtones once each, and when both have arrived sortRingtones and
 * filterRingtones rebuild displayedRows, the list behind the SimpleAdapter, and updateAdapter
 * refreshes the view. Type buttons, the search field and the sort dialog all feed that same
 * rebuild through applySearchFilter, steered by the shared filterType, myWorkMode and searchMode
 * flags. Launch extras choose between plain browsing, My Work and a pick mode in which a tap sets
 * a ringtone, notification or alarm, or returns the choice to the caller. Previews play in one
 * MediaPlayer, while a ProgressUpdater thread posts the position back to the main thread.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.norranex.audio.mp3.cutter.mp3.cutter.R;
import com.norranex.audio.mp3.cutter.soundfile.DecodedSoundFile;
import com.norranex.audio.mp3.cutter.util.AdHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the raw LoaderCallbacks with two loaders: id 0 queries the internal audio table and
 * id 1 the external one, and onLoadFinished casts each result before handing it on.
 */
@SuppressLint("NewApi")
public class RingdroidSelectActivity
        extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks {
    /**
     * These three fields are static, so their values carry over into the next instance in the same
     * process; onCreate reassigns them from the launch extras, or from the chosen mode, before
     * they are read.
     */
    static boolean myWorkMode;
    /**
     * Tap action outside pick mode: 0 previews the file and 1 opens the editor. When extras exist
     * but lack "itemaction", it becomes 1.
     */
    static int itemAction = 0;
    /**
     * Type code read by filterRingtones: 1 music, 2 ringtones, 3 notifications, 4 alarms; any
     * other value, such as the 5 used for My Work and search, reaches the default branch.
     */
    static int filterType = 1;
    private static final String[] externalColumns = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""
    };
    /**
     * Same columns as externalColumns, but the trailing literal is the internal table URI, so rows
     * from loader 0 build internal content URIs.
     */
    private static final String[] internalColumns = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""
    };
    /**
     * True while the user drags the preview seek bar; the ProgressUpdater skips its updates so it
     * does not fight the drag.
     */
    boolean seeking;
    Handler uiHandler;
    /**
     * The very list given to the SimpleAdapter. It is cleared and refilled in place, not replaced,
     * so the adapter keeps seeing the current rows.
     */
    List<Map<String, Object>> displayedRows = new ArrayList<Map<String, Object>>();
    /**
     * Set when any of the four pick extras is present; it switches taps from preview or edit to
     * assignment, and the row button from the item menu to preview.
     */
    boolean pickMode;
    SimpleDateFormat timeFormat = new SimpleDateFormat(
            "hh:mm:ss", Locale.US);
    /**
     * The adapter item id of the tapped row, which equals its index in displayedRows because the
     * header row is not counted.
     */
    int selectedPosition;
    ListView listView;
    /**
     * Becomes true after the first fill, so later cursor deliveries do not rebuild the list from
     * onCursorLoaded.
     */
    boolean listReady;
    /**
     * The row targeted by the item menu (dialog 888); set by a long press or by the row's more
     * button before the menu is shown.
     */
    Ringtone selectedItem;
    ViewGroup headerView;
    SharedPreferences preferences;
    /**
     * Title shown before the search button replaced it, restored when the clear button leaves
     * search.
     */
    CharSequence titleBeforeSearch;
    /**
     * ORDER BY clause for the loader queries; the in-memory order comes from sortIndex in
     * sortRingtones instead.
     */
    String sortClause = "";
    /**
     * When true the clear icon leaves search entirely; when false, which happens when My Work is
     * launched from extras, it just empties the text and the watcher swaps its icon.
     */
    boolean searchIdle = true;
    /**
     * Index 0 to 3 of the sort choice, stored under "sort2" in the "setting" preferences and read
     * back in onCreate.
     */
    int sortIndex;
    /**
     * Holds rows from both cursors; loadRingtones appends to it and sortRingtones reorders it in
     * place.
     */
    ArrayList<Ringtone> allRingtones = new ArrayList<Ringtone>();
    /**
     * Each flag records that its cursor has been read once; a later delivery from the same loader
     * is kept but not read again.
     */
    boolean internalLoaded;
    boolean externalLoaded;
    int defaultFilter = 1;
    /**
     * The type icon that was selected before the latest type button press; selectedTypeView holds
     * the current one.
     */
    public ImageView previousTypeView;
    public ImageView selectedTypeView;
    Uri pickedUri;
    ProgressUpdater progressUpdater;
    /**
     * Duration of the prepared preview in milliseconds, used to turn the seek bar's 0 to 100 scale
     * into a seek position.
     */
    long durationMs;
    private SimpleAdapter listAdapter;
    private Cursor internalCursor;
    private Cursor externalCursor;
    private Context context;
    /**
     * Set false in onCreate, so onCreateLoader takes the supported-extension branch of its query.
     */
    private boolean allFiles;
    /**
     * True when launched with ACTION_GET_CONTENT; passed to the editor as
     * "was_get_content_intent".
     */
    private boolean getContentMode;
    private MediaPlayer player;
    /**
     * Set by the completion listener; the play button and a released seek bar then restart the
     * file from a reset player.
     */
    private boolean playbackFinished;
    /**
     * Assignment chosen by the pick extras: 1 returns the URI and title, 2 ringtone, 3
     * notification, 4 alarm.
     */
    private int pickAction;
    private boolean playbackStarted;
    private boolean showNotifications;
    private boolean showRingtones;
    private boolean showAlarms;
    private boolean showMyWork;
    /**
     * While true, applySearchFilter reads the search field and ignores the filter passed to it.
     */
    private boolean searchMode;

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        // The result is the cursor produced by the CursorLoader that onCreateLoader returned.
        onCursorLoaded((Loader<Cursor>) loader, (Cursor) result);
    }

    /**
     * Maps the sort index to an ORDER BY clause; titles compare case-insensitively through COLLATE
     * NOCASE. Index 2 gives "duration DESC", and an index outside 0 to 3 returns null, leaving the
     * provider's default order.
     */
    private String getSortClause(int index) {
        String str = null;
        switch (index) {
            case 0:
                str = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";
                break;
            case 1:
                str = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE DESC";
                break;
            case 2:
                str = MediaStore.Audio.Media.DURATION + " DESC";
                break;
            case 3:
                str = MediaStore.Audio.Media.DURATION + " ASC";
                break;
        }
        return str;
    }


    /**
     * Shrinks the previously selected icon with the scaledown animation, held at its end state by
     * fillAfter, restores its default drawable, and then restores the default drawable of the
     * newly chosen view.
     */
    public void animateTypeSelection(ImageView view) {
        if (selectedTypeView != null) {
            Animation anim = AnimationUtils.loadAnimation(RingdroidSelectActivity.this, R.anim.scaledown);
            anim.setFillAfter(true);
            selectedTypeView.startAnimation(anim);
            switch (selectedTypeView.getId()) {
                case R.id.type_mywork:
                    selectedTypeView.setImageResource(R.drawable.cut);
                    break;
                case R.id.type_music:
                    selectedTypeView.setImageResource(R.drawable.music2);
                    break;
                case R.id.type_ringtone:
                    selectedTypeView.setImageResource(R.drawable.phone);
                    break;
                case R.id.type_noti:
                    selectedTypeView.setImageResource(R.drawable.ic_announcement_black_36dp);
                    break;
                case R.id.type_alarm:
                    selectedTypeView.setImageResource(R.drawable.ic_alarm_black_36dp);
                    break;
                default:
                    break;
            }
        }
        resetTypeIcon(view);
    }

    /**
     * Sets the default drawable for each of the five type icons by view id; any other id leaves
     * the view unchanged.
     */
    void resetTypeIcon(ImageView view) {
        switch (view.getId()) {
            case R.id.type_mywork:
                view.setImageResource(R.drawable.cut);
                break;
            case R.id.type_music:
                view.setImageResource(R.drawable.music2);
                break;
            case R.id.type_ringtone:
                view.setImageResource(R.drawable.phone);
                break;
            case R.id.type_noti:
                view.setImageResource(R.drawable.ic_announcement_black_36dp);
                break;
            case R.id.type_alarm:
                view.setImageResource(R.drawable.ic_alarm_black_36dp);
                break;
            default:
                break;
        }
    }


    /**
     * Sets the header title from a string resource.
     */
    void setTitleText(int res) {
        TextView typeName = (TextView) findViewById(R.id.titletext);
        typeName.setText(res);
    }


    /**
     * Hands the context and the bottom container to AdHelper.loadBanner together with the unit id
     * string.
     */
    private void loadBannerAd() {
        RelativeLayout bottomlayout = (RelativeLayout) findViewById(R.id.bottom_ads_view);
        AdHelper.loadBanner(context, bottomlayout, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle instanceState) {
        // Setup runs in this order: preferences and sort, pick mode, storage check, layout, type
        // buttons, search controls, the list, then the two loaders.
        super.onCreate(instanceState);
        context = this;
        preferences = getSharedPreferences("setting", MODE_PRIVATE);
        // The saved sort index is resolved into sortClause before the loaders start, so their
        // first query is already ordered.
        sortIndex = preferences.getInt("sort2", 0);
        sortClause = getSortClause(sortIndex);
        uiHandler = new Handler();
        allFiles = false;
        // The checks run in sequence and each overwrites pickAction, so with both "setring" and
        // "setalarm" present the action ends as 4.
        if (getIntent().getStringExtra("contactid") != null) {
            pickMode = true;
            pickAction = 1;
        }
        if (getIntent().getStringExtra("setring") != null) {
            pickMode = true;
            pickAction = 2;
        }
        if (getIntent().getStringExtra("setnoti") != null) {
            pickMode = true;
            pickAction = 3;
        }
        if (getIntent().getStringExtra("setalarm") != null) {
            pickMode = true;
            pickAction = 4;
        }
        showMyWork = getIntent().getBooleanExtra("showmy", false);
        showRingtones = getIntent().getBooleanExtra("showring", false);
        showNotifications = getIntent().getBooleanExtra("shownoti", false);
        showAlarms = getIntent().getBooleanExtra("showalarm", false);
        // Storage that is read-only, shared or unmounted stops setup before setContentView; only
        // the failure alert shows, and its OK button finishes the activity.
        String sdCardStatus = Environment.getExternalStorageState();
        if (sdCardStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showFailureAlert(getResources().getText(R.string.sdcard_readonly));
            return;
        }
        if (sdCardStatus.equals(Environment.MEDIA_SHARED)) {
            showFailureAlert(getResources().getText(R.string.sdcard_shared));
            return;
        }
        if (!sdCardStatus.equals(Environment.MEDIA_MOUNTED)) {
            showFailureAlert(getResources().getText(R.string.no_sdcard));
            return;
        }
        final Intent intent = getIntent();
        final Bundle b = intent.getExtras();
        // Without extras the static myWorkMode, filterType and itemAction keep their earlier
        // values; My Work from extras also sets searchIdle false so the clear icon just empties
        // the field.
        if (b != null) {
            myWorkMode = b.getBoolean("my", false);
            if (myWorkMode) {
                searchIdle = false;
            }
            filterType = b.getInt("filter", 1);
            itemAction = b.getInt("itemaction", 1);
        }
        // A blank header view is added to the list below; it shifts positions by one, while the
        // adapter ids used by the click listeners still count only data rows.
        headerView = (ViewGroup) View.inflate(this, R.layout.blankhead, null);

        getContentMode = Intent.ACTION_GET_CONTENT.equals(intent.getAction());

        setContentView(R.layout.media_select);
        loadBannerAd();
        // The player strip stays hidden until playRingtone shows it.
        findViewById(R.id.playing_area).setVisibility(View.GONE);
        findViewById(R.id.sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens managed dialog 777, the sort choice built in onCreateDialog.
                showDialog(777);
            }
        });

        listView = (ListView) findViewById(R.id.list);
        EditText searchView = (EditText) findViewById(R.id.search_filter);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null Editable is treated as an empty filter.
                String filterValue = "";
                if (s != null) {
                    filterValue = s.toString();
                }
                // In search mode applySearchFilter reads the field itself, so this argument
                // matters only outside search, where the list resets to the unfiltered type view.
                applySearchFilter(filterValue, filterType);


                // The icon swap happens only in the My Work search started from extras: the search
                // glyph while the field is empty, a close glyph once it has text.
                if (searchIdle == false) {
                    ImageView icon = (ImageView) findViewById(R.id.clearsearch);
                    icon.setImageResource(R.drawable.search6);
                    if (s != null) {
                        if (!"".equals(s.toString())) {
                            icon.setImageResource(R.drawable.ic_close_black_36dp);
                        }
                    }
                }


            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        findViewById(R.id.typearea).setVisibility(View.VISIBLE);


        // Each type button and the search button get a transparent animation first, so they stay
        // invisible until the staggered animations below start.
        hideView(R.id.type_music);
        hideView(R.id.type_ringtone);
        hideView(R.id.type_noti);
        hideView(R.id.type_alarm);
        hideView(R.id.searchbutton);


        // Three setups: My Work launched from extras shows only the search bar; pick mode shows My
        // Work with both the type bar and the search bar; plain browsing starts on music and
        // removes the My Work button.
        if (myWorkMode) {
            findViewById(R.id.typearea).setVisibility(View.INVISIBLE);
            findViewById(R.id.search).setVisibility(View.VISIBLE);
            searchMode = true;
            filterType = 5;
            setTitleText(R.string.mywork);
            ImageView searchicon = (ImageView) findViewById(R.id.clearsearch);
            searchicon.setImageResource(R.drawable.search6);
        } else if (pickMode) {
            // Pick mode starts on the My Work filter (type 5) with the search bar open and a close
            // icon.
            myWorkMode = true;
            searchMode = true;
            selectedTypeView = (ImageView) findViewById(R.id.type_mywork);

            ImageView searchicon = (ImageView) findViewById(R.id.clearsearch);
            searchicon.setImageResource(R.drawable.ic_close_black_36dp);

            resetTypeIcon(selectedTypeView);

            // The offsets stagger the animations 100 ms apart, 300 ms for the first icon to 800 ms
            // for the search button; musicshake keeps its end state on the selected icon.
            startViewAnimation(R.id.type_mywork, R.anim.musicshake, 300);
            startViewAnimation(R.id.type_music, R.anim.shake1, 400);
            filterType = 5;
            startViewAnimation(R.id.type_ringtone, R.anim.shake1, 500);
            startViewAnimation(R.id.type_noti, R.anim.shake1, 600);
            startViewAnimation(R.id.type_alarm, R.anim.shake1, 700);
            startViewAnimation(R.id.searchbutton, R.anim.shake1, 800);
            setTitleText(R.string.mywork);
        } else {
            myWorkMode = false;
            filterType = 1;
            selectedTypeView = (ImageView) findViewById(R.id.type_music);
            resetTypeIcon(selectedTypeView);
            startViewAnimation(R.id.type_music, R.anim.musicshake, 300);
            // Browsing outside My Work removes the My Work button and its padding, so the other
            // icons take up the row.
            findViewById(R.id.type_mywork).setVisibility(View.GONE);
            findViewById(R.id.type_mywork_paddinglayout).setVisibility(View.GONE);
            startViewAnimation(R.id.type_ringtone, R.anim.shake1, 400);
            startViewAnimation(R.id.type_noti, R.anim.shake1, 500);
            startViewAnimation(R.id.type_alarm, R.anim.shake1, 600);
            startViewAnimation(R.id.searchbutton, R.anim.shake1, 700);
            setTitleText(R.string.type_music);
        }

        // Each type button sets its type code, leaves search mode, remembers the outgoing icon in
        // previousTypeView, updates the title and rebuilds the list. My Work also sets myWorkMode,
        // which makes type 5 keep only the app's own files.
        SelectButtons.setupSelectButton(RingdroidSelectActivity.this, findViewById(R.id.type_mywork), R.anim.scaleup, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterType = 5;
                searchMode = false;
                previousTypeView = selectedTypeView;
                myWorkMode = true;
                selectedTypeView = (ImageView) findViewById(R.id.type_mywork);
                setTitleText(R.string.mywork);
                refreshList();
            }
        });

        SelectButtons.setupSelectButton(RingdroidSelectActivity.this, findViewById(R.id.type_music), R.anim.scaleup, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterType = 1;
                searchMode = false;
                previousTypeView = selectedTypeView;
                ImageView iv = (ImageView) findViewById(R.id.type_music);
                myWorkMode = false;
                selectedTypeView = iv;
                setTitleText(R.string.type_music);
                refreshList();
            }
        });
        SelectButtons.setupSelectButton(RingdroidSelectActivity.this, findViewById(R.id.type_ringtone), R.anim.scaleup, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterType = 2;
                searchMode = false;
                previousTypeView = selectedTypeView;
                selectedTypeView = (ImageView) findViewById(R.id.type_ringtone);
                setTitleText(R.string.type_ringtone);
                myWorkMode = false;
                refreshList();
            }
        });
        SelectButtons.setupSelectButton(RingdroidSelectActivity.this, findViewById(R.id.type_noti), R.anim.scaleup, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterType = 3;
                searchMode = false;
                previousTypeView = selectedTypeView;
                selectedTypeView = (ImageView) findViewById(R.id.type_noti);
                setTitleText(R.string.type_notification);
                myWorkMode = false;
                refreshList();
            }
        });
        SelectButtons.setupSelectButton(RingdroidSelectActivity.this, findViewById(R.id.type_alarm), R.anim.scaleup, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterType = 4;
                searchMode = false;
                previousTypeView = selectedTypeView;
                selectedTypeView = (ImageView) findViewById(R.id.type_alarm);
                myWorkMode = false;
                setTitleText(R.string.type_alarm);
                refreshList();
            }
        });


        // The search bar is hidden only in plain browsing; pick mode and My Work keep it visible.
        if (!pickMode && !myWorkMode) {
            findViewById(R.id.search).setVisibility(View.INVISIBLE);
        }


        ImageView searchbtn = (ImageView) findViewById(R.id.searchbutton);
        searchbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.typearea).setVisibility(View.INVISIBLE);
                findViewById(R.id.search).setVisibility(View.VISIBLE);
                EditText editView = (EditText) findViewById(R.id.search_filter);
                // The current title is saved before it is replaced by the search title, so the
                // clear button can restore it.
                titleBeforeSearch = ((TextView) findViewById(R.id.titletext)).getText();
                setTitleText(R.string.search);
                // With searchMode set, refreshList now filters by the field's text; an empty field
                // outside My Work shows no rows until something is typed.
                searchMode = true;
                refreshList();
                // The field is made focusable and focused before the keyboard is requested, since
                // showSoftInput acts on the focused view.
                editView.setFocusable(true);
                editView.setFocusableInTouchMode(true);
                editView.requestFocus();
                InputMethodManager inputMgr = (InputMethodManager)
                        editView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.showSoftInput(editView, 0);
            }
        });

        ImageView clearsearch = (ImageView) findViewById(R.id.clearsearch);
        clearsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchIdle == true) {
                    ((TextView) findViewById(R.id.titletext)).setText(titleBeforeSearch);
                    findViewById(R.id.typearea).setVisibility(View.VISIBLE);
                    findViewById(R.id.search).setVisibility(View.INVISIBLE);
                    EditText editView = (EditText) findViewById(R.id.search_filter);
                    // searchMode is cleared before setText(""), so the text watcher fired by that
                    // call already refreshes without a title filter.
                    searchMode = false;
                    editView.clearFocus();


                    editView.setText("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(findViewById(R.id.search_filter)
                            .getWindowToken(), 0);

                    refreshList();
                } else {
                    //clear text
                    ((EditText) findViewById(R.id.search_filter)).setText("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(findViewById(R.id.search_filter)
                            .getWindowToken(), 0);
                    refreshList();
                }
            }
        });

        try {
            // The keys "title" and "duration" equal the MediaStore TITLE and DURATION column
            // names, which are the keys filterRingtones writes into each row map; "alldata" holds
            // the Ringtone itself.
            listAdapter =
                    new SimpleAdapter(
                            this,
                            displayedRows,
                            R.layout.media_select_row,
                            new String[]{
                                    MediaStore.Audio.Media.TITLE,
                                    MediaStore.Audio.Media.DURATION,
                                    "alldata"
                            },
                            new int[]{
                                    R.id.name,
                                    R.id.duration,
                                    R.id.more
                            });

            // addHeaderView runs before setAdapter, so the ListView wraps the adapter in a
            // HeaderViewListAdapter, which updateAdapter unwraps.
            listView.addHeaderView(headerView);
            listView.setAdapter(listAdapter);
            // Long presses do nothing in pick mode and are always consumed by returning true. On
            // the header the id is -1; the lookup then throws and the catch swallows it.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (pickMode) {
                    } else {
                        try {
                            selectedPosition = (int) id;
                            selectedItem = (Ringtone) ((Map) listAdapter.getItem(selectedPosition)).get("alldata");
                            showDialog(888);
                        } catch (Exception e) {

                        }
                    }
                    return true;
                }
            });
            listView.setItemsCanFocus(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // The id is the index in displayedRows: with the header at position 0, tapping
                    // position 3 gives id 2. The header itself has id -1 and is skipped.
                    selectedPosition = (int) id;
                    if (id >= 0) {
                        Ringtone ringtone = (Ringtone) ((Map) listAdapter.getItem(selectedPosition)).get("alldata");
                        if (pickMode) {
                            // Pick actions: 1 returns the content URI and title to the caller and
                            // finishes; 2 to 4 go through SelectPermissions with finishAfter true.
                            switch (pickAction) {
                                case 1:
                                    Intent intent = new Intent();
                                    intent.putExtra("ringtone_uri", ringtone.contentUri);
                                    intent.putExtra("ringtone_title", ringtone.title);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                    break;
                                case 2:
                                    SelectPermissions.requestRingWriteSettings(RingdroidSelectActivity.this, ringtone, true);
                                    break;
                                case 3:
                                    SelectPermissions.requestNotificationWriteSettings(RingdroidSelectActivity.this, ringtone, true);
                                    break;
                                case 4:
                                    SelectPermissions.requestAlarmWriteSettings(RingdroidSelectActivity.this, ringtone, true);
                                    break;
                                default:
                                    break;
                            }

                        } else {
                            switch (itemAction) {
                                case 0:
                                    playRingtone(ringtone);
                                    break;
                                case 1:
                                    editRingtone(ringtone);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            });
            // Loader 0 reads internal audio and loader 1 external; null args mean no title filter
            // in the query, and results arrive in onLoadFinished.
            internalCursor = null;
            externalCursor = null;

            getLoaderManager().initLoader(0, null, this);
            getLoaderManager().initLoader(1, null, this);
        } catch (SecurityException ex) {
            Log.e("Ringdroid", ex.toString());
        } catch (IllegalArgumentException ex) {
            Log.e("Ringdroid", ex.toString());
        }

        // Binds the title as a CharSequence (keeping a search's highlight span), the duration
        // (formatted from the Long under "duration") and the row's more button (given the
        // Ringtone under "alldata").
        listAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data,
                                        String textRepresentation) {
                boolean result = false;
                if (view.getId() == R.id.name) {
                    ((TextView) view).setText((CharSequence) data);
                    result = true;
                } else if (view.getId() == R.id.duration) {
                    TextView txt = (TextView) view;
                    txt.setText(formatTime((Long) data));
                    result = true;
                } else if (view.getId() == R.id.more && data instanceof Ringtone) {
                    final Ringtone ringtone = (Ringtone) data;
                    if (pickMode) {
                        ((ImageView) view).setBackgroundResource(R.drawable.play_right);
                    }
                    view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (pickMode) {
                                playRingtone(ringtone);
                            } else {
                                selectedItem = ringtone;
                                Log.d("aaa", "click");
                                showDialog(888);
                            }
                        }
                    });
                    result = true;
                }
                return result;
            }
        });


    }

    /**
     * Rebuilds the list for the current type; in search mode the field's text still applies.
     */
    void refreshList() {
        applySearchFilter("", filterType);
    }


    /**
     * Both write-settings handlers show the same error dialog message.
     */
    void showWriteSettingsPermissionDenied() {
        RingtoneHelper.showErrorDialog(RingdroidSelectActivity.this, R.string.missingewritesettingpermission);
    }

    void showWriteSettingsPermissionRetry() {
        RingtoneHelper.showErrorDialog(RingdroidSelectActivity.this, R.string.missingewritesettingpermission);
    }

    /**
     * The OK result is set before the ringtone is changed; with finishAfter the activity closes
     * with that result, otherwise it stays open and shows a toast.
     */
    void setAsRingtone(Ringtone ringtone, boolean finishAfter) {
        setResult(RESULT_OK, new Intent());
        RingtoneHelper.setRingtone(this, ringtone);
        if (!finishAfter) {
            Toast.makeText(this, R.string.setringsucc, Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    /**
     * Same flow as setAsRingtone, but for the notification sound and with its own success toast.
     */
    void setAsNotification(Ringtone ringtone, boolean finishAfter) {
        setResult(RESULT_OK, new Intent());
        RingtoneHelper.setNotification(this, ringtone);
        if (!finishAfter) {
            Toast.makeText(this, R.string.setnotisucc, Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    /**
     * Same as the other setters except that staying open shows RingtoneHelper's alarm tip instead
     * of a toast.
     */
    void setAsAlarm(Ringtone ringtone, boolean finishAfter) {
        setResult(RESULT_OK, new Intent());
        RingtoneHelper.setAlarm(this, ringtone);
        if (finishAfter) {
            setResult(RESULT_OK);
            finish();
        } else {
            RingtoneHelper.showAlarmTip(RingdroidSelectActivity.this);
        }
    }

    // A fully transparent animation keeps the view hidden until its own animation starts.
    void hideView(int id) {
        AlphaAnimation hideview = new AlphaAnimation(0f, 0f);
        hideview.setDuration(1);
        findViewById(id).startAnimation(hideview);

    }

    /**
     * Loads an animation and delays its start by the given offset; only musicshake is held at its
     * end state, which keeps the selected icon in its final pose.
     */
    void startViewAnimation(int id, int animid, int startOffsetMillis) {
        Animation animation = AnimationUtils.loadAnimation(RingdroidSelectActivity.this, animid);
        animation.setStartOffset(startOffsetMillis);
        if (animid == R.anim.musicshake) {
            animation.setFillAfter(true);
        }
        findViewById(id).startAnimation(animation);
    }

    /**
     * Starts a preview: it releases any earlier player, shows the player strip, wires the stop
     * button and seek bar to this file, then prepares a new player asynchronously and starts it
     * when ready.
     */
    private void playRingtone(final Ringtone audioFile) {
        playbackStarted = true;
        playbackFinished = false;
        // A previous player is stopped and released first, so no more than one preview is held at
        // a time.
        if (player != null) {
            try {
                player.stop();
                player.release();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final ViewGroup playingArea = (ViewGroup) findViewById(R.id.playing_area);
        playingArea.setVisibility(View.VISIBLE);

        final TextView titleText = (TextView) playingArea.findViewById(R.id.playing_title);
        final TextView timeText = (TextView) playingArea.findViewById(R.id.playing_time);
        final SeekBar bar = (SeekBar) playingArea.findViewById(R.id.playing_bar);
        final ImageView play = (ImageView) playingArea.findViewById(R.id.playing_play);

        play.setImageResource(R.drawable.stop);
        final File file = new File(audioFile.path.replaceFirst("file://", "").replaceAll("%20", " "));

        play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("aaa", "click");
                try {
                    // While playing, the button ends the preview, stops the progress thread and
                    // hides the strip; after completion it resets and restarts the file with a
                    // blocking prepare.
                    if (player.isPlaying()) {
                        player.stop();
                        player.release();
                        progressUpdater.stopped = true;
                        playingArea.setVisibility(View.GONE);
                    } else {
                        if (playbackFinished) {
                            playbackFinished = false;
                            play.setImageResource(R.drawable.stop);
                            bar.setProgress(0);
                            timeText.setText("00:00");
                            player.reset();
                            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            player.setDataSource(file.getAbsolutePath());
                            player.prepare();
                            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                }
                            });
                            Log.d("aaa", "playerstart");
                            Thread.dumpStack();
                            player.start();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                } catch (Error error) {
                    error.printStackTrace();
                }
            }

        });

        titleText.setText(audioFile.title);
        timeText.setText("00:00");

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only drags by the user update the label: with a duration of 200000 ms and
                    // progress 25 it shows formatTime(50000), "00:50".
                    timeText.setText(formatTime(audioFile.duration * progress / 100));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // Clearing seeking lets the ProgressUpdater resume updating the bar and time.
                seeking = false;
                try {
                    if (player != null) {
                        if (player.isPlaying()) {
                            // A playing preview jumps to the chosen percentage, for example 25
                            // percent of 200000 ms is 50000 ms.
                            player.seekTo((int) (durationMs * bar.getProgress() / 100));
                        } else {
                            // A stopped or finished preview is reset and prepared again;
                            // onPrepared then seeks to the chosen point before starting.
                            playbackFinished = false;
                            play.setImageResource(R.drawable.stop);
                            player.reset();
                            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            player.setDataSource(file.getAbsolutePath());
                            player.prepareAsync();
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    try {
                                        mp.stop();
                                    } catch (Exception e) {

                                    } catch (Error error) {

                                    }
                                    playbackFinished = true;
                                    play.setImageResource(R.drawable.play);
                                    seekBar.setProgress(100);
                                }
                            });

                            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    player.seekTo((int) (durationMs * bar.getProgress() / 100));
                                    Log.d("aaa", "playerstart");
                                    Thread.dumpStack();
                                    player.start();
                                }
                            });


                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error error) {
                    error.printStackTrace();
                }
            }
        });

        // A fresh player is created for each preview; the listeners below refer to this field.
        player = new MediaPlayer();

        // On completion the play icon returns and the bar is pinned at 100, with playbackFinished
        // telling the button to restart from the beginning.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    mp.stop();
                } catch (Exception e) {

                } catch (Error error) {

                }
                playbackFinished = true;
                play.setImageResource(R.drawable.play);
                bar.setProgress(100);
            }
        });
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(file.getAbsolutePath());
            // Preparation runs asynchronously; playback and the progress thread start in
            // onPrepared, not here.
            player.prepareAsync();
            player.setLooping(false);
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    Log.d("aaa", "info" + what + "  " + extra);
                    return false;
                }
            });

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        Log.d("aaa", "playerstart");
                        Thread.dumpStack();
                        player.start();
                        // Any earlier progress thread is stopped before a new one starts, so one
                        // thread at most updates the strip.
                        if (progressUpdater != null) progressUpdater.stopped = true;
                        // durationMs is taken from the prepared player, the value the seek
                        // handlers use for their position math.
                        durationMs = player.getDuration();
                        progressUpdater = new ProgressUpdater(player.getDuration(), timeText, bar);
                        progressUpdater.start();
                    } catch (Exception e) {

                    }

                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }


    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == 777) {
            final CharSequence[] items = {getResources().getText(R.string.nameaz),
                    getResources().getText(R.string.nameza),
                    getResources().getText(R.string.len_short_long),
                    getResources().getText(R.string.len_long_short)
            };
            final long[] sortValues = {
                    0,
                    1,
                    2,
                    3
            };
            // The single-choice list opens with the current sortIndex checked.
            dialog = new AlertDialog.Builder(this).setTitle(R.string.sort).setSingleChoiceItems(items, sortIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only indices 0 to 3 are accepted; a valid choice is saved, applied and
                    // dismissed in one step.
                    if (which >= 0 && which <= items.length - 1) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("sort2", which);
                        sortIndex = which;
                        sortClause = getSortClause(sortIndex);
                        editor.commit();
                        dialog.dismiss();
                        // The list is re-sorted in memory through sortRingtones; the new
                        // sortClause affects only loader queries made later.
                        applySearchFilter(null, filterType);
                        try {
                            // Spins the sort icon once, 0 to 360 degrees about its centre, over
                            // 600 ms with deceleration.
                            Animation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            anim.setDuration(600L);
                            anim.setInterpolator(new DecelerateInterpolator());

                            findViewById(R.id.sort).startAnimation(anim);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }).create();
            dialog.getWindow().setWindowAnimations(R.style.mystyle);

        } else if (id == 888) {

            // Menu labels in the order the click switch below handles them, 0 cut to 7 delete.
            String[] items = {
                    (String) getResources().getText(R.string.cut),
                    (String) getResources().getText(R.string.play),
                    (String) getResources().getText(R.string.setasring),
                    (String) getResources().getText(R.string.setasnoti),
                    (String) getResources().getText(R.string.setasalarm),
                    (String) getResources().getText(R.string.assigntocontact),
                    (String) getResources().getText(R.string.info),
                    (String) getResources().getText(R.string.delete)
            };
            AlertDialog.Builder builder1 = new AlertDialog.Builder(RingdroidSelectActivity.this);
            List<Map<String, Object>> menuRows = new ArrayList<Map<String, Object>>();
            int resImg[] = {
                    R.drawable.cut,
                    R.drawable.play,
                    R.drawable.phone,
                    R.drawable.ic_announcement_black_36dp,
                    R.drawable.ic_alarm_black_36dp,
                    R.drawable.contact,
                    R.drawable.info,
                    R.drawable.delete
            };
            // Both arrays hold eight entries, so the modulo leaves i unchanged and row i pairs
            // label i with icon i.
            for (int i = 0; i < 8; i++) {
                Map<String, Object> map = new HashMap<>();
                map.put("image", resImg[i % resImg.length]);
                map.put("title", items[i % items.length]);
                menuRows.add(map);
            }
            SimpleAdapter menuAdapter = new SimpleAdapter(RingdroidSelectActivity.this, menuRows, R.layout.listitem, new String[]{"title", "image"}, new int[]{R.id.title, R.id.image});
            builder1.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Each index maps to one action on selectedItem: edit, preview, set ringtone,
                    // notification or alarm with finishAfter false, assign to a contact, show
                    // info, or confirm delete.
                    switch (which) {
                        case 0:
                            editRingtone(selectedItem);
                            break;
                        case 1:
                            playRingtone(selectedItem);
                            break;
                        case 2:
                            SelectPermissions.requestRingWriteSettings(RingdroidSelectActivity.this, selectedItem, false);
                            Log.d("aaa", "uri=" + pickedUri);

                            break;
                        case 3:
                            SelectPermissions.requestNotificationWriteSettings(RingdroidSelectActivity.this, selectedItem, false);
                            Log.d("aaa", "uri=" + pickedUri);

                            break;
                        case 4:
                            SelectPermissions.requestAlarmWriteSettings(RingdroidSelectActivity.this, selectedItem, false);
                            Log.d("aaa", "uri=" + pickedUri);

                            break;
                        case 5:
                            SelectPermissions.requestContacts(RingdroidSelectActivity.this, selectedItem);
                            break;
                        case 6:
                            showInfoDialog(selectedItem);

                            break;
                        case 7:
                            confirmDelete(selectedItem);
                            break;
                    }
                }
            });
            dialog = builder1.create();
            dialog.getWindow().setWindowAnimations(R.style.mystyle);
        } else if (id == 999) {
            dialog = null;
        } else dialog = super.onCreateDialog(id);
        return dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request results go to the superclass first, then to SelectPermissions for the contacts
        // flow.
        SelectPermissions.onContactsPermissionResult(RingdroidSelectActivity.this, requestCode, grantResults);

    }

    /**
     * Builds a title-less info dialog. File path, size and extension appear only when the file
     * exists; title, artist, album and length come from the Ringtone fields.
     */
    private void showInfoDialog(final Ringtone ringtone) {
        final Dialog infoDialog = new Dialog(this, R.style.myBackgroundStyle);
        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View infoLayout = LayoutInflater.from(getApplication()).inflate(R.layout.ringtonginfo, null);
        infoLayout.setBackgroundColor(-2);
        infoLayout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                infoDialog.dismiss();
            }
        });
        String fileName = ringtone.path.replaceFirst("file://", "").replaceAll("%20", " ");
        File file = new File(fileName);
        TextView txtView;
        if (file.exists()) {
            txtView = (TextView) infoLayout.findViewById(R.id.ringtong_info_file_path);
            txtView.setText(fileName);
            txtView = (TextView) infoLayout.findViewById(R.id.ringtong_info_file_size);
            txtView.setText(Formatter.formatFileSize(this, file.length()));

            // The extension is the last dot-separated part of the lowercased name: "My.Song.MP3"
            // gives "mp3". A name with no dot leaves the type field as the layout has it.
            String[] split = file.getName().toLowerCase().split("\\.");
            if (split.length >= 2) {
                txtView = (TextView) infoLayout.findViewById(R.id.ringtong_info_file_type);
                txtView.setText(split[split.length - 1]);
            }
        }
        txtView = (TextView) infoLayout.findViewById(R.id.ringtone_info_name);
        txtView.setText(ringtone.title);
        txtView = (TextView) infoLayout.findViewById(R.id.ringtone_info_artist);
        txtView.setText(ringtone.artist);
        txtView = (TextView) infoLayout.findViewById(R.id.ringtone_info_album);
        txtView.setText(ringtone.album);

        txtView = (TextView) infoLayout.findViewById(R.id.ringtong_info_music_length);
        txtView.setText(formatTime(ringtone.duration));
        infoDialog.setContentView(infoLayout);
        infoDialog.setCancelable(true);
        infoDialog.show();
    }


    /**
     * Opens ChooseContactActivity with the file's content URI as data, under request code 1.
     */
    void assignToContact(Ringtone ringtone) {

        Intent intent = new Intent();
        intent.setData(Uri.parse(ringtone.contentUri));
        intent.setClassName(getPackageName(), ChooseContactActivity.class.getName());
        this.startActivityForResult(intent, 1);
    }

    void showContactsPermissionDenied() {
        RingtoneHelper.showErrorDialog(RingdroidSelectActivity.this, R.string.missingcontactspermission);
    }

    /**
     * Unlike the denied case, this shows the message through the helper that also offers the
     * settings screen.
     */
    void showContactsPermissionRationale() {
        RingtoneHelper.showErrorWithSettings(RingdroidSelectActivity.this, R.string.missingcontactspermission);
    }

    /**
     * Builds hh:mm:ss from milliseconds, padding each part by prefixing "0" and keeping the last
     * two characters. 3723000 ms gives "01:02:03"; 65000 ms gives "00:01:05", shortened below to
     * "01:05".
     */
    String formatTime(long totalMillis) {
        System.out.println("time=" + totalMillis);
        long hours = totalMillis / 3600000;
        String strHour = "0" + hours;
        System.out.println("hour=" + strHour);
        strHour = strHour.substring(strHour.length() - 2, strHour.length());
        System.out.println("hour2=" + strHour);
        totalMillis -= hours * 3600000;
        long minutes = totalMillis / 60000;
        String strMinute = "0" + minutes;
        System.out.println("minue=" + strMinute);
        strMinute = strMinute.substring(strMinute.length() - 2, strMinute.length());
        System.out.println("minue2=" + strMinute);
        totalMillis -= minutes * 60000;
        long seconds = totalMillis / 1000;
        String strSec = "0" + seconds;
        System.out.println("sec=" + strSec);
        strSec = strSec.substring(strSec.length() - 2, strSec.length());
        System.out.println("sec2=" + strSec);
        String timeCount = strHour + ":" + strMinute + ":" + strSec;
        System.out.println("timeCount=" + timeCount);
        // A zero hour part is dropped, leaving mm:ss.
        if (timeCount.startsWith("00:")) {
            timeCount = timeCount.substring(3);
        }
        // Anything under one second, such as 400 ms, would read "00:00", so it is shown as
        // "00:01".
        if (timeCount.trim().equals("00:00")) {
            timeCount = "00:01";
        }
        return timeCount;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request or result code, is forwarded to SelectPermissions
        // with the request code alone.
        SelectPermissions.onWriteSettingsResult(this, requestCode);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items 4 and 5 are consumed without action, 6 calls the empty handleNoAction, 7 opens the
        // contact chooser, and any other id goes to the superclass.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 4:
                break;
            case 5:
                break;
            case 6:
                handleNoAction();
                break;
            case 7:
                return chooseContact(item);
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void handleNoAction() {

    }

    /**
     * Finds the literal URI column added by the projections. Internal is tried before external,
     * each first by its plain and then by its quoted name; -1 is returned when none is present.
     */
    private int getDataColumnIndex(Cursor c) {
        int columnIndex = -1;
        for (String uri : Arrays.asList(
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
            columnIndex = c.getColumnIndex(uri);
            if (columnIndex >= 0) {
                return columnIndex;
            }
            columnIndex = c.getColumnIndex("\"" + uri + "\"");
            if (columnIndex >= 0) {
                return columnIndex;
            }
        }
        return columnIndex;
    }

    private Uri createNullUri() {
        return null;
    }

    /**
     * Starts ChooseContactActivity by class name with ACTION_EDIT and no data, under request code
     * 2; a failure to launch is logged.
     */
    private boolean chooseContact(MenuItem item) {
        // Launch picker to choose the contact
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, createNullUri());
            intent.setClassName(this.getPackageName(), "com.norranex.audio.mp3.cutter.ringdroid.ChooseContactActivity");
            startActivityForResult(intent, 2);
        } catch (Exception e) {
            Log.e("Ringdroid", "Couldn't open Choose Contact window");
        }
        return true;
    }

    /**
     * Asks for confirmation titled with the file's name; OK deletes it, Cancel or back just closes
     * the dialog.
     */
    private void confirmDelete(final Ringtone ringtone) {
        Log.d("aaa", "del" + ringtone.contentUri);
        new AlertDialog.Builder(this)
                .setTitle(ringtone.title)
                .setMessage(R.string.confirm_delete_ringdroid)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                deleteRingtone(ringtone);
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .setCancelable(true)
                .show().getWindow().setWindowAnimations(R.style.mystyle);
    }

    private void deleteRingtone(Ringtone ringtone) {
        File f = new File(ringtone.path);
        boolean success = f.delete();
        // The media store row is removed only when the file itself was deleted; otherwise the
        // lists stay and a toast reports failure.
        if (success) {
            String cUri = ringtone.contentUri;
            Log.d("aaa", "del" + cUri);
            getContentResolver().delete(Uri.parse(cUri), null, null);
            // Removal from both lists relies on Ringtone.equals comparing all fields.
            allRingtones.remove(ringtone);
            for (Map<String, Object> row : displayedRows) {
                if (ringtone.equals(row.get("alldata"))) {
                    // The loop breaks right after removing, since continuing a for-each over a
                    // list just changed would throw ConcurrentModificationException.
                    displayedRows.remove(row);
                    listAdapter.notifyDataSetChanged();
                    break;
                }
            }
        } else
            Toast.makeText(this, R.string.delete_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Releasing in onStop stops playback and frees the player while the activity is not visible.
     * Its progress updater ends with it; the next preview starts a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progressUpdater != null) {
            progressUpdater.stopped = true;
        }
        if (player != null) {
            try {
                player.stop();
                player.release();
                player = null;

            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // Show an error message and finish the activity.
    private void showFailureAlert(CharSequence message) {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.alert_title_failure))
                .setMessage(message)
                .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    private void editRingtone(Ringtone ringtone) {
        // The editor receives the file path and title; getContentMode goes with them.
        startEditor(ringtone.title, ringtone.path);
    }

    private void startEditor(String title, String data) {
        try {
            // The path is parsed as the intent's data URI and the editor is started for a result
            // under request code 1; a failure to launch is logged.
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(data));
            intent.putExtra("was_get_content_intent", getContentMode);
            intent.putExtra("title", title);
            intent.setClassName(this.getPackageName(), RingdroidEditActivity.class.getName());
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri;
        String[] projection;
        switch (id) {
            case 0: // internal
                baseUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                projection = internalColumns;
                break;
            case 1: // external
                baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                projection = externalColumns;
                break;
            default:
                return null;
        }
        String selection;
        ArrayList<String> selectionArgs = new ArrayList<String>();
        if (allFiles) {
            selection =
                    "(" + MediaStore.Audio.Media.DATA + " LIKE ?)";
            selectionArgs.add("%");
        } else {
            // With extensions mp3 and wav this builds "(((_data LIKE ?) OR (_data LIKE ?))) AND
            // (_data NOT LIKE ?)" with arguments "%.mp3", "%.wav" and "%espeak-data/scratch%";
            // arguments are added in the same order as the placeholders.
            String[] extensions = DecodedSoundFile.getSupportedExtensions();
            String likeString = "(";
            for (String extension : extensions) {
                selectionArgs.add("%." + extension);

                if (likeString.length() > 1) {
                    likeString += " OR ";
                }
                likeString += "(" + MediaStore.Audio.Media.DATA + " LIKE ?)";
            }
            selection = "(" + likeString + ")) AND (";
            selection += MediaStore.Audio.Media.DATA + " NOT LIKE ?)";
            // Paths containing espeak-data/scratch are left out of the results.
            selectionArgs.add("%espeak-data/scratch%");
        }

        // Filter on user input, if available
        String filter = args != null ? args.getString("filter") : null;
        if (filter != null && filter.length() > 0) {
            // The title match is wrapped in % on both sides, so "bell" becomes "%bell%" and
            // matches anywhere in the title.
            filter = "%" + filter + "%";
            selection =
                    "(" + selection + " AND "
                            + "(" + MediaStore.Audio.Media.TITLE + " LIKE ?))";
            selectionArgs.add(filter);
        }


        return new CursorLoader(
                this,
                baseUri,
                projection,
                selection,
                selectionArgs.toArray(new String[selectionArgs.size()]),
                sortClause);
    }


    /**
     * Rebuilds displayedRows from the given list: sorts allRingtones, keeps rows whose title
     * contains the filter case-insensitively and whose flags match the type code, and returns
     * displayedRows itself.
     */
    List<?
            extends Map<String, ?>> filterRingtones(ArrayList<Ringtone> ringtones, int sortIndex, String filter, boolean myWork, int type_filter) {

        displayedRows.clear();
        // updateAdapter passes allRingtones itself, so sorting it here sets the order the loop
        // below reads.
        sortRingtones(sortIndex, filter);
        for (Ringtone ringtone : ringtones) {
            boolean matchedFilter = false;
            boolean matchedType = false;
            // A null or blank filter keeps every row; otherwise a null title never matches.
            if (filter == null
                    || filter.trim().equals("")
                    || (ringtone.title != null && ringtone.title.toLowerCase().contains(filter.toLowerCase()))) {
                matchedFilter = true;
            }
            if (matchedFilter) {
                Map<String, Object> map = new HashMap<String, Object>();
                // The first match is highlighted in the primary colour: for "Morning Bell" and
                // "bell" the span covers characters 8 to 12.
                if (filter != null && !filter.trim().equals("") && ringtone.title != null) {
                    int startindex = ringtone.title.toLowerCase().indexOf(filter.toLowerCase());
                    SpannableString ss = new SpannableString(ringtone.title);
                    ss.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.primary)), startindex, startindex + filter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    map.put("title", ss);
                } else {
                    map.put("title", ringtone.title);
                }
                map.put("artist", ringtone.artist);
                map.put("duration", ringtone.duration);
                map.put("data", ringtone.path);
                map.put("alldata", ringtone);

                map.put("is_music", ringtone.isMusic);
                map.put("is_ringtone", ringtone.isRingtone);
                map.put("is_notification", ringtone.isNotification);
                map.put("is_alarm", ringtone.isAlarm);


                // Type codes 1 to 4 keep rows whose matching media flag is set; a row with several
                // flags can appear under several types.
                switch (type_filter) {
                    case 1:
                        if (ringtone.isMusic) {
                            matchedType = true;
                        }
                        break;
                    case 2:
                        if (ringtone.isRingtone) {
                            matchedType = true;
                        }
                        break;
                    case 3:
                        if (ringtone.isNotification) {
                            matchedType = true;
                        }
                        break;
                    case 4:
                        if (ringtone.isAlarm) {
                            matchedType = true;
                        }
                        break;
                    default:
                        // In the default case, while myWork is true only rows whose artist equals
                        // R.string.artist_name match; otherwise every row matches.
                        if (myWork && !getString(R.string.artist_name).equals(ringtone.artist)) {
                        } else {
                            matchedType = true;
                        }
                        break;
                }


                if (matchedType) {
                    displayedRows.add(map);
                }
            }
        }
        return displayedRows;
    }

    /**
     * Sorts allRingtones in place. With a filter, titles where the match begins earlier come
     * first, and because Collections.sort is stable, ties keep their previous order. Without a
     * filter, sortIndex picks the order.
     */
    void sortRingtones(int sortIndex, final String filter) {
        if (filter != null && !filter.trim().equals("")) {
            Collections.sort(allRingtones, new Comparator<Ringtone>() {
                @Override
                public int compare(Ringtone o1, Ringtone o2) {
                    if (o1 != null && o2 != null) {
                        if (o1.title == null) {
                            return -1;
                        }
                        if (o2.title == null) {
                            return 1;
                        }
                        // The difference of match positions decides: "Bell Tower" (0) sorts before
                        // "Morning Bell" (8).
                        return o1.title.toLowerCase().indexOf(filter.toLowerCase()) - o2.title.toLowerCase().indexOf(filter.toLowerCase());
                    } else {
                        return 0;
                    }

                }
            });
        } else {
            // 0 is title A to Z and 1 is title Z to A, both ignoring case; null titles go first in
            // 0 and last in 1. 2 is longest first, 3 shortest first.
            switch (sortIndex) {
                case 0:
                    Collections.sort(allRingtones, new Comparator<Ringtone>() {
                        @Override
                        public int compare(Ringtone o1, Ringtone o2) {
                            if (o1 != null && o2 != null) {
                                if (o1.title == null) {
                                    return -1;
                                }
                                if (o2.title == null) {
                                    return 1;
                                }

                                return o1.title.toLowerCase().compareTo(o2.title.toLowerCase());
                            } else {
                                return 0;
                            }

                        }
                    });
                    break;
                case 1:
                    Collections.sort(allRingtones, new Comparator<Ringtone>() {
                        @Override
                        public int compare(Ringtone o1, Ringtone o2) {
                            if (o1 != null && o2 != null) {
                                if (o1.title == null) {
                                    return 1;
                                }
                                if (o2.title == null) {
                                    return -1;
                                }
                                return o2.title.toLowerCase().compareTo(o1.title.toLowerCase());
                            } else {
                                return 0;
                            }

                        }
                    });
                    break;

                case 2:
                    Collections.sort(allRingtones, new Comparator<Ringtone>() {
                        @Override
                        public int compare(Ringtone o1, Ringtone o2) {
                            if (o1 != null && o2 != null) {
                                // Negating the difference puts longer files first: 30000 against
                                // 90000 gives 60000, so the shorter one sorts after.
                                return (int) -(o1.duration - o2.duration);
                            } else {
                                return 0;
                            }

                        }
                    });
                    break;

                case 3:
                    Collections.sort(allRingtones, new Comparator<Ringtone>() {
                        @Override
                        public int compare(Ringtone o1, Ringtone o2) {
                            if (o1 != null && o2 != null) {
                                return (int) (o1.duration - o2.duration);
                            } else {
                                return 0;
                            }

                        }
                    });
                    break;
            }
        }
    }


    /**
     * Appends one Ringtone per cursor row to allRingtones; a null cursor adds nothing. The four
     * media flags are true when their column is non-zero.
     */
    void loadRingtones(Cursor cursor) {


        if (cursor != null) {
            synchronized (allRingtones) {
                // A retained loader delivers its already-read cursor again after a rotation, so
                // reading starts over from before the first row.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    Ringtone ringtone = new Ringtone();
                    ringtone.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    ringtone.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    ringtone.album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    ringtone.duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    ringtone.path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                    int intMusic = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC));
                    if (intMusic != 0) {
                        ringtone.isMusic = true;
                    }

                    int intRingtone = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE));
                    if (intRingtone != 0) {
                        ringtone.isRingtone = true;
                    }
                    int intNoti = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION));
                    if (intNoti != 0) {
                        ringtone.isNotification = true;
                    }
                    int intAlarm = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM));
                    if (intAlarm != 0) {
                        ringtone.isAlarm = true;
                    }


                    ringtone.contentUri = cursor.getString(getDataColumnIndex(cursor)) + "/" +
                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    allRingtones.add(ringtone);
                }
            }
        }

    }

    /**
     * Stores each loader's cursor and reads it once. The list is built only after both loaders
     * have delivered, and only the first time both are present.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 0: // internal
                internalCursor = cursor;
                if (!internalLoaded) {
                    loadRingtones(internalCursor);

                }
                internalLoaded = true;

                break;
            case 1: // external
                externalCursor = cursor;
                if (!externalLoaded) {
                    loadRingtones(externalCursor);
                }
                externalLoaded = true;

                break;
            default:
                return;
        }
        if (internalLoaded && externalLoaded) {
            if (!listReady) {
                updateAdapter(null, filterType);
                listReady = true;
            }
        }

    }

    void updateAdapter(String filter, int type_filter) {
        // Rebuilds the rows with the current sortIndex and myWorkMode, then notifies the adapter
        // wrapped by the header adapter so the list redraws.
        Log.d("TEST", "type_filter-->" + type_filter);
        List<? extends Map<String, ?>> data = filterRingtones(allRingtones, sortIndex, filter, myWorkMode, type_filter);
        if (data != null) {
            Log.d("TEST", "data-->" + data.size());
        } else {
            Log.d("TEST", "data null-->");
        }
        ((SimpleAdapter) (((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter())).notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * In search mode the text comes from the field rather than the filter argument, and outside
     * pick mode the type is forced to 5 so every type is searched. Outside search the list is
     * shown for the given type with no title filter.
     */
    private void applySearchFilter(String filter, int type_filter) {
        if (searchMode) {
            AppCompatEditText filterText = (AppCompatEditText) findViewById(R.id.search_filter);
            String word;
            Editable text = filterText.getEditableText();
            if (text == null || "".equals(text.toString().trim())) {
                // An empty query outside My Work uses a placeholder word that normally matches no title.
                if (myWorkMode) {
                    word = "";
                } else {
                    word = "anemptysearchword";
                }
            } else {
                word = text.toString();
            }
            if (!pickMode) {
                type_filter = 5;
            }
            updateAdapter(word, type_filter);
        } else {
            updateAdapter("", type_filter);
        }
    }


    /**
     * Polls the player every 200 ms and posts view updates through uiHandler, since views may only
     * change on the main thread. It runs until stopped is set, which happens when the next track
     * is prepared, when the preview is stopped and when the activity stops.
     */
    class ProgressUpdater extends Thread {
        long duration;
        TextView timeView;
        volatile boolean stopped;
        SeekBar progressBar;

        public ProgressUpdater(long duration, TextView timeView, SeekBar progressBar) {
            this.duration = duration;
            this.timeView = timeView;
            this.progressBar = progressBar;
        }


        @Override
        public void run() {
            // Loops until stopped, sleeping 200 ms per pass, and posts an update only while the
            // player is playing.
            super.run();
            while (true) {
                if (stopped) break;
                try {
                    if (player != null && player.isPlaying()) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!seeking) {
                                        long t = player.getCurrentPosition();
                                        timeView.setText(formatTime(t));
                                        Log.d("aaa", "t=" + t);
                                        if (duration != 0) {
                                            // Progress is a percentage of the duration: 30000 ms
                                            // into 120000 ms sets the bar to 25. A zero duration
                                            // leaves the bar alone.
                                            progressBar.setProgress((int) (t * 100 / duration));
                                        }
                                    }

                                } catch (Exception e) {

                                } catch (Error error) {

                                }
                            }
                        });

                    }
                } catch (Exception e) {

                } catch (Error error) {

                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One audio row from either media table. path holds the DATA column and contentUri the table
     * URI joined with _ID; the four flags come from the IS_ columns.
     */
    static class Ringtone {
        String title;
        String artist;
        String album;
        long duration;
        String path;
        String contentUri;
        boolean isMusic;
        boolean isRingtone;
        boolean isNotification;
        boolean isAlarm;

        @Override
        public String toString() {
            return "Ringtone{" +
                    "title='" + title + '\'' +
                    ", artist='" + artist + '\'' +
                    ", duration=" + duration +
                    ", data='" + path + '\'' +
                    ", contengURI='" + contentUri + '\'' +
                    ", isMusic=" + isMusic +
                    ", isRingTone=" + isRingtone +
                    ", isNoti=" + isNotification +
                    ", isAlarm=" + isAlarm +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Ringtone ringtone = (Ringtone) o;

            if (duration != ringtone.duration) return false;
            if (isMusic != ringtone.isMusic) return false;
            if (isRingtone != ringtone.isRingtone) return false;
            if (isNotification != ringtone.isNotification) return false;
            if (isAlarm != ringtone.isAlarm) return false;
            if (title != null ? !title.equals(ringtone.title) : ringtone.title != null) return false;
            if (artist != null ? !artist.equals(ringtone.artist) : ringtone.artist != null)
                return false;
            if (album != null ? !album.equals(ringtone.album) : ringtone.album != null) return false;
            if (path != null ? !path.equals(ringtone.path) : ringtone.path != null) return false;
            return contentUri != null ? contentUri.equals(ringtone.contentUri) : ringtone.contentUri == null;

        }

        @Override
        public int hashCode() {
            int result = title != null ? title.hashCode() : 0;
            result = 31 * result + (artist != null ? artist.hashCode() : 0);
            result = 31 * result + (album != null ? album.hashCode() : 0);
            result = 31 * result + (int) (duration ^ (duration >>> 32));
            result = 31 * result + (path != null ? path.hashCode() : 0);
            result = 31 * result + (contentUri != null ? contentUri.hashCode() : 0);
            result = 31 * result + (isMusic ? 1 : 0);
            result = 31 * result + (isRingtone ? 1 : 0);
            result = 31 * result + (isNotification ? 1 : 0);
            result = 31 * result + (isAlarm ? 1 : 0);
            return result;
        }
    }
}
