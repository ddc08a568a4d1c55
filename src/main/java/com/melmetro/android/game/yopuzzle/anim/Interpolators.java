package com.melmetro.android.game.yopuzzle.anim;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class Interpolators {

	// Eases out and reaches 1 at the end of the animation.
	public static Interpolator create() {
		return new DecelerateInterpolator();
	}
}
