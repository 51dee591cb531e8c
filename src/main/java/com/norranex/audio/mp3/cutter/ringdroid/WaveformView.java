/*
 * Draws a timeline strip for a decoded sound file: white before the selection start, red from
 * start to end, and m:ss labels along the top, with the whole song mapped onto 100 columns.
 * setSoundFile builds one zoom level of 100 normalised gains, and onDraw lazily turns them into
 * pixel heights and then calls listener.onDrawn. setZoom or a new file clears those heights so
 * they are rebuilt. The conversion helpers translate between seconds, milliseconds, frames and
 * that 0 to 100 column scale, using the sample rate and samples per frame of whichever file was
 * set.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.norranex.audio.mp3.cutter.soundfile.DecodedSoundFile;
import com.norranex.audio.mp3.cutter.soundfile.LegacySoundFile;

public class WaveformView extends View {
    /**
     * Callbacks for the host: touch positions are x coordinates in view pixels, onFling receives
     * horizontal velocity, and onDrawn fires at the end of each draw that had a decoded file.
     */
    public interface WaveformListener {
        void onTouchDown(float touchCoord);
        void onTouchMove(float touchCoord);
        void onTouchUp();
        void onFling(float velocity);
        void onDrawn();
    }

    private Paint waveformPaint = new Paint();
    private Paint unselectedPaint;
    private Paint borderPaint;
    private Paint cursorPaint;
    private Paint dashPaint;
    private Paint offsetPaint;
    private Paint textPaint;
    private GestureDetector gestureDetector;
    private DecodedSoundFile decodedSoundFile;
    private LegacySoundFile streamSoundFile;
    private int[] zoomFrameCounts;
    private double[][] zoomGains;
    private int[] scaledHeights;
    private int sampleRate;
    private int samplesPerFrame;
    private int zoomLevel;
    private double offset;
    private int playbackPosition;
    private double startPixels;
    private double endPixels;
    private float density;
    private WaveformListener listener;
    private boolean initialized;

    public WaveformView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setFocusable(false);
        this.waveformPaint.setAntiAlias(false);
        this.unselectedPaint = new Paint();
        this.unselectedPaint.setAntiAlias(false);
        this.borderPaint = new Paint();
        this.borderPaint.setAntiAlias(false);
        this.cursorPaint = new Paint();
        this.cursorPaint.setAntiAlias(false);
        this.dashPaint = new Paint();
        this.dashPaint.setAntiAlias(true);
        this.dashPaint.setStrokeWidth(1.5F);
        // Dashes 3 px on and 2 px off.
        this.dashPaint.setPathEffect(new DashPathEffect(new float[]{3.0F, 2.0F}, 0.0F));
        this.offsetPaint = new Paint();
        this.offsetPaint.setAntiAlias(false);
        this.textPaint = new Paint();
        this.textPaint.setTextSize(12.0F);
        this.textPaint.setAntiAlias(true);
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // The listener is called without a null check, so it must be set before any touch
                // or fling arrives.
                WaveformView.this.listener.onFling(vx);
                return true;
            }
        });
        this.decodedSoundFile = null;
        this.streamSoundFile = null;
        this.zoomFrameCounts = null;
        this.zoomGains = null;
        this.scaledHeights = null;
        this.offset = 0.0D;
        this.playbackPosition = -1;
        this.startPixels = 0.0D;
        this.endPixels = 0.0D;
        this.density = 1.0F;
        this.initialized = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An up event that the detector turns into a fling returns true there, so onTouchUp is not
        // sent for it.
        if (!this.gestureDetector.onTouchEvent(event)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.listener.onTouchDown(event.getX());
                    break;
                case MotionEvent.ACTION_MOVE:
                    this.listener.onTouchMove(event.getX());
                    break;
                case MotionEvent.ACTION_UP:
                    this.listener.onTouchUp();
                    break;
            }
        }
        // Returning true keeps the rest of the gesture coming to this view after the down event.
        return true;
    }

    /**
     * Only a decoded file counts; a streamed LegacySoundFile alone still gives false.
     */
    public boolean hasSoundFile() {
        return this.decodedSoundFile != null;
    }

    /**
     * A streamed file supplies the rate, frame size and frame count for the conversions but builds
     * no gains, and onDraw draws only when a decoded file is set.
     */
    public void setSoundFile(LegacySoundFile sf) {
        this.streamSoundFile = sf;
        this.sampleRate = this.streamSoundFile.getSampleRate();
        this.samplesPerFrame = this.streamSoundFile.getSamplesPerFrame();
        this.scaledHeights = null;
    }

    public void setSoundFile(DecodedSoundFile sf) {
        this.decodedSoundFile = sf;
        this.sampleRate = this.decodedSoundFile.getSampleRate();
        this.samplesPerFrame = this.decodedSoundFile.getSamplesPerFrame();
        // One zoom level of getZoomCount() columns: each the mean gain of its share of the frames,
        // scaled to 0..1 by the loudest column.
        double[] frameGains = sf.getFrameGains();
        int n = frameGains.length;
        double[] gains = new double[getZoomCount()];
        double maxGain = 0.0D;
        for (int c = 0; c < gains.length; ++c) {
            // Frames are split by integer proportion: 250 frames over 100 columns gives frames 0
            // to 1, then 2 to 4, then 5 to 6, so each column gets 2 or 3 frames. The long cast
            // keeps c times n from overflowing an int.
            int from = (int) ((long) c * n / gains.length);
            int to = (int) ((long) (c + 1) * n / gains.length);
            for (int i = from; i < to; ++i) {
                gains[c] += frameGains[i];
            }
            if (to > from) {
                gains[c] /= to - from;
            }
            maxGain = Math.max(maxGain, gains[c]);
        }
        // An all-silent file keeps maxGain at 0 and is left unscaled, which avoids dividing by
        // zero.
        for (int i = 0; i < gains.length && maxGain > 0.0D; ++i) {
            gains[i] /= maxGain;
        }
        this.zoomFrameCounts = new int[]{gains.length};
        this.zoomGains = new double[][]{gains};

        this.scaledHeights = null;
    }

    public int getZoomLevel() {
        return this.zoomLevel;
    }

    /**
     * Fixed at 100, the same column count that the pixel conversions below use.
     */
    public int getZoomCount() {
        return 100;
    }

    /**
     * Rounds to the nearest frame: 10 seconds at 44100 Hz with 1152 samples per frame gives 382.8 +
     * 0.5, or 383.
     */
    public int secondsToFrames(double seconds) {
        return (int) ((1.0D * seconds * this.sampleRate / this.samplesPerFrame) + 0.5D);
    }

    public float secondsToPixels(double seconds) {
        int len = getFrames();
        Log.d("aaa", "len=" + len);
        // The length keeps its fraction: 1000 frames × 1152 / 44100 gives 26.12 s. A song of no
        // length has only its start, 0.
        float t = (float) len * this.samplesPerFrame / this.sampleRate;
        Log.d("aaa", "t=" + t);
        return t > 0 ? (float) (100.0 * seconds / t) : 0;
    }

    public float getMusicLengthSeconds() {
        int len = getFrames();
        return (float) this.samplesPerFrame * len / this.sampleRate;
    }

    /**
     * The same mapping as secondsToPixels but taking milliseconds: 13060 ms of a 26.12 s song
     * gives 50.
     */
    public double millisecsToPixels(double millisecs) {
        int len = getFrames();
        Log.d("aaa", "len=" + len);
        double t = (double) len * this.samplesPerFrame / this.sampleRate;
        Log.d("aaa", "t=" + t);
        return t > 0 ? 0.001F * millisecs * 100.0 / t : 0;
    }

    /**
     * The inverse of secondsToPixels: 1 percent of 1000 frames at 1152 samples and 44100 Hz is
     * 0.2612 s, and onDraw uses that as the seconds per column.
     */
    public double percentToSeconds(double per) {
        return getFrames() * per * 0.01D * this.samplesPerFrame / this.sampleRate;
    }

    public double pixelsToMillisecs(double pixels) {
        // Multiplying by 10 combines the 1/100 column share with the factor of 1000 for
        // milliseconds, so one column of the 26.12 s song is about 261 ms.
        return getFrames() * pixels * 10 * this.samplesPerFrame / this.sampleRate;
    }

    /**
     * start and end are the pixel positions of the selection edges drawn in onDraw; offset is in
     * columns and shifts both the drawn width and the time labels.
     */
    public void setParameters(double start, double end, double offset) {
        this.startPixels = start;
        this.endPixels = end;
        this.offset = offset;
    }

    public double getStart() {
        return this.startPixels;
    }

    private int getFrames() {
        // Prefers the decoded file, then the streamed one, and returns 0 with neither;
        // secondsToPixels and millisecsToPixels then return 0.
        return this.decodedSoundFile != null ? this.decodedSoundFile.getNumFrames() : streamSoundFile != null ? streamSoundFile.getNumFrames() : 0;
    }

    public double getEnd() {
        return this.endPixels;
    }

    public double getOffset() {
        return this.offset;
    }

    public void setPlayback(int pos) {
        this.playbackPosition = pos;
    }

    public void setListener(WaveformListener lst) {
        this.listener = lst;
    }

    /**
     * Takes a display density rather than a zoom level: labels become 12 times density in size,
     * and heights are cleared so the next draw recomputes them. zoomLevel is not changed.
     */
    public void setZoom(float density) {
        this.scaledHeights = null;
        this.density = density;
        this.textPaint.setTextSize((int) (12.0F * density));
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.decodedSoundFile != null) {
            if (this.scaledHeights == null) {
                computeScaledHeights();
            }

            int measuredWidth = getMeasuredWidth();
            int measuredHeight = getMeasuredHeight();
            // Columns left after the offset, clipped to the view width: 100 columns with an offset
            // of 20 leaves 80, and a view 60 px wide draws 60 of them.
            int w = (int) (scaledHeights.length - offset);
            int halfHeight = measuredHeight / 2;
            int end = w > measuredWidth ? measuredWidth : w;
            double per = percentToSeconds(1.0D);
            int offsetx = (int) (offset * per);
            waveformPaint.setColor(Color.WHITE);
            canvas.drawRect(0F, 0F, (float) startPixels, measuredHeight, waveformPaint);
            waveformPaint.setColor(Color.RED);
            canvas.drawRect((float) startPixels, 0F, (float) endPixels, measuredHeight, waveformPaint);
            int scaleSecs = 1;
            // Tries 1 s, then 5 s, then 15 s as the label spacing, keeping the first that spans at
            // least 50 columns. For the 26.12 s song a second spans 3.8 columns and 5 s spans 19,
            // so 15 s is used.
            if (1.0D / per < 50.0D) {
                scaleSecs = 5;
            }

            if (scaleSecs / per < 50.0D) {
                scaleSecs = 15;
            }

            // start is the time in seconds and bucket is the label interval it falls in; because
            // start advances before the check, column i tests the time at its end, and a label is
            // drawn when that crosses into a new interval.
            double start = offset * per;
            int bucket = (int) (offset * per / scaleSecs);

            for (int i = 0; i < end; ++i) {
                start += per;
                int newBucket = (int) start / scaleSecs;
                if (newBucket != bucket) {
                    // The label shows whole seconds at the crossing as m:ss, so 75.3 s gives 1:15.
                    int wholeSecs = (int) start;
                    String mins = "" + wholeSecs / 60;
                    String sec = "" + wholeSecs % 60;
                    if (wholeSecs % 60 < 10) {
                        sec = "0" + sec;
                    }

                    String string = mins + ":" + sec;
                    float halfWidth = (float) (textPaint.measureText(string) * 0.5d);
                    // label is centred on the column after the current one
                    canvas.drawText(string, (i + 1) - halfWidth, (int) (12.0F * density), textPaint);
                    bucket = newBucket;
                }
            }

            // Runs after every draw that had a decoded file, so the host learns each time the view
            // has been redrawn.
            if (this.listener != null) {
                this.listener.onDrawn();
            }
        }
    }

    /**
     * Half the view height minus 1 is the tallest bar, so gain 0.5 in a 201 px view gives 49. It
     * needs the measured height, which is why onDraw builds it lazily instead of setSoundFile.
     */
    private void computeScaledHeights() {
        int measuredHeight = getMeasuredHeight() / 2 - 1;
        this.scaledHeights = new int[this.zoomFrameCounts[this.zoomLevel]];
        for (int i = 0; i < this.zoomFrameCounts[this.zoomLevel]; ++i) {
            this.scaledHeights[i] = (int) (measuredHeight * this.zoomGains[this.zoomLevel][i]);
        }
    }
}
