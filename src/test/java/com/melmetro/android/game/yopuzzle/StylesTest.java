package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmetro.android.game.yopuzzle.board.Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

	@Test
	public void swapAnyTwo() throws Exception {
		start(intent(pictures(1), 3));
		Board b = board();
		for (int r = 0; r < b.rows; r++)
			for (int c = 0; c < b.columns; c++)
				if (b.grid[c][r] != home(b, c, r))
					swap(b.grid[c][r], home(b, c, r));
		assertFinished();
	}
}
