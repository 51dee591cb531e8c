/*
 * An ImageView that draws over its own image: it shades the parts outside a selected range in
 * translucent white and draws a 2-pixel play line. The range ends, thumb1Percent and
 * thumb2Percent, and the play position, playPercent, are all percentages from 0 to 100 of the view
 * width. Unless locked, a press or drag moves the play line to the touch and reports the new
 * percentage to the listener; lifting the finger reports onTouchReleased. setThumbPositions sets
 * the range, and each measure pass turns the stored percentages back into pixel positions for the
 * measured size.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.norranex.audio.mp3.cutter.mp3.cutter.R;

/**
 * An ImageView that shades the parts of the bar outside the selected range and
 * draws a play position marker that follows the user's touches.
 */
public class WindowedSeekBar extends ImageView {
	
	/**
	 * Percent arguments are on a 0 to 100 scale of the view width.
	 */
	interface SeekBarChangeListener {
		public void onPlayPercentChanged(final float f);
		public void onThumbRangeChanged(final double startPosPercent, final double startOffsetPercent, 
										final double endPosPercent, final double endOffsetPercent,
										final int startPosPixel, final int endPosPixel);
		public void onTouchReleased(float playPercent);
	}
	
	private String logTag = this.getClass().getSimpleName();

	// For message display
	private void logDebug(String message) {
		Log.i(logTag, message);	
	}
	private SeekBarChangeListener seekBarChangeListener;
	/**
	 * Reset to 0 on every release; onTouchReleased fires only while it is 0.
	 */
	private int touchState;
	private double thumbStartX;
	private double thumbEndX;
	private int thumbY;
	
	/************get end thumb resources******************/
	private Bitmap leftThumbBitmap = BitmapFactory.decodeResource(getResources(),
			R.drawable.leftithumb);
	private Bitmap rightThumbBitmap = BitmapFactory.decodeResource(getResources(),
        	R.drawable.rightithumb);
	/**
	 * Defaults of 0 and 100 select the whole bar, so nothing is shaded until setThumbPositions is
	 * called.
	 */
	private double thumb1Percent = 0;
	private double thumb2Percent = 100;
	private Bitmap centreBarBitmap = BitmapFactory.decodeResource(getResources(),
			R.drawable.centre_bar);
	private Bitmap leftEndBitmap = BitmapFactory.decodeResource(getResources(),
			R.drawable.left_end);
	private int barWidth = 10;
	private Paint paint = new Paint();

	private Bitmap rightEndBitmap = BitmapFactory.decodeResource(getResources(),
			R.drawable.right_end);
	private Bitmap leaderBitmap = BitmapFactory.decodeResource(getResources(),
			R.drawable.leader);

	private Bitmap pointBitmap = BitmapFactory.decodeResource(getResources(),
			R.drawable.point);

	/**
	 * Not clamped: a drag past either edge gives a value below 0 or above 100, and the line is
	 * drawn at that offset.
	 */
	double playPercent;

	/**
	 * While true, onTouchEvent ignores every touch and returns false, so the event is left
	 * unconsumed.
	 */
	public boolean locked;

	
	public WindowedSeekBar(Context context) {
		super(context);
	}


