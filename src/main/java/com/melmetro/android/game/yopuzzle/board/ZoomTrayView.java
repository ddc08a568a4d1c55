package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.Piece;
import com.melmetro.android.game.yopuzzle.SoundPlayer;
import com.melmetro.android.game.yopuzzle.tray.PieceController;
import com.melmetro.android.game.yopuzzle.util.Dimens;
import com.melmetro.android.game.yopuzzle.util.Geometry;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Puzzle view in which pieces are dragged from a tray and snapped into place, with pinch zoom and panning on large boards.
 */

public class ZoomTrayView extends BaseBoardView {

    private static final float ZOOM_DEFAULT = 1f;
    /**
     * Pinch zoom is held between 0.77 and 1.77 of the default zoom.
     */
    private static final float ZOOM_MIN = ZOOM_DEFAULT * 0.77f;
    private static final float ZOOM_MAX = ZOOM_DEFAULT * 1.77f;

    private static final float MINIATURE_SCALE = 0.2f; // miniature is 20% of assembly board

    private static final long MAX_DRAG_DELAY = 150; //(ms) max duration between down and up to enable click (rotate)
    private static final float MAX_DRAG_DELTA = 16f; //max displacement between down and up to enable click (rotate)

    //board size in pixels, zoom applied
    private int boardWidth;
    private int boardHeight;
    private int minOffsetX;
    private int minOffsetY;
    private float offsetX, offsetY; //panning coordinates

    private int miniatureWidth;
    private int miniatureHeight;
    private float miniatureScale; //scale from board to miniature

    private float touchX; //touch position
    private float touchY;
    private long touchDownTime; //in ms, to detect a tap
    private float grabDx, grabDy; //click delta to piece anchor on drag

    private float zoom; //zoom factor, applied to puzzle board only

    private float pinchStartSpan; //distance between two fingers when pinch zoom begins
    private float pinchStartZoom; //zoom value on pinch begin

    private boolean showDragShadow; //show a shadow under the drag piece

    private boolean trayActive; //show tray controller

    private boolean zoomEnabled = false;
    private boolean zoomDragging = false; //true = panning the board
    private boolean pinchActive = false; //true = pinch to zoom in progress

    private RectF miniatureRect = new RectF(); //miniature bounds
    private RectF viewRect = new RectF(); //offset and size of viewable area in miniature
    private Paint highlightPaint = new Paint(); //hint highlight
    private Paint framePaint = new Paint(); //miniature frame

    private boolean highlightActive = false; //only hint pieces are shown

    private Paint shadowPaint; //shadow under the dragged piece
    private long firstTimestamp = 0L;
    private long secondTimestamp = 0L;
    private int shadowOffset;


    public ZoomTrayView(Context context, Handler handler) {
        super(context, handler);
        viewType = 1;
        zoomAllowed = true;
        scrollable = true;
        dragEnabled = true;

        //shadow paint is cached here to prevent from it to be recreated at each frame
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(false);
        shadowPaint.setColorFilter(getShadowColorFilter());
        shadowOffset = Dimens.dp(6);

        highlightPaint.setColor(0x80FF0000);
        highlightPaint.setStrokeWidth(Dimens.dp(10));
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setAntiAlias(false);

        framePaint.setColor(0x80FFFFFF); //semi-transparent white
        framePaint.setStrokeWidth(Dimens.dp(2));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setAntiAlias(false);

        pieceController = new PieceController(board);

        setTraySizeMode(settings.traySizeMode);


        //piece dragging start callback
        //invoked by pieceController on touch down in tray
        pieceController.setDragListener(new PieceController.PieceDragListener() {
            // Called when a piece is pulled out of the tray. State 0 marks a loose piece on the
            // board, 1 a piece in the tray, 2 a placed piece.
            @Override
            public void onDragStart(Piece p, float x, float y) {
                p.moveTo(x, y);
                p.state = 0;
                board.raise(p); //raise piece rendering order
                selected = p;
                startDrag(selected, x, y);
            }
        }
        );

    }

    /**
     * Zoom and offsets are zeroed first, so applyZoom rescales zero offsets and the board ends at
     * its origin.
     */
    private void resetZoom() {

        //full boardSize, centered
        zoom = 1;
        offsetX = 0;
        offsetY = 0;

        applyZoom(ZOOM_DEFAULT);
    }


