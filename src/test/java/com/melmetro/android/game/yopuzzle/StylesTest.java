package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmetro.android.game.yopuzzle.board.Board;

import android.content.Intent;
import android.os.Handler;
import android.widget.CheckBox;

import com.melmetro.android.game.yopuzzleKidsShuffle.R;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each style, started from PuzzleActivity, is solved by touches sent to PuzzleView. */
@RunWith(RobolectricTestRunner.class)
public class StylesTest extends GameHarness {

	private static final int S_FINISHED = 2;

	private float cx(Piece p) {
		return p.x + p.width / 2f;
	}

	private float cy(Piece p) {
		return p.y + p.height / 2f;
	}

	/** The piece whose home is the cell. */
	private Piece home(Board b, int c, int r) {
		for (Piece p : b.pieces)
			if (p.homeCol == c && p.homeRow == r)
				return p;
		throw new AssertionError("no piece for " + c + "," + r);
	}

	/** Swaps two pieces by touch: select one, release over the other. */
	private void swap(Piece a, Piece b) {
		tap(cx(a), cy(a));
		tap(cx(b), cy(b));
		idle(1500);
	}

	/** The board reports the finish: PuzzleView leaves play for the finished state. */
	private void assertFinished() throws Exception {
		assertTrue(board().isSolved() || 1 == board().pieces.size() || 2 == board().pieces.get(0).state);
		idle(2000);
		assertEquals(S_FINISHED, state());
	}

	private float origin(String name) throws Exception {
		return (Integer) field(puzzle(), name);
	}

	/** Puts every piece home by swaps, in reading order. */
	private void solveBySwaps() throws Exception {
		Board b = board();
		for (int r = 0; r < b.rows; r++)
			for (int c = 0; c < b.columns; c++)
				if (b.grid[c][r] != home(b, c, r))
					swap(b.grid[c][r], home(b, c, r));
	}

	@Test
	public void swapAnyTwo() throws Exception {
		start(intent(pictures(1), 3));
		solveBySwaps();
		assertFinished();
	}

	@Test
	public void strips() throws Exception {
		start(intent(pictures(1), 8));
		assertEquals(1, board().columns);
		solveBySwaps();
		assertFinished();
	}

	@Test
	public void swapNeighbours() throws Exception {
		start(intent(pictures(1), 4));
		Board b = board();
		// A piece two cells away does not swap.
		Piece far = b.grid[0][0];
		swap(far, b.grid[2][0]);
		assertEquals(far, b.grid[0][0]);
		// Each piece walks home along its row, then up its column; the cells before it are done.
		for (int r = 0; r < b.rows; r++) {
			for (int c = 0; c < b.columns; c++) {
				Piece p = home(b, c, r);
				while (p.col != c)
					swap(p, b.grid[p.col + (p.col < c ? 1 : -1)][p.row]);
				while (p.row != r)
					swap(p, b.grid[p.col][p.row - 1]);
			}
		}
		assertFinished();
	}

	@Test
	public void slidingTiles() throws Exception {
		start(intent(pictures(1), 2));
		Board b = board();
		Piece gap = home(b, b.columns - 1, b.rows - 1);
		assertTrue(!gap.active);
		// A tile not beside the gap does not move.
		Piece corner = b.grid[gap.col == 0 ? b.columns - 1 : 0][gap.row == 0 ? b.rows - 1 : 0];
		tap(cx(corner), cy(corner));
		assertEquals(corner, b.grid[corner.col][corner.row]);
		assertEquals(0, puzzle().getMoves());
		// Set the tiles home, then slide one out of its cell and back in.
		for (int r = 0; r < b.rows; r++)
			for (int c = 0; c < b.columns; c++)
				b.swap(b.grid[c][r], home(b, c, r), false);
		for (Piece p : b.pieces)
			p.layout(origin("originX"), origin("originY"));
		Piece tile = b.grid[b.columns - 2][b.rows - 1];
		tap(cx(tile), cy(tile));
		idle(1500);
		assertEquals(b.columns - 1, tile.col);
		tap(cx(tile), cy(tile));
		assertFinished();
		assertTrue(gap.active);
	}

	@Test
	public void turnTiles() throws Exception {
		start(intent(pictures(1), 7));
		Board b = board();
		Piece last = null;
		for (Piece p : b.pieces)
			if (p.rotation != 0)
				last = p;
		for (Piece p : b.pieces)
			while (p.rotation != 0 && p != last)
				tap(cx(p), cy(p));
		// One turned piece blocks the finish.
		idle(2000);
		assertEquals(1, state());
		while (last.rotation != 0)
			tap(cx(last), cy(last));
		assertFinished();
	}

