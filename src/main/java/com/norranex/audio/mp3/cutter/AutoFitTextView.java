/*
 * Keeps a one-line text on its width by shrinking the font. Every text change and every width
 * change calls refit, which measures the text with a copy of the view's paint. It steps the size
 * down from the size set at construction and stops at 8sp. Because each refit restarts from that
 * first size, shorter text can grow back to it.
 */
package com.norranex.audio.mp3.cutter;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Single-line text view whose text size shrinks until the text fits its width, down to 8sp;
 * it never grows above the size it was given initially.
 */
public class AutoFitTextView extends AppCompatTextView {

    private float maxTextSize;
    private float minTextSize;

    public AutoFitTextView(Context context) {
        super(context);
        init();
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setSingleLine(true);
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8,
                getResources().getDisplayMetrics());
    }

    private void refit(String text, int width) {
        // maxTextSize is 0 until init has run, and a width of 0 means the view has no size yet;
        // either way there is nothing to fit.
        if (maxTextSize == 0 || width <= 0) {
            return;
        }
        int available = width - getPaddingLeft() - getPaddingRight();
        if (available <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Example: text too wide at 40px is measured at 39, 38 and so on until it fits or reaches
        // the 8sp floor; Math.max keeps the last step from going below that floor.
        while (size > minTextSize && paint.measureText(text) > available) {
            size = Math.max(minTextSize, size - 1);
            paint.setTextSize(size);
        }
        // An unchanged size skips setTextSize and the relayout it would ask for.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        refit(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a width change can alter whether the text fits, so height changes are ignored.
        if (w != oldw) {
            refit(getText().toString(), w);
        }
    }
}
