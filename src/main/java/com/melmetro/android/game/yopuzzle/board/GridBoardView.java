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
 * Rotation puzzle: every piece stays in its cell and a tap turns it by 90 degrees.
 */
public class GridBoardView extends BaseBoardView {

    private Paint borderPaint;


    public GridBoardView(Context context, Handler handler) {
        super(context, handler);
        viewType = 7;
        scrollable = false;

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Dimens.dp(3));
        borderPaint.setColor(0xC0FFCC00);
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight) {
        super.onSizeChanged(newWidth, newHeight);

        //every piece sits in its own cell, put there by the base
        int nc = board.pieces.size();

        //turn the pieces at random
        if (!restored && nc > 0) {
            Random rand = new Random();
            boolean turned = false;
            for (int i = 0; i < nc; i++) {
                int deg = rand.nextInt(4) * 90;
                if (deg != 0) {
                    board.pieces.get(i).rotate(deg);
                    turned = true;
                }
            }
            // At least one piece must be turned, or the puzzle would start solved.
            if (!turned) board.pieces.get(rand.nextInt(nc)).rotate(90 * (1 + rand.nextInt(3)));
        } //if

        //refresh the static layer
        setDrawGrid(null);
    }


    @Override
    public void onDraw(Canvas canvas) {

        if (board.pieces == null) return;

        for (int i = 0, nc = board.pieces.size(); i < nc; i++) {
            Piece p = board.pieces.get(i);
            canvas.drawBitmap(p.bitmap, p.drawX, p.drawY, null);
        }

        //pressed piece frame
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
                selected = (p != null && p.active) ? p : null;
                break;
            }

            case MotionEvent.ACTION_UP: {
                Piece p = board.pieceAt(x, y);
                selected = null;
                // A solved board takes no more turns, so onSolved is called once.
                if (p == null || !p.active || board.isSolved()) break;

                saveUndo();

                //turn by 90 degrees: 0, 90, 180, 270, then back to 0
                int deg = p.rotation + 90;
                if (deg > 270) deg = 0;
                p.rotate(deg);
                animator.animate(p, level.animSpeed); //turn animation

                SoundPlayer.play(5); //rotate sound

                // isSolved also checks rotation 0, so one turned piece blocks the finish.
                if (board.isSolved()) onSolved();
                break;
            }

        } //switch action

        postInvalidate();
        return true;
    }


}