    //pan the view by a relative amount, keeping the offsets between their minimum and 0
    private void panBy(float scrollX, float scrollY) {

        //limit range (offsets are <= 0 and min <= offsets <= 0)
        scrollX = offsetX + scrollX;
        scrollY = offsetY + scrollY;
        // The lower bound is checked last, so when minOffset is positive it overrides the 0 limit.
        if (scrollX > 0) scrollX = 0;
        if (scrollX < minOffsetX) scrollX = minOffsetX;
        if (scrollY > 0) scrollY = 0;
        if (scrollY < minOffsetY) scrollY = minOffsetY;

        //delta
        scrollX -= offsetX;
        scrollY -= offsetY;

        if (scrollX != 0 || scrollY != 0) {
            offsetX += scrollX;
            offsetY += scrollY;
            board.panBy(scrollX, scrollY);
        }

        //update miniature frame box
        float left = - offsetX * miniatureScale;
        float top = - offsetY * miniatureScale;
        left += miniatureRect.left;
        top += miniatureRect.top;
        viewRect.offsetTo(left, top);

        //notify scroll listener
        onScrollChanged((int) - offsetX, (int) - offsetY);
    }


    private void applyZoom(float newZoom) {
        //compute new boardSize in pixels
        int boardWidth2 = Math.round(contentRect.right * newZoom);
        int boardHeight2 = Math.round(contentRect.bottom * newZoom);

        //relative offset
        float offsetX2 = offsetX;
        float offsetY2 = offsetY;
        if (zoomEnabled) {
            // The offset keeps its fraction of the scrollable range. Offset -150 of range 300
            // (board 1300, view 1000) becomes -280 when the board grows to 1560 (range 560). The
            // inequality check avoids dividing by zero when the board equals the view.
            if (boardWidth != baseWidth)
                offsetX2 = offsetX / (boardWidth - baseWidth) * (boardWidth2 - baseWidth);
            if (boardHeight != baseHeight)
                offsetY2 = offsetY / (boardHeight - baseHeight) * (boardHeight2 - baseHeight);
        }

        this.boardWidth = boardWidth2;
        this.boardHeight = boardHeight2;
        minOffsetX = baseWidth - boardWidth2;
        minOffsetY = baseHeight - boardHeight2;

        //update view rect
        float r = baseWidth / (float)boardWidth2;
        int vw = Math.round(miniatureWidth * r);
        int vh = Math.round(miniatureHeight * r);
        viewRect.set(0, 0, vw, vh);
        miniatureScale = MINIATURE_SCALE * r;

        //restore panning
        panBy(-offsetX, -offsetY);
        board.setZoom(newZoom);
        panBy(offsetX2, offsetY2);

        //notify zoom change
        notifyZoom(newZoom);

        // The zoom field keeps the previous value until the very end of applyZoom.
        zoom = newZoom;
    }


    @Override
    public void resetView() {
        board.clearLayout();
        // The view returns to zoom 1 and offset 0 before the base reset runs.
        if (zoom != 1) applyZoom(ZOOM_DEFAULT);
        panBy(-offsetX, -offsetY);

        super.resetView();
    }


    @Override
    public void computeTrayLayout() {
        super.computeTrayLayout();

        //zoom is enabled on boards with more than 9 rows or columns
        zoomEnabled = false;
        // For example, a 10x6 board enables zoom and a 9x9 board does not.
        if (level.rows > 9 || level.columns > 9) zoomEnabled = true;

        if (zoomEnabled) {
            //enlarge the content area to allow scrolling
            int boardWidth2 = Math.round(baseWidth * 1.3f);
            int boardHeight2 = Math.round(baseHeight * 1.3f);
            contentRect.set(0, 0, boardWidth2, boardHeight2);
            //force miniature layout
            miniatureWidth = Math.round(baseWidth * MINIATURE_SCALE);
            miniatureHeight = Math.round(baseHeight * MINIATURE_SCALE);
            float left = (baseWidth - miniatureWidth) / 2f;
            miniatureRect.set(left, 0, left + miniatureWidth, miniatureHeight);
        }
    } //computeTrayLayout()