	@Test
	public void shuffleAround() throws Exception {
		start(intent(pictures(1), 5));
		Board b = board();
		float ox = origin("originX");
		float oy = origin("originY");
		for (int i = b.pieces.size() - 1; i >= 0; i--) {
			// The top loose piece is always under its own centre.
			Piece p = null;
			for (Piece q : b.pieces)
				if (q.state == 0)
					p = q;
			drag(cx(p), cy(p), ox + p.dragOffsetX + p.width / 2f, oy + p.dragOffsetY + p.height / 2f);
			assertEquals(2, p.state);
		}
		assertFinished();
	}

	/** Drags the first n pieces of the tray out and drops each on its home place. */
	private void playFromTray(int n) throws Exception {
		android.graphics.Rect tray = (android.graphics.Rect) field(field(puzzle(), "pieceController"), "rect");
		float ox = origin("originX") + (Float) field(board(), "panX");
		float oy = origin("originY") + (Float) field(board(), "panY");
		for (int i = n; i > 0; i--) {
			float x = tray.left + tray.height() / 2f;
			touch(MotionEvent.ACTION_DOWN, x, tray.centerY());
			touch(MotionEvent.ACTION_MOVE, x, tray.top - 20);
			Piece p = (Piece) field(puzzle(), "selected");
			touch(MotionEvent.ACTION_MOVE, ox + p.dragOffsetX, oy + p.dragOffsetY);
			touch(MotionEvent.ACTION_UP, ox + p.dragOffsetX, oy + p.dragOffsetY);
			idle(100);
		}
	}

	@Test
	public void jigsawTray() throws Exception {
		start(intent(pictures(1), 1));
		playFromTray(12);
		for (Piece p : board().pieces)
			assertEquals(2, p.state);
		assertFinished();
	}

	@Test
	public void jigsawJoins() throws Exception {
		start(intent(pictures(1), 6));
		playFromTray(12);
		assertEquals(11, board().pieces.get(0).getPartCount());
		assertFinished();
	}

	private Piece topLoose() throws Exception {
		Piece p = null;
		for (Piece q : board().pieces)
			if (q.state == 0)
				p = q;
		return p;
	}

	@Test
	public void snapWithinRadiusUnlessTurned() throws Exception {
		Settings.load(RuntimeEnvironment.getApplication());
		Settings.getInstance().setPiecesTray(false);
		start(intent(pictures(1), 1));
		Object level = field(puzzle(), "level");
		int radius = (Integer) field(level, "snapRadius");
		float hx = origin("originX");
		float hy = origin("originY");
		Piece p = topLoose();
		hx += p.dragOffsetX;
		hy += p.dragOffsetY;
		drag(cx(p), cy(p), hx + p.width / 2f + radius + 3, hy + p.height / 2f);
		assertEquals(0, p.state);
		drag(cx(p), cy(p), hx + p.width / 2f + radius - 3, hy + p.height / 2f - radius + 3);
		assertEquals(2, p.state);
		assertEquals(hx, p.x, 0.01f);
		// With rotation on, a quick tap turns a piece, and a turned piece does not snap.
		set(level, "rotateMode", 1);
		Piece q = topLoose();
		tap(cx(q), cy(q));
		assertEquals(90, q.rotation);
		drag(cx(q), cy(q), origin("originX") + q.dragOffsetX + q.width / 2f,
				origin("originY") + q.dragOffsetY + q.height / 2f);
		assertEquals(0, q.state);
	}

	@Test
	public void aPiecePartlyOffTheBoardStillShows() throws Exception {
		Settings.load(RuntimeEnvironment.getApplication());
		Settings.getInstance().setPiecesTray(false);
		for (int style : new int[] {1, 6}) {
			start(intent(pictures(1), style));
			Piece p = topLoose();
			// Held by its right end and moved to the left edge: most of it leaves the board.
			drag(p.x + p.width - 3, p.y + 5, 3, p.y + 5);
			int y = (int) p.y + 5;
			assertEquals(p.bitmap.getPixel((int) (1 - p.drawX), (int) (y - p.drawY)), drawBoard().getPixel(1, y));
		}
	}

