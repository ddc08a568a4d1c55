package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.melmetro.android.game.yopuzzle.GameData;
import com.melmetro.android.game.yopuzzle.Piece;
import com.melmetro.android.game.yopuzzle.Settings;
import com.melmetro.android.game.yopuzzle.anim.PieceAnimator;
import com.melmetro.android.game.yopuzzle.anim.StarParticles;
import com.melmetro.android.game.yopuzzle.tray.PieceController;
import com.melmetro.android.game.yopuzzle.util.Dimens;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The board of every puzzle style: holds the cut picture, runs the frame loop, draws the time,
 * the caption and the menu button over the style's drawing, and keeps undo and saved games.
 */
public class BaseBoardView extends View {

	/** Receives the board's messages: 1 solved, 2 menu button, 3 hint mode ended. */
	public interface MessageListener {
		void onMessage(int what);
	}

	protected Settings settings;
	protected Board board;
	protected Level level;
	protected PieceAnimator animator;
	protected PieceController pieceController;	// tray styles only
	protected Piece selected;
	protected Rect contentRect = new Rect();	// board area above the tray
	protected int baseWidth, baseHeight;		// board area: the view above the tray
	protected int originX, originY;		// picture origin on screen
	protected boolean restored;				// resetBoard restored a saved game
	protected int dropX, dropY;				// where the solved picture lies
	protected boolean gridVisible;
	protected View view = this;

	// Style flags.
	protected int viewType;
	protected boolean zoomAllowed, scrollable, dragEnabled, tapEnabled;
	protected int trayColumns;

	// Options of the pause panel.
	public boolean maskOption, settingsOption, trayOption;