    @Override
    public void getPreferredSize(Point pt) {
        if (zoomEnabled) {
            // Preferred size is 95% of the enlarged content area.
            pt.x = (int)(contentRect.right * 0.95);
            pt.y = (int)(contentRect.bottom * 0.95);
        }
        else
            super.getPreferredSize(pt);
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight) {
        super.onSizeChanged(newWidth, newHeight);

        resetZoom();

        setDrawGrid(null);

        //read options from settings
        showDragShadow = settings.pieceShadow;
        trayActive = settings.piecesTray;

        //add pieces to tray
        if (trayActive) {
            pieceController.clear();

            for (int i = 0, n = board.pieces.size(); i < n; i++) {
                Piece p = board.pieces.get(i);
                // A new game puts every piece in the tray. A restored game only returns pieces
                // that were saved in state 1.
                if (!restored) {
                    //place all pieces out of board, into the tray
                    p.state = 1;
                    pieceController.addPiece(p, false);
                }
                else {
                    if (p.state == 1) {
                        pieceController.addPiece(p, false);
                    }
                }
            } // for each piece

            pieceController.setActive(true);
        }



        if (restored) {

            //re-compute pieces layout
            for (int c = 0; c < board.columns; c++) {
                for (int r = 0; r < board.rows; r++) {
                    Piece p = board.grid[c][r];
                    // Any piece restored inactive is treated as placed and re-activated.
                    if (!p.active) {
                        //inactive pieces are restored as placed
                        p.state = 2;
                        p.active = true;
                    }
                    if (p.state == 2) {
                        p.layout(originX, originY);
                    }
                    else {
                        // Without a tray, unplaced pieces become loose pieces on the board.
                        if (!trayActive) p.state = 0;
                        board.raise(p);
                    }
                } // for each row
            } // for each column

        } //if restored

    } //onSizeChanged()


    @Override
    protected int tick(long time) {
        // Only the tray reports tick work, and only when it is active.
        return trayActive ? pieceController.tick(time) : 0;
    }


    @Override
    public JSONObject toJson() {
        //all pieces are saved as active
        for (int i = 0, n = board.pieces.size(); i < n; i++) {
            board.pieces.get(i).active = true;
        }
        return super.toJson();
    }


    //toggle the hint mode: only hint pieces and placed pieces stay active
    @Override
    public boolean toggleHint() {
        highlightActive = !highlightActive;
        for (int i = 0, n = board.pieces.size(); i < n; i++) {
            Piece p = board.pieces.get(i);
            p.active = true;
            // In hint mode only placed pieces and hint pieces stay active. Turning hint mode off
            // re-activates every piece.
            if (p.state != 2 && highlightActive && !board.isHintPiece(p)) {
                p.active = false;
            }
        }
        pieceController.setHintMode(highlightActive);
        postInvalidate();
        return highlightActive;
    }


    //re-read options from settings
    @Override
    public void applySettings() {
        showDragShadow = settings.pieceShadow;
        // The tray is only rebuilt when the setting changes. Enabling it moves every unplaced
        // piece into it, including loose ones.
        if (trayActive != settings.piecesTray) {
            trayActive = settings.piecesTray;
            pieceController.clear();
            if (trayActive) {
                //move all pieces not yet placed into the tray
                for (int i = 0, n = board.pieces.size(); i < n; i++) {
                    Piece p = board.pieces.get(i);
                    if (p.state != 2) {
                        p.state = 1;
                        pieceController.addPiece(p, false);
                    }
                }
                pieceController.setActive(true);
                pieceController.setHintMode(highlightActive);
            }
            else {
                //take the pieces out of the tray
                for (int i = 0, n = board.pieces.size(); i < n; i++) {
                    Piece p = board.pieces.get(i);
                    if (p.state == 1) {
                        p.state = 0;
                    }
                }
                // Leaving tray mode also resets zoom and panning through resetView.
                resetView();
            }
        }
        // Boards without zoom are brought back to zoom 1.
        if (!zoomEnabled) {
            resetZoom();
        }
        postInvalidate();
    }


    @Override
    public void onDraw(Canvas canvas) {

        if (board.pieces == null) return;

        //draw the puzzle pieces
        int hiddenHints = 0;
        for (int i = 0, ni = board.pieces.size(); i < ni; i++) {
            Piece p = board.pieces.get(i);
            if (p.active) {

                //count hint pieces not placed yet
                if (highlightActive) if (p.state != 2) hiddenHints++;

                //pieces in the tray are drawn by the tray
                if (p.state != 1) {
                    // The selected piece is skipped here and drawn last, above everything else.
                    if (p == selected) continue;

                    float dx = p.x;
                    if (dx > baseWidth) continue; //out of visible bounds
                    float dy = p.y;
                    if (dy > baseHeight) continue; //out of visible bounds
                    if (p.right < 0 || p.bottom < 0) continue;

                    canvas.drawBitmap(p.bitmap, p.drawX, p.drawY, null);
                }

            }
        }

         //draw the tray
         if (trayActive) pieceController.draw(canvas);


        //draw the selected piece last so it's on top of other pieces
        if (selected != null) {
            if (showDragShadow) {
                // The canvas is shifted for the shadow and shifted back by the same amount, so
                // later drawing is unaffected.
                canvas.translate(shadowOffset, shadowOffset);
                canvas.drawBitmap(selected.bitmap, selected.drawX, selected.drawY, shadowPaint);
                canvas.translate(-shadowOffset, -shadowOffset);
            }
            canvas.drawBitmap(selected.bitmap, selected.drawX, selected.drawY, null);
        }

        //all hint pieces placed: leave hint mode
        if (highlightActive) {
            // Once no hint piece is left unplaced, hint mode is turned off and every piece is
            // re-activated.
            if (hiddenHints < 1) {
                toggleHint();
                notifyGame(3);
            }
        }

        //draw miniature while panning or zooming
        if (zoomDragging || pinchActive) {
            canvas.drawRect(miniatureRect, framePaint);
            canvas.drawRect(viewRect, framePaint);
        }
    } //onDraw()



