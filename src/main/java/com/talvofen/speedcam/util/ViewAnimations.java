/*
 * Small view animation helpers. animateGaugeView slides a gauge in from, or out to, a fixed x
 * translation, animated or set directly depending on a flag. applyOnTouchAnimation makes a view
 * grow while it is pressed. Both work on the view's ViewPropertyAnimator and keep no state beyond
 * the view itself.
 */
package com.talvofen.speedcam.util;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class ViewAnimations {
    /**
     * x translation in pixels where a hidden gauge rests; showing moves the gauge back to 0.
     */
    public static final float GAUGE_INITIAL_TRANSLATION_X = -2000f;


    /**
     * Showing slides the gauge in while overshooting to 1.4x scale, then settles it at 1.0x over
     * 300 ms. Without animations showing sets translationX and a 1.0x scale, and hiding sets only
     * translationX, leaving visibility as it is.
     */
    public static void animateGaugeView(boolean visible, final View view, int duration, boolean enableAnimations) {
        if (visible) {
            view.setVisibility(View.VISIBLE);

            if (enableAnimations) {
                // duration covers only the slide-in. withLayer draws the view through a hardware
                // layer just while the animation runs.
                view.animate()
                        .setDuration(duration)
                        .setInterpolator(new DecelerateInterpolator(1.2f))
                        .scaleX(1.4f).scaleY(1.4f).translationX(0f).withLayer()
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                view.animate().withLayer().scaleX(1.0f).scaleY(1.0f)
                                        .setInterpolator(new DecelerateInterpolator(1.2f))
                                        .setDuration(300);
                            }
                        });
            } else {
                view.setTranslationX(0f);
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
            }
        } else {
            if (enableAnimations) {
                // Hiding shrinks the gauge to 0.1x while it slides out. Visibility becomes
                // INVISIBLE only in the end action, so the view stays drawn during the slide. The
                // scale is left at 0.1x, which is why both show paths restore it.
                view.animate()
                        .setDuration(duration)
                        .setInterpolator(new AccelerateInterpolator())
                        .translationX(GAUGE_INITIAL_TRANSLATION_X).scaleX(0.1f).scaleY(0.1f)
                        .withLayer().withEndAction(new Runnable() {

                    @Override
                    public void run() {
                        view.setVisibility(View.INVISIBLE);
                        view.setTranslationX(GAUGE_INITIAL_TRANSLATION_X);
                    }
                });
            } else {
                // The scale is not touched here either, so it keeps whatever value it had.
                view.setTranslationX(GAUGE_INITIAL_TRANSLATION_X);
            }
        }
    }

    /**
     * Replaces any touch listener already on the view. Returning false leaves events unconsumed,
     * so the view's own click handling still runs. It also means ACTION_UP only arrives if the
     * view itself consumes ACTION_DOWN, for example by being clickable; otherwise the view stays
     * enlarged.
     */
    public static void applyOnTouchAnimation(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d("ZZZ", "event.getAction():" + motionEvent.getAction());
                switch (motionEvent.getAction()) {

                    // A press grows the view to 1.35x over 200 ms, and a release or cancel returns
                    // it to 1.0x in the same time; other actions, such as moves, change nothing.
                    case MotionEvent.ACTION_DOWN:
                        view.animate().scaleY(1.35f).scaleX(1.35f).setDuration(200).setInterpolator(new DecelerateInterpolator());
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.animate().scaleY(1.0f).scaleX(1.0f).setDuration(200).setInterpolator(new DecelerateInterpolator());
                        break;
                }

                return false;
            }
        });
    }
}
