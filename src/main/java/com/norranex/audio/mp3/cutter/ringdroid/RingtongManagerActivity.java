/*
 * Shows the device's current default ringtone and notification sound titles, with buttons that
 * open RingdroidSelectActivity to choose each kind of sound, a contacts-ringtone screen behind a
 * contacts permission check, and an inline preview player. Titles and play-button visibility are
 * filled in onCreate and filled again in onResume, so a choice made on the picker shows on return.
 * A play button builds a Ringtone from the shown title and a resolved file path and hands it to
 * showPlayingArea, which owns the single MediaPlayer. A PlaybackProgressThread polls that player
 * and posts time and seek-bar updates through the shared Handler, while the tracking, duration and
 * completed fields let the listeners coordinate. onStop tears both down.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norranex.audio.mp3.cutter.mp3.cutter.R;
import com.norranex.audio.mp3.cutter.util.AdHelper;

import java.io.File;
import java.io.IOException;

public class RingtongManagerActivity extends AppCompatActivity {

    private int overlayColor = Color.parseColor("#44FFFFFF");
    private int previewCount = 10;
    Handler handler;

    /**
     * Loads a banner through AdHelper into the bottom layout; it reads the context field, so
     * onCreate assigns that field before calling this.
     */
    private void setupAds() {
        RelativeLayout bottomAds = (RelativeLayout) findViewById(R.id.bottom_ads_view);
        AdHelper.loadBanner(context, bottomAds, "ca-app-pub-0000000000000000/0000000000");
    }

    private Context context;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Stored as a field so setupAds can pass the activity as a Context; it has to be assigned
        // before setupAds runs.
        this.context = this;
        setContentView(R.layout.ringtonemanager);
        setupAds();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ViewGroup playingLayout = (ViewGroup) findViewById(R.id.playing_area);
        // The preview area stays hidden until a play button calls showPlayingArea.
        playingLayout.setVisibility(View.GONE);

        // Created on the main thread, so Runnables that the progress thread posts through it run
        // on the UI thread, where the views may be changed.
        handler = new Handler();

        final TextView ringtoneText = (TextView) findViewById(R.id.ringtone);
        final TextView notiText = (TextView) findViewById(R.id.noti);
        final TextView alarmText = (TextView) findViewById(R.id.alarm);
        // The alarm title row is hidden, and only the ringtone and notification titles are looked
        // up below.
        findViewById(R.id.alarm).setVisibility(View.GONE);
        // A null default URI or a failed query reaches the catch in getTitleFromUri and yields an
        // empty title, which the play-button visibility checks below rely on.
        String ringtoneTitle = getTitleFromUri(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE));
        String noti = getTitleFromUri(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION));
        ringtoneText.setText(ringtoneTitle);
        notiText.setText(noti);

        findViewById(R.id.gotocontactsringtone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission check and request are delegated, and the outcome comes back
                // through onRequestPermissionsResult, which forwards it to the same helper.
                RingtoneContactsPermission.requestContacts(RingtongManagerActivity.this);
            }
        });
        findViewById(R.id.gotochooseringtone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The picker learns which default to set from which extra is present; the value is
                // the string "1".
                intent.putExtra("setring", "1");
                intent.setClass(RingtongManagerActivity.this, RingdroidSelectActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.gotochoosenoti).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.putExtra("setnoti", "1");
                intent.setClass(RingtongManagerActivity.this, RingdroidSelectActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.gotochoosealarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.putExtra("setalarm", "1");
                intent.setClass(RingtongManagerActivity.this, RingdroidSelectActivity.class);
                // Unlike the other two pickers, this one is started for a result with request code
                // 777, so onActivityResult can show the alarm tip when it returns RESULT_OK.
                startActivityForResult(intent, 777);
            }
        });

        // A play button with no title to play is hidden; onResume recomputes this, because a title
        // can appear or vanish after the pickers return.
        if (TextUtils.isEmpty(ringtoneText.getText())) findViewById(R.id.playring).setVisibility(View.GONE);
        if (TextUtils.isEmpty(notiText.getText())) findViewById(R.id.playnoti).setVisibility(View.GONE);
        findViewById(R.id.palyalarm).setVisibility(View.GONE);

        findViewById(R.id.playring).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RingdroidSelectActivity.Ringtone ringtone = new RingdroidSelectActivity.Ringtone();
                ringtone.title = ringtoneText.getText().toString();
                ringtone.path = getPathFromUri(RingtoneManager.getActualDefaultRingtoneUri(RingtongManagerActivity.this, RingtoneManager.TYPE_RINGTONE));
                showPlayingArea(ringtone);
            }
        });
        findViewById(R.id.playnoti).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RingdroidSelectActivity.Ringtone ringtone = new RingdroidSelectActivity.Ringtone();
                ringtone.title = notiText.getText().toString();
                ringtone.path = getPathFromUri(RingtoneManager.getActualDefaultRingtoneUri(RingtongManagerActivity.this, RingtoneManager.TYPE_NOTIFICATION));
                showPlayingArea(ringtone);
            }
        });
        findViewById(R.id.palyalarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RingdroidSelectActivity.Ringtone ringtone = new RingdroidSelectActivity.Ringtone();
                ringtone.title = alarmText.getText().toString();
                ringtone.path = getPathFromUri(RingtoneManager.getActualDefaultRingtoneUri(RingtongManagerActivity.this, RingtoneManager.TYPE_ALARM));
                showPlayingArea(ringtone);

            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();

        final TextView ringtoneText = (TextView) findViewById(R.id.ringtone);
        final TextView notiText = (TextView) findViewById(R.id.noti);
        // Repeats the lookups from onCreate because onResume also runs on return from a picker,
        // when the defaults may have changed.
        String ringtoneTitle = getTitleFromUri(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE));
        String noti = getTitleFromUri(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION));

        ringtoneText.setText(ringtoneTitle);
        notiText.setText(noti);

        Log.d("TEST", "notiVal-->" + noti);
        Log.d("TEST", "ringVal-->" + ringtoneTitle);

        if (TextUtils.isEmpty(ringtoneText.getText())) {
            findViewById(R.id.playring).setVisibility(View.GONE);
        } else {
            findViewById(R.id.playring).setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(notiText.getText())) {
            findViewById(R.id.playnoti).setVisibility(View.GONE);
        } else {
            findViewById(R.id.playnoti).setVisibility(View.VISIBLE);
        }


    }

    @Override

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the alarm picker uses code 777, and the tip appears only when it reports RESULT_OK.
        if (requestCode==777&&resultCode==RESULT_OK){
            RingtoneHelper.showAlarmTip(this);
        }
    }

    /**
     * For file: URIs returns the path; for content: URIs returns the DATA column of
     * the first row. Otherwise, or when the query returns no rows, it returns the URI string
     * itself.
     */
    String getPathFromUri(Uri uri) {
        String path = uri.toString();
        String scheme = uri.getScheme();
        if (scheme != null) {
            if (scheme.equals("file")) {
                path = uri.getPath();
            } else if (scheme.equals("content")) {
                Cursor cursor = getContentResolver().query(uri,
                        new String[]{MediaStore.Audio.AudioColumns.DATA}, null,
                        null, null);
                // An empty cursor is skipped, so moveToFirst and getString run only when a row
                // exists.
                if (cursor != null && cursor.getCount() != 0) {
                    int columnIndex = cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);
                    cursor.moveToFirst();
                    path = cursor.getString(columnIndex);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return path;
    }

    /**
     * Returns the title column of the first row for a content URI, the whole URI string for a file
     * URI, and an empty string for a missing scheme, a query with no rows, or any exception or
     * error, including one from a null uri.
     */
    String getTitleFromUri(Uri uri) {
        String title = "";
        try {
            String scheme = uri.getScheme();
            if (scheme == null) {
            } else if (scheme.equals("file")) {
                return uri.toString();
            } else if (scheme.equals("content")) {
                Cursor cursor = getContentResolver().query(uri,
                        new String[]{"title"}, null,
                        null, null);
                if (cursor != null && cursor.getCount() != 0) {
                    int columnIndex = cursor
                            .getColumnIndexOrThrow("title");
                    cursor.moveToFirst();
                    title = cursor.getString(columnIndex);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception | Error e) {
            title = "";
        }

        return title;
    }

    void openContactRingtoneManager() {
        Intent ringtoneManager = new Intent();
        // Starts the per-contact ringtone screen on top of this one, with no extras.
        ringtoneManager.setClass(this, ContactRingtoneManagerActivity.class);
        startActivity(ringtoneManager);
    }

    void showMissingContactsPermissionDialog() {
        // Shows a plain dialog with the missing-contacts-permission text and an OK button; any
        // failure while dismissing it is ignored.
        new AlertDialog.Builder(this).setMessage(getText(R.string.missingcontactspermission)).setPositiveButton(android.R.string.ok, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        } catch (Exception ignored) {
                        }
                    }
                }).create().show();
    }

    void showMissingPermissionMessage() {
        // Passes the same message to RingtoneHelper.showErrorWithSettings instead of building a
        // dialog here.
        RingtoneHelper.showErrorWithSettings(this, R.string.missingcontactspermission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every request code is forwarded, and the helper decides which one is its own.
        RingtoneContactsPermission.onContactsPermissionResult(this, requestCode, grantResults);
    }

    /**
     * True while the user drags the seek bar, so the progress thread's posted updates don't move
     * the bar or the time under the finger.
     */
    boolean tracking;
    /**
     * The progress thread currently in use; each newly prepared preview marks the previous one
     * finished before replacing it.
     */
    PlaybackProgressThread playbackThread;
    /**
     * Length in milliseconds of the current preview, set when it is prepared; the seek bar maps
     * its 0 to 100 range onto this value.
     */
    long duration;
    /**
     * Set when playback reaches its end; after that, the play button and a seek-bar release
     * rebuild the player instead of seeking.
     */
    boolean completed;
    boolean playing;
    /**
     * The single preview player; it is stopped, released and nulled before each new preview and in
     * onStop.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Stops and releases any earlier player, shows the preview area with the stop icon, wires the
     * play button and seek bar, then builds a new MediaPlayer for the ringtone's file. Playback
     * and a new progress thread begin in its OnPreparedListener.
     */
    private void showPlayingArea(final RingdroidSelectActivity.Ringtone ringtone) {
        playing = true;
        completed = false;
        // Tearing down the old player first keeps only one preview playing when a second play
        // button is pressed.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final ViewGroup playingLayout = (ViewGroup) findViewById(R.id.playing_area);
        playingLayout.setVisibility(View.VISIBLE);
        TextView playingTitle = (TextView) playingLayout.findViewById(R.id.playing_title);
        final TextView playingTime = (TextView) playingLayout.findViewById(R.id.playing_time);
        final SeekBar playingProgressBar = (SeekBar) playingLayout.findViewById(R.id.playing_bar);
        final ImageView playingPlay = (ImageView) playingLayout.findViewById(R.id.playing_play);
        // The button shows the stop icon while the preview plays and the play icon after it
        // completes.
        playingPlay.setImageResource(R.drawable.stop);

        final File file = new File(ringtone.path.replaceFirst("file://", "").replaceAll("%20", " "));

        playingPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // While playing, a press stops and releases the player, ends the progress
                    // thread and hides the area, so hearing it again takes a row's play button.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        playbackThread.finished = true;
                        playingLayout.setVisibility(View.GONE);

                    } else {
                        // After completion, a press resets the player and prepares it again from
                        // the start of the file; if the player is neither playing nor completed,
                        // the press does nothing.
                        if (completed) {
                            completed = false;
                            playingPlay.setImageResource(R.drawable.stop);
                            playingProgressBar.setProgress(0);
                            playingTime.setText("00:00");
                            mediaPlayer.reset();
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.setDataSource(file.getAbsolutePath());
                            mediaPlayer.prepare();
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                }
                            });
                            // Started directly because prepare() has already returned. The
                            // existing progress thread was not marked finished on completion, so
                            // it picks the restarted playback up.
                            mediaPlayer.start();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }

            }
        });

        playingTitle.setText(ringtone.title);
        playingTime.setText("00:00");

        playingProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // While dragging, the time shows the target position: 40 percent of a 30000 ms
                    // clip gives 12000 ms, shown as 00:12.
                    playingTime.setText(formatTime(duration * progress / 100L));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // On release, a playing player seeks to the chosen percentage; otherwise, as after
                // completion, the player is rebuilt from the file and started at that position
                // once it is prepared.
                tracking = false;
                try {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            // The product is computed as a long before the cast, so 50 percent of
                            // 30000 ms seeks to 15000.
                            mediaPlayer.seekTo((int) (duration * seekBar.getProgress() / 100));
                        } else {
                            completed = false;
                            playingPlay.setImageResource(R.drawable.stop);
                            mediaPlayer.reset();
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.setDataSource(file.getAbsolutePath());
                            mediaPlayer.prepare();
                            // The rebuilt player gets its own completion listener, bound to this
                            // seekBar, which does the same work as the one set when the player was
                            // created.
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {

                                    try {
                                        mp.stop();
                                    } catch (Exception | Error e) {

                                    }
                                    completed = true;
                                    playingPlay.setImageResource(R.drawable.play);
                                    seekBar.setProgress(100);
                                }
                            });
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mediaPlayer.seekTo((int) (duration * seekBar.getProgress() / 100));
                                    mediaPlayer.start();
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            }
        });
        // A fresh player for this preview; its completion listener switches the button to play,
        // fills the bar and sets completed for the play button and seek bar.
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    mp.stop();
                } catch (Exception | Error e) {

                }
                completed = true;
                playingPlay.setImageResource(R.drawable.play);
                playingProgressBar.setProgress(100);
            }
        });

        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(file.getAbsolutePath());
            // An IOException from a bad path is only logged.
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        mediaPlayer.start();
                        // Ends any earlier progress thread before starting one tied to this
                        // player's duration and the current views.
                        if (playbackThread != null) {
                            playbackThread.finished = true;
                        }
                        // Stored so the seek-bar listener can turn percentages into milliseconds.
                        duration = mediaPlayer.getDuration();
                        playbackThread = new PlaybackProgressThread(mediaPlayer.getDuration(), playingTime, playingProgressBar, handler);
                        playbackThread.start();
                    } catch (Exception e) {
                    }

                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * Polls every 200 ms until finished is set (by the next preview, the stop button or onStop), and
     * posts time and progress updates to the main thread. It reads the activity's current
     * mediaPlayer on each pass.
     */
    class PlaybackProgressThread extends Thread {
        long maxDuration;
        TextView timeText;
        SeekBar progressBar;
        /**
         * Declared volatile so that a write from the main thread is seen by the polling loop.
         */
        volatile boolean finished;
        Handler handler;

        public PlaybackProgressThread(long maxDuration, TextView timeText, SeekBar progressBar, Handler handler) {
            this.maxDuration = maxDuration;
            this.timeText = timeText;
            this.progressBar = progressBar;
            this.handler = handler;
        }

        @Override
        public void run() {
            super.run();
            while (!finished) {
                try {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        // Views are touched only inside the posted Runnable, which runs on the
                        // handler's thread; only the isPlaying check runs on this worker thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    // Skipped while the user drags, so the thumb isn't pulled back
                                    // to the playing position.
                                    if (!tracking) {
                                        long t = mediaPlayer.getCurrentPosition();
                                        timeText.setText(formatTime(t));
                                        Log.d("aaa", "t=" + t);
                                        Log.d("aaa", "musiclen=" + maxDuration);
                                        // The percent of the clip: 12000 ms of 30000 gives 40; a
                                        // zero length leaves the bar unchanged.
                                        if (maxDuration!=0) progressBar.setProgress((int) (t * 100 / maxDuration));

                                    }

                                } catch (Exception | Error ignored) {
                                }
                            }
                        });

                    }
                } catch (Exception | Error ignored) {
                }
                try {
                    // An interrupt is only logged, and the loop keeps going until finished is set.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Formats milliseconds as HH:MM:SS and drops a leading 00: hour so short times read MM:SS;
     * 3725000 ms gives 01:02:05, and 65000 gives 01:05.
     */
    String formatTime(long time) {
        System.out.println("time=" + time);
        // At or above 100 hours the result is fixed at 00:00:00, because the two-digit hour would
        // otherwise wrap to 00.
        if (time >= 1000 * 60 * 60 * 100) return "00:00:00";

        long hour = time / 1000 / 3600;
        String hourStr = "0" + hour;
        System.out.println("hour=" + hourStr);
        // Prefixing a 0 and keeping the last two characters pads to two digits: 7 becomes 07, and
        // 12 stays 12.
        hourStr = hourStr.substring(hourStr.length() - 2, hourStr.length());
        System.out.println("hour2=" + hourStr);

        long min = (time - 1000 * 3600 * hour) / 1000 / 60;
        String minStr = "0" + min;
        System.out.println("minue=" + minStr);
        minStr = minStr.substring(minStr.length() - 2, minStr.length());
        System.out.println("minue2=" + minStr);

        long sec = (time - 1000 * 3600 * hour - 1000 * 60 * min) / 1000;
        String secStr = "" + sec;
        secStr = "0" + secStr;
        System.out.println("sec=" + secStr);
        secStr = secStr.substring(secStr.length() - 2, secStr.length());
        System.out.println("sec2=" + secStr);
        String timeCount = hourStr + ":" + minStr + ":" + secStr;
        System.out.println("timeCount=" + timeCount);
        if (timeCount.startsWith("00:")) {
            timeCount = timeCount.substring(3);
        }
        return timeCount;
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Hides the preview, ends its progress thread and releases the player when the screen
        // leaves view. Setting it to null lets the next preview skip the release.
        findViewById(R.id.playing_area).setVisibility(View.GONE);
        if (playbackThread != null) {
            playbackThread.finished = true;
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
            }
        }
    }


}