    //main event handler
    @Override
    public boolean onTouchAction(MotionEvent evt, int action, float x, float y) {
        boolean consumed = true;
        // When the base class consumes the event, the switch is skipped and true is returned.
        if (!super.onTouchAction(evt, action, x, y)) { //check for un-consumed event
            consumed = false;

        switch (action) {

            //start drag (can be a click too)
            case MotionEvent.ACTION_DOWN: {
                //pick a piece from the board or the tray
                consumed = pickPiece(x, y);
                // Board pieces are checked before tray pieces.
                if (trayActive && !consumed) consumed = pieceController.pick(x, y);
                // Panning only starts when nothing was picked, zoom is enabled and zoom is above
                // its minimum. startDrag then only records the touch point.
                if (!consumed && zoomEnabled && zoom > ZOOM_MIN) {
                    //panning event
                    zoomDragging = true;
                    startDrag(selected, x, y);
                }
                break;
            } //case ACTION_DOWN

            //release (end drag)
            case MotionEvent.ACTION_UP: {
                // A drag from the tray is dropped by the tray first. Otherwise releasePiece
                // handles it.
                consumed = trayActive && pieceController.isDragging() && pieceController.drop(x, y);
                if (!consumed) consumed = releasePiece(x, y);
                break;
            } //case ACTION_UP

            //move/drag
            case MotionEvent.ACTION_MOVE: {
                //drags the tray piece
                if (trayActive && pieceController.isDragging()) consumed = pieceController.drag(x, y);
                if (!consumed) {
                    // A second pointer turns the move into a pinch between pointer 0 (x, y) and
                    // pointer 1.
                    if (evt.getPointerCount() == 2)
                        consumed = pinchZoom(x, y, evt.getX(1), evt.getY(1));
                    else
                        consumed = dragSelected(x, y);
                }
                break;
            } //case ACTION_MOVE

            default: break;
        } //switch

        if (consumed) postInvalidate();
        } //if !consumed
        return consumed;
    } //onTouchAction()



    @Override
    public void release() {
        super.release();
        if (pieceController != null) {
            pieceController.release();
            pieceController = null;
        }
    }



    private boolean dragSelected(float x, float y) {

        // Any single-finger move ends the pinch, so the next two-finger move records a fresh
        // starting span.
        pinchActive = false;

        if (selected != null) {
            //drag piece
            selected.moveTo(grabDx + x, grabDy + y);
        }
        else if (zoomDragging) {
            //pan the board
            float dx = Math.round(x - touchX); //delta
            float dy = Math.round(y - touchY);
            panBy(dx, dy);
            touchX = x;
            touchY = y;
        }

        return true; //event consumed
    } //dragSelected()



    private boolean pinchZoom(float x0, float y0, float x1, float y1) {
        boolean consumed = false;

        // A two-finger move during a piece drag only drops the selection and is not consumed.
        if (selected != null) selected = null; //zoom not allowed when a tile is dragging
        else if (!zoomEnabled) consumed = false; //boardSize is already displayed in full, no zoom in this way
        else {
            //distance between the two fingers
            float z = Geometry.distance(x0, y0, x1, y1);

            if (!pinchActive) {
                //pinch begins: record initial span and zoom
                selected = null; //disable single tap drag
                pinchActive = true; //pinch gets active
                zoomDragging = false;
                // The first pinch move only records the baseline span and zoom.
                pinchStartSpan = z;
                pinchStartZoom = zoom;
            } else {
                if (z > 0) { //safety
                    //pinch continues: compute new zoom
                    z = pinchStartZoom + (z/pinchStartSpan - 1);
                    //contain pinch to zoom range
                    if (z > ZOOM_MAX) z = ZOOM_MAX;
                    if (z < ZOOM_MIN) z = ZOOM_MIN;
                    // applyZoom is skipped when clamping leaves the zoom unchanged.
                    if (z != zoom) applyZoom(z);
                }
            }
            consumed = true; //<- pinch consumes event
        } //else zoom active

        return consumed;
    } //pinchZoom()



