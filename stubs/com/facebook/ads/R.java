// Stand-in for the generated R class of an ad SDK, which the app does not ship.
// Only the one value the boards read: -abc_fade_in is their highlight colour 0x80FF0000.
package com.facebook.ads;

public final class R {
	public static final class anim {
		public static final int abc_fade_in = 0x7f010000;
	}
}
