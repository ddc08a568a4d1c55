package com.melmetro.android.game.yopuzzle.board;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.melmetro.android.game.yopuzzle.Piece;
import com.melmetro.android.game.yopuzzle.anim.PieceAnimator;

import java.util.ArrayList;
import java.util.Random;

/**
 * The cut picture: pieces in draw order (top last), and the grid of cells [column][row].
 */
public class Board {
	public ArrayList<Piece> pieces = new ArrayList<Piece>();
	public Piece[][] grid = new Piece[0][0];
	public int rows;
	public int columns;

	// Every piece in home order (row by row), also those joined into a group.
	ArrayList<Piece> all = new ArrayList<Piece>();
	PieceAnimator animator;
	Rect area;			// where loose pieces are laid out
	float originX, originY;	// picture origin at zoom 1, no panning
	float zoom = 1f;
	float panX, panY;

	/**
	 * Cuts the bitmap into rows x columns pieces: plain rectangles when mask < 0, else jigsaw
	 * shapes whose tabs take the form of the mask index 0..4. The same size and mask always give
	 * the same tabs, so a saved game is cut again the same way.
	 */
	public void cut(Bitmap bitmap, int rows, int columns, int mask) {
		this.rows = rows;
		this.columns = columns;
		pieces.clear();
		all.clear();
		grid = new Piece[columns][rows];
		int w = bitmap.getWidth() / columns;
		int h = bitmap.getHeight() / rows;
		int margin = mask < 0 ? 0 : Math.min(w, h) / 4;
		// Tab direction of the right edge and of the bottom edge of each cell: 1 out, -1 in.
		int[][] tabsH = new int[columns][rows];
		int[][] tabsV = new int[columns][rows];
		Random random = new Random(mask * 7919 + rows * 97 + columns);
		for (int c = 0; c < columns; c++) {
			for (int r = 0; r < rows; r++) {
				tabsH[c][r] = c < columns - 1 ? (random.nextBoolean() ? 1 : -1) : 0;
				tabsV[c][r] = r < rows - 1 ? (random.nextBoolean() ? 1 : -1) : 0;
			}
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				Bitmap b;
				if (mask < 0) {
					b = Bitmap.createBitmap(bitmap, c * w, r * h, w, h);
				} else {
					int top = r > 0 ? -tabsV[c][r - 1] : 0;
					int left = c > 0 ? -tabsH[c - 1][r] : 0;
					Path path = new Path();
					float m = margin;
					path.moveTo(m, m);
					edge(path, m, m, m + w, m, top, mask, 4 * m);
					edge(path, m + w, m, m + w, m + h, tabsH[c][r], mask, 4 * m);
					edge(path, m + w, m + h, m, m + h, tabsV[c][r], mask, 4 * m);
					edge(path, m, m + h, m, m, left, mask, 4 * m);
					path.close();
					b = Bitmap.createBitmap(w + 2 * margin, h + 2 * margin, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(b);
					canvas.clipPath(path);
					canvas.drawBitmap(bitmap, margin - c * w, margin - r * h, paint);
				}
				// The drawn shape passes the cell only on the sides that have a neighbour.
				Rect reach = new Rect(c > 0 ? margin : 0, r > 0 ? margin : 0,
						c < columns - 1 ? margin : 0, r < rows - 1 ? margin : 0);
				Piece p = new Piece(b, c, r, w, h, margin, reach);
				p.setZoom(zoom, 1f);
				grid[c][r] = p;
				pieces.add(p);
				all.add(p);
			}
		}
	}

