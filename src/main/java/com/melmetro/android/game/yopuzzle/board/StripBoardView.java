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
 * Swap puzzle on horizontal strips: any two strips can trade places.
 */
public class StripBoardView extends BaseBoardView {

    private Paint borderPaint;


    public StripBoardView(Context context, Handler handler) {
        super(context, handler);
        viewType = 8;
        scrollable = false;

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Dimens.dp(3));
        borderPaint.setColor(0xC0FFCC00);
    }

    @Override
    protected void setupLevel(Level level) {
        super.setupLevel(level);
        // One column of strips, half as many as the pieces, from 2 to 12. For example, 4 x 5
        // pieces give 10 strips.
        level.rows = Math.max(2, Math.min(12, level.rows * level.columns / 2));
        level.columns = 1;
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight) {
        super.onSizeChanged(newWidth, newHeight);

        //all strips start in their own cells
        int nc = board.pieces.size();
        for (int i = 0; i < nc; i++) {
            board.pieces.get(i).layout(viewWidth, viewHeight);
        }

        //shuffle
        if (!restored && board.rows > 1) {
            Random rand = new Random();
            // As many swaps as SimpleSwapView (nc * 3.31), then more until at least one strip is
            // out of place: two strips swapped an even number of times are back in order.
            int swaps = 0;
            while (swaps < (int)(nc * 3.31f) || board.isSolved()) {
                int r0 = rand.nextInt(board.rows);
                int r1 = rand.nextInt(board.rows);
                if (r0 == r1) continue;
                board.swap(board.grid[0][r0], board.grid[0][r1], false);
                swaps++;
            }
        } //if

        //do the opening animation
        moveToCells();

        //refresh the static layer
        setDrawGrid(null);
    }

    //move the strips to their cells, animated when the settings allow it
    private void moveToCells() {
        if (settings.animate) {
            board.reindex();
            animator.animate(board.pieces, level.animSpeed);
        }
        else {
            for (int i = 0, nc = board.pieces.size(); i < nc; i++)
                board.pieces.get(i).layout(viewWidth, viewHeight);
        }
    }


    @Override
    public void onDraw(Canvas canvas) {

        if (board.pieces == null) return;

        for (int i = 0, nc = board.pieces.size(); i < nc; i++) {
            Piece p = board.pieces.get(i);
            canvas.drawBitmap(p.bitmap, p.drawX, p.drawY, null);
        }

        //selected frame
        if (selected != null)
            canvas.drawRect(selected.x, selected.y, selected.x + selected.width, selected.y + selected.height, borderPaint);

        if (gridVisible) drawGrid(canvas, borderPaint, board.pieces);
    }


    @Override
    public boolean onTouchAction(MotionEvent evt, int action, float x, float y) {

        if (super.onTouchAction(evt, action, x, y)) return true;

        switch (action) {

            case MotionEvent.ACTION_DOWN: {
                Piece p = board.pieceAt(x, y);
                // Pressing another strip while one is selected keeps the selection for the swap
                // on ACTION_UP.
                if (p == null || !p.active || p == selected) //deselect
                    selected = null;
                else if (selected == null)
                    selected = p;
                break;
            }

            case MotionEvent.ACTION_UP: {
                Piece p = board.pieceAt(x, y);
                // Releasing over the selected strip keeps it selected.
                if (p == null || !p.active) //deselect
                    selected = null;
                else if (p != selected && selected != null && !board.isSolved()) {
                    //swap
                    saveUndo();

                    board.swap(selected, p, false);
                    selected = null;
                    moveToCells();

                    SoundPlayer.play(10); //swap sound

                    if (board.isSolved()) onSolved();
                }
                break;
            }

        } //switch action

        postInvalidate();
        return true;
    }


}
