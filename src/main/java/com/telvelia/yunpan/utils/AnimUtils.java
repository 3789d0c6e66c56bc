/*
 * Static view helpers: an XML shake for an EditText, a short vibration, moving the cursor to the
 * end, and property animations built with the nineoldandroids ObjectAnimator for rotation, alpha,
 * scale and vertical translation. Every animation helper starts its animator right away and
 * returns it, so callers can cancel it or add listeners. Most variants read the view's current
 * rotation, alpha or scale through ViewHelper as their start value, so a new animation continues
 * from wherever an earlier one left the view.
 */
package com.telvelia.yunpan.utils;

import android.app.Activity;
import android.app.Service;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;

import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

/**
 * 动画辅助类
 */
public class AnimUtils {
    private static final int VIBRATOR_SHORT = 40; // 震动时长(ms)
    /**
     * Created on the first shortVibrator call and reused by every later call.
     */
    private static Vibrator vibrator; // 短震

    /**
     * 输入框抖动
     * @param mActivity
     * @param editText
     */
    public static void sharkEditText(Activity mActivity, EditText editText) {
        if (editText != null && mActivity != null) {
            // Does nothing if either argument is null; the animation comes from the
            // anim_edittext_shark resource.
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.anim_edittext_shark);
            editText.startAnimation(animation);
        }
    }

    /**
     * 短震
     */
    public static void shortVibrator() {
        if (vibrator == null) {
            // Taken from the application context, so no Activity is needed to vibrate.
            vibrator = (Vibrator) MyApplication.getAppContext().getSystemService(Service.VIBRATOR_SERVICE);
        }
        vibrator.vibrate(VIBRATOR_SHORT);
    }

    /**
     * 编辑框获取焦点后，光标移到末尾
     * @param editText
     */
    public static void focusToEnd(EditText editText) {
        if (editText != null) {
            editText.requestFocus();
            // Puts the cursor after the last character, e.g. at index 3 for "abc".
            editText.setSelection(editText.getText().length());
        }
    }

    public static Animator startRotation(View target, float endValue) {
        // Rotates from the current angle, e.g. a view at 90 with endValue 180 turns 90 degrees,
        // and a view already at endValue does not move.
        Animator animator = ObjectAnimator.ofFloat(target, "rotation", ViewHelper.getRotation(target), endValue);
        animator.start();
        return animator;
    }

    public static Animator startRotation(View target, float endValue, long duration, long startDelay) {
        Animator animator = ObjectAnimator.ofFloat(target, "rotation", ViewHelper.getRotation(target), endValue)
                .setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.start();
        return animator;
    }

    public static Animator startRotation(View target, float endValue, long duration, long startDelay, int repeatCount) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", ViewHelper.getRotation(target), endValue)
                .setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.setRepeatCount(repeatCount);
        // The linear interpolator keeps the speed even, so repeated turns join without slowing at
        // each cycle boundary.
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        return animator;
    }

    public static Animator startShow(View target, float alpha, long duration, long startDelay) {
        // Alpha is set before the view becomes visible, so it appears at the start value instead
        // of flashing at its old alpha, then fades to 1.
        ViewHelper.setAlpha(target, alpha);
        target.setVisibility(View.VISIBLE);
        Animator animator = ObjectAnimator.ofFloat(target, "alpha", alpha, 1f)
                .setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.start();
        return animator;
    }

    public static Animator startHide(View target, long duration, long startDelay) {
        // Forces VISIBLE so the fade can be seen even on a hidden view; visibility is not changed
        // when the fade ends.
        target.setVisibility(View.VISIBLE);
        Animator animation = ObjectAnimator.ofFloat(target, "alpha", ViewHelper.getAlpha(target), 0f)
                .setDuration(duration);
        animation.setStartDelay(startDelay);
        animation.start();
        return animation;
    }

    public static Animator startShow(View target, float alpha) {
        ViewHelper.setAlpha(target, alpha);
        target.setVisibility(View.VISIBLE);
        Animator animator = ObjectAnimator.ofFloat(target, "alpha", alpha, 1f);
        animator.start();
        return animator;
    }

    public static Animator startHide(View target) {
        target.setVisibility(View.VISIBLE);
        Animator animation = ObjectAnimator.ofFloat(target, "alpha", ViewHelper.getAlpha(target), 0f);
        animation.start();
        return animation;
    }

    public static Animator startScale(View target, float endValue) {
        AnimatorSet animatorSet = new AnimatorSet();
        // Both axes run together in one set from their own current values, so a view scaled
        // unevenly ends uniform at endValue.
        animatorSet.playTogether(ObjectAnimator.ofFloat(target, "scaleX", ViewHelper.getScaleX(target), endValue),
                ObjectAnimator.ofFloat(target, "scaleY", ViewHelper.getScaleY(target), endValue));
        animatorSet.start();
        return animatorSet;
    }

    public static Animator startScale(View target, float endValue, long duration, long startDelay, Interpolator interpolator) {
        Animator animator = ObjectAnimator.ofFloat(target, "scaleX", ViewHelper.getScaleX(target), endValue)
                .setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.setInterpolator(interpolator);
        animator.start();
        // scaleX and scaleY run as two animators with identical timing; only the scaleY animator
        // is returned, so cancelling it or listening to it does not touch scaleX.
        animator = ObjectAnimator.ofFloat(target, "scaleY", ViewHelper.getScaleY(target), endValue)
                .setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.setInterpolator(interpolator);
        animator.start();
        return animator;
    }

    public static Animator startScale(View target, float startValue, float endValue) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(target, "scaleX", startValue, endValue),
                ObjectAnimator.ofFloat(target, "scaleY", startValue, endValue));
        animatorSet.start();
        return animatorSet;
    }

    public static Animator startScale(View target, float startValue, float endValue, long duration, long startDelay, Interpolator interpolator) {
        Animator animator = ObjectAnimator.ofFloat(target, "scaleX", startValue, endValue)
                .setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.setInterpolator(interpolator);
        animator.start();
        animator = ObjectAnimator.ofFloat(target, "scaleY", startValue, endValue)
                .setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.setInterpolator(interpolator);
        animator.start();
        return animator;
    }

    public static Animator startFromY(View target, float startY) {
        // Slides from the startY offset back to the resting position 0.
        Animator animator = ObjectAnimator.ofFloat(target, "translationY", startY, 0f);
        animator.start();
        return animator;
    }

    public static Animator startToY(View target, float endY) {
        // Always starts at 0 whatever the current translation is, so a view already offset jumps
        // back before it moves to endY.
        Animator animator = ObjectAnimator.ofFloat(target, "translationY", 0f, endY);
        animator.start();
        return animator;
    }
}
