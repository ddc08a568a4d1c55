/*
 * Runs a grid puzzle in which a selected piece may only trade places with an orthogonally adjacent
 * piece. onSizeChanged lays every piece on the board and shuffles the board with random swaps
 * unless a saved game was restored. onTouchAction keeps the selection across the down and up
 * events and swaps on release. onDraw renders the pieces and then a cross-shaped frame over the
 * selection and its possible swap partners.
 */
package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.Piece;
import com.melmetro.android.game.yopuzzle.SoundPlayer;
import com.melmetro.android.game.yopuzzle.util.Dimens;

import java.util.Random;

/**
 * Swap puzzle in which a piece can only trade places with a direct neighbour.
 */
public class HighlightSwapView extends BaseBoardView {

    private Paint borderPaint; //neighbour frame
    private Paint selectPaint; //selection highlight


    /**
     * Both paints are built once here and reused on every frame, and the neighbour frame paint
     * also draws the grid overlay in onDraw.
     */
    public HighlightSwapView(Context context, Handler handler) {
        super(context, handler);
        viewType = 4;
        scrollable = false;


        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Dimens.dp(3));
        borderPaint.setColor(0xFFCCFFCC);

        //selection frame
        selectPaint = new Paint();
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setStrokeWidth(Dimens.dp(3));
        selectPaint.setColor(0xFFFFCC00);

    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight) {
        super.onSizeChanged(newWidth, newHeight);

        //all pieces are placed on the board (no tray)
        int nc = board.pieces.size();
        for (int i = 0; i < nc; i++) {
            Piece p = board.pieces.get(i);
            p.layout(originX, originY);
        }

        //shuffle
        if (!restored) {
            Random rand = new Random();
            // The number of random swaps scales with the piece count; for example, 16 pieces give
            // (int)(16 * 3.31) = 52 swaps.
            int r = (int)(nc * 3.31f);
            for (int i = 0; i < r; i++) {
                int c0 = 0, c1 = 0, r0 = 0, r1 = 0;
                // All four coordinates start at 0, so the loop always draws at least once, and it
                // repeats until the two cells differ, so a piece is never swapped with itself.
                while (c0 == c1 && r0 == r1) {
                    c0 = rand.nextInt(board.columns);
                    c1 = rand.nextInt(board.columns);
                    r0 = rand.nextInt(board.rows);
                    r1 = rand.nextInt(board.rows);
                }
                Piece p0 = board.grid[c0][r0];
                Piece p1 = board.grid[c1][r1];
                board.swap(p0, p1, false);
            } // for
        } //if

        //do the opening animation
        if (settings.animate) {
            board.reindex();
            animator.animate(board.pieces, level.animSpeed);
        }

        //refresh the static layer
        setDrawGrid(null);
    }



    private void drawPieces(Canvas canvas, Paint paint) {
        for (int i = 0, nc = board.pieces.size(); i < nc; i++) {
            Piece p = board.pieces.get(i);
            canvas.drawBitmap(p.bitmap, p.x, p.y, null);
        }
    }

    //draw highlight frame around selected piece, limited to neighbors
    private void drawSelectionFrame(Piece p, Canvas canvas) {

        //horizontal neighbours
        float l = p.col > 0 ? p.x - p.width : p.x;
        // The rectangle reaches one piece width to either side unless the piece is in the first or
        // last column; for example, width 100 at x 0 in column 0 gives l 0 and r 200.
        float r = p.col < level.columns -1 ? p.x + 2 * p.width : p.x + p.width;
        canvas.drawRect(l, p.y, r, p.y + p.height, borderPaint);

        //vertical neighbours
        float t = p.row > 0 ? p.y - p.height : p.y;
        // The same clamping applies vertically, so together the two rectangles form a cross
        // covering the at most four cells the piece may swap with.
        float b = p.row < level.rows - 1 ? p.y + 2 * p.height : p.y + p.height;
        canvas.drawRect(p.x, t, p.x + p.width, b, borderPaint);

        //selected piece border
        canvas.drawRect(p.x, p.y, p.x + p.width, p.y + p.height, selectPaint);

    }


    @Override
    public void onDraw(Canvas canvas) {

        if (board.pieces == null) return;

        drawPieces(canvas, null); //no clip


        //draw selection frame, limited to neighbors
        if (selected != null) {
            drawSelectionFrame(selected, canvas);
        }

        //grid pattern
        if (gridVisible) drawGrid(canvas, borderPaint, board.pieces);

    }

    /**
     * Returns true only when the Manhattan distance is exactly 1: (col 2, row 3) and (col 2, row
     * 4) give 0 + 1 = 1, a diagonal neighbour gives 2, and the same piece gives 0.
     */
    private boolean areAdjacent(Piece p1, Piece p2) {
        int r = Math.abs(p1.row - p2.row);
        int c = Math.abs(p1.col - p2.col);
        return (r + c) == 1;
    }


    @Override
    public boolean onTouchAction(MotionEvent evt, int action, float x, float y) {
        if (super.onTouchAction(evt, action, x, y)) return true;

        switch (action) {

            case MotionEvent.ACTION_DOWN: {
                Piece p = board.pieceAt(x, y);
                // Pressing a different piece while one is already selected leaves the selection
                // unchanged, so both tap-then-tap and press-drag-release reach the swap on
                // ACTION_UP.
                if (p == null || !p.active || p == selected) //deselect
                    selected = null;
                else if (selected == null)
                    selected = p;
                break;
            }

            case MotionEvent.ACTION_UP: {
                Piece p = board.pieceAt(x, y); //new selection
                // Releasing on the selected piece itself matches neither branch, so the selection
                // is kept for a later tap.
                if (p == null || !p.active || selected == null) //deselect
                    selected = null;
                else if (p != selected) {
                    //swap, if neighbors
                    if (areAdjacent(selected, p)) {
                        // Undo state is saved before the swap, so undoing restores the layout from
                        // before the move.
                        saveUndo();

                        board.swap(selected, p, false);
                        selected = null;

                        if (settings.animate) {
                            board.reindex();
                            animator.animate(board.pieces, level.animSpeed);
                        }

                        SoundPlayer.play(10); //swap sound

                        if (board.isSolved()) onSolved();
                    }
                    else {
                        selected = null;
                        SoundPlayer.play(9); //refused swap sound
                    }
                }
                break;
            }

        } //switch action

        postInvalidate();
        return true;
    }



}
