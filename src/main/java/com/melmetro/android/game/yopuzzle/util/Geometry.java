package com.melmetro.android.game.yopuzzle.util;

public class Geometry {

	// In whole pixels.
	public static int distance(float x1, float y1, float x2, float y2) {
		return (int) Math.round(Math.hypot(x2 - x1, y2 - y1));
	}

	// Direction from the first point to the second, in degrees.
	public static float angle(float x1, float y1, float x2, float y2) {
		return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
	}
}
