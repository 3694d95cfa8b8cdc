/*
 * Fades a view out and then removes it from the layout.
 */
package ru.calrania.delfinmobile.utils;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimUtils {
    /**
     * Starts at once: alpha goes from 1 to 0 over duration milliseconds, speeding up toward the
     * end. onAnimationEnd sets GONE rather than INVISIBLE, so the view stops taking space. The
     * animation is returned after it has been started.
     */
    public static Animation fadeOutAndHide(final View view, int duration) {
        Animation fadeout = new AlphaAnimation(1.0f, 0.0f);
        fadeout.setInterpolator(new AccelerateInterpolator());
        fadeout.setDuration(duration);
        fadeout.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationStart(Animation animation) {}
        });
        view.startAnimation(fadeout);
        return fadeout;
    }
}
