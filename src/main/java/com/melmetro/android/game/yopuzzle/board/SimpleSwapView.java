/*
 * Runs a grid puzzle in which any two pieces can trade places: the piece selected on touch down is
 * swapped with whichever active piece the touch is released on. onSizeChanged lays all pieces on
 * the board and shuffles them with random swaps unless a saved game was restored. onDraw frames
 * the selection, and each swap saves undo state first and then checks for a solved board.
 */
package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.Piece;
import com.melmetro.android.game.yopuzzle.SoundPlayer;

import java.util.Random;

/**
 * Swap puzzle in which any two pieces can trade places.
 */
public class SimpleSwapView extends BaseBoardView {

    private Paint borderPaint;


    /**
     * The paint is left at its defaults here; onDraw sets its colour, width and stroke style only
     * while a piece is selected, and those settings stay in effect for the grid drawn afterwards.
     */
    public SimpleSwapView(Context context, Handler handler) {
        super(context, handler);
        viewType = 3;
        scrollable = false;
        borderPaint = new Paint();
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight) {
        super.onSizeChanged(newWidth, newHeight);

        int nc = board.pieces.size();

        //poser toutes les pièces directement sur le board, pas de tray
        for (int i = 0; i < nc; i++) {
            Piece p = board.pieces.get(i);
            p.layout(originX, originY);
        }

        //mélange
        if (!restored) {
            Random rand = new Random();
            // For example, 25 pieces give (int)(25 * 3.31) = 82 shuffle swaps.
            int r = (int)(nc * 3.31f);
            for (int i = 0; i < r; i++) {
                int c0 = 0, c1 = 0, r0 = 0, r1 = 0;
                // The loop repeats until the two random cells differ, so each shuffle step
                // exchanges two distinct pieces.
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
        //pas de clip : pas de notion de tray ici
        for (int i = 0, nc = board.pieces.size(); i < nc; i++) {
            Piece p = board.pieces.get(i);
            canvas.drawBitmap(p.bitmap, p.x, p.y, null);
        }
    }


    @Override
    public void onDraw(Canvas canvas) {

        if (board.pieces == null) return;

        drawPieces(canvas, null); //no clip

        //selected frame
        if (selected != null) {
            borderPaint.setColor(0xC0FFCC00);
            borderPaint.setStrokeWidth(5);
            borderPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(selected.x, selected.y, selected.x + selected.width, selected.y + selected.height, borderPaint);
        }

        if (gridVisible) drawGrid(canvas, borderPaint, board.pieces);
    }



    @Override
    public boolean onTouchAction(MotionEvent evt, int action, float x, float y) {

        // When the base class consumes the event, this method returns at once without touching the
        // selection or redrawing.
        if (super.onTouchAction(evt, action, x, y)) return true;

        switch (action) {

            case MotionEvent.ACTION_DOWN: {
                Piece p = board.pieceAt(x, y);
                // Pressing a different piece while one is already selected leaves the selection
                // unchanged, so the swap happens on release.
                if (p == null || !p.active || p == selected) //deselect
                    selected = null;
                else if (selected == null)
                    selected = p;
                break;
            }

            case MotionEvent.ACTION_UP: {
                Piece p = board.pieceAt(x, y); //new selection
                // There is no adjacency test here, so any distance is accepted; releasing on the
                // selected piece, or with nothing selected, changes nothing.
                if (p == null || !p.active) //deselect
                    selected = null;
                else if (p != selected && selected != null) {
                    //swap
                    saveUndo();

                    // Undo state is saved just before this swap, so it records the layout from
                    // before the move.
                    board.swap(selected, p, false);
                    selected = null;

                    if (settings.animate) {
                        board.reindex();
                        animator.animate(board.pieces, level.animSpeed);
                    }

                    SoundPlayer.play(10); //swap sound

                    if (board.isSolved()) onSolved();
                }
                break;
            }

        } //switch action

        // Every handled down or up event reaches this line and triggers a redraw, even when the
        // selection did not change.
        postInvalidate();
        return true;
    }


}