	@Test
	public void solvedAfterPanningThePictureIsWhereThePiecesAre() throws Exception {
		Intent intent = intent(pictures(1), 6);
		intent.putExtra("pieceCount", 100);
		start(intent);
		drag(200, 200, 140, 160); // the empty board pans
		Board b = board();
		float ox = origin("originX") + (Float) field(b, "panX");
		float oy = origin("originY") + (Float) field(b, "panY");
		// All but the last piece are joined in place; the last one comes from the tray.
		Piece lead = b.pieces.get(0);
		for (Piece q : new java.util.ArrayList<Piece>(b.pieces.subList(0, 99))) {
			q.state = 0;
			q.layout(ox, oy);
			if (q != lead) {
				lead.join(q);
				b.pieces.remove(q);
			}
		}
		playFromTray(1);
		assertFinished();
		// The solved picture (frame, getPuzzleBitmap) stands where the pieces show.
		assertEquals(lead.drawX, lead.bounds.left, 1f);
		assertEquals(lead.drawY, lead.bounds.top, 1f);
	}

	/** Moves two fingers apart to the given span. */
	private void pinch(float span) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 160 + (i == 0 ? -span : span) / 2;
			coords[i].y = 150;
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.onTouchEvent(e);
		e.recycle();
	}

	@Test
	public void pinchZoomIsClamped() throws Exception {
		Intent intent = intent(pictures(1), 1);
		intent.putExtra("pieceCount", 100);
		start(intent);
		touch(MotionEvent.ACTION_DOWN, 160, 150);
		pinch(100);
		pinch(150);
		assertEquals(1.5f, (Float) field(puzzle(), "zoom"), 0.01f);
		pinch(400);
		assertEquals(1.77f, (Float) field(puzzle(), "zoom"), 0.001f);
		pinch(150);
		pinch(10);
		assertEquals(0.77f, (Float) field(puzzle(), "zoom"), 0.001f);
	}

	private android.graphics.Bitmap drawBoard() throws Exception {
		android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(320, 470,
				android.graphics.Bitmap.Config.ARGB_8888);
		puzzle().draw(new android.graphics.Canvas(screen));
		return screen;
	}

	private void send(int what) throws Exception {
		((Handler) field(view, "handler")).sendEmptyMessage(what);
		idle(1500);
	}

	@Test
	public void settingsApplyOnConfirm() throws Exception {
		Settings.load(RuntimeEnvironment.getApplication());
		Settings.getInstance().setPiecesTray(true);
		start(intent(pictures(1), 6));
		assertEquals(1, board().pieces.get(0).state);
		send(29);
		GameDialog dialog = (GameDialog) field(view, "dialog");
		((CheckBox) dialog.findViewById(R.id.cb_pieces_tray)).setChecked(false);
		dialog.findViewById(R.id.dlg_positive).performClick();
		idle(1500);
		assertEquals(false, Settings.getInstance().piecesTray);
		// The tray gave its pieces to the board, laid out around the picture.
		for (Piece p : board().pieces)
			assertEquals(0, p.state);
		assertEquals(1, state());
	}

	@Test
	public void maskChangeKeepsTheArrangement() throws Exception {
		Settings.load(RuntimeEnvironment.getApplication());
		Settings.getInstance().setPiecesTray(false);
		start(intent(pictures(1), 1));
		Piece before = board().grid[1][1];
		send(26);
		Piece after = board().grid[1][1];
		assertTrue(before != after);
		assertEquals(1, after.homeCol);
		assertEquals(before.x, after.x, 0.01f);
		assertEquals(before.state, after.state);
	}

	@Test
	public void hintModeShowsBorderPiecesFirst() throws Exception {
		start(intent(pictures(1), 1));
		Piece inner = board().grid[1][1];
		send(28);
		CheckBox hint = (CheckBox) ((android.view.View) field(field(view, "imageLoader"), "view"))
				.findViewById(R.id.panel_pause_hint);
		assertTrue(hint.isChecked());
		assertTrue(!inner.active);
		// The ten border pieces come out of the tray first; then hint mode ends by itself.
		playFromTray(10);
		assertEquals(1, inner.state);
		drawBoard();
		assertTrue(inner.active);
		assertTrue(!hint.isChecked());
	}

	@Test
	public void menuButtonOnTheBoardPauses() throws Exception {
		start(intent(pictures(1), 3));
		drawBoard();
		tap(300, 20);
		idle(300);
		assertEquals(5, state());
	}
}
