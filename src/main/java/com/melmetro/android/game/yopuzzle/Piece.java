package com.melmetro.android.game.yopuzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * One cut piece of the picture. x/y is the top-left of its cell on screen; the bitmap is drawn at
 * drawX/drawY, since jigsaw tabs stick out of the cell by the margin.
 */
public class Piece {
	public Bitmap bitmap;
	public float x, y;
	public float drawX, drawY;
	public float left, top, right, bottom;
	public int width, height;	// cell size at zoom 1
	public int col, row;		// current cell
	public int homeCol, homeRow;	// cell in the solved picture
	public Rect bounds = new Rect();
	public int state;			// 0 loose on the board, 1 in the tray, 2 placed
	public boolean active = true;
	public int rotation;
	public float dragOffsetX, dragOffsetY;
	public float originX, originY;	// picture origin of the last layout()

	private final Bitmap source;	// upright cut at zoom 1
	private final int margin;
	private final Rect reach;		// how far the drawn shape passes each side of the cell
	private float zoom = 1f;
	private float angle;
	private Piece group = this;		// leader of the joined group
	private final ArrayList<Piece> parts = new ArrayList<Piece>();

	public Piece(Bitmap source, int col, int row, int width, int height, int margin, Rect reach) {
		this.source = source;
		this.bitmap = source;
		this.col = homeCol = col;
		this.row = homeRow = row;
		this.width = width;
		this.height = height;
		this.margin = margin;
		this.reach = reach;
		dragOffsetX = col * width;
		dragOffsetY = row * height;
	}

	// Moves the piece, and the pieces joined to it, so its cell starts at x, y.
	public void setPosition(float x, float y) {
		float dx = x - this.x;
		float dy = y - this.y;
		for (int i = 0, n = parts.size(); i < n; i++) {
			Piece p = parts.get(i);
			p.place(p.x + dx, p.y + dy);
		}
		place(x, y);
	}

	public void moveTo(float x, float y) {
		setPosition(x, y);
	}

	private void place(float x, float y) {
		this.x = x;
		this.y = y;
		drawX = x - margin * zoom;
		drawY = y - margin * zoom;
		left = x - reach.left * zoom;
		top = y - reach.top * zoom;
		right = x + (width + reach.right) * zoom;
		bottom = y + (height + reach.bottom) * zoom;
	}

	// Puts the piece at its current cell of a picture whose origin is on originX, originY.
	public void layout(float originX, float originY) {
		this.originX = originX;
		this.originY = originY;
		setPosition(originX + col * width * zoom, originY + row * height * zoom);
	}

	// Places the group so the picture origin is on x, y.
	public void snapTo(float x, float y) {
		setPosition(x + dragOffsetX, y + dragOffsetY);
	}

	public void rotate(int degrees) {
		rotation = degrees;
		setAngle(degrees);
	}

	// Draws the piece turned by the angle; the turn animation calls it with the angles between.
	public void setAngle(float degrees) {
		angle = degrees;
		render();
	}

	// Scales the piece to the board zoom; its position scales about the screen origin by ratio.
	public void setZoom(float zoom, float ratio) {
		this.zoom = zoom;
		dragOffsetX = homeCol * width * zoom;
		dragOffsetY = homeRow * height * zoom;
		originX *= ratio;
		originY *= ratio;
		render();
		place(x * ratio, y * ratio);
	}

	private void render() {
		if (1f == zoom && 0f == angle % 360) {
			bitmap = source;
			return;
		}
		int w = Math.max(1, Math.round(source.getWidth() * zoom));
		int h = Math.max(1, Math.round(source.getHeight() * zoom));
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Matrix m = new Matrix();
		m.setScale(zoom, zoom);
		m.postRotate(angle, w / 2f, h / 2f);
		new Canvas(b).drawBitmap(source, m, new Paint(Paint.FILTER_BITMAP_FLAG));
		bitmap = b;
	}

	public boolean isPlaced() {
		return 2 == state;
	}

	// Joins another piece and its group to this group.
	public void join(Piece other) {
		Piece lead = other.group;
		ArrayList<Piece> moved = new ArrayList<Piece>(lead.parts);
		moved.add(lead);
		lead.parts.clear();
		for (int i = 0, n = moved.size(); i < n; i++) {
			Piece p = moved.get(i);
			p.group = this;
			parts.add(p);
		}
	}

	// Leaves the group, alone again.
	public void split() {
		parts.clear();
		group = this;
	}

	public Piece getGroup() {
		return group;
	}

	public int getPartCount() {
		return parts.size();
	}

	public Piece getPart(int i) {
		return parts.get(i);
	}

	// Joined groups stay in the middle when the loose pieces are laid out.
	public boolean keepCentered() {
		return !parts.isEmpty();
	}
}
