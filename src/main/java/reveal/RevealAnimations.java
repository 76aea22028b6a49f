package reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import android.support.design.circularreveal.CircularRevealWidget;

public final class RevealAnimations {

    /**
     * Creates an animator that moves the reveal of the given view to the given center and radius.
     * From API 21 on, it is played together with the platform circular reveal animator.
     */
    public static Animator createRevealAnimator(CircularRevealWidget revealView, float cx, float cy,
            float radius) {
    // This animator always targets the new center and radius; below API 21 it is the only animator
    // returned.
    ObjectAnimator objectAnim = ObjectAnimator.ofObject(
                revealView,
                CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL,
                CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL,
                new CircularRevealWidget.RevealInfo(cx, cy, radius));

        if (Build.VERSION.SDK_INT < 21) {
            return objectAnim;
        }

        // The platform reveal starts from the radius already stored on the view, so a RevealInfo
        // must be set before calling this.
        CircularRevealWidget.RevealInfo revealInfo = revealView.getRevealInfo();
        if (revealInfo == null) {
            throw new IllegalStateException(
                    "Caller must set a non-null RevealInfo before calling this.");
        }
        float startingRadius = revealInfo.radius;

        // The center is truncated to int here, e.g. 10.7 becomes 10.
        Animator animator = ViewAnimationUtils.createCircularReveal((View) revealView,
                (int) cx, (int) cy, startingRadius, radius);

        AnimatorSet animatorSet = new AnimatorSet();
        // Both animators run together so the stored reveal info and the platform reveal stay in
        // step.
        animatorSet.playTogether(objectAnim, animator);

        return animatorSet;
    }

    /**
     * Creates an {@link android.animation.Animator.AnimatorListener} which notifies the
     * {@link CircularRevealWidget} when a reveal has started or ended.
     */
    public static Animator.AnimatorListener createRevealListener(final CircularRevealWidget revealView) {
        // Start and end are forwarded to the view; Android also calls onAnimationEnd after a
        // cancel.
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                revealView.destroyCircularRevealCache();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                revealView.buildCircularRevealCache();
            }
        };
    }
}
