/*
 * Both directions go through animate, which builds one ScaleAnimation from the given start scale
 * to the end scale on both axes. Only the outgoing direction carries a listener, and that listener
 * is told when the shrink ends.
 */
package com.calnevel.newOnAir.animation;

import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * The screen change of the menu screens: the container shrinks to the middle of the display on
 * the way out (the next screen starts when that ends) and grows back from it on the way in.
 */
public class ActivitySwitcher {
	/**
	 * Milliseconds, as Animation.setDuration takes it.
	 */
	private static final int DURATION = 300;

	public interface AnimationFinishedListener {
		void onAnimationFinished();
	}

	public static void animationIn(View container, WindowManager windowManager) {
		animate(container, windowManager, 0f, 1f, null);
	}

	public static void animationOut(View container, WindowManager windowManager, AnimationFinishedListener listener) {
		animate(container, windowManager, 1f, 0f, listener);
	}

	private static void animate(View container, WindowManager windowManager, float from, float to,
			final AnimationFinishedListener listener) {
		Display display = windowManager.getDefaultDisplay();
		// The pivot is given in pixels from the container's top-left, so it is the display's
		// middle only when the container fills the screen from the origin. On a 480x800 display
		// the pivot is (240, 400).
		Animation animation = new ScaleAnimation(from, to, from, to, display.getWidth() / 2f, display.getHeight() / 2f);
		animation.setDuration(DURATION);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (listener != null) {
					listener.onAnimationFinished();
				}
			}
		});
		container.startAnimation(animation);
	}
}
