/*
 * Draws two translucent sine-wave fills inside a clip shape. onDraw clips to a circle or an inset
 * square, then calls drawWave for the behind wave a quarter period ahead of the front one. It
 * restores the clip before stroking the border. The phase comes from waveShiftRatio, which a
 * caller advances to animate; each setter stores its value and invalidates so the next draw uses
 * it.
 */
package com.norranex.audio.mp3.cutter.waveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Animated water: two sine waves (behind and front) filled below half the height, clipped to a
 * circle or square, with an optional border. Drawn only while showWave is true.
 */
public class WaveView extends View {

    /** Shape the water is clipped to. */
    public enum ShapeType { CIRCLE, SQUARE }

    /**
     * The water line sits at half the height and the crest moves 5% of the height above and below
     * it. One full period spans the width.
     */
    private static final float LEVEL_RATIO = 0.5f;
    private static final float AMPLITUDE_RATIO = 0.05f;
    private static final float FREQUENCY = 1f;

    private final Paint behindPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();
    private final Path clipPath = new Path();
    private ShapeType shapeType = ShapeType.CIRCLE;
    private boolean showWave;
    private float waveShiftRatio;

    public WaveView(Context context) {
        super(context);
        init();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        behindPaint.setStyle(Paint.Style.FILL);
        frontPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
        // Both defaults are translucent white, the front one less transparent.
        setWaveColor(Color.parseColor("#28FFFFFF"), Color.parseColor("#3CFFFFFF"));
        setBorder(0, 0);
    }

    /** Sets the colours of the behind and the front wave. */
    public void setWaveColor(int behindColor, int frontColor) {
        behindPaint.setColor(behindColor);
        frontPaint.setColor(frontColor);
        invalidate();
    }

    /** Sets the clip shape. */
    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    /** Sets the border; a width of 0 draws none. */
    public void setBorder(int width, int color) {
        borderPaint.setStrokeWidth(width);
        borderPaint.setColor(color);
        invalidate();
    }

    /** Turns drawing of the waves on or off. */
    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
        invalidate();
    }

    /** Sideways shift of the waves, as a fraction (0..1) of one period. */
    public void setWaveShiftRatio(float waveShiftRatio) {
        // Equal values are skipped so a repeated animator value causes no redraw.
        if (this.waveShiftRatio != waveShiftRatio) {
            this.waveShiftRatio = waveShiftRatio;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (!showWave || w == 0 || h == 0) {
            return;
        }
        float border = borderPaint.getStrokeWidth();
        // The circle fits the shorter side, so a non-square view gets a centred circle.
        float radius = Math.min(w, h) / 2f;
        canvas.save();
        if (shapeType == ShapeType.CIRCLE) {
            clipPath.reset();
            // The clip is inset by the full border width, while the stroke below is centred half a
            // width in. The stroke therefore covers the band from radius - border to radius, and
            // no water shows under it.
            clipPath.addCircle(w / 2f, h / 2f, radius - border, Path.Direction.CW);
            canvas.clipPath(clipPath);
        } else {
            canvas.clipRect(border, border, w - border, h - border);
        }
        // Example: a ratio of 0.25 gives π/2, moving both waves a quarter period; the behind wave
        // then sits at π.
        double shift = 2 * Math.PI * waveShiftRatio;
        drawWave(canvas, behindPaint, w, h, shift + Math.PI / 2);
        drawWave(canvas, frontPaint, w, h, shift);
        canvas.restore();
        if (border > 0) {
            float half = border / 2f;
            if (shapeType == ShapeType.CIRCLE) {
                canvas.drawCircle(w / 2f, h / 2f, radius - half, borderPaint);
            } else {
                canvas.drawRect(half, half, w - half, h - half, borderPaint);
            }
        }
    }

    private void drawWave(Canvas canvas, Paint paint, int w, int h, double shift) {
        float level = h * LEVEL_RATIO;
        float amplitude = h * AMPLITUDE_RATIO;
        wavePath.reset();
        // The path starts at the bottom-left, traces the curve one pixel at a time, goes to the
        // bottom-right and closes. The fill is therefore everything below the wave.
        wavePath.moveTo(0, h);
        for (int x = 0; x <= w; x++) {
            // Example with h = 200: level 100 and amplitude 10, so y stays between 90 and 110; x =
            // w lies one whole period after x = 0.
            float y = level + amplitude * (float) Math.sin(2 * Math.PI * x / w * FREQUENCY + shift);
            wavePath.lineTo(x, y);
        }
        wavePath.lineTo(w, h);
        wavePath.close();
        canvas.drawPath(wavePath, paint);
    }
}
