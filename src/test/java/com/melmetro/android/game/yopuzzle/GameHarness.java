/*
 * Gives game tests one Robolectric base. It writes PNG pictures into a per-test temporary folder,
 * builds the Intent that points PuzzleActivity at them and starts the activity. It then plays by
 * calling PuzzleView's onTouchEvent directly. Fake time moves only through idle, which runs
 * main-looper work due within a span, so start, awaitLoad and drag each idle after acting to let
 * loads and animations finish. Game internals are read and written by reflection through field and
 * set. start must run before any helper that uses view, since it sets activity and view.
 */
package com.melmetro.android.game.yopuzzle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.board.BaseBoardView;
import com.melmetro.android.game.yopuzzle.board.Board;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts PuzzleActivity on pictures it makes, and plays it with touches sent to PuzzleView. */
public abstract class GameHarness {
	/**
	 * JUnit creates this folder before each test and deletes it after, so every pictures call gets
	 * a fresh subfolder inside it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by start and replaced by each later call, so a test that starts a second game works on
	 * the new activity and view.
	 */
	protected ActivityController<PuzzleActivity> controller;
	protected PuzzleActivity activity;
	protected PuzzleView view;

	/** A folder with n pictures of 240x180, each a grid of distinct colours. */
	protected File pictures(int n) throws Exception {
		File dir = tmp.newFolder();
		for (int i = 0; i < n; i++) {
			// 240x180 cut into 30-pixel squares gives 8 columns by 6 rows, the 48 squares the loop
			// below paints.
			Bitmap b = Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			Paint paint = new Paint();
			for (int k = 0; k < 48; k++) {
				// Hue steps 7.5 degrees per square, and brightness alternates 0.5 and 0.9 between
				// neighbours; saturation grows with i (0.3 for picture 0, 0.6 for picture 1), so
				// the pictures differ pixel by pixel.
				paint.setColor(Color.HSVToColor(new float[] {k * 7.5f, 0.3f + i * 0.3f, 0.5f + k % 2 * 0.4f}));
				// Square k sits at column k % 8 and row k / 8; for example k = 9 fills
				// (30,30)-(60,60).
				c.drawRect(k % 8 * 30, k / 8 * 30, k % 8 * 30 + 30, k / 8 * 30 + 30, paint);
			}
			// Files are named p0.png, p1.png and so on; tests find the current picture by these
			// names in picturePath.
			try (FileOutputStream out = new FileOutputStream(new File(dir, "p" + i + ".png"))) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		return dir;
	}

	protected Intent intent(File dir, int style) {
		// The folder path and style number go in as extras, and callers add further extras to the
		// returned Intent before start.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleActivity.class);
		intent.putExtra("pictures", dir.getPath());
		intent.putExtra("style", style);
		return intent;
	}

	/** Starts the game and waits until the picture has loaded and the board has settled. */
	protected void start(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume, so the view exists when it
		// is read next.
		controller = Robolectric.buildActivity(PuzzleActivity.class, intent).setup();
		activity = controller.get();
		view = (PuzzleView) field(activity, "puzzleView");
		// Waits first for the load, then 1500 ms more of fake time so the board's opening
		// animations end before a test touches it.
		awaitLoad();
		idle(1500);
	}

	/** Waits for the picture that PuzzleView now loads. */
	protected void awaitLoad() throws Exception {
		idle(10);
		// Polls while loadState is 0, at most 200 rounds. The real sleep lets work outside the
		// main looper move on, and idle then runs what it posted back. If the limit runs out,
		// nothing fails here; the method just goes on.
		for (int i = 0; i < 200 && 0 == (Integer) field(view, "loadState"); i++) {
			Thread.sleep(10);
			idle(10);
		}
		idle(500);
	}

	protected void idle(long ms) {
		// Moves Robolectric's clock forward by ms and runs every main-looper task due in that
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected BaseBoardView puzzle() throws Exception {
		return (BaseBoardView) field(view, "puzzle");
	}

	protected Board board() throws Exception {
		return (Board) field(puzzle(), "board");
	}

	protected int state() throws Exception {
		return (Integer) field(view, "state");
	}

	protected void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and event time are both the current uptime, and meta state is 0; the event skips
		// parent dispatch and listeners, and is recycled once handled.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.onTouchEvent(e);
		e.recycle();
	}

	protected void tap(float x, float y) {
		// No idle between down and up, so the view sees a press of zero duration.
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Press, move in two steps and release; the board's animations end after it. */
	protected void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		// The midpoint step: a drag from (100,100) to (200,50) moves through (150,75) first.
		touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(MotionEvent.ACTION_MOVE, x1, y1);
		touch(MotionEvent.ACTION_UP, x1, y1);
		idle(1500);
	}

	/** Reads a field of the object's class or a superclass, private or not. */
	protected static Object field(Object o, String name) throws Exception {
		// The first class up the chain that declares the name wins, so a subclass field hides a
		// same-named superclass field.
		return find(o, name).get(o);
	}

	protected static void set(Object o, String name, Object value) throws Exception {
		find(o, name).set(o, value);
	}

	private static Field find(Object o, String name) throws Exception {
		// Climbs from the runtime class to Object; setAccessible opens private fields. If no class
		// declares the name, NoSuchFieldException carries it.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
