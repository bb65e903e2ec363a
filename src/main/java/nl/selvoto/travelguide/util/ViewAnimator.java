/*
 * Animates a view's layout height between two pixel values with a ValueAnimator, and can run a
 * callback when the animation ends.
 */
package nl.selvoto.travelguide.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

public class ViewAnimator {

    public static void animateHeight(View view, int from, int to, int duration) {
        // The argument order differs between the two methods: this one takes from, to, duration,
        // but passes duration first to the callback version.
        animateHeightWithCallback(view, duration, from, to, null);
    }

    /**
     * Animates the view's height from one value to another; onEnd (may be null) runs at the end.
     */
    public static void animateHeightWithCallback(final View view, int duration, int from, int to, final Runnable onEnd) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to).setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // A height written into the layout params has no effect until requestLayout, so
                // every frame asks for a new layout pass.
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        if (onEnd != null) {
            // onAnimationEnd also fires after a cancel, so onEnd runs in that case too.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onEnd.run();
                }
            });
        }
        animator.start();
    }
}
