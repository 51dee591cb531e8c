/*
 * Trims an audio file: it reads a path from the launching intent, or the word "record", which
 * first runs the system recorder. It decodes the file on worker threads, then shows its waveform
 * with start and end markers and a two-thumb seek bar, and plays or saves the chosen span. A file
 * whose name ends in .mp3 goes through LegacySoundFile and a MediaPlayer, and any other file
 * through DecodedSoundFile and an AudioPlayer; usingOldPlayer picks the branch everywhere after
 * loading. The selection is held twice, as positions on a scale where 100 marks the track end and
 * as milliseconds, and each editing handler updates both. A 50 ms handler timer refreshes the
 * labels and stops playback at the play end, while updateDisplay eases the scroll offset and
 * places the markers. Saving writes the frame range to a new file, registers it with MediaStore,
 * and swaps to a view whose buttons set it as ringtone, notification or alarm tone.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.norranex.audio.mp3.cutter.mp3.cutter.R;
import com.norranex.audio.mp3.cutter.soundfile.DecodedSoundFile;
import com.norranex.audio.mp3.cutter.soundfile.LegacySoundFile;
import com.norranex.audio.mp3.cutter.util.AdHelper;
import com.norranex.audio.mp3.cutter.waveview.WaveView;
import com.norranex.audio.mp3.cutter.waveview.WaveViewController;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class RingdroidEditActivity extends AppCompatActivity implements
		MarkerView.MarkerListener, WaveformView.WaveformListener {
	
	/**
	 * Alpha for a shown marker; updateDisplay sets 0 to hide a marker and this value to show it
	 * again.
	 */
	private static final int FULL_ALPHA = 255;

	/**
	 * Passed to formatTime by the timer and the play-time labels.
	 */
	static int formatMode = 2;
	
	/**
	 * Turns seconds typed into the start or end text into a marker position. Only the field that
	 * has focus is applied, so typing in one field never moves the other marker.
	 */
	private TextWatcher mTimeTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
	
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	
		@Override
		public void afterTextChanged(Editable s) {
			if (mStartText.hasFocus()) {
				// Text that does not parse as a number, such as a half-typed value, leaves the
				// marker where it was and skips the redraw.
				try {
					mStartPos = mScaledWaveformView.secondsToPixels(Double.parseDouble(mStartText.getText()
							.toString()));
					updateDisplay();
				} catch (NumberFormatException e) {
				}
			}
			if (mEndText.hasFocus()) {
				try {
					mEndPos = mScaledWaveformView.secondsToPixels(Double.parseDouble(mEndText.getText()
							.toString()));
					updateDisplay();
				} catch (NumberFormatException e) {
				}
			}
		}
	};
	
	/**
	 * Time of the last progress-label update. The load listeners and updateSaveProgress all use
	 * it, so the loading or saving percentage changes at most once per 100 ms.
	 */
	private long mLoadingLastUpdateTime;
	private long mLoadingStartTime;
	View mSaveSuccessView;
	TextView mPlayTimeText;
	TextView mPlayTimeTextAlt;
	TextView mLengthText;
	private LinearLayout mRewLayout;
	private LinearLayout mFfwdLayout;
	
	/**
	 * Decoded audio for the non-mp3 branch; the AudioPlayer is built from it and saving writes
	 * from it.
	 */
	private DecodedSoundFile mSoundFile;
	WaveView waveView;
	/**
	 * Decoded audio for the mp3 branch, used for the waveform and for saving, while mMediaPlayer
	 * does the playback.
	 */
	private LegacySoundFile mLegacySoundFile;
	private MarkerView mStartMarker;
	private MarkerView mEndMarker;
	private TextView mStartText;
	private TextView mEndText;
	TextView loadingText;
	private MediaPlayer mMediaPlayer;
	private boolean mSeekSupported;
	private AudioPlayer samplePlayer;
	private LinearLayout mPlayLayout;
	private ImageView mPlayButton;
	private ImageView mRewButton;
	private ImageView ffwdButton;


	/**
	 * Chosen in loadAudioFile from the file name. It selects the player, the sound file class used
	 * for saving, and the MIME type stored after a save.
	 */
	boolean usingOldPlayer = false;
	private Thread mLoadThread;
	/**
	 * True while the load is still wanted. Both load progress listeners return it, and the load
	 * threads check it before setting up the editor; onBackPressed clears it.
	 */
	private boolean mLoading;
	/**
	 * Set by onBackPressed; the non-mp3 load thread finishes the activity only when this is set.
	 */
	protected boolean mFinishRequested;
	/**
	 * Step in milliseconds for the four nudge buttons, set from the "delta" setting in
	 * updateDeltaLabels.
	 */
	int stepMs;

	/**
	 * Display density, used to scale marker offsets and as the waveform zoom in setupEditor and
	 * after a configuration change.
	 */
	private float mDensity;
	private float mEndMarkerBottom;
	private float mStartMarkerOffset;
	private float mEndMarkerOffset;
	private float mStartMarkerTop;
	/**
	 * While true, updateDisplay neither flings nor eases and setScrollPosition ignores new goals,
	 * so the finger alone sets mOffset.
	 */
	private boolean mTouchDragging;
	private float mTouchStart;
	private double mTouchInitialOffset;
	boolean mSeekBarDragging;
	/**
	 * Left edge of the visible waveform, in position units; updateDisplay moves it step by step
	 * toward mOffsetGoal.
	 */
	private double mOffset;
	private double mOffsetGoal;
	/**
	 * Fling speed; updateDisplay turns it into offset steps and lowers it by 80 each frame until
	 * it reaches 0.
	 */
	private float scrollVelocity;
	private int markerWidth;
	/**
	 * MediaStore URI of the last saved file, handed to the ringtone, notification and alarm
	 * buttons; null when the insert failed.
	 */
	Uri savedUri;

	public RingdroidEditActivity() {
		// The gradient colors are still zero at this point, so all derived channel values are zero
		gradientStartG = gradientStartColor >> 8 & 0xff;
		gradientEndG = gradientEndColor >> 8 & 0xff;
		gradientStartB = gradientStartColor & 0xff;
		gradientEndB = gradientEndColor & 0xff;
		gradientBlueDelta = gradientEndB - gradientStartB;
		gradientGreenDelta = gradientEndG - gradientStartG;
		gradientStartR = gradientStartColor >> 16;
		gradientEndR = gradientEndColor >> 16;
		gradientRedDelta = gradientEndR - gradientStartR;
		gradientStartColor = 0xff3F51B5;
		gradientEndColor = 0xff18AC56;
	}

	/**
	 * Selection ends on the scale where 100 is the track end. The waveform converts them with
	 * pixelsToMillisecs and millisecsToPixels, and the seek bar thumbs use the same numbers.
	 */
	private double mStartPos;
	private double mEndPos;
	private double mDensityStartPos;
	private double mDensityEndPos;
	private boolean mStartMarkerVisible;
	private boolean mEndMarkerVisible;
	/**
	 * Largest scroll position, taken from the waveform's zoom count; offsets are kept at or below
	 * mMaxPos - markerWidth / 2.
	 */
	private int mMaxPos;

	/**
	 * Set once the start or end has been taken from the play head; the timer writes the start, end
	 * and length labels only after that.
	 */
	boolean mStartSelected, mEndSelected;
	/**
	 * Selection ends in milliseconds. The nudge buttons change these first and derive the
	 * positions, and saving reads them.
	 */
	private long mEndTimeMs, mStartTimeMs;
	private String mTitle;
	/**
	 * Playback window in milliseconds; updateDisplay and the timer stop playback once the play
	 * head reaches mPlayEndMsec.
	 */
	private double mPlayEndMsec, mPlayStartMsec;
	/**
	 * Makes showPreviewHint show its toast only once per activity instance.
	 */
	boolean previewShown;
	private boolean mIsPlaying;

	WindowedSeekBar seekBar;
	
	TextView increaseStartText;
	TextView decreaseStartText;
	TextView increaseEndText;
	TextView decreaseEndText;
	
	int gradientStartR;
	int gradientEndR;
	int gradientRedDelta;

	int gradientStartG;
	int gradientEndG;
	int gradientStartB;
	int gradientEndB;
	double gradientBlueDelta;
	double gradientGreenDelta;

	/**
	 * True when the last playback started before the end marker and so stops there.
	 */
	boolean mPlayToEnd;
	/**
	 * Main-thread handler, created in initFromIntent while onCreate runs; worker threads post UI
	 * work and error dialogs through it.
	 */
	private Handler mHandler;
	private boolean mWasGetContentIntent;
	private boolean mKeyDown;
	android.support.v7.app.AlertDialog teachDialog = null;
	private String mInfoContent;

	WaveViewController waveViewController;

	private String mCaption = "";
	private Context appContext;
	private InterstitialAd interstitialAd;
	/**
	 * Load failures retried so far; onAdLoaded sets it to adFailureLimit, which ends the retries.
	 */
	private int adFailureCount;
	SharedPreferences prefs;

	/**
	 * The order of steps matters. appContext must be set before the ad setup reads it,
	 * initFromIntent creates mHandler that initEditorUi posts to, and initViews binds the views
	 * that loading, the timer and the load threads write to.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.editor);
		
		appContext=this;
		initBannerAd();
		initAds();
		// Both timestamps only feed debug logs of elapsed time.
		long t1 = System.currentTimeMillis();
		long t2 = System.currentTimeMillis();
		initFromIntent(t1);

		initViews();
	
		initEditorUi(t2);
	}

	/**
	 * Builds and loads a new interstitial on each call, replacing the old one. After a load
	 * failure it calls itself again while adFailureCount differs from adFailureLimit, so with a
	 * limit of 2 there are at most two retries. A successful load sets the count to the limit,
	 * which stops later retries. Closing the ad loads the next one and starts the save that the ad
	 * was shown in front of.
	 */
	private void initAds() {
		if (appContext != null) {
			interstitialAd = new InterstitialAd(appContext);
			interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					Log.d("TEST", "onAdFailedToLoad");
					if (adFailureLimit != adFailureCount) {
						initAds();
						adFailureCount++;
					}
				}

				@Override
				public void onAdOpened() {
					Log.d("TEST", "onAdOpened");

					super.onAdOpened();
				}

				@Override
				public void onAdLoaded() {
					Log.d("TEST", "onAdLoaded");
					super.onAdLoaded();
					adFailureCount = adFailureLimit;

				}

				@Override
				public void onAdClosed() {
					Log.d("TEST", "onAdClosed");
					initAds();
					onSaveClicked();
				}
			});
		}
	}

	/**
	 * Loads a banner into the bottom ad container through AdHelper; appContext must already be
	 * set.
	 */
	private void initBannerAd() {
		RelativeLayout bottomAds=(RelativeLayout)findViewById(R.id.bottom_ads_view);
		AdHelper.loadBanner(appContext, bottomAds, "YOUR_BANNER_AD_UNIT_ID");
	}

	/**
	 * Starts the label timer and the file load, then shows the loading screen and sets up the wave
	 * animation and the back button.
	 */
	private void initEditorUi(long t2) {
		Log.d("aaa", "t3=" + (System.currentTimeMillis() - t2));
		// Starts the label timer, which then reposts itself every 50 ms until onDestroy.
		mHandler.postDelayed(mTimerRunnable, 100);

		// For "record" the file is loaded from onActivityResult once the recorder returns a
		// recording.
		if (!mInputPath.equals("record")) {
			loadAudioFile();
		}
		// The load threads reveal editUi through runOnUiThread. From a worker thread that call
		// queues the change behind this still-running UI work, so the hiding here happens first.
		findViewById(R.id.editUi).setVisibility(View.GONE);
		findViewById(R.id.loadingui).setVisibility(View.VISIBLE);
		waveView=(WaveView)findViewById(R.id.wave);
		waveView.setBorder(borderWidth,borderColor );
		waveViewController = new WaveViewController(waveView);
		waveView.setShapeType(WaveView.ShapeType.SQUARE);
		// Only this second setBorder call, with zero width, stays in effect.
		waveView.setBorder(0, 0);
		waveView.setWaveColor(Color.parseColor("#006064"), Color.parseColor("#80deea"));
		
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Resets the playback and temp-file state, reads the input from the intent's data URI, and for
	 * "record" starts the recorder with request code 1. It returns a timestamp that only serves
	 * for logging.
	 */
	private long initFromIntent(long t1) {
		long t2;
		mTempPath = null;
		mTempUri = null;
		samplePlayer=null;
		mMediaPlayer = null;
		mIsPlaying = false;
		prefs = getSharedPreferences("setting", Context.MODE_PRIVATE);

		// Can be uri or filename.
		Intent intent = getIntent();
		mWasGetContentIntent = intent.getBooleanExtra("was_get_content_intent",
				false);
		mInputPath = intent.getData().toString().replaceFirst("file://", "").replaceAll("%20", " ");
		
		mSaveSuccessView = View.inflate(this, R.layout.savesuccess, null);
		mSoundFile = null;
		mKeyDown = false;

		if (mInputPath.equals("record")) {
			try {
				Intent recordIntent = new Intent(
						MediaStore.Audio.Media.RECORD_SOUND_ACTION);
				startActivityForResult(recordIntent, 1);
			} catch (Exception e) {
				showErrorResId(e, R.string.record_error);
			}
		}

		// Created before initEditorUi, which posts the timer to it at once.
		mHandler = new Handler();
		t2 = System.currentTimeMillis();
		Log.d("aaa", "t2=" + (t2 - t1));
		return t2;
	}

	/**
	 * Maps the "delta" setting, in tenths of a second, to stepMs and the four button labels: 1
	 * gives 100 ms, 2 gives 200, 5 gives 500 and 10 gives 1000. Any other value, and a missing
	 * setting, act as 5.
	 */
	void updateDeltaLabels() {
		switch (getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("delta", 5)) {
		case 1:
			stepMs=100;
			increaseStartText.setText("+ 0.1s");
			increaseEndText.setText("+ 0.1s");
			decreaseStartText.setText("- 0.1s");
			decreaseEndText.setText("- 0.1s");
			break;
		case 2:
			increaseStartText.setText("+ 0.2s");
			increaseEndText.setText("+ 0.2s");
			decreaseStartText.setText("- 0.2s");
			decreaseEndText.setText("- 0.2s");
			stepMs=200;
			
			break;
		case 5:
			increaseStartText.setText("+ 0.5s");
			increaseEndText.setText("+ 0.5s");
			decreaseStartText.setText("- 0.5s");
			decreaseEndText.setText("- 0.5s");
			stepMs=500;
			break;
		case 10:
			increaseStartText.setText("+ 1.0s");
			increaseEndText.setText("+ 1.0s");
			decreaseStartText.setText("- 1.0s");
			decreaseEndText.setText("- 1.0s");
			stepMs=1000;
			
			break;

		default:
			increaseStartText.setText("+ 0.5s");
			increaseEndText.setText("+ 0.5s");
			decreaseStartText.setText("- 0.5s");
			decreaseEndText.setText("- 0.5s");
			stepMs=500;
			break;
		}
	}

	private Uri mTempUri;
	private String mTempPath;


	/**
	 * Releases only the player of the branch in use, stopping it first if it is still playing or
	 * paused.
	 */
	@Override
	protected void onDestroy() {
		Log.i("Ringdroid", "EditActivity OnDestroy");
		// The label timer reposts itself, so it is taken off the queue here.
		mHandler.removeCallbacks(mTimerRunnable);
		
		if (usingOldPlayer) {

			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} else {

			if (samplePlayer != null) {
				if (samplePlayer.isPlaying() || samplePlayer.isPaused()) {
					samplePlayer.stop();
				}
				samplePlayer.release();
				samplePlayer = null;
			}
		}

		// When a temp recording is recorded here, both the file and its MediaStore row are
		// removed. A failed delete is reported, but the row delete is still tried.
		if (mTempPath != null) {
			try {

				File myFile = new File(mTempPath);
				if (!myFile.delete()) {
					showErrorResId(new Exception(), R.string.delete_tmp_error);
				}
				getContentResolver().delete(mTempUri, null, null);
			} catch (Exception e) {
				showErrorResId(e, R.string.delete_tmp_error);
			}
		}
		super.onDestroy();
	}

	/**
	 * This method and the next show the same missing-permission dialog through RingtoneHelper.
	 */
	void showWriteSettingsError() {
		RingtoneHelper.showErrorDialog(this, R.string.missingewritesettingpermission);

	}

	void showWriteSettingsWarning() {
		RingtoneHelper.showErrorDialog(this, R.string.missingewritesettingpermission);

	}

	/**
	 * Every result goes to EditWriteSettingsPermission first, so the permission flow started from
	 * the tone buttons can finish here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		EditWriteSettingsPermission.onWriteSettingsResult(this, requestCode);
		// Request 1 is the recorder: its recording loads like any opened file, and without one
		// there is nothing to edit.
		if (requestCode == 1) {
			Cursor c = null;
			if (resultCode == RESULT_OK && intent != null && intent.getData() != null) {
				// The recorder's content URI is resolved to a file path through its DATA column,
				// and that path goes to loadAudioFile.
				c = getContentResolver().query(intent.getData(),
						new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			}
			if (c != null && c.moveToFirst()) {
				mInputPath = c.getString(0);
				loadAudioFile();
			} else {
				finish();
			}
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Keeps the current views and rebinds their listeners through initViews, which also resets the
	 * seek bar and the selection to the whole track. After 500 ms it focuses and scrolls to the
	 * start marker, reapplies the density zoom and redraws.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		mScaledWaveformView.getZoomLevel();
		super.onConfigurationChanged(newConfig);
		initViews();
		resetAfterConfigChange();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				mStartMarker.requestFocus();
				onReleased(mStartMarker);
				mScaledWaveformView.setZoom(mDensity);
				updateDisplay();
			}
		}, 500);
	}

	/**
	 * Records the finger and the offset where the drag began and cancels any fling, so onTouchMove
	 * measures from a fixed origin.
	 */
	@Override
	public void onTouchDown(float x) {
		mTouchDragging = true;
		mTouchStart = x;
		mTouchInitialOffset = mOffset;
		scrollVelocity = 0;
	}

	/**
	 * Example: starting at offset 200 with the finger at x 500, moving the finger to x 450 gives
	 * offset 250.
	 */
	@Override
	public void onTouchMove(float x) {
		// Dragging moves the view against the finger, within 0 to mMaxPos - markerWidth/2.
		mOffset = Math.max(0, Math.min(mMaxPos - markerWidth / 2, mTouchInitialOffset + (mTouchStart - x)));
		updateDisplay();
	}

	/**
	 * Setting the goal to the current offset makes the view stay where the finger left it, with no
	 * easing back.
	 */
	@Override
	public void onTouchUp() {
		mTouchDragging = false;
		mOffsetGoal = mOffset;
		updateDisplay();
	}

	/**
	 * The sign is flipped because the content moves against the finger; updateDisplay then spends
	 * the speed over the next frames.
	 */
	@Override
	public void onFling(float vx) {
		mTouchDragging = false;
		mOffsetGoal = mOffset;
		scrollVelocity = -vx;
		updateDisplay();
	}

	@Override
	public void onDrawn() {
		// Each frame moves the view one step on until the fling or the easing has come to rest.
		if (!mTouchDragging && (scrollVelocity != 0 || (int) (mOffsetGoal - mOffset) != 0)) {
			updateDisplay();
		}
	}

	@Override
	public void onRedraw() {
		
	}

	@Override
	public void onMove(MarkerView marker, float posX) {
		
	}

	@Override
	public void onPressed(MarkerView marker, float posX) {
	}

	/**
	 * Gaining focus recenters the view on that marker at once and ends any drag.
	 */
	@Override
	public void onFocused(MarkerView marker) {
		mTouchDragging = false;
		if (marker == mStartMarker) {
			centerOnStartMarker();
		} else {
			centerOnEndMarker();
		}
	}

	@Override
	public void onKeyLeft(MarkerView marker, int times) {
		
	}

	@Override
	public void onKeyRight(MarkerView marker, int times) {
		
	}

	@Override
	public void onSelected(MarkerView marker) {
		
	}

	@Override
	public void onKeyReleased() {
		mKeyDown = false;
		updateDisplay();
	}

	/**
	 * Sets the scroll goal to the released marker, then redraws again after 100 ms.
	 */
	@Override
	public void onReleased(MarkerView marker) {
		mKeyDown = false;
		if (marker == mStartMarker) {
			scrollToStartMarker();
		} else {
			scrollToEndMarker();
		}
		mHandler.postDelayed(new Runnable() {
			public void run() {
				updateDisplay();
			}
		}, 100);
	}

	/**
	 * While playing, sets the end of the selection to the play head, shows the end nudge buttons,
	 * moves the thumbs and stops playback. When nothing is playing it shows help text instead.
	 */
	private OnClickListener fastForwardListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mIsPlaying) {
				double p =  getCurrentPositionMs();
				Log.d("aaa", "current p=" + p);
				mEndTimeMs =(long) p;
				mEndPos=mScaledWaveformView.millisecsToPixels(p);
				Log.d("aaa", "end=" +mEndPos);
				increaseEndText.setVisibility(View.VISIBLE);
				decreaseEndText.setVisibility(View.VISIBLE);
				// A start past the new end goes back to the track start, so the start never lies
				// after the end.
				if (mStartPos > mEndPos) {
					mStartPos = 0;
					mStartTimeMs = 0;
				}
				mEndSelected = true;
				Log.d("aaa", "end2=" + mScaledWaveformView.pixelsToMillisecs(mEndPos));
				logSelection();
				seekBar.setThumbPositions(mStartPos, mEndPos);
				stopPlayback();
			} else {
				
				showMessageDialog(getText(R.string.help3) + "\n\n"
						+ getText(R.string.playmusictop));
			}
		}
	};

	private OnClickListener noopListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
		}
	};
	
	/**
	 * While playing, sets the start of the selection to the play head and shows the start nudge
	 * buttons. Playback keeps running, unlike fast-forward.
	 */
	private OnClickListener rewindListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if (mIsPlaying) {
				double p =  getCurrentPositionMs();
				mStartTimeMs=(long)p;
				Log.d("TEST", "current p=" + p);

				mStartPos=mScaledWaveformView.millisecsToPixels(p);
				decreaseStartText.setVisibility(View.VISIBLE);
				decreaseStartText.setVisibility(View.VISIBLE);
				// If the new start lies past the end, the end moves to the track end, position
				// 100, and its time follows.
				if (mStartPos > mEndPos) {
					mEndPos=100;
					mEndTimeMs=(long)mScaledWaveformView.pixelsToMillisecs(100);
				}
				increaseStartText.setVisibility(View.VISIBLE);
				Log.d("TEST", "pixelsToMillisecs-->" + mScaledWaveformView.pixelsToMillisecs(mStartPos));
				logSelection();
				seekBar.setThumbPositions(mStartPos, mEndPos);

				mStartSelected = true;
				Log.d("TEST", "start=" + mStartPos);

			} else {

				
				showMessageDialog(getText(R.string.help2) + "\n\n"
						+ getText(R.string.playmusictop));
			}
		}

	};

	int gradientStartColor;
	int gradientEndColor;

	/**
	 * Plays from the start marker. With stopFirst true a running playback is stopped first, so a
	 * second press restarts from the start.
	 */
	private OnClickListener playListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			 startPlaybackAt(mStartPos,true);
		}
	};

	private OnClickListener saveListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			onSaveClicked();
		}
	};

	

	/**
	 * Binds the editor views and their listeners and resets the scroll limit, the seek bar and the
	 * selection. It runs from onCreate and again after each configuration change.
	 */
	private void initViews() {
		setupLoadingAnimation();
		findViewById(R.id.help).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(RingdroidEditActivity.this, HelpActivity.class);
				startActivity(i);
			}
		});

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mDensity = metrics.density;
		
		

		// Marker offsets and margins in pixels from 46, 48, 10 and 10 density units; at density
		// 2.0 they are 92, 96, 20 and 20.
		mStartMarkerOffset = ((int) (46 * mDensity));
		mEndMarkerOffset = ((int) (48 * mDensity));
		mStartMarkerTop = ((int) (10 * mDensity));
		mEndMarkerBottom = ((int) (10 * mDensity));

		mStartText = (TextView) findViewById(R.id.starttext);
		mStartText.setText("");
		
		mEndText = (TextView) findViewById(R.id.endtext);

		mLengthText = (TextView) findViewById(R.id.lengthtext);

		mPlayLayout = (LinearLayout) findViewById(R.id.play);
		mPlayButton = (ImageView) findViewById(R.id.playbutton);
		
		mRewButton = (ImageView) findViewById(R.id.rwdbutton);
		ffwdButton = (ImageView) findViewById(R.id.fwdbutton);

		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));

		increaseStartText = (TextView) findViewById(R.id.increasestart);
		
		decreaseStartText = (TextView) findViewById(R.id.descreasestart);
		increaseEndText = (TextView) findViewById(R.id.increaseend);
		decreaseEndText = (TextView) findViewById(R.id.descreaseend);

		// Moves the start earlier by stepMs, not below 0, then plays from the new start, pausing
		// any running playback without a full stop. Example: 1200 ms with a 500 ms step gives 700;
		// 300 ms gives 0.
		decreaseStartText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mStartTimeMs -= stepMs;
				if (mStartTimeMs < 0) {
					mStartTimeMs = 0;
				}
				mStartPos=mScaledWaveformView.millisecsToPixels(mStartTimeMs);
				Log.d("aaa", "f="+mScaledWaveformView.pixelsToMillisecs(mStartPos));
				logSelection();
				// Start play back at	
				 startPlaybackAt(mStartPos,false);
				seekBar.setThumbPositions(
						mStartPos, 
						mEndPos);
						
			}
		});

		// Moves the start later by stepMs, capped at the track length, the time of position 100. A
		// step that would pass the end is undone. Example: start 9000, end 9300, step 500 gives
		// 9500, which passes the end, so the start stays at 9000.
		increaseStartText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mStartTimeMs += stepMs;
				long duration = (long) mScaledWaveformView.pixelsToMillisecs(100);

				if (mStartTimeMs >= duration) {
					mStartTimeMs = duration;
				}
				if (mStartTimeMs > mEndTimeMs) {

					mStartTimeMs -= stepMs;
				}
				mStartPos=mScaledWaveformView.millisecsToPixels(mStartTimeMs);
				Log.d("aaa", "f="+mScaledWaveformView.pixelsToMillisecs(mStartPos));
				logSelection();
				// Start play back at
				 startPlaybackAt(mStartPos,false);
				seekBar.setThumbPositions(
						mStartPos, 
						mEndPos);
						
			}
		});

		// Moves the end earlier by stepMs, not below 0; the step is undone if the end would fall
		// before the start. Then it previews the last part of the selection.
		decreaseEndText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mEndTimeMs -= stepMs;
				if (mEndTimeMs < 0) {
					mEndTimeMs = 0;
				}
				if (mStartTimeMs > mEndTimeMs) {
					mEndTimeMs += stepMs;
				}
				mEndPos=mScaledWaveformView.millisecsToPixels(mEndTimeMs);
				Log.d("aaa", "f="+mScaledWaveformView.pixelsToMillisecs(mEndPos));
				logSelection();
				// Play back the last part of the selection
				double startPosition =  mEndTimeMs - mSelectionWindowMs;
				// The preview starts mSelectionWindowMs before the end, raised to 0 and then to
				// the start. Example: end 15000, start 0 gives 13000; end 9000, start 8000 gives
				// 8000.
				startPosition = (startPosition < 0) ? 0 : startPosition;
				if (startPosition < mStartTimeMs) {
					startPosition = mStartTimeMs;
				}
				if(mPlayToEnd){
					mPlayEndMsec = mEndTimeMs;
				}
				 startPlaybackAt(mScaledWaveformView.millisecsToPixels(startPosition),false);
				 seekBar.setThumbPositions(
						 mStartPos, 
						 mEndPos);
				showPreviewHint();

			}
		});

		// Moves the end later by stepMs, capped at the track length, then previews the last
		// mSelectionWindowMs of the selection as the decrease button does.
		increaseEndText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mEndTimeMs += stepMs;
				long duration = (long) mScaledWaveformView.pixelsToMillisecs(100);
				if (mEndTimeMs >= duration) {
					mEndTimeMs = duration;
				}
				
				mEndPos=mScaledWaveformView.millisecsToPixels(mEndTimeMs);
				Log.d("aaa", "f="+mScaledWaveformView.pixelsToMillisecs(mEndPos));
				logSelection();
				// Play back the last part of the selection
				double startPosition =  mEndTimeMs - mSelectionWindowMs;
				startPosition = (startPosition < 0) ? 0 : startPosition;
				if (startPosition < mStartTimeMs) {
					startPosition = mStartTimeMs;
				}
				if(mPlayToEnd){
					mPlayEndMsec = mEndTimeMs;
				}
				 startPlaybackAt(mScaledWaveformView.millisecsToPixels(startPosition),false);
				 seekBar.setThumbPositions(
						 mStartPos, 
						 mEndPos);
				showPreviewHint();
			}
		});
		
		// The nudge buttons stay hidden until rewind shows the start pair and fast-forward the end
		// pair.
		increaseStartText.setVisibility(View.INVISIBLE);
		decreaseStartText.setVisibility(View.INVISIBLE);
		decreaseEndText.setVisibility(View.INVISIBLE);
		increaseEndText.setVisibility(View.INVISIBLE);
		
		mPlayLayout.setOnClickListener(playListener);
		mRewLayout = (LinearLayout) findViewById(R.id.rew);
		mRewLayout.setOnClickListener(rewindListener);

		mFfwdLayout = (LinearLayout) findViewById(R.id.ffwd);
		mFfwdLayout.setOnClickListener(fastForwardListener);
		
		TextView startText = (TextView) findViewById(R.id.mark_start);
		TextView endText = (TextView) findViewById(R.id.mark_end);
		try {
			updatePlayPauseIcons();
		} catch (Exception e) {
		}

		mScaledWaveformView = (WaveformView) findViewById(R.id.waveform);

		mInfoView = (TextView) findViewById(R.id.info);
		mInfoView.setText(mCaption);

		mMaxPos = 0;
		mDensityStartPos = -1;
		mDensityEndPos = -1;

		if (mSoundFile != null && !mScaledWaveformView.hasSoundFile()) {
			mScaledWaveformView.setSoundFile(mSoundFile);
			mScaledWaveformView.setZoom(mDensity);
			mMaxPos = mScaledWaveformView.getZoomCount();
		}
		// mMaxPos comes from the waveform's zoom count whether or not a sound file was just
		// attached.
		mMaxPos = mScaledWaveformView.getZoomCount();
		mScaledWaveformView.setListener(this);

		mStartMarker = (MarkerView) findViewById(R.id.startmarker);
		mStartMarker.setListener(this);
		// Focusable in touch mode so that requestFocus after a configuration change reaches
		// onFocused.
		mStartMarker.setAlpha(FULL_ALPHA);
		mStartMarker.setFocusable(true);
		mStartMarker.setFocusableInTouchMode(true);
		mStartMarkerVisible = true;

		mEndMarker = (MarkerView) findViewById(R.id.endmarker);
		mEndMarker.setListener(this);
		mEndMarker.setAlpha(FULL_ALPHA);
		mEndMarker.setFocusable(true);
		mEndMarker.setFocusableInTouchMode(true);
		mEndMarkerVisible = true;

		seekBar = (WindowedSeekBar) findViewById(R.id.windowedseekbar);
		// The thumbs start at 0 and 100, and the listener is called directly so that mStartPos and
		// mEndPos match them.
		seekBar.setThumbPositions(0,100);
		seekBar.setSeekBarChangeListener(mWindowedSeekBarListener);
		mWindowedSeekBarListener.onThumbRangeChanged(
				0,
				0, 
				100, 
				0, 
				0, 
				0);
		updateDisplay();
		// When AdHelper asks for an interstitial and one is loaded, the ad is shown and the save
		// runs from onAdClosed; otherwise the save runs at once.
		findViewById(R.id.save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(appContext!=null&&AdHelper.shouldShowInterstitial(appContext)){
					if(interstitialAd!=null&&interstitialAd.isLoaded()){
						interstitialAd.show();
						}else{
							onSaveClicked();
						
						}
				}else{
					onSaveClicked();	
				}
			
			}
		});
	}

	/**
	 * Shows the how-to dialog once; the "teached" flag is stored before the dialog appears. OK
	 * opens the help screen and Cancel just dismisses it.
	 */
	private void showHowToUseDialog() {
		try {
			if (!prefs.getBoolean("teached", false)) {
				prefs.edit().putBoolean("teached", true).commit();
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.howtouse);
				builder.setMessage(R.string.howtousetext);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent i = new Intent();
								i.setClass(RingdroidEditActivity.this, HelpActivity.class);
								startActivity(i);
								
								
							}
						});
				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								teachDialog.dismiss();
							}
						});
				
				teachDialog = builder.create();
				teachDialog.show();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	void showPreviewHint() {
		if(!previewShown){
			previewShown=true;
			Toast
			.makeText(this, R.string.previewlast, Toast.LENGTH_LONG)
			.show();
		}
	}

	/**
	 * Clearing mLoading lets the load threads skip setting up the editor, and mFinishRequested
	 * lets the non-mp3 thread finish the activity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		mLoading=false;
		mFinishRequested=true;
	}

	/**
	 * Reads the metadata and picks the branch by name: a name ending in .mp3, in any case, such as
	 * "Song.MP3", uses the MediaPlayer branch. Any other ending uses the decoding branch, and a
	 * name with no dot leaves usingOldPlayer unchanged.
	 */
	private void loadAudioFile() {
		mFile = new File(mInputPath);
		mExtension = getFileExtension(mInputPath);
		
		Log.d("TEST", "mExtension-->"+mExtension);

		SongMetadata metadata = new SongMetadata(this, mInputPath);
		mTitle = metadata.title;
		mArtist = metadata.artistName;
		mAlbum = metadata.albumName;
		mYear = metadata.year;
		mGenre = metadata.genre;

		mLoadingStartTime = System.currentTimeMillis();
		mLoadingLastUpdateTime = System.currentTimeMillis();
		mLoading = true;
		mPlayTimeText=((TextView)findViewById(R.id.playseconds));
		mPlayTimeTextAlt=((TextView)findViewById(R.id.playseconds2));
		String[] split = mFile.getName().toLowerCase().split("\\.");
		if (split.length >= 2) {
			usingOldPlayer = "mp3".equals(split[split.length - 1]);
		}
		
		
		if(usingOldPlayer){
			initOldPlayer();
			Log.d("TEST", "initOldPlayer");
			findViewById(R.id.loadingtip).setVisibility(View.GONE);
		}else{
			findViewById(R.id.loadingtip).setVisibility(View.VISIBLE);
			initNewPlayer();
			Log.d("TEST", "initNewPlayer");
		}
		
	}

	/**
	 * Starts two worker threads. One runs SeekSupportChecker and prepares a MediaPlayer for the
	 * file; the other decodes the file with LegacySoundFile for the waveform and for saving, and
	 * reveals the editor when done.
	 */
	void initOldPlayer() {

		final LegacySoundFile.ProgressListener listener = new LegacySoundFile.ProgressListener() {
			@Override
			public boolean onProgress(final double fractionComplete) {
				long now = System.currentTimeMillis();
				// Updates the label at most once per 100 ms; a fraction of 0.4237 shows as 42%.
				if (now - mLoadingLastUpdateTime > 100) {

					runOnUiThread(new Runnable() {
						
						public void run() {
							
							loadingText.setText(getText(R.string.loading)+"  "+(int)(fractionComplete*100)+"%");
						}
					});
					mLoadingLastUpdateTime = now;
				}
				// Reports mLoading back to LegacySoundFile, so a back press during the load
				// reaches the loader.
				return mLoading;
			}
		};

		mSeekSupported = false;

		new Thread() {
			@Override
			public void run() {
				mSeekSupported = SeekSupportChecker.check(getPreferences(Context.MODE_PRIVATE));

				System.out.println("Seek test done, creating media player.");
				try {
					MediaPlayer player = new MediaPlayer();
					player.setDataSource(mFile.getAbsolutePath());
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.prepare();
					mMediaPlayer = player;
				} catch (final IOException e) {
					mHandler.post(new Runnable() {
						public void run() {
							handleFatalError("ReadError", getResources()
									.getText(R.string.read_error), e);
						}
					});
				}
			}
		}.start();

		// Load the sound file in a background thread
		new Thread() {
			@Override
			public void run() {
				try {
					Log.d("TEST", "Old-->"+mFile.getName());
					mLegacySoundFile = LegacySoundFile.create(
							mFile.getAbsolutePath(), listener);

					// A null result produces the bad-extension error with the last dot-separated
					// part of the file name appended, or with nothing appended when the name has
					// no dot.
					if (mLegacySoundFile == null) {
						String[] components = mFile.getName().toLowerCase()
								.split("\\.");
						String err;
						if (components.length < 2) {
							err = getResources().getString(
									R.string.bad_extension_error);
						} else {
							err = getResources().getString(
									R.string.bad_extension_error)
									+ " " + components[components.length - 1];
						}
						
						final String finalErr = err;
						mHandler.post(new Runnable() {
							public void run() {
								handleFatalError("UnsupportedExtension",
										finalErr, new Exception());
							}
						});
						return;
					}
					
					
					runOnUiThread(new Runnable() {
						
						public void run() {
							
							findViewById(R.id.editUi).setVisibility(View.VISIBLE);
							findViewById(R.id.loadingui).setVisibility(View.GONE);
							showHowToUseDialog();
						}
					});
					// After a back press the decoded data is not attached and the activity
					// finishes.
					if (mLoading) {
						mHandler.post(new Runnable() {
							public void run() {
								setupEditor();
							}
						});
					} else {
						finish();
					}
				} catch (final Exception e) {
					e.printStackTrace();
					final String errorText = e.toString();
					runOnUiThread(new Runnable() {
						public void run() {
							mInfoView.setText(errorText);
						}
					});

					mHandler.post(new Runnable() {
						public void run() {
							handleFatalError("ReadError", getResources()
									.getText(R.string.read_error), e);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Decodes the file on mLoadThread with DecodedSoundFile, builds the AudioPlayer from it, then
	 * reveals the editor and posts setupEditor.
	 */
	void initNewPlayer() {
		final DecodedSoundFile.ProgressListener listener = new DecodedSoundFile.ProgressListener() {
			
			@Override
			public boolean onProgress(final double fractionComplete) {
				final long now = System.currentTimeMillis();
				if (now - mLoadingLastUpdateTime > 100) {
					
					runOnUiThread(new Runnable() {
						
						public void run() {
							mLoadingLastUpdateTime = now;
							loadingText.setText(getText(R.string.loading)+"  "+(int)(fractionComplete*100)+"%");
						}
					});
					
				}
				return mLoading;
			}
		};

		// Load the sound file in a background thread
		mLoadThread = new Thread() {
			
			@Override
			public void run() {
				
				try {
					Log.d("TEST", "mFile.getAbsolutePath()==>"+mFile.getAbsolutePath());
					// Zero makes the first progress call update the label at once.
					mLoadingLastUpdateTime=0;
					mSoundFile = DecodedSoundFile.create(mFile.getAbsolutePath(), listener);

					// Unlike the mp3 branch, failures here show the dialog directly and do not
					// raise the stored error count.
					if (mSoundFile == null) {
						String[] components = mFile.getName().toLowerCase().split("\\.");
						String err;
						if (components.length < 2) {
							err = getResources().getString(R.string.bad_extension_error);
						} else {
							err = getResources().getString(
									R.string.bad_extension_error)
									+ " " + components[components.length - 1];
						}
						
						final String finalErr = err;
						mHandler.post(new Runnable() {
							
							public void run() {
								showErrorDialog(new Exception(), finalErr);
							}
						});
						return;
						
						
					}
					samplePlayer = new AudioPlayer(mSoundFile);
					runOnUiThread(new Runnable() {
						
						public void run() {
							findViewById(R.id.editUi).setVisibility(View.VISIBLE);
							findViewById(R.id.loadingui).setVisibility(View.GONE);
							showHowToUseDialog();
						}
					});
					if (mLoading) {
						mHandler.post(new Runnable() {
							
							public void run() {
								setupEditor();
							}
						});
					} else {
						// Without a back press, a cleared mLoading leaves the activity open but
						// without an editor.
						if (mFinishRequested) {
							finish();
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
					Log.d("TEST", "mFile.getAbsolutePath()er==>"+e.getLocalizedMessage());
					mInfoContent = e.toString();
					runOnUiThread(new Runnable() {
						
						public void run() {
							mInfoView.setText(mInfoContent);
						}
					});

					mHandler.post(new Runnable() {
						
						public void run() {
							showErrorDialog(e, getResources().getText(
									R.string.read_error));
						}
					});
				}
			}
		};
		mLoadThread.start();
	}

	/**
	 * Runs on the main thread after decoding: it attaches the data to the waveform, zooms by
	 * display density, resets scrolling and selects the whole track, from position 0 to 100.
	 */
	private void setupEditor() {
		if(usingOldPlayer){
			mScaledWaveformView.setSoundFile(mLegacySoundFile);
		}else{
			mScaledWaveformView.setSoundFile(mSoundFile);
			
		}

		mScaledWaveformView.setZoom(mDensity);
		mMaxPos = mScaledWaveformView.getZoomCount();
		mDensityStartPos = -1;
		mDensityEndPos = -1;
		mTouchDragging = false;
		mOffset = 0;
		mOffsetGoal = 0;
		scrollVelocity = 0;
		resetSelection();
		
		
		if (mEndPos > 100) {
			
			mEndPos = 100;
		}
		mInfoView.setText(mCaption);
		
		updateDisplay();

	}

	/**
	 * Play head in milliseconds from the active branch's player, which must already exist.
	 */
	long getCurrentPositionMs(){
		return usingOldPlayer?mMediaPlayer.getCurrentPosition():samplePlayer.getCurrentPosition();
	}

	/**
	 * Rereads the step setting each time the activity comes to the front, so a changed setting
	 * applies on return.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		updateDeltaLabels();
	}

	/**
	 * Stops playback when the activity leaves the screen; failures are ignored.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try {
			stopPlayback();
		} catch (Exception e) {
			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(waveViewController!=null)
		waveViewController.start(); 
	}

	/**
	 * Advances scrolling by one frame, pushes the selection and offset to the waveform, and places
	 * the markers. It runs on touch events and after each drawn frame while motion remains.
	 */
	private synchronized void updateDisplay() {
		int offsetDelta = 0;
		// While playing, the scroll goal follows the play head, and reaching mPlayEndMsec stops
		// playback.
		if (mIsPlaying) {
			double p = getCurrentPositionMs();
			setScrollPosition((int) mScaledWaveformView.millisecsToPixels(p) - markerWidth / 2);
			Log.d("aaa", "now="+p);
			Log.d("aaa", "mPlayEndMsec="+mPlayEndMsec);

			if (p >= mPlayEndMsec) {
				stopPlayback();
			}
		}

		if (!mTouchDragging) {
			// A fling moves velocity / 30 each frame and loses 80 per frame: a speed of 400 moves
			// 13, 10, 8, 5 and 2, then stops. Reaching either end of the range stops it at once.
			if (scrollVelocity != 0) {
				float saveVelocity = scrollVelocity;
				offsetDelta = (int) (scrollVelocity / 30);
				
				if (scrollVelocity > 80) {
					scrollVelocity -= 80;
				} else if (scrollVelocity < -80) {
					scrollVelocity += 80;
				} else {
					scrollVelocity = 0;
				}

				mOffset += offsetDelta;
				if(mOffset+markerWidth/2>mMaxPos){
					mOffset=mMaxPos-markerWidth/2;
					scrollVelocity=0;
				}
				if (mOffset < 0) {
					mOffset = 0;
					scrollVelocity = 0;
				}
				mOffsetGoal = mOffset;
			} else {
				// Without a fling the offset eases toward the goal, moving a tenth of the gap
				// while more than 10 away and one unit otherwise. A gap of 150 moves 15, a gap of
				// 19 moves 1 because 19 / 10 truncates, and a gap of 7 moves 1.
				offsetDelta = (int) (mOffsetGoal - mOffset);
				if (offsetDelta > 10) {
					offsetDelta = offsetDelta / 10;
				} else if (offsetDelta > 0) {
					offsetDelta = 1;
				} else if (offsetDelta < -10) {
					offsetDelta = offsetDelta / 10;
				} else if (offsetDelta < 0) {
					offsetDelta = -1;
				} else {
					offsetDelta = 0;
				}
				mOffset += offsetDelta;
			}
		}
		
		mScaledWaveformView.setParameters(mStartPos, mEndPos, mOffset);
		mScaledWaveformView.invalidate();

		// The start marker's left edge sits mStartMarkerOffset left of the start. Once it lies
		// wholly off the left side it is made transparent and pinned at x 0.
		int startX = (int) (mStartPos - mOffset
				- mStartMarkerOffset);
		if (startX + mStartMarker.getWidth() < 0) {
			if (mStartMarkerVisible) {
				mStartMarker.setAlpha(0);
				mStartMarkerVisible = false;
			}
			startX = 0;
		} else {
			if (!mStartMarkerVisible) {
				// Delay this to avoid flicker
				mHandler.postDelayed(new Runnable() {
					public void run() {
						mStartMarkerVisible = true;
						mStartMarker.setAlpha(FULL_ALPHA);
					}
				}, 0);
			}
		}

		// The end marker is placed at the end position less its width plus mEndMarkerOffset, and
		// its top is set so it sits mEndMarkerBottom above the waveform's bottom edge.
		int endX = (int) (mEndPos - mOffset - mEndMarker
				.getWidth() + mEndMarkerOffset);
		if (endX + mEndMarker.getWidth() < 0) {
			if (mEndMarkerVisible) {
				mEndMarker.setAlpha(0);
				mEndMarkerVisible = false;
			}
			endX = 0;
		} else {
			if (!mEndMarkerVisible) {
				// Delay this to avoid flicker
				mHandler.postDelayed(new Runnable() {
					public void run() {
						mEndMarkerVisible = true;
						mEndMarker.setAlpha(FULL_ALPHA);
					}
				}, 0);
			}
		}

		mStartMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, startX,
				(int) mStartMarkerTop));

		mEndMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, endX, (int) (mScaledWaveformView.getMeasuredHeight() - mEndMarker.getHeight() - mEndMarkerBottom)));

	}
	

	/**
	 * Play head as a percent of the track: 30000 ms in a 120 s track gives 25. Without a waveform
	 * view the length is -1.
	 */
	double getPlayPercent() {
		return getCurrentPositionMs() / 1000.0 * 100.0
				/ getMusicLengthSeconds();
	}

	public float getMusicLengthSeconds() {
		return  mScaledWaveformView
				!= null ? mScaledWaveformView
				.getMusicLengthSeconds() : -1;
	}

	WindowedSeekBar.SeekBarChangeListener mWindowedSeekBarListener = 
			new WindowedSeekBar.SeekBarChangeListener() {

		@Override
				public void onThumbRangeChanged(double startPosPercent,
						double startOffsetPercent, double endPosPercent,
						double endOffsetPercent, int startPosPixel,
						int endPosPixel) {

					// Thumb percents are used directly as positions, because positions share the 0
					// to 100 scale; an end before the start is raised to the start.
					mStartPos = startPosPercent;
					mEndPos = endPosPercent;

					if (mEndPos < mStartPos)
						mEndPos = mStartPos;
				}

				@Override
				public void onPlayPercentChanged(float percent) {
					// Marks a drag so the timer stops moving the play head, and shows the time at
					// the clamped percent.
					mSeekBarDragging = true;
					if (percent < 0) {
						percent = 0;
					}
					if (percent > 100) {
						percent = 100;
					} 
					showPlayTimeAt(percent);
					
				}

				@Override
				public void onTouchReleased(float percent) {
					Log.d("aaa", "endmove p" + percent);
					mSeekBarDragging = false;

					if (percent < 0) {
						percent = 0;
					}
					if (percent > 100) {
						percent = 100;
					}
					// Jump the play head to the released position
					startPlaybackAt(percent,false);
				}
			};

	/**
	 * Rewind and fast-forward look enabled only while playing, which is when their handlers set
	 * the selection.
	 */
	private void updatePlayPauseIcons() {
		if (mIsPlaying) {
			mPlayButton.setImageResource(R.drawable.stop);
			findViewById(R.id.rew).setBackgroundResource(R.drawable.buttonbg);
			findViewById(R.id.ffwd).setBackgroundResource(R.drawable.buttonbg);
			((TextView)findViewById(R.id.rewtextview)).setTextColor(Color.BLACK);
			((TextView)findViewById(R.id.fwdtextview)).setTextColor(Color.BLACK);

		} else {
			mPlayButton.setImageResource(R.drawable.play);
			findViewById(R.id.rew).setBackgroundResource(R.drawable.buttonbg_disable);
			findViewById(R.id.ffwd).setBackgroundResource(R.drawable.buttonbg_disable);
			((TextView)findViewById(R.id.rewtextview)).setTextColor(getResources().getColor(R.color.disable));
			((TextView)findViewById(R.id.fwdtextview)).setTextColor(getResources().getColor(R.color.disable));
		}
	}

	/**
	 * Selects the whole track: positions 0 and 100, and times 0 and the time of position 100.
	 */
	private void resetSelection() {
		mStartPos = 0;
		mEndPos = 100;
		
		
		mStartTimeMs = 0;
		mEndTimeMs=(long)mScaledWaveformView.pixelsToMillisecs(100);
	}

	/**
	 * The center methods set the goal and redraw at once; the scroll methods only set the goal and
	 * wait for the next updateDisplay.
	 */
	private void centerOnStartMarker() {
		centerScrollAt(mStartPos - markerWidth / 2);
	}

	private void scrollToStartMarker() {
		setScrollPosition(mStartPos - markerWidth / 2);
	}

	private void centerOnEndMarker() {
		centerScrollAt(mEndPos - markerWidth / 2);
	}

	private void scrollToEndMarker() {
		setScrollPosition(mEndPos - markerWidth / 2);
	}

	private void centerScrollAt(double pos) {
		setScrollPosition(pos);
		updateDisplay();
	}

	/**
	 * Sets only the scroll goal, clamped to 0 through mMaxPos - markerWidth / 2, and does nothing
	 * during a drag.
	 */
	private void setScrollPosition(double pos) {
		if(!mTouchDragging){
			mOffsetGoal = pos;
			if(mOffsetGoal+markerWidth/2>mMaxPos){
				mOffsetGoal=mMaxPos-markerWidth/2;
			}
			if (mOffsetGoal < 0){
				mOffsetGoal = 0;
		}
	}
	}

	/**
	 * Pauses the active player if it is playing, clears the seek-bar and waveform play heads and
	 * mIsPlaying, and restores the play icon. Called when nothing is playing, it still resets the
	 * labels.
	 */
	private synchronized void stopPlayback() {
		if(!usingOldPlayer && samplePlayer!=null && samplePlayer.isPlaying()){
			samplePlayer.pause();
			resetPlayLabels();
		}
		if (usingOldPlayer && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			resetPlayLabels();
		}
		resetPlayLabels();
		mScaledWaveformView.setPlayback(-1);
		mIsPlaying = false;
		try {
			updatePlayPauseIcons();
		} catch (Exception e) {
			
		}

	}

	/**
	 * -100 puts the play head outside the seek bar's 0 to 100 range; the time labels become blank.
	 */
	private void resetPlayLabels() {
		seekBar.setPlayPercent(-100);
		mPlayTimeText.setText(" ");
		mPlayTimeTextAlt.setText(" ");

	}



	void logSelection() {
		Log.d("aaa", "mstart=" + mStartPos);
		Log.d("aaa", "mend=" + mEndPos);
		Log.d("aaa", "mPlayStartMsec=" + mPlayStartMsec);
		Log.d("aaa", "mPlayEndMsec=" + mPlayEndMsec);
		Log.d("aaa", "newStartPositionInMS=" + mStartTimeMs);
		Log.d("aaa", "newEndPositionInMS=" + mEndTimeMs);

	}


	/**
	 * Converts a percent to milliseconds as length in seconds times percent times 10: 25 percent
	 * of 120 s gives 30000 ms.
	 */
	void showPlayTimeAt(double p) {
		mSeekBarDragging = true;
		mPlayTimeText.setText(formatTime((long) ((getMusicLengthSeconds() * p * 10)) , formatMode));
		mPlayTimeTextAlt.setText(formatTime((long) ((getMusicLengthSeconds() * p * 10)) , formatMode));
	}

	/**
	 * p is a position on the 0 to 100 scale, clamped at 0. A running playback is stopped fully
	 * when stopFirst is true and only paused otherwise, before the new playback starts.
	 */
	private synchronized void startPlaybackAt(double p, boolean stopFirst) {
		Log.d("aaa", "play"+p);
		if(p<0){
			p=0;
		}
		Log.d("aaa", "play"+p);
		if (mIsPlaying) {
			if (stopFirst) {
				stopPlayback();	
			}else{
				if(samplePlayer!=null && samplePlayer.isPlaying()){
					samplePlayer.pause();
				}else if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
				}
				}
		}
		// Returns without playing until the active branch's player exists, for example while the
		// file is still loading.
		if (usingOldPlayer?mMediaPlayer==null:samplePlayer==null) {
			return;
		}

		try {
			mPlayStartMsec = mScaledWaveformView.pixelsToMillisecs(p);
			mPlayEndMsec = mScaledWaveformView.pixelsToMillisecs(mEndPos);

			// Playback stops at the end marker when it starts before it; from at or past the end
			// it runs to position mMaxPos. Example: start 30, end 60 stops at the time of 60;
			// start 70, end 60 runs past the marker.
			if (mPlayStartMsec < mPlayEndMsec) {
				mPlayToEnd=true;
			} else if (mPlayStartMsec >= mPlayEndMsec) {
				mPlayToEnd = false;
				mPlayEndMsec = mScaledWaveformView.pixelsToMillisecs(mMaxPos);
			}
			
			mStartPositionInMS = mPlayStartMsec ;
			if (mStartPositionInMS < 0) {
				mStartPositionInMS = 0;
			}
			// The AudioPlayer branch registers a completion listener that stops playback, then
			// seeks to the start time and plays.
			if(!usingOldPlayer){
				samplePlayer.setListener(new AudioPlayer.CompletionListener() {
					
					@Override
					public void onComplete() {
						stopPlayback();
						
					}
				});
				mIsPlaying=true;
				samplePlayer.seekTo((int)mPlayStartMsec);
				samplePlayer.play();
				updateDisplay();
			}else{
			// An already playing MediaPlayer only seeks to the new start.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.seekTo((int) mPlayStartMsec);
				return;
			}

			try {
				mMediaPlayer.reset();

				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setDataSource(mFile.getAbsolutePath());
				mMediaPlayer.prepare();

				mMediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							
							public void onPrepared(MediaPlayer mp) {
								mMediaPlayer.seekTo((int) mPlayStartMsec);
								Log.d("aaa", "seek" + mPlayStartMsec);
								mMediaPlayer.start();
							}
						});

			} catch (Exception e) {
				e.printStackTrace();
				showErrorResId(e, R.string.play_error);
				return;
			} catch (Error e1) {
				e1.printStackTrace();
			}

			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						synchronized public void onCompletion(MediaPlayer arg0) {
							Log.d("aaa", "play end");
							stopPlayback();
						}
					});

			mIsPlaying = true;

			updateDisplay();
			}
			} catch (Exception e) {
			Log.d("aaa", e.toString());
			showErrorResId(e, R.string.play_error);
			return;
		}
		try {
			updatePlayPauseIcons();
			} catch (Exception e) {
			
		}
	}

	/**
	 * A non-null throwable gives the failure title and sets RESULT_CANCELED; null gives the
	 * success title. The dialog cannot be cancelled, OK finishes the activity in both cases, and
	 * failures to show it are swallowed.
	 */
	private void showErrorDialog(Throwable e, CharSequence err) {
		CharSequence title;
		if (e != null) {
			Log.e("Ringdroid", "Error: " + err);
			e.printStackTrace();
			title = getResources().getText(R.string.alert_title_failure);
			setResult(RESULT_CANCELED, new Intent());
		} else {
			Log.i("Ringdroid", "Success: " + err);
			title = getResources().getText(R.string.alert_title_success);
		}
		
		try {
			new AlertDialog.Builder(this)
					.setTitle(title)
					.setMessage(err)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).setCancelable(false).show();
			
		} catch (Exception x) {
		} catch (Error x) {
		}
	}

	/**
	 * Resolves the string resource and shows the error dialog; anything thrown on the way is
	 * swallowed.
	 */
	private void showErrorResId(Exception e, int resId) {
		try {
			showErrorDialog(e, getResources().getText(resId));
		
		} catch (Exception ee) {
		} catch (Error ee) {
		}
	}

	/**
	 * Builds a path in an app-named folder on external storage, keeping only letters and digits of
	 * the title. "My Song #1" with ".mp3" tries "MySong1.mp3", then "MySong11.mp3", "MySong12.mp3"
	 * and so on. After 200 taken names it returns null.
	 */
	private String findUniqueFilename(CharSequence title, String extension) {
		int attempt = 0;
		String externalPath = Environment.getExternalStorageDirectory().getPath();
		String dirPath = (!externalPath.endsWith("/") ? externalPath + "/" : externalPath)
				+ getString(R.string.app_name);
		new File(dirPath).mkdirs();
		String fixedTitle = "";

		for (int i = 0; i < title.length(); i++) {
			if (Character.isLetterOrDigit(title.charAt(i))) {
				fixedTitle += title.charAt(i);
			}
		}

		String mFilename;
		while (attempt < 200) {
			if (attempt > 0) {
				mFilename = dirPath + "/" + fixedTitle + attempt + extension;
			} else {
				mFilename = dirPath + "/" + fixedTitle + extension;
			}
			try {
				// Opening read-only works only when the file exists, so any exception is taken to
				// mean the name is free.
				new RandomAccessFile(new File(mFilename), "r").close();
				// It already exists; try again
				attempt++;
				continue;
			} catch (Exception e) {
				// Good, the file didn't exist
			}
			return mFilename;
		}
		return null;
	}

	/**
	 * Called from the save progress listeners on a worker thread; the label changes at most once
	 * per 100 ms.
	 */
	void updateSaveProgress(final double progress) {
		final long now = System.currentTimeMillis();
		if (now - mLoadingLastUpdateTime > 100) {
			
			runOnUiThread(new Runnable() {
				
				public void run() {
					mLoadingLastUpdateTime = now;
					loadingText.setText(getText(R.string.saving) + "  " + (int) (progress * 100) + "%");
				}
			});
			
		}
	}

	private String mOutputPath;

	/**
	 * Keeps the input file's extension. The millisecond fields give the frame range through
	 * seconds, and their difference is the duration stored in MediaStore. Example: 1500 to 9500 ms
	 * gives secondsToFrames(1.5), secondsToFrames(9.5) and a duration of 8000.
	 */
	private void saveEditedAudio(final CharSequence title) {
		
		final String outPath = findUniqueFilename(title, mExtension);
		if (outPath == null) {
			
			showErrorResId(new Exception(), R.string.no_unique_filename);
			return;
		}
		mOutputPath = outPath;
		final double startTime = mStartTimeMs;
		final double endTime = mEndTimeMs;

		final int startFrame =  mScaledWaveformView.secondsToFrames(startTime / 1000);

		final int endFrame = mScaledWaveformView.secondsToFrames(endTime / 1000);

		Log.d("aaa", "startTime=" + startTime);
		Log.d("aaa", "endTime=" + endTime);

		Log.d("aaa", "mPlayStartMsec=" + mPlayStartMsec);
		Log.d("aaa", "mPlayEndMsec=" + mPlayEndMsec);
		

		final int duration = (int) (endTime - startTime);

		findViewById(R.id.editUi).setVisibility(View.GONE);
		findViewById(R.id.loadingui).setVisibility(View.VISIBLE);
		loadingText.setText(R.string.saving);
		
		if(usingOldPlayer){
			new Thread() {
				@Override
				public void run() {
					final File outFile = new File(outPath);
					try {
	
						// Writes the frame range, then decodes the new file with a listener that
						// drives the saving percentage, and only then reports success.
						mLegacySoundFile.writeFile(outFile, startFrame, endFrame - startFrame);
	
						final LegacySoundFile.ProgressListener listener = new LegacySoundFile.ProgressListener() {
							@Override
							public boolean onProgress(double progress) {
								updateSaveProgress(progress);
								return true;
							}
						};
	
						LegacySoundFile.create(outPath, listener);
	
						mHandler.post(new Runnable() {
							public void run() {
								onSaveSuccess(title, outPath, outFile, duration, true);
							}
						});
	
					} catch (Exception e) {
						CharSequence finalErrorMessage;
						if (e != null && e.getMessage() != null) {
							// Only this exact message text selects the out-of-space error; any
							// other failure shows the generic write error.
							if ("No space left on device".equals(e.getMessage())) {
								finalErrorMessage = getResources().getText(R.string.no_space_error);
							} else {
	
								finalErrorMessage = getResources().getText(R.string.write_error);
							}
						} else {
							finalErrorMessage = getResources().getText(R.string.write_error);
						}
	
						final CharSequence finalErrorMessage1 = finalErrorMessage;
						final Exception finalException = e;
	
						mHandler.post(new Runnable() {
							public void run() {
								handleFatalError("WriteError", finalErrorMessage1, finalException);
							}
						});
					}
				}
			}.start();
		}else{
			// This branch also catches Error and reports through showErrorDialog, so it does not
			// raise the stored error count.
			new Thread() {
				@Override
				public void run() {
					final File outFile = new File(outPath);
					Exception finalException = null;
					Error finalE = null;
					CharSequence finalErrorMessage;
					try {
	
						mSoundFile.writeFile(outFile, startFrame, endFrame - startFrame);
	
						final DecodedSoundFile.ProgressListener listener = new DecodedSoundFile.ProgressListener() {
							@Override
							public boolean onProgress(double progress) {
								updateSaveProgress(progress);
								return true;
							}
						};
	
						DecodedSoundFile.create(outPath, listener);
	
						mHandler.post(new Runnable() {
							public void run() {
								onSaveSuccess(title, outPath, outFile, duration, true);
							}
						});
	
					} catch (final Exception e) {
						e.printStackTrace();
						if (e != null && e.getMessage() != null) {
							if ("No space left on device".equals(e.getMessage())) {
								finalErrorMessage = getResources().getText(R.string.no_space_error);
								finalException = e;
							} else {
								finalErrorMessage = getResources().getText(R.string.write_error);
								finalException = e;
							}
						} else {
							finalErrorMessage = getResources().getText(R.string.write_error);
							finalException = e;
						}
						
						final CharSequence message = finalErrorMessage;
						final Exception exception = finalException;
	
						mHandler.post(new Runnable() {
							public void run() {
								showErrorDialog(exception, message);
							}
						});
					}catch(final Error e){
						e.printStackTrace();
						if (e != null && e.getMessage() != null) {
							if ("No space left on device".equals(e.getMessage())) {
								finalErrorMessage = getResources().getText(R.string.no_space_error);
								finalE = e;
							} else {
								finalErrorMessage = getResources().getText(R.string.write_error);
								finalE = e;
							}
						} else {
							finalErrorMessage = getResources().getText(R.string.write_error);
							finalE = e;
						}
						
						final CharSequence message = finalErrorMessage;
						final Error exception = finalE;
	
						mHandler.post(new Runnable() {
							public void run() {
								showErrorDialog(exception, message);
							}
						});
					}
					
				}
			}.start();
		}
	}

	/**
	 * Files of 512 bytes or less are deleted and reported as too small. A larger file is
	 * registered with MediaStore, and the screen switches to the success view with buttons to use
	 * the file as a tone.
	 */
	private void onSaveSuccess(CharSequence title, final String outPath,final File outFile, int duration, boolean plainAudio) {
		if (outFile.length() <= 512) {
			outFile.delete();
			new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.alert_title_failure)
					.setMessage(R.string.too_small_error)
					.setPositiveButton(android.R.string.ok, null).setCancelable(false).show();
			return;
		}
		final long fileSize = outFile.length();

		String artist ="" + getResources().getText(R.string.artist_name);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, outPath);
		values.put(MediaStore.MediaColumns.TITLE, title.toString());
		values.put(MediaStore.MediaColumns.SIZE, fileSize);
		// The MIME type follows the branch used, mpeg for the mp3 branch and wav otherwise.
		values.put(MediaStore.MediaColumns.MIME_TYPE, usingOldPlayer ? "audio/mpeg" : "audio/x-wav");
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.DURATION, duration);
		// Both callers pass true, so every tone flag is stored as false.
		if(plainAudio){
			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}else{
			values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == 3);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == 2);
			values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == 1);
			values.put(MediaStore.Audio.Media.IS_MUSIC, ringtoneType == 0);
		}
		

		Uri uri = MediaStore.Audio.Media.getContentUriForPath(outPath);
		Uri newUri;
		try {
			String[] selectionArgs = new String[]{outPath};
			// An existing row for the same path is deleted first, so the insert does not add a
			// second row for one file.
			Cursor c = getContentResolver().query(uri, null, MediaStore.MediaColumns.DATA + "=?", selectionArgs, null);
			if(c.moveToFirst()){
				 
				getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", selectionArgs);
			}
			c.close();
			newUri = getContentResolver().insert(uri, values);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure leaves newUri null, and that null reaches the tone buttons.
			newUri = null;
		}
		Log.d("aaa", "insert result=" + newUri);

		// The success view replaces the editor layout, so the back button is bound again here.
		setContentView(mSaveSuccessView);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		savedUri=newUri;
		
		// Each tone button asks EditWriteSettingsPermission to apply the saved URI and passes the
		// icon to show on success.
		findViewById(R.id.set_ring).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					EditWriteSettingsPermission.requestRingWriteSettings(
							RingdroidEditActivity.this, savedUri,
							R.drawable.succ2);
				}
			
		});
		
		
		savedUri=newUri;
		findViewById(R.id.set_noti).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					EditWriteSettingsPermission.requestNotificationWriteSettings(
							RingdroidEditActivity.this, savedUri,
							R.drawable.succ2);
				}
			
		});
		savedUri=newUri;
		findViewById(R.id.set_alarm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					EditWriteSettingsPermission.requestAlarmWriteSettings(
							RingdroidEditActivity.this, savedUri,
							R.drawable.succ2);
				}
			
		});
	}

	/**
	 * Applies the alarm tone through RingtoneHelper, swaps the button to the success icon and
	 * shows the alarm tip.
	 */
	void setAlarmTone(Uri newUri, int success_image_id) {
		RingtoneHelper.setAlarm(RingdroidEditActivity.this, newUri);
		ImageView imageView = (ImageView) findViewById(R.id.set_alarm);
		imageView.setImageResource(success_image_id);
		RingtoneHelper.showAlarmTip(this);
	}

	/**
	 * Applies the notification tone, confirms with a toast and swaps the button icon.
	 */
	void setNotificationTone(Uri newUri, int success_image_id) {
		RingtoneHelper.setNotification(RingdroidEditActivity.this, newUri);
		Toast.makeText(RingdroidEditActivity.this, R.string.setnotisucc, Toast.LENGTH_SHORT).show();
		ImageView imageView = (ImageView) findViewById(R.id.set_noti);
		imageView.setImageResource(success_image_id);
	}
	
	/**
	 * Applies the ringtone, confirms with a toast and swaps the button icon.
	 */
	void setRingtone(Uri newUri, int success_image_id) {
		RingtoneHelper.setRingtone(RingdroidEditActivity.this, newUri);
		Toast.makeText(RingdroidEditActivity.this, R.string.setringsucc,
				Toast.LENGTH_SHORT).show();
		ImageView imageView = (ImageView) findViewById(R.id.set_ring);
		imageView.setImageResource(success_image_id);
	}

	/**
	 * Extension of the input path including the dot; saveEditedAudio gives it to the output file.
	 */
	private String mExtension;
	private double mStartPositionInMS;
	private int ringtoneType;
	private WaveformView mScaledWaveformView;
	private TextView mInfoView;
	private File mFile;
	private String mInputPath;
	private String mAlbum;
	private String mArtist;
	private int mYear;
	private String mGenre;

	/**
	 * Raises "error_count" in this activity's preferences by one, then shows the failure dialog,
	 * which finishes the activity on OK.
	 */
	private void handleFatalError(final CharSequence errorInfo,
			final CharSequence details, final Exception e) {
		Log.i("Ringdroid", "handleFatalError");
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		int errorCount = prefs.getInt("error_count", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("error_count", errorCount + 1);
		editor.commit();

		showErrorDialog(e, details);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}


	private int borderColor = Color.parseColor("#44FFFFFF");
	private int borderWidth = 10;
	
	/**
	 * Prepares the loading screen: the percent label, a hidden tip and a spinning image.
	 */
	void setupLoadingAnimation() {
		loadingText = (TextView) findViewById(R.id.loadingtext);
		loadingText.setText(getText(R.string.loading));
		findViewById(R.id.loadingtip).setVisibility(View.GONE);
		ImageView view = (ImageView) findViewById(R.id.imageView1);
		try {
			// Smoothing flags keep the bitmap's edges even while it rotates.
			Drawable drawable = view.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				((BitmapDrawable) drawable).setAntiAlias(true);
			}
			if (drawable instanceof BitmapDrawable) {
				((BitmapDrawable) drawable).setDither(true);
			}
			if (drawable instanceof BitmapDrawable) {
				((BitmapDrawable) drawable).setFilterBitmap(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Six turns every 3000 ms, about 720 degrees a second, repeated forever.
		RotateAnimation animation = new RotateAnimation(0, 6 * 360, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(3000);
		animation.setRepeatCount(Animation.INFINITE);
		view.setAnimation(animation);
	}

	
	/**
	 * Formats as "mm:ss.SSS" in UTC and drops the last digit: 83456 ms gives "01:23.456" and then
	 * "01:23.45". Only minutes and seconds are shown, so an hour or more wraps back to 00.
	 */
	String formatTime(long millis, int i) {
		Calendar c=Calendar.getInstance();
		c.setTimeInMillis(millis);
		
		formatMinSecMillis.setTimeZone(TimeZone.getTimeZone("UTC"));
		String formatted = formatMinSecMillis.format(c.getTime());
		return formatted.substring(0,formatted.length()-1);
	}

	/**
	 * Shows a message with an OK button that only dismisses it.
	 */
	void showMessageDialog(String string) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(string).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
				}
			}
		}).create().show();
	}

	

	/**
	 * Stops playback first, then saves under the title read from the file's metadata.
	 */
	private void onSaveClicked() {
		if (mIsPlaying) {
			stopPlayback();
		}
		saveEditedAudio(mTitle);
	}


	private void resetAfterConfigChange() {

	}

	/**
	 * Label timer: every 50 ms it writes the chosen start, end and length, moves the seek-bar play
	 * head, and stops playback at mPlayEndMsec.
	 */
	private Runnable mTimerRunnable = new Runnable() {
		@Override
		public void run() {
			String startTime = formatTime(mStartTimeMs, formatMode);
			String endTime = formatTime(mEndTimeMs, formatMode);
			if (mStartSelected) {
				mStartText.setText("" + startTime);
			}
			if (mEndSelected) {
				mEndText.setText("" + endTime);
			}
			if (mStartSelected && mEndSelected) {
				mLengthText.setText(formatTime(mEndTimeMs - mStartTimeMs, formatMode));
			}
			// While the user drags the seek bar, the play head and time labels are left to the
			// drag.
			if (mIsPlaying && seekBar != null) {
				if (!mSeekBarDragging) {
					seekBar.setPlayPercent(getPlayPercent());
					mPlayTimeText.setText(formatTime(getCurrentPositionMs(), formatMode));
					mPlayTimeTextAlt.setText(formatTime(getCurrentPositionMs(), formatMode));
				}
			}
			// This end check runs every 50 ms even when the waveform is not redrawing.
			if (mIsPlaying) {
				float now = getCurrentPositionMs();
				Log.d("aaa", "t=" + now);
				Log.d("aaa", "mPlayEndMsec=" + mPlayEndMsec);
				if (now >= mPlayEndMsec) {
					stopPlayback();
				}
			}
			mHandler.postDelayed(mTimerRunnable, 50);
		}
	};

	SimpleDateFormat formatMinSec = new SimpleDateFormat("mm:ss");
	SimpleDateFormat formatMinSecTenths = new SimpleDateFormat("mm:ss:S");
	SimpleDateFormat formatMinSecHundredths = new SimpleDateFormat(
			"mm:ss:SS");
	/**
	 * "mm:ss.SSS" is the pattern formatTime uses.
	 */
	SimpleDateFormat formatMinSecMillis = new SimpleDateFormat(
			"mm:ss.SSS");
	SimpleDateFormat[] timeFormats=new SimpleDateFormat[]{
			formatMinSec,formatMinSecTenths,formatMinSecHundredths,formatMinSecMillis
	};
	/**
	 * Length of the end preview played by the end nudge buttons.
	 */
	int mSelectionWindowMs=2000;
	/**
	 * Upper bound for adFailureCount; load failures are retried until the count reaches it.
	 */
	private int adFailureLimit=2;

	private String getFileExtension(String path) {
		// The result includes the dot, so "/a/song.m4a" gives ".m4a". The save path uses it as the
		// output extension. With no '.' in the path the result is "".
		int dot = path.lastIndexOf('.');
		return dot < 0 ? "" : path.substring(dot,
				path.length());
	}

}