	private Handler handler;
	private MessageListener listener;
	private GameData gameData;
	private Bitmap bitmap;
	private int traySizeMode;
	private int fullWidth, fullHeight;		// view size
	private String gameTime = "";
	private String cutline = "";
	private int moves;
	private boolean touchEnabled;
	private boolean piecesHidden;
	private boolean running;
	private long lastFrame;
	private JSONObject undo;		// the arrangement before the last move
	private JSONObject pending;		// the arrangement at the last touch down
	private JSONObject savedState;	// applied by the next onSizeChanged
	private StarParticles stars;
	private Rect frame;				// the picture's frame, drawn under the pieces
	private final RectF menuRect = new RectF();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint framePaint = new Paint();
	private final Paint menuPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// Frame loop: tray, piece animations and the star burst.
	private final Runnable frameTask = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			long ms = now - lastFrame;
			lastFrame = now;
			int busy = tick(ms) + animator.update(ms);
			if (null != stars)
				busy += stars.update(ms);
			if (0 != busy)
				invalidate();
			if (running)
				handler.postDelayed(this, 30);
		}
	};

	public BaseBoardView(Context context, Handler handler) {
		super(context);
		this.handler = handler;
		settings = Settings.getInstance();
		animator = new PieceAnimator();
		board = new Board();
		board.animator = animator;
		board.area = contentRect;
		traySizeMode = settings.traySizeMode;
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTextSize(Dimens.dp(16));
		textPaint.setShadowLayer(2, 1, 1, 0xFF000000);
		framePaint.setColor(0x30FFFFFF);
		menuPaint.setColor(0xA0202020);
	}

	public void setMessageListener(MessageListener listener) {
		this.listener = listener;
	}

	public void setGameContext(GameData gameData) {
		this.gameData = gameData;
		level = new Level(gameData.pieceCount);
		setupLevel(level);
		maskOption = settingsOption = trayOption = null != pieceController;
	}

	// A style may change the cut of its level here.
	protected void setupLevel(Level level) {
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	// The size a loaded picture is fitted to.
	public void getBoardSize(Point pt) {
		if (0 == fullWidth) {
			View parent = (View) getParent();
			DisplayMetrics dm = getResources().getDisplayMetrics();
			boolean laidOut = null != parent && parent.getWidth() > 0;
			setBaseSize(laidOut ? parent.getWidth() : dm.widthPixels,
					laidOut ? parent.getHeight() : dm.heightPixels);
		}
		getPreferredSize(pt);
	}

	private void setBaseSize(int w, int h) {
		fullWidth = w;
		fullHeight = h;
		if (null != level)
			computeTrayLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w == fullWidth && h == fullHeight)
			return;
		setBaseSize(w, h);
	}

	// The tray strip, sized by the tray mode, and the board area above it.
	public void computeTrayLayout() {
		int trayHeight = null != pieceController ? fullHeight * (12 + 4 * traySizeMode) / 100 : 0;
		baseWidth = fullWidth;
		baseHeight = fullHeight - trayHeight;
		if (null != pieceController)
			pieceController.setBounds(0, baseHeight, fullWidth, fullHeight);
		contentRect.set(0, 0, baseWidth, baseHeight);
	}

	public void getPreferredSize(Point pt) {
		pt.set(contentRect.width(), contentRect.height());
	}

	/**
	 * Cuts the picture and starts the level: the saved arrangement of this picture when there is
	 * one, otherwise the style lays it out anew.
	 */
	public void resetBoard() {
		if (null == bitmap)
			return;
		if (0 == fullWidth)
			getBoardSize(new Point());
		JSONObject saved = gameData.getSavedPieces();
		restored = null != saved && saved.optInt("rows") == level.rows
				&& saved.optInt("columns") == level.columns;
		savedState = restored ? saved : null;
		moves = 0;
		undo = null;
		selected = null;
		stars = null;
		piecesHidden = false;
		board.panX = board.panY = 0;
		board.setZoom(1);
		board.cut(bitmap, level.rows, level.columns, cutMask(gameData.maskIndex));
		onSizeChanged(contentRect.width(), contentRect.height());
		if (!restored)
			resetView();
		invalidate();
	}

	private int cutMask(int mask) {
		return null != pieceController ? mask : -1;
	}

	/**
	 * Centres the picture in the area and puts the pieces in their cells, or where the saved
	 * arrangement has them. A style goes on from here.
	 */
	public void onSizeChanged(int w, int h) {
		originX = dropX = (w - board.columns * pieceWidth()) / 2;
		originY = dropY = (h - board.rows * pieceHeight()) / 2;
		board.originX = originX;
		board.originY = originY;
		for (int i = 0, n = board.all.size(); i < n; i++)
			board.all.get(i).layout(originX, originY);
		if (null != savedState)
			apply(savedState);
		savedState = null;
		board.updateBounds();
	}

	private int pieceWidth() {
		return board.all.isEmpty() ? 0 : board.all.get(0).width;
	}

	private int pieceHeight() {
		return board.all.isEmpty() ? 0 : board.all.get(0).height;
	}

	public void resetView() {
		selected = null;
		invalidate();
	}

	public void clearBoard() {
		board.clear();
		selected = null;
		stars = null;
		frame = null;
		piecesHidden = false;
		if (null != pieceController)
			pieceController.clear();
		invalidate();
	}

	public void setCutline(int index, int total) {
		cutline = (index + 1) + "/" + total;
		invalidate();
	}

	public void setGameTime(String time) {
		gameTime = time;
		invalidate();
	}

	public int getMoves() {
		return moves;
	}

	public void setPiecesHidden(boolean hidden) {
		piecesHidden = hidden;
		invalidate();
	}

	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	public void handleTouch(MotionEvent evt, int action, float x, float y) {
		if (!touchEnabled || board.pieces.isEmpty())
			return;
		if (MotionEvent.ACTION_DOWN == action)
			pending = snapshot();
		onTouchAction(evt, action, x, y);
	}

	// Consumes a press on the board's menu button.
	public boolean onTouchAction(MotionEvent evt, int action, float x, float y) {
		if (MotionEvent.ACTION_DOWN == action && menuRect.contains(x, y)) {
			notifyGame(2);
			return true;
		}
		return false;
	}

	public void pause() {
		running = false;
		handler.removeCallbacks(frameTask);
	}

	public void resume() {
		if (running)
			return;
		running = true;
		lastFrame = SystemClock.uptimeMillis();
		handler.postDelayed(frameTask, 30);
	}

	protected int tick(long ms) {
		return 0;
	}

	public void redraw() {
		applySettings();
		invalidate();
	}

	public void applySettings() {
	}

	public void setTraySizeMode(int mode) {
		traySizeMode = mode;
		if (null != level && fullWidth > 0)
			computeTrayLayout();
		invalidate();
	}

	// Cuts the pieces anew with another jigsaw form, keeping the arrangement.
	public void setMask(int index) {
		if (!maskOption || board.pieces.isEmpty())
			return;
		JSONObject state = snapshot();
		board.cut(bitmap, level.rows, level.columns, cutMask(index));
		restore(state);
	}

	public boolean toggleHint() {
		return false;
	}

	// Undoes the last move.
	public void restoreBoard() {
		if (null == undo)
			return;
		restore(undo);
		undo = null;
	}

	// Puts the pieces as the state says and refills the tray.
	private void restore(JSONObject state) {
		selected = null;
		apply(state);
		board.updateBounds();
		if (null != pieceController) {
			pieceController.clear();
			for (int i = 0, n = board.pieces.size(); i < n; i++) {
				Piece p = board.pieces.get(i);
				if (1 == p.state)
					pieceController.addPiece(p, false);
			}
		}
		invalidate();
	}

	public JSONObject getPieces() {
		return toJson();
	}

	public JSONObject toJson() {
		return snapshot();
	}

	/**
	 * The arrangement: per piece in home order its cell, place (relative to the picture origin at
	 * zoom 1), state, rotation, shown flag and group leader; the drawing order of the leaders.
	 */
	private JSONObject snapshot() {
		JSONObject o = new JSONObject();
		try {
			JSONArray list = new JSONArray();
			for (int i = 0, n = board.all.size(); i < n; i++) {
				Piece p = board.all.get(i);
				JSONObject j = new JSONObject();
				j.put("c", p.col).put("r", p.row).put("s", p.state).put("t", p.rotation)
					.put("a", p.active).put("g", board.all.indexOf(p.getGroup()))
					.put("x", (p.x - board.panX) / board.zoom - originX)
					.put("y", (p.y - board.panY) / board.zoom - originY);
				list.put(j);
			}
			JSONArray order = new JSONArray();
			for (int i = 0, n = board.pieces.size(); i < n; i++)
				order.put(board.all.indexOf(board.pieces.get(i)));
			o.put("rows", board.rows).put("columns", board.columns).put("moves", moves)
				.put("pieces", list).put("order", order);
		} catch (JSONException e) {
		}
		return o;
	}

	private void apply(JSONObject o) {
		JSONArray list = o.optJSONArray("pieces");
		JSONArray order = o.optJSONArray("order");
		if (null == list || null == order || list.length() != board.all.size())
			return;
		for (int i = 0, n = board.all.size(); i < n; i++) {
			Piece p = board.all.get(i);
			JSONObject j = list.optJSONObject(i);
			p.split();
			p.col = j.optInt("c");
			p.row = j.optInt("r");
			board.grid[p.col][p.row] = p;
			p.state = j.optInt("s");
			p.active = j.optBoolean("a", true);
			if (p.rotation != j.optInt("t"))
				p.rotate(j.optInt("t"));
			p.setPosition(((float) j.optDouble("x") + originX) * board.zoom + board.panX,
					((float) j.optDouble("y") + originY) * board.zoom + board.panY);
		}
		for (int i = 0, n = board.all.size(); i < n; i++) {
			int g = list.optJSONObject(i).optInt("g", i);
			if (g != i)
				board.all.get(g).join(board.all.get(i));
		}
		board.pieces.clear();
		for (int i = 0; i < order.length(); i++)
			board.pieces.add(board.all.get(order.optInt(i)));
		moves = o.optInt("moves");
	}

	public int saveImage(String file) throws IOException {
		if (getWidth() < 1 || getHeight() < 1)
			return 1;
		Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream(file);
		try {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
			b.recycle();
		}
		return 0;
	}

	// The assembled picture; the caller recycles it.
	public Bitmap getPuzzleBitmap() {
		return null == bitmap ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	public void destroy() {
		release();
	}

	public void release() {
		pause();
		board.clear();
	}

	@Override
	public void draw(Canvas canvas) {
		float zoom = board.zoom;
		if (null != frame)
			canvas.drawRect(frame.left * zoom + board.panX, frame.top * zoom + board.panY,
					frame.right * zoom + board.panX, frame.bottom * zoom + board.panY, framePaint);
		if (piecesHidden && null != bitmap) {
			// The solved picture instead of its pieces.
			float x = originX * zoom + board.panX;
			float y = originY * zoom + board.panY;
			canvas.drawBitmap(bitmap, null, new RectF(x, y,
					x + board.columns * pieceWidth() * zoom, y + board.rows * pieceHeight() * zoom), null);
		} else {
			super.draw(canvas);
		}
		if (null != stars)
			stars.draw(canvas);

		// Time, caption and the menu button.
		int pad = Dimens.dp(8);
		float line = textPaint.getTextSize() + pad;
		textPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(gameTime, pad, line, textPaint);
		textPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(cutline, getWidth() / 2f, line, textPaint);
		menuRect.set(getWidth() - pad - Dimens.dp(64), pad / 2f, getWidth() - pad, pad / 2f + Dimens.dp(32));
		canvas.drawRoundRect(menuRect, pad, pad, menuPaint);
		canvas.drawText("Menu", menuRect.centerX(), line, textPaint);
	}

	public ColorFilter getShadowColorFilter() {
		return new PorterDuffColorFilter(0x80000000, PorterDuff.Mode.SRC_IN);
	}

	// Frames the picture (null) or the given area under the pieces, and shows the cell grid.
	protected void setDrawGrid(Rect area) {
		frame = null != area ? area : new Rect(originX, originY,
				originX + board.columns * pieceWidth(), originY + board.rows * pieceHeight());
		gridVisible = true;
		invalidate();
	}

	// Outlines the cells of the pieces with lines, whatever the paint's style.
	protected void drawGrid(Canvas canvas, Paint paint, ArrayList<Piece> pieces) {
		for (int i = 0, n = pieces.size(); i < n; i++) {
			Piece p = pieces.get(i);
			float r = p.x + p.width * board.zoom;
			float b = p.y + p.height * board.zoom;
			canvas.drawLines(new float[] {p.x, p.y, r, p.y, r, p.y, r, b, r, b, p.x, b, p.x, b, p.x, p.y}, paint);
		}
	}

	protected void notifyZoom(float zoom) {
		invalidate();
	}

	protected void onScrollChanged(int x, int y) {
		invalidate();
	}

	protected void notifyGame(int what) {
		if (null != listener)
			listener.onMessage(what);
	}

	// Counts a move and keeps the arrangement from before it for undo.
	protected void saveUndo() {
		undo = null != pending ? pending : snapshot();
		pending = null;
		++moves;
	}

	// Star burst, then the game is told.
	protected void onSolved() {
		stars = new StarParticles(getWidth(), getHeight(), Dimens.density);
		stars.restart();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				notifyGame(1);
			}
		}, 1600);
	}
}
