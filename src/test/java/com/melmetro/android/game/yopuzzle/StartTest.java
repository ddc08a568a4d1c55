/*
 * Builds the Intent from system properties and starts the game. It then draws the activity's decor
 * view at its laid-out size into a bitmap and writes that as a PNG. Last, it prints one line with
 * the load overlay, style, piece count and output path.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): plays -Dpictures=DIR in -Dstyle=N (-DpieceCount=N), writes the
 * screen to -Dout (default target/screen.png) and prints what shows. The build runs it only
 * when -Dtest names it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends GameHarness {
	@Test
	public void start() throws Exception {
		// Without -Dpictures the folder is new File(""), and style defaults to 1; a non-numeric
		// style throws NumberFormatException.
		Intent intent = intent(new File(System.getProperty("pictures", "")), Integer.parseInt(System.getProperty("style", "1")));
		String count = System.getProperty("pieceCount", "");
		// The pieceCount extra is added only when the property is given.
		if (!count.isEmpty())
			intent.putExtra("pieceCount", Integer.parseInt(count));
		start(intent);

		View decor = activity.getWindow().getDecorView();
		// Uses the decor's size after setup; Bitmap.createBitmap throws if either side is zero.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// A relative path resolves against the working directory.
		File out = new File(System.getProperty("out", "target/screen.png"));
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}

		int state = (Integer) field(view, "loadState");
		// loadState 0 reads "loading", 2 "error", 8 "no picture", and any other value "none".
		String overlay = 0 == state ? "loading" : 2 == state ? "error" : 8 == state ? "no picture" : "none";
		// When puzzle() is null, the count prints as 0 and board() is not read.
		System.out.println("overlay: " + overlay + ", style: " + intent.getIntExtra("style", 1)
				+ ", pieces: " + (null == puzzle() ? 0 : board().pieces.size()) + ", screen: "
				+ out.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}
}
