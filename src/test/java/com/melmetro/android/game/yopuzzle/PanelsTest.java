/*
 * Brings a game into each state that shows a PuzzleView panel, then checks which panel shows and
 * what its buttons do. Panels come from PuzzleView fields (pause in "imageLoader", timeout in
 * "menuView", and "resultView", "winView", "bottleView"). shown reads the content flipper, and
 * press clicks only what a player could reach. After each press, the tests read PuzzleView's
 * state, the board and GameData by reflection to check the effect.
 */
package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melmetro.android.game.yopuzzle.board.Board;
import com.melmetro.android.game.yopuzzleKidsShuffle.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each panel of PuzzleView, met in a game started from PuzzleActivity, and its buttons' effects. */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest extends GameHarness {

	/**
	 * Values of PuzzleView's "state" field as these tests expect them.
	 */
	private static final int S_PLAY = 1, S_FINISHED = 2, S_INTERMISSION = 3, S_RESULT = 4, S_PAUSE = 5;

	/**
	 * Makes a new folder of the given number of pictures and adds one int extra to the Intent.
	 */
	private Intent intent(int pictures, int style, String extra, int value) throws Exception {
		Intent in = intent(pictures(pictures), style);
		in.putExtra(extra, value);
		return in;
	}

	private GameData data() throws Exception {
		return (GameData) field(view, "gameData");
	}

	/** The view of PuzzleView's panel field. */
	private View panel(String name) throws Exception {
		Object o = field(view, name);
		// getMethod finds only public methods, so each panel object must expose a public getView;
		// the panels' own types are not used here.
		return (View) o.getClass().getMethod("getView").invoke(o);
	}

	/** The panel PuzzleView shows now, or null. */
	private View shown() throws Exception {
		View flipper = (View) field(view, "contentFlipper");
		// A hidden flipper means no panel is up; otherwise the flipper's current child is the
		// panel.
		return View.VISIBLE == flipper.getVisibility() ? ((ViewFlipper) flipper).getCurrentView() : null;
	}

	/** Presses a button the player can reach: shown and enabled. */
	private void press(View panel, int id) {
		View button = panel.findViewById(id);
		// performClick returns true only when a click listener ran. All four checks share one
		// assert, so a failure does not say which one was false.
		assertTrue(button.isShown() && button.isEnabled() && button.performClick());
		idle(300);
	}

	private void back() {
		// The Back key goes straight to the view's onKeyDown, not through the activity.
		view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(300);
	}

	private String text(View panel, int id) {
		return ((TextView) panel.findViewById(id)).getText().toString();
	}

	private void tap(Piece p) {
		tap(p.x + p.width / 2f, p.y + p.height / 2f);
	}

	/** Style 7: turns every piece upright by taps; returns the taps (moves). */
	private int solve() throws Exception {
		int taps = 0;
		// Up to four taps per piece, so a piece that never comes back to rotation 0 ends the loop
		// and isSolved then fails instead of hanging.
		for (Piece p : board().pieces)
			for (int i = 0; i < 4 && 0 != p.rotation; i++, taps++) {
				tap(p);
				idle(300);
			}
		assertTrue(board().isSolved());
		// Gives the board time to report the finish before the caller checks state.
		idle(2000);
		return taps;
	}

	private Piece[][] cells(Board b) {
		// Copies each column array (grid is indexed [column][row]), but the pieces are shared, so
		// deepEquals later compares cell contents with Piece.equals.
		Piece[][] copy = new Piece[b.columns][];
		for (int c = 0; c < b.columns; c++)
			copy[c] = b.grid[c].clone();
		return copy;
	}

	@Test
	public void pausePanel() throws Exception {
		start(intent(pictures(1), 3));
		Board b = board();
		// a is the piece in cell (0,0) and q the one in cell (1,0).
		Piece a = b.grid[0][0], q = b.grid[1][0];
		if (0 == q.homeCol && 0 == q.homeRow)
			q = b.grid[0][1]; // Swapping a with the home piece of its cell could solve the board.
		Piece[][] before = cells(b);
		tap(a);
		tap(q);
		idle(1500);
		// Two taps swap a and q, so q now sits in cell (0,0).
		assertSame(q, b.grid[0][0]);

		// Back in play opens the pause panel.
		back();
		View pause = panel("imageLoader");
		assertEquals(S_PAUSE, state());
		assertSame(pause, shown());
		// Swap style 3 hides the mask, settings and hint options.
		for (int id : new int[] {R.id.panel_pause_mask, R.id.panel_pause_settings, R.id.panel_pause_hint})
			assertEquals(View.GONE, pause.findViewById(id).getVisibility());
		// Undo puts every piece back in its cell and returns to play with no panel.
		press(pause, R.id.panel_pause_undo);
		assertTrue(Arrays.deepEquals(before, cells(b)));
		assertEquals(S_PLAY, state());
		assertNull(shown());
		back();
		press(pause, R.id.panel_pause_resume);
		assertEquals(S_PLAY, state());
		assertNull(shown());

		// A jigsaw shows its options.
		start(intent(pictures(1), 1));
		back();
		pause = panel("imageLoader");
		for (int id : new int[] {R.id.panel_pause_mask, R.id.panel_pause_settings, R.id.panel_pause_hint})
			assertEquals(View.VISIBLE, pause.findViewById(id).getVisibility());
		// Kept to prove that a mask change recuts the pieces: maskIndex goes to 1 and the first
		// piece gets a new bitmap.
		Bitmap cut = board().pieces.get(0).bitmap;
		press(pause, R.id.panel_pause_mask);
		assertEquals(1, data().maskIndex);
		assertNotSame(cut, board().pieces.get(0).bitmap);
		// Hint checks its box, turns on the puzzle's highlightActive and closes the panel.
		press(pause, R.id.panel_pause_hint);
		assertTrue(((CheckBox) pause.findViewById(R.id.panel_pause_hint)).isChecked());
		assertEquals(true, field(puzzle(), "highlightActive"));
		assertEquals(S_PLAY, state());
		assertNull(shown());
		back();
		// Settings opens a dialog holding the pieces-tray checkbox, and the flipper hides.
		press(pause, R.id.panel_pause_settings);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertNotNull(d.findViewById(R.id.cb_pieces_tray));
		assertNull(shown());
	}

	@Test
	public void timeoutPanel() throws Exception {
		// Two pictures, timeMode 0 and a limit of 2. The test expects the intermission panel
		// within start's idle time plus one more second.
		Intent in = intent(2, 3, "timeMode", 0);
		in.putExtra("timeLimit", 2);
		start(in);
		idle(1000);
		View menu = panel("menuView");
		assertEquals(S_INTERMISSION, state());
		assertSame(menu, shown());
		Bitmap picture = puzzle().getBitmap();
		press(menu, R.id.panel_timeout_retry);
		assertSame(picture, puzzle().getBitmap()); // The same picture, not a new load.
		assertEquals(S_PLAY, state());
		assertNull(shown());
		idle(3000); // The countdown runs again.
		assertEquals(S_INTERMISSION, state());
		assertSame(menu, shown());

		// Next loads the second picture, p1.png.
		press(menu, R.id.panel_timeout_next);
		awaitLoad();
		assertTrue(data().picturePath.endsWith("p1.png"));
		assertEquals(S_PLAY, state());
		assertNull(shown());
	}

	@Test
	public void resultPanel() throws Exception {
		// Two pictures in turning-tiles style 7, so replay and next can both be checked.
		start(intent(pictures(2), 7));
		solve();
		assertEquals(S_FINISHED, state());
		assertNull(shown());
		// A tap anywhere in the finished state brings up the result panel.
		tap(1, 1);
		idle(300);
		View result = panel("resultView");
		assertSame(result, shown());
		// 12 is the piece count this style gives here with no pieceCount extra.
		assertEquals("Pieces: 12", text(result, R.id.panel_result_pieces));
		assertTrue(data().score > 0);
		assertTrue(result.findViewById(R.id.panel_result_score).isShown());
		assertEquals("Score: " + data().score, text(result, R.id.panel_result_score));
		Bitmap picture = puzzle().getBitmap();
		press(result, R.id.panel_result_replay);
		assertSame(picture, puzzle().getBitmap());
		// Still picture 1 of 2 after replay; after next, 349 expects "2/2".
		assertEquals("1/2", field(puzzle(), "cutline"));
		assertEquals(S_PLAY, state());
		assertNull(shown());
		assertFalse(board().isSolved());

		// Next, after the replay too, moves on exactly once.
		solve();
		tap(1, 1);
		idle(300);
		press(result, R.id.panel_result_next);
		awaitLoad();
		assertTrue(data().picturePath.endsWith("p1.png"));
		assertEquals("2/2", field(puzzle(), "cutline"));
	}

	@Test
	public void winPanel() throws Exception {
		// mode 1 with entryType 2 makes the finish lead to S_RESULT rather than S_FINISHED.
		Intent in = intent(1, 7, "mode", 1);
		in.putExtra("entryType", 2);
		start(in);
		int moves = solve();
		assertEquals(S_RESULT, state());
		assertNull(shown());
		tap(1, 1);
		idle(500);
		View win = panel("winView");
		assertSame(win, shown());
		assertEquals(View.VISIBLE, win.findViewById(R.id.panel_win_panel).getVisibility());
		int s = (Integer) field(view, "elapsedSeconds");
		// The time is zero-padded minutes and seconds: 75 seconds gives "Time: 01:15".
		assertEquals(String.format("Time: %02d:%02d", s / 60, s % 60), text(win, R.id.panel_win_time));
		assertEquals("Moves: " + moves, text(win, R.id.panel_win_moves));
		assertEquals(View.VISIBLE, win.findViewById(R.id.panel_win_special).getVisibility());
		// Continue leads to the result panel, which hides the score in this mode.
		press(win, R.id.panel_win_continue);
		assertSame(panel("resultView"), shown());
		assertEquals(View.GONE, shown().findViewById(R.id.panel_result_score).getVisibility()); // No score here.
	}

	@Test
	public void bottlePanel() throws Exception {
		// The folder is kept so the test can decode the pictures and compare pixels.
		File dir = pictures(2);
		Intent in = intent(dir, 7);
		in.putExtra("mode", 2);
		start(in);
		assertEquals(0, data().pictureIndex);
		solve(); // Message 12 follows the finish at once.
		View bottle = panel("bottleView");
		assertSame(bottle, shown());
		Bitmap thumb = ((BitmapDrawable) ((ImageView) bottle.findViewById(R.id.panel_bottle_thumb)).getDrawable()).getBitmap();
		// Pixel (0,0) of p0 and p1 differ in saturation (0.3 against 0.6), as 387 checks, so a
		// thumbnail match shows the next picture and not the current one.
		int next = BitmapFactory.decodeFile(new File(dir, "p1.png").getPath()).getPixel(0, 0);
		assertEquals(next, thumb.getPixel(0, 0));
		assertNotEquals(BitmapFactory.decodeFile(new File(dir, "p0.png").getPath()).getPixel(0, 0), next);
		assertTrue(bottle.findViewById(R.id.panel_bottle_open).isEnabled());
		press(bottle, R.id.panel_bottle_open);
		awaitLoad();
		assertEquals(1, data().pictureIndex);
		assertTrue(data().picturePath.endsWith("p1.png"));
		assertEquals(S_PLAY, state());
		assertNull(shown());
		assertFalse(board().isSolved());

		// After the last picture (13) Open stays off; Main menu is the way out.
		solve();
		// The second solve shows the failed-message toast and keeps the bottle panel up.
		assertEquals(activity.getString(R.string.dlg_dbottle_msg_failed), ShadowToast.getTextOfLatestToast());
		assertSame(bottle, shown());
		assertFalse(bottle.findViewById(R.id.panel_bottle_open).isEnabled());
		press(bottle, R.id.panel_bottle_menu);
		GameDialog d = (GameDialog) field(view, "dialog");
		assertEquals(4, d.getDialogId()); // DLG_MAINMENU
		// Negative closes the main-menu dialog and leaves the bottle panel and the activity as
		// they were; positive at 410 finishes the activity.
		d.findViewById(R.id.dlg_negative).performClick();
		idle(300);
		assertSame(bottle, shown());
		assertFalse(activity.isFinishing());
		press(bottle, R.id.panel_bottle_menu);
		d.findViewById(R.id.dlg_positive).performClick();
		idle(300);
		assertTrue(activity.isFinishing());
	}
}
