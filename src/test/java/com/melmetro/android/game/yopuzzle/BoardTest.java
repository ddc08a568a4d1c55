package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.melmetro.android.game.yopuzzle.anim.PieceAnimator;
import com.melmetro.android.game.yopuzzle.board.Board;
import com.melmetro.android.game.yopuzzle.tray.PieceController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the board model, the tray and the settings that the styles rest on. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

	/** A 90x60 picture cut into 3 x 2 cells of 30x30, laid out at the origin. */
	private Board board(int mask) {
		Bitmap b = Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 90; x++)
			for (int y = 0; y < 60; y++)
				b.setPixel(x, y, Color.rgb(x, y, 0));
		Board board = new Board();
		board.cut(b, 2, 3, mask);
		for (Piece p : board.pieces)
			p.layout(0, 0);
		return board;
	}

	@Test
	public void cutCoversThePicture() {
		Board plain = board(-1);
		assertEquals(6, plain.pieces.size());
		for (int c = 0; c < 3; c++) {
			for (int r = 0; r < 2; r++) {
				Piece p = plain.grid[c][r];
				assertEquals(c * 30, (int) p.x);
				assertEquals(r * 30, (int) p.y);
				assertEquals(Color.rgb(c * 30 + 5, r * 30 + 7, 0), p.bitmap.getPixel(5, 7));
			}
		}
		// Jigsaw pieces carry a margin for their tabs; the picture is drawn inside it.
		Piece p = board(0).grid[1][1];
		assertEquals(30 + 2 * 7, p.bitmap.getWidth());
		assertEquals(Color.rgb(45, 45, 0), p.bitmap.getPixel(7 + 15, 7 + 15));
	}

	@Test
	public void hitTestFollowsZoomAndOrder() {
		Board b = board(-1);
		assertSame(b.grid[2][0], b.pieceAt(70, 10));
		b.setZoom(2);
		assertSame(b.grid[1][0], b.pieceAt(70, 10));
		// Top first finds the raised piece over another at the same place.
		Piece under = b.grid[0][0];
		b.grid[1][0].moveTo(0, 0);
		b.raise(b.grid[1][0]);
		assertSame(b.grid[1][0], b.pieceAt(10, 10, 2, true, 0));
		assertSame(under, b.pieceAt(10, 10, 2, false, 0));
		b.grid[1][0].state = 2;
		assertSame(under, b.pieceAt(10, 10, 2, true, 0));
	}

	@Test
	public void swapAndSolved() {
		Board b = board(-1);
		assertTrue(b.isSolved());
		Piece a = b.grid[0][0];
		Piece c = b.grid[2][1];
		b.swap(a, c, true);
		assertSame(a, b.grid[2][1]);
		assertEquals(60, (int) a.x);
		assertFalse(b.isSolved());
		b.swap(a, c, false);
		assertTrue(b.isSolved());
		a.rotate(90);
		assertFalse(b.isSolved());
	}

	@Test
	public void findMatchJoinsNeighbours() {
		Board b = board(0);
		Piece left = b.grid[0][0];
		Piece right = b.grid[1][0];
		right.moveTo(100, 100);
		assertNull(b.findMatch(right, 10));
		right.moveTo(35, -4);
		right.rotate(90);
		assertNull(b.findMatch(right, 10));
		right.rotate(0);
		assertSame(left, b.findMatch(right, 10));
		assertEquals(30, (int) right.x);
		assertEquals(0, (int) right.y);
		assertEquals(1, right.getPartCount());
		assertEquals(5, b.pieces.size());
		// The group moves as one.
		right.moveTo(40, 10);
		assertEquals(10, (int) left.x);
	}

	@Test
	public void looseLayoutStaysInAnAreaAwayFromTheOrigin() {
		// A wide area and a tall one, neither starting at 0: every piece lands inside.
		for (Rect area : new Rect[] {new Rect(300, 0, 700, 200), new Rect(0, 400, 200, 900)}) {
			Board b = board(-1);
			PieceAnimator animator = new PieceAnimator();
			animator.animateMove(b.pieces, 2, 3, area);
			animator.update(10000);
			for (Piece p : b.pieces)
				assertTrue(area + " " + p.x + "," + p.y, area.contains((int) p.x, (int) p.y));
		}
	}

	@Test
	public void trayTakesPiecesOutAndBack() {
		Board b = board(-1);
		PieceController tray = new PieceController(b);
		tray.setBounds(0, 100, 300, 150);
		tray.setActive(true);
		for (Piece p : b.pieces) {
			p.state = 1;
			tray.addPiece(p, false);
		}
		final Piece[] started = new Piece[1];
		tray.setDragListener(new PieceController.PieceDragListener() {
			@Override
			public void onDragStart(Piece p, float x, float y) {
				started[0] = p;
			}
		});
		// The second slot holds the second piece; moving up out of the strip hands it over.
		assertTrue(tray.pick(75, 125));
		assertTrue(tray.isDragging());
		tray.drag(75, 120);
		assertNull(started[0]);
		tray.drag(75, 90);
		assertSame(b.pieces.get(1), started[0]);
		assertFalse(tray.isDragging());
		// Dropped over the board it stays out; on the strip it goes back.
		assertTrue(tray.isAboveTray(75, 90));
		assertFalse(tray.tryDrop(started[0], 75, 90));
		assertFalse(tray.isAboveTray(75, 125));
		assertTrue(tray.tryDrop(started[0], 75, 125));
		assertTrue(tray.pick(75, 125));
		tray.drag(75, 90);
		assertSame(b.pieces.get(1), started[0]);
		assertFalse(tray.pick(75, 90));
	}

	@Test
	public void settingsSurviveALoad() {
		Settings.load(RuntimeEnvironment.getApplication());
		Settings s = Settings.getInstance();
		s.setPiecesTray(false);
		s.setTraySizeMode(2);
		s.setPieceSort(true);
		s.setPieceShadow(false);
		s.setNeverRate(true);
		s.countPlay();
		Settings.load(RuntimeEnvironment.getApplication());
		s = Settings.getInstance();
		assertFalse(s.piecesTray);
		assertEquals(2, s.traySizeMode);
		assertTrue(s.pieceSort);
		assertFalse(s.pieceShadow);
		assertTrue(s.neverRate);
		assertEquals(1, s.playCount);
	}
}
