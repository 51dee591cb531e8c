package com.norranex.audio.mp3.cutter.waveview;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

/**
 * Shows a WaveView and shifts its waves sideways in an endless loop.
 */
public class WaveViewController {

    private final WaveView waveView;
    private ValueAnimator animator;

    public WaveViewController(WaveView waveView) {
        this.waveView = waveView;
    }

    /** Shows the waves and starts the animation; repeated calls reuse one animator. */
    public void start() {
        waveView.setShowWave(true);
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setDuration(1000);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    waveView.setWaveShiftRatio((Float) animation.getAnimatedValue());
                }
            });
        }
        if (!animator.isStarted()) {
            animator.start();
        }
    }
}
