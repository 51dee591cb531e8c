/*
 * Image view for a draggable handle that does no position math of its own. Touches report raw
 * screen X to the listener, D-pad keys become left or right steps or a select, and focus gains and
 * every redraw are reported too. Key steps speed up through a repeat counter that onKeyDown raises
 * and onKeyUp clears.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * MarkerView is the graphical representation of a marker handle.
 * It allows the user to drag the marker around, and reports back
 * changes to a MarkerListener.
 */
public class MarkerView extends ImageView {

    /**
     * Each callback receives the marker itself, so one listener can serve several markers.
     */
    public interface MarkerListener {
        void onKeyLeft(MarkerView marker, int times);
        void onKeyRight(MarkerView marker, int times);
        void onKeyReleased();
        void onMove(MarkerView marker, float posX);
        void onPressed(MarkerView marker, float posX);
        void onReleased(MarkerView marker);
        void onRedraw();
        void onSelected(MarkerView marker);
        void onFocused(MarkerView marker);
    }
    
    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Focusable so the D-pad can move to the marker and its key events reach it.
        setFocusable(true);
    }

    public void setListener(MarkerListener listener) {
        mListener = listener;
    }

    /**
     * Consumes every touch so the move and up events of the same gesture keep arriving. A listener
     * must be set first, because this method calls it without a null check. Raw X is in screen
     * coordinates and is unaffected by the view moving under the finger.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Taking focus on touch sends later key presses to this marker.
            requestFocus();
            mListener.onPressed(this, event.getRawX());
            break;
        case MotionEvent.ACTION_UP:
            mListener.onReleased(this);
            break;
        case MotionEvent.ACTION_MOVE:
            mListener.onMove(this, event.getRawX());
            break;
        default:
            break;
        }

        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect prev) {
        if (gainFocus && mListener != null) {
            mListener.onFocused(this);
        }
        super.onFocusChanged(gainFocus, direction, prev);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mListener != null) {
            mListener.onRedraw();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            // The step grows the longer the key is held down.
            mKeyRepeatCount++;
            // Uses integer division. Counts of 1, 6 and 16 give the square roots of 1, 4 and 9, so
            // steps of 1, 2 and 3.
            int times = (int)Math.sqrt(mKeyRepeatCount/2+1);
            if(mListener != null) {


                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    mListener.onKeyLeft(this, times);
                    return true;
                }else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    mListener.onKeyRight(this, times);
                    return true;
                }else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    mListener.onSelected(this);
                    return true;
                }
            }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Clearing the count here makes the next press start again with a step of 1.
        mKeyRepeatCount = 0;
        if(mListener != null) {
            mListener.onKeyReleased();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Null until setListener is called. Only the touch handler assumes it is set.
     */
    private MarkerListener mListener = null;
    private int mKeyRepeatCount = 0;
}