	/**
	 * One side of a piece from (x0, y0) to (x1, y1), with a tab out (1), in (-1) or none (0). The
	 * tab is at most 0.2 of size, the shorter side of the cell, so it stays inside the margin.
	 */
	private static void edge(Path path, float x0, float y0, float x1, float y1, int tab, int mask,
			float size) {
		float dx = x1 - x0;
		float dy = y1 - y0;
		float length = (float) Math.hypot(dx, dy);
		// The outward normal of a clockwise outline, scaled to the tab height.
		float k = tab * 0.2f * size * (3 == mask ? 0.7f : 1f) / length;
		float nx = dy * k;
		float ny = -dx * k;
		// Points along the side (s) and out of it (t): every form is even about the middle, so
		// the neighbour's side, run backwards with the opposite tab, is the same line.
		float[] form;
		if (0 == tab)
			form = new float[] {};
		else if (1 == mask)	// square
			form = new float[] {0.38f, 0, 0.38f, 1, 0.62f, 1, 0.62f, 0};
		else if (2 == mask)	// triangle
			form = new float[] {0.35f, 0, 0.5f, 1, 0.65f, 0};
		else if (4 == mask)	// dovetail
			form = new float[] {0.42f, 0, 0.33f, 1, 0.67f, 1, 0.58f, 0};
		else {				// round, small round
			path.lineTo(x0 + dx * 0.4f, y0 + dy * 0.4f);
			path.cubicTo(x0 + dx * 0.2f + nx * 1.3f, y0 + dy * 0.2f + ny * 1.3f,
					x0 + dx * 0.8f + nx * 1.3f, y0 + dy * 0.8f + ny * 1.3f,
					x0 + dx * 0.6f, y0 + dy * 0.6f);
			form = new float[] {};
		}
		for (int i = 0; i < form.length; i += 2)
			path.lineTo(x0 + dx * form[i] + nx * form[i + 1], y0 + dy * form[i] + ny * form[i + 1]);
		path.lineTo(x1, y1);
	}

	public void clear() {
		pieces.clear();
		all.clear();
		grid = new Piece[0][0];
		rows = columns = 0;
	}

	public Piece pieceAt(float x, float y) {
		return pieceAt(x, y, zoom, true, 0);
	}

	/**
	 * The active piece of the given state under the point, searched from the top of the drawing
	 * order when topFirst. A joined group is found through any of its pieces.
	 */
	public Piece pieceAt(float x, float y, float zoom, boolean topFirst, int state) {
		for (int i = 0, n = pieces.size(); i < n; i++) {
			Piece p = pieces.get(topFirst ? n - 1 - i : i);
			if (p.state != state || !p.active)
				continue;
			for (int j = -1; j < p.getPartCount(); j++) {
				Piece q = j < 0 ? p : p.getPart(j);
				if (x >= q.x && y >= q.y && x < q.x + q.width * zoom && y < q.y + q.height * zoom)
					return p;
			}
		}
		return null;
	}

	// Draws the piece above all others.
	public void raise(Piece p) {
		if (pieces.remove(p))
			pieces.add(p);
	}

	// Takes a placed piece out of the loose pile: it is drawn beneath the loose pieces.
	public void detach(Piece p) {
		if (pieces.remove(p))
			pieces.add(0, p);
	}

	public void panBy(float dx, float dy) {
		panX += dx;
		panY += dy;
		for (int i = 0, n = pieces.size(); i < n; i++) {
			Piece p = pieces.get(i);
			if (1 != p.state)
				p.setPosition(p.x + dx, p.y + dy);
		}
		updateBounds();
	}

	// Scales the pieces and their places about the screen origin.
	public void setZoom(float zoom) {
		float ratio = zoom / this.zoom;
		this.zoom = zoom;
		panX *= ratio;
		panY *= ratio;
		for (int i = 0, n = all.size(); i < n; i++)
			all.get(i).setZoom(zoom, ratio);
		updateBounds();
	}

	// Where each piece is drawn in the solved picture, on screen.
	void updateBounds() {
		for (int i = 0, n = all.size(); i < n; i++) {
			Piece p = all.get(i);
			int x = Math.round(originX * zoom + panX + p.drawX - p.x + p.dragOffsetX);
			int y = Math.round(originY * zoom + panY + p.drawY - p.y + p.dragOffsetY);
			p.bounds.set(x, y, x + p.bitmap.getWidth(), y + p.bitmap.getHeight());
		}
	}

