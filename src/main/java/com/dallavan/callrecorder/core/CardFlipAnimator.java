/*
 * Flips between two stacked views by running pairs of animator resources on them together: one
 * pair turns the back view in while the front view turns out, and the other pair does the reverse.
 * show either runs that flip or jumps straight to the final state by resetting rotation and
 * setting alpha.
 */
package com.dallavan.callrecorder.core;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;

import com.superfeedbackforyou.media.callrecorder.R;

/**
 * Plays a card flip animation between two views.
 */
public class CardFlipAnimator {

    private static AnimatorSet leftInAnimator;

    private static AnimatorSet rightOutAnimator;

    private static AnimatorSet leftOutAnimator;

    private static AnimatorSet rightInAnimator;

    private static String TAG = CardFlipAnimator.class.getSimpleName();

    /**
     * Reloads all four animators from resources on every call and stores them in the static
     * fields, replacing those from any earlier flip. With flipToBack true, leftBack animates in
     * and rightFront animates out; otherwise rightFront animates in and leftBack animates out.
     */
    public static void flip(Context curContext, View leftBack, View rightFront, boolean flipToBack) {

        leftInAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(curContext,
                R.animator.card_flip_left_in);

        rightOutAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(curContext,
                R.animator.card_flip_right_out);

        leftOutAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(curContext,
                R.animator.card_flip_left_out);

        rightInAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(curContext,
                R.animator.card_flip_right_in);

        AnimatorSet frontAnim = new AnimatorSet();
        AnimatorSet backAnim = new AnimatorSet();

        leftInAnimator.setTarget(leftBack);
        rightOutAnimator.setTarget(rightFront);

        frontAnim.playTogether(leftInAnimator, rightOutAnimator);

        leftOutAnimator.setTarget(leftBack);
        rightInAnimator.setTarget(rightFront);

        backAnim.playTogether(rightInAnimator, leftOutAnimator);

        if (flipToBack) {
            frontAnim.start();
        } else {
            backAnim.start();
        }
    }

    /**
     * Shows the back side (toBack) or the front side: at once, or with the flip when animate is set.
     */
    public static void show(Context curContext, View back, View front, boolean toBack, boolean animate) {
        if (animate) {
            flip(curContext, back, front, toBack);
        } else {
            // Without animation, both views are left unrotated and only alpha decides which side
            // shows: toBack makes back opaque and front transparent, and false does the opposite.
            back.setRotationY(0f);
            front.setRotationY(0f);
            back.setAlpha(toBack ? 1f : 0f);
            front.setAlpha(toBack ? 0f : 1f);
        }
    }
}
