package com.melmetro.android.game.yopuzzle.tray;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.melmetro.android.game.yopuzzle.Piece;
import com.melmetro.android.game.yopuzzle.board.Board;

import java.util.ArrayList;

/**
 * The tray: a strip along the bottom of the board holding the pieces not yet on the board, one
 * square slot each, scrolled sideways. A piece dragged up out of the strip goes to the board.
 */
public class PieceController {

	public interface PieceDragListener {
		void onDragStart(Piece p, float x, float y);
	}

	private final Board board;
	private final ArrayList<Piece> pieces = new ArrayList<Piece>();
	private PieceDragListener dragListener;
	private final Rect rect = new Rect();
	private final Paint backPaint = new Paint();
	private final RectF slotRect = new RectF();
	private boolean active;
	private boolean hintMode;	// only hint pieces are shown
	private boolean dragging;	// a touch that began in the strip
	private Piece picked;
	private float lastX;
	private float scroll;		// <= 0
	private float fling;		// px per frame of 16 ms after a release

	public PieceController(Board board) {
		this.board = board;
		backPaint.setColor(0xC0303040);
	}

	public void setDragListener(PieceDragListener listener) {
		dragListener = listener;
	}

	public void setBounds(int left, int top, int right, int bottom) {
		rect.set(left, top, right, bottom);
	}

	public void clear() {
		pieces.clear();
		scroll = 0;
		picked = null;
		dragging = false;
	}

	// Adds a piece at the end, or at the start of the strip when first.
	public void addPiece(Piece p, boolean first) {
		if (first)
			pieces.add(0, p);
		else
			pieces.add(p);
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setHintMode(boolean on) {
		hintMode = on;
	}

	// The pieces the strip shows, in order.
	private ArrayList<Piece> shown() {
		ArrayList<Piece> list = new ArrayList<Piece>();
		for (int i = 0, n = pieces.size(); i < n; i++) {
			Piece p = pieces.get(i);
			if (p.active && 1 == p.state && (!hintMode || board.isHintPiece(p)))
				list.add(p);
		}
		return list;
	}

	private void scrollBy(float dx) {
		float min = Math.min(0, rect.width() - shown().size() * rect.height());
		scroll = Math.max(min, Math.min(0, scroll + dx));
	}

	// Runs the fling after a release; returns 1 while the strip moves.
	public int tick(long ms) {
		if (Math.abs(fling) < 0.5f) {
			fling = 0;
			return 0;
		}
		scrollBy(fling * ms / 16f);
		fling *= 0.9f;
		return 1;
	}

	public void draw(Canvas canvas) {
		if (!active)
			return;
		canvas.drawRect(rect, backPaint);
		ArrayList<Piece> list = shown();
		int slot = rect.height();
		int pad = slot / 10;
		for (int i = 0, n = list.size(); i < n; i++) {
			float left = rect.left + scroll + i * slot;
			if (left + slot < rect.left || left > rect.right)
				continue;
			Piece p = list.get(i);
			// Fitted into the slot, keeping its shape.
			float s = (slot - 2 * pad) / (float) Math.max(p.bitmap.getWidth(), p.bitmap.getHeight());
			float w = p.bitmap.getWidth() * s;
			float h = p.bitmap.getHeight() * s;
			slotRect.set(left + (slot - w) / 2, rect.top + (slot - h) / 2,
					left + (slot + w) / 2, rect.top + (slot + h) / 2);
			canvas.drawBitmap(p.bitmap, null, slotRect, null);
		}
	}

	// A touch down in the strip: takes the piece under it, or starts scrolling.
	public boolean pick(float x, float y) {
		if (!active || !rect.contains((int) x, (int) y))
			return false;
		ArrayList<Piece> list = shown();
		int i = (int) Math.floor((x - rect.left - scroll) / rect.height());
		picked = i >= 0 && i < list.size() ? list.get(i) : null;
		dragging = true;
		fling = 0;
		lastX = x;
		return true;
	}

	public boolean isDragging() {
		return dragging;
	}

	// Moves the touch: leaving the strip upwards hands the piece to the board.
	public boolean drag(float x, float y) {
		if (null != picked && y < rect.top) {
			Piece p = picked;
			pieces.remove(p);
			picked = null;
			dragging = false;
			if (null != dragListener)
				dragListener.onDragStart(p, x, y);
			return true;
		}
		fling = x - lastX;
		scrollBy(x - lastX);
		lastX = x;
		return true;
	}

	// The touch that began in the strip ends in it.
	public boolean drop(float x, float y) {
		dragging = false;
		picked = null;
		return true;
	}

	// True when the point lies above the strip, over the board.
	public boolean isAboveTray(float x, float y) {
		return y < rect.top;
	}

	// Takes a piece back when it is dropped on the strip, in the slot under the point.
	public boolean tryDrop(Piece p, float x, float y) {
		if (!active || !rect.contains((int) x, (int) y))
			return false;
		ArrayList<Piece> list = shown();
		int i = (int) Math.floor((x - rect.left - scroll) / rect.height());
		int at = i < 0 || i >= list.size() ? pieces.size() : pieces.indexOf(list.get(i));
		pieces.add(at, p);
		return true;
	}

	public void release() {
		clear();
		dragListener = null;
	}
}
