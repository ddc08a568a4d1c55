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
 * Sliding tile puzzle: one cell is empty and a tile beside it can slide into it.
 */
public class TileBoardView extends BaseBoardView {

    //column and row steps to the four orthogonal neighbours
    private static final int[] DC = {1, -1, 0, 0};
    private static final int[] DR = {0, 0, 1, -1};

    private Paint borderPaint;
    private Piece empty; //hidden piece whose cell is the gap, null once solved


    public TileBoardView(Context context, Handler handler) {
        super(context, handler);
        viewType = 2;
        scrollable = false;

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Dimens.dp(3));
        borderPaint.setColor(0xC0FFCC00);
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight) {
        super.onSizeChanged(newWidth, newHeight);

        //the piece that belongs in the bottom-right cell is the gap
        int nc = board.pieces.size();
        empty = null;
        for (int i = 0; i < nc; i++) {
            Piece p = board.pieces.get(i);
            if (p.homeCol == board.columns - 1 && p.homeRow == board.rows - 1) empty = p;
        }
        if (empty != null) empty.active = false;

        //shuffle by legal slides only, so the puzzle can always be solved
        if (!restored && empty != null && nc > 1) {
            Random rand = new Random();
            // Keeps sliding past nc * 10 moves until at least one tile is out of place.
            int moves = 0;
            while (moves < nc * 10 || board.isSolved()) {
                int d = rand.nextInt(4);
                int c = empty.col + DC[d];
                int r = empty.row + DR[d];
                if (c < 0 || r < 0 || c >= board.columns || r >= board.rows) continue;
                board.swap(board.grid[c][r], empty, false);
                moves++;
            }
        } //if

        moveToCells();

        //refresh the static layer
        setDrawGrid(null);
    }

    //move the pieces to their cells, animated when the settings allow it
    private void moveToCells() {
        if (settings.animate) {
            board.reindex();
            animator.animate(board.pieces, level.animSpeed);
        }
        else {
            for (int i = 0, nc = board.pieces.size(); i < nc; i++)
                board.pieces.get(i).layout(originX, originY);
        }
    }


    @Override
    public void onDraw(Canvas canvas) {

        if (board.pieces == null) return;

        //the gap piece is inactive, so it is not drawn while playing
        for (int i = 0, nc = board.pieces.size(); i < nc; i++) {
            Piece p = board.pieces.get(i);
            if (p.active) canvas.drawBitmap(p.bitmap, p.drawX, p.drawY, null);
        }

        //pressed tile frame
        if (selected != null)
            canvas.drawRect(selected.x, selected.y, selected.x + selected.width, selected.y + selected.height, borderPaint);

        if (gridVisible) drawGrid(canvas, borderPaint, board.pieces);
    }


    @Override
    public boolean onTouchAction(MotionEvent evt, int action, float x, float y) {

        if (super.onTouchAction(evt, action, x, y)) return true;

        switch (action) {

            case MotionEvent.ACTION_DOWN: //frame the pressed tile
                selected = empty != null ? board.pieceAt(x, y) : null;
                break;

            case MotionEvent.ACTION_UP: {
                Piece p = board.pieceAt(x, y);
                selected = null;
                // The gap is inactive, so pieceAt never returns it. Nothing moves once solved.
                if (p == null || !p.active || empty == null) break;

                if (Math.abs(p.col - empty.col) + Math.abs(p.row - empty.row) == 1) {
                    //slide the tile into the gap
                    saveUndo();

                    board.swap(p, empty, false);
                    moveToCells();

                    SoundPlayer.play(10); //slide sound

                    if (board.isSolved()) {
                        //show the last piece and finish
                        empty.active = true;
                        empty = null;
                        onSolved();
                    }
                }
                else {
                    // A tile that is not beside the gap does not move.
                    SoundPlayer.play(9); //refused sound
                }
                break;
            }

        } //switch action

        postInvalidate();
        return true;
    }


}
