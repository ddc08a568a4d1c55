package com.melmetro.android.game.yopuzzle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): plays -Dpictures=DIR in -Dstyle=N (-DpieceCount=N), writes the
 * screen to -Dout (default target/screen.png) and prints what shows. Skipped without -Dpictures.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void start() throws Exception {
		String pictures = System.getProperty("pictures", "");
		Assume.assumeFalse("no -Dpictures", pictures.isEmpty());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleActivity.class);
		intent.putExtra("pictures", pictures);
		intent.putExtra("style", Integer.parseInt(System.getProperty("style", "1")));
		String count = System.getProperty("pieceCount", "");
		if (!count.isEmpty())
			intent.putExtra("pieceCount", Integer.parseInt(count));
		Activity activity = Robolectric.buildActivity(PuzzleActivity.class, intent).setup().get();
		PuzzleView view = (PuzzleView) field(activity, "puzzleView");

		// Wait until the picture has loaded or failed (loadState 0 = loading).
		for (int i = 0; i < 100 && 0 == (Integer) field(view, "loadState"); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // Let animations end.

		View decor = activity.getWindow().getDecorView();
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		int h = activity.getResources().getDisplayMetrics().heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File out = new File(System.getProperty("out", "target/screen.png"));
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}

		int state = (Integer) field(view, "loadState");
		String overlay = 0 == state ? "loading" : 2 == state ? "error" : 8 == state ? "no picture" : "none";
		Object puzzle = field(view, "puzzle");
		Object board = null == puzzle ? null : field(puzzle, "board");
		int pieces = null == board ? 0 : ((List<?>) field(board, "pieces")).size();
		System.out.println("overlay: " + overlay + ", style: " + intent.getIntExtra("style", 1)
				+ ", pieces: " + pieces + ", screen: " + out.getAbsolutePath() + " (" + w + "x" + h + ")");
	}

	/** Reads a field of the object's class or a superclass, private or not. */
	private static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
