/*
 * Wires type-selection views in RingdroidSelectActivity so that tapping any view other than the
 * selected one plays an animation and only then runs the given listener. setupSelectButton
 * installs the click handler. animateThenClick loads the animation, calls animateTypeSelection as
 * it starts and forwards the click when it ends.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class SelectButtons {

 public static void setupSelectButton(final RingdroidSelectActivity activity,
         final View view, final int animationRes, final View.OnClickListener listener) {
     view.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(final View v) {
             // the already selected type is not animated again
             if (v != activity.selectedTypeView) {
            	 animateThenClick(activity,animationRes,v, listener);
             }
         }
     });
 }
 
public static void animateThenClick(final RingdroidSelectActivity activity,int animationRes,final   View view ,final View.OnClickListener listener) {
     Animation anim = AnimationUtils.loadAnimation(activity, animationRes);
     // Keeps the view in its final animated state after the animation ends, instead of snapping
     // back.
     anim.setFillAfter(true);
     anim.setAnimationListener(new Animation.AnimationListener() {
         @Override
         public void onAnimationStart(Animation animation) {
             // The cast requires view to be an ImageView; any other view type throws
             // ClassCastException here.
             activity.animateTypeSelection((ImageView) view);
         }
         @Override
         public void onAnimationRepeat(Animation animation) {
         }

         @Override
         public void onAnimationEnd(Animation animation) {
             // The listener runs only at animation end, so any action it takes is delayed by the
             // animation's length.
             listener.onClick(view);
         }
     });
     view.startAnimation(anim);
 }

}