	public WindowedSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	
	public WindowedSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// onMeasure runs on every measure pass, so each pass places both thumbs again for the
		// measured size, at the percentages they hold.
		if (getHeight()<0) return;
		// Pixel positions come from the stored percentages, so a change in size keeps the thumbs
		// at the same relative place.
		resetThumbs();
	}

	/**
	 * Places both thumbs at their percentages of the measured bar; a new bar has them at the ends.
	 */
	private void resetThumbs() {
		// Centres the thumb bitmap vertically: for example, a measured height of 100 and a bitmap
		// height of 40 give thumbY = 50 - 20 = 30.
		this.thumbY = getMeasuredHeight() / 2
				- leftThumbBitmap.getHeight() / 2;
		invalidate();

		// For example, a width of 500 and thumb1Percent of 20 give thumbStartX = 500 * 20 / 100 =
		// 100.
		thumbStartX = getMeasuredWidth() * thumb1Percent / 100;
		thumbEndX = getMeasuredWidth() * thumb2Percent / 100;
	}
	
	public void setSeekBarChangeListener(SeekBarChangeListener seekBarChangeListener) {
		this.seekBarChangeListener = seekBarChangeListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		logDebug("View Height2 ="+getHeight()+"\t\t Thumb Height :"+leftThumbBitmap.getHeight()+"\t\t"+thumbY );
		
		super.onDraw(canvas);
		paint.setColor(Color.TRANSPARENT);
		// With integer division the rect spans 0 to 2 * (height / 2): for a height of 101 that is
		// 0 to 100.
		canvas.drawRect(0, getHeight() / 2 - getHeight() / 2,
				getWidth(), getHeight() / 2 + getHeight() / 2, paint);
		// An alpha of 0xcc, which is 204 of 255 or about 80 percent opaque, lets the image show
		// faintly through the shaded parts.
		paint.setColor(0xccffffff);
		// Shades from the left edge up to the start thumb: a width of 500 at 20 percent shades x
		// from 0 to 100.
		canvas.drawRect(0, getHeight() / 2 - getHeight() / 2, (float) (thumb1Percent
				* getWidth() / 100), getHeight() / 2 + getHeight() / 2, paint);
		// Shades from the end thumb to the right edge: at 80 percent of 500 that is x from 400 to
		// 500.
		canvas.drawRect((float) (thumb2Percent * getWidth() / 100), getHeight() / 2 - getHeight() / 2,
				getWidth(), getHeight() / 2 + getHeight() / 2, paint);

		Log.d("aaa","thumb1Value="+(float) (thumb1Percent * getWidth() / 100));
		
		paint.setColor(Color.WHITE);
		// For example, playPercent 50 on a width of 400 gives startX 200, and the line fills x
		// from 200 to 202.
		int startX = (int) (playPercent * .01f * getWidth());
		Log.d("aaa", "startx="+startX);
		Log.d("aaa", "playp="+playPercent);
		Log.d("aaa", "width="+getWidth());
		canvas.drawRect(startX, getHeight() / 2 - getHeight() / 2, startX+2, getHeight() / 2
				+ getHeight() / 2, paint);
	}

	void setPlayPercent(double playPercent) {
		Log.d("aaa","setp="+playPercent);
		this.playPercent = playPercent;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handledHere = false;
		if (!locked) {
			
			float evX = event.getX();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				// Converts the touch x to a percentage of the width: x = 100 on a width of 400
				// gives 25.
				setPlayPercent(evX * 100 / getWidth());
				
				if (seekBarChangeListener!=null){
					seekBarChangeListener.onPlayPercentChanged(evX * 100 / getWidth());
				}
				
				break;
		
			case MotionEvent.ACTION_MOVE:
				// Unlike ACTION_DOWN, the listener hears the new percentage here before the view
				// stores it.
				if (seekBarChangeListener!=null){
					seekBarChangeListener.onPlayPercentChanged(evX * 100 / getWidth());
				}
				setPlayPercent(evX * 100 / getWidth());
				break;
			case MotionEvent.ACTION_UP:
				// Reports the release position as a percentage, worked out the same way as for
				// press and drag.
				if (seekBarChangeListener!=null && touchState == 0){
					seekBarChangeListener.onTouchReleased(evX * 100 / getWidth());
				}
				touchState = 0;
				break;
			}
			// Returning true for every touch while unlocked keeps later move and up events coming
			// to this view.
			invalidate();
			handledHere = true;
		}
		return handledHere;
	}
	
	/**
	 * Sets both thumbs from percentages of the view width.
	 */
	void setThumbPositions(double thumb1Percent, double thumb2Percent) {
		// Uses the current width, so a call before layout, while the width is 0, gives pixel
		// positions of 0. The percentages are still stored, and the next onMeasure recomputes the
		// pixels from them.
		int width = getWidth();
		this.thumbStartX = width * thumb1Percent /100;
		this.thumbEndX = width * thumb2Percent /100;
		this.thumb1Percent = thumb1Percent ;
		this.thumb2Percent = thumb2Percent ;
		Log.d("aaa","set thumb position="+thumbEndX);
		invalidate();
	}
	

}
