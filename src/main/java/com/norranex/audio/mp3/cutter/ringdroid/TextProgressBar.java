/*
 * A ProgressBar subclass holding a red Paint; inflated from XML it starts at 12 of 30 with
 * secondary progress at 20, while the code-only constructor keeps the default values.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar {

    private Paint paint = new Paint();

    public TextProgressBar(Context context) {
        super(context);
        paint.setColor(Color.RED);
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        this.setMax(30);
        this.setProgress(12);
        this.setSecondaryProgress(20);
    }
}