	// Lays the loose pieces out around the picture, moving there in an animation.
	public void clearLayout() {
		if (all.isEmpty())
			return;
		// The top-left corners go where a piece still shows whole.
		Bitmap b = all.get(0).bitmap;
		animator.animateMove(pieces, rows, columns, new Rect(area.left, area.top,
				area.right - b.getWidth(), area.bottom - b.getHeight()));
	}

	// The sorted layout takes the piece back: the loose pieces are laid out again.
	public void returnToTray(Piece p) {
		clearLayout();
	}

	/**
	 * A piece worth placing now: on the border of the picture, or beside a placed piece. A group
	 * counts through any of its pieces.
	 */
	public boolean isHintPiece(Piece p) {
		for (int j = -1; j < p.getPartCount(); j++) {
			Piece q = j < 0 ? p : p.getPart(j);
			int c = q.homeCol;
			int r = q.homeRow;
			if (0 == c || 0 == r || columns - 1 == c || rows - 1 == r)
				return true;
			if (home(c - 1, r).isPlaced() || home(c + 1, r).isPlaced()
					|| home(c, r - 1).isPlaced() || home(c, r + 1).isPlaced())
				return true;
		}
		return false;
	}

	Piece home(int c, int r) {
		return all.get(r * columns + c);
	}

	// Trades the cells of two pieces; with moveNow they also trade places on screen at once.
	public void swap(Piece a, Piece b, boolean moveNow) {
		int c = a.col;
		int r = a.row;
		a.col = b.col;
		a.row = b.row;
		b.col = c;
		b.row = r;
		grid[a.col][a.row] = a;
		grid[b.col][b.row] = b;
		if (moveNow) {
			float x = a.x;
			float y = a.y;
			a.setPosition(b.x, b.y);
			b.setPosition(x, y);
		}
	}

	// Puts the pieces in the order of their cells.
	public void reindex() {
		pieces.clear();
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < columns; c++)
				pieces.add(grid[c][r]);
	}

	// Every piece sits upright in its own cell, none in the tray.
	public boolean isSolved() {
		for (int i = 0, n = all.size(); i < n; i++) {
			Piece p = all.get(i);
			if (p.col != p.homeCol || p.row != p.homeRow || 0 != p.rotation || 1 == p.state)
				return false;
		}
		return true;
	}

	/**
	 * Finds a neighbour in the picture that the dropped group fits within radius pixels on both
	 * axes, moves the group onto it and joins the neighbour's group in. Returns the neighbour, or
	 * null. Turned pieces fit nothing.
	 */
	public Piece findMatch(Piece p, int radius) {
		if (0 != p.rotation)
			return null;
		for (int j = -1; j < p.getPartCount(); j++) {
			Piece q = j < 0 ? p : p.getPart(j);
			for (int d = 0; d < 4; d++) {
				int c = q.homeCol + (d == 0 ? -1 : d == 1 ? 1 : 0);
				int r = q.homeRow + (d == 2 ? -1 : d == 3 ? 1 : 0);
				if (c < 0 || r < 0 || c >= columns || r >= rows)
					continue;
				Piece n = home(c, r);
				Piece lead = n.getGroup();
				if (lead == p || 1 == lead.state || 0 != lead.rotation || !pieces.contains(lead))
					continue;
				float dx = n.x - (q.x + (n.dragOffsetX - q.dragOffsetX));
				float dy = n.y - (q.y + (n.dragOffsetY - q.dragOffsetY));
				if (Math.abs(dx) <= radius && Math.abs(dy) <= radius) {
					p.setPosition(p.x + dx, p.y + dy);
					p.join(lead);
					pieces.remove(lead);
					return n;
				}
			}
		}
		return null;
	}
}
