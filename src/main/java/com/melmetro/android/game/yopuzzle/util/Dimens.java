package com.melmetro.android.game.yopuzzle.util;

import android.content.Context;

/**
 * Screen density and package name, set once by the start.
 */
public class Dimens {
	public static String packageName;
	public static float density = 1f;

	public static void init(Context context) {
		packageName = context.getPackageName();
		density = context.getResources().getDisplayMetrics().density;
	}

	// Density independent pixels to pixels.
	public static int dp(int value) {
		return Math.round(value * density);
	}
}