    //stop panning or drop a piece
    private boolean releasePiece(float x, float y) {
        boolean consumed = true;

        zoomDragging = false;
        pinchActive = false;

        if (selected == null) consumed = false;
        else if (trayActive && !pieceController.isAboveTray(x, y) && pieceController.tryDrop(selected, x, y)) {

            //the piece went back into the tray
            selected.state = 1;
            selected = null;

        }
        else {
            boolean rotated = false;

            //a quick tap rotates the piece
            if (level.rotateMode != 0) {
                // A tap means release within 150 ms and less than 16 px from the down point on
                // each axis.
                long dt = System.currentTimeMillis() - touchDownTime;
                float dx = Math.abs(x - touchX);
                float dy = Math.abs(y - touchY);
                if (dt <= MAX_DRAG_DELAY && dx < MAX_DRAG_DELTA && dy < MAX_DRAG_DELTA) {
                    //trigger rotation
                    int angle = selected.rotation + 90;
                    // Rotation cycles 0, 90, 180, 270, then back to 0.
                    if (angle > 270) angle = 0;

                    SoundPlayer.play(5); //rotate sound

                    selected.rotate(angle);
                    animator.animate(selected, level.animSpeed);

                    rotated = true;
                } //if tap

            } //if rotateMode

            //check for snap
            Piece neighbor = findDropTarget(selected, level.snapRadius);
            if (neighbor != null) {
                board.detach(selected);

                //lock piece if snap was done
                neighbor.state = 2;

                //notify, play sounds
                if (isSolved()) {
                    pieceController.setActive(false);
                    onSolved();
                }
                else {
                    SoundPlayer.play(4); //drop sound
                }

                postInvalidate();
            }

            //save undo, unless the piece was only rotated
            if (!rotated) saveUndo();

            selected = null;
        }

        return consumed;
    } //releasePiece()



    //start panning or grab a piece
    private boolean pickPiece(float x, float y) {
        boolean consumed = false;

        //pick the piece over the board
        selected = board.pieceAt(x, y, zoom, true, 0);
        if (selected != null) {
            board.raise(selected); //pieces are in painter's algorithm order
            startDrag(selected, x, y);
            consumed = true;
        }

        return consumed;
    }



    private void startDrag(Piece selected, float x, float y) {
        this.touchX = x; //touch down
        this.touchY = y;
        this.touchDownTime = System.currentTimeMillis();

        if (selected != null) {
            //offset from the touch point to the piece anchor
            grabDx = selected.x - touchX;
            grabDy = selected.y - touchY;
        }
    }



    //snap the piece to its place if it was dropped close enough; returns the piece or null
    private Piece findDropTarget(Piece p, int radius) {

        //check for wrong rotation
        if (p.rotation != 0) return null;

        //target position (include panning and zoom)
        float x = originX * zoom + offsetX;
        float y = originY * zoom + offsetY;

        float dx = Math.abs(p.x - p.dragOffsetX - x);
        float dy = Math.abs(p.y - p.dragOffsetY - y);

        // The tolerance is a square: each axis is tested separately against the radius.
        if (dx <= radius && dy <= radius) {
            //move the piece to its exact place
            p.moveTo(p.dragOffsetX + x, p.dragOffsetY + y);
            return p;
        }

        return null;
    } //findDropTarget()


    /**
     * Solved only when every piece is in state 2. An empty list counts as solved.
     */
    private boolean isSolved() {
        ArrayList<Piece> pl = board.pieces;
        for (int i = 0, ni = pl.size(); i < ni; i++) {
            if (pl.get(i).state != 2) return false;
        }
        return true;
    }



    @Override
    public Bitmap getPuzzleBitmap() {

        // The snapshot is the size of the view, with each piece drawn at its bounds origin in grid
        // order.
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        for (int c = 0; c < board.columns; c++) {
            for (int r = 0; r < board.rows; r++) {
                Piece p = board.grid[c][r];
                canvas.drawBitmap(p.bitmap, p.bounds.left, p.bounds.top, null);
            }
        }

        return bmp;
    }



}
