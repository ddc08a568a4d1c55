package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.Piece;
import com.melmetro.android.game.yopuzzle.SoundPlayer;
import com.melmetro.android.game.yopuzzle.util.Dimens;

/**
 * Puzzle in which the pieces are spread around the picture and each is dragged to its place.
 */
public class ShuffleBoardView extends BaseBoardView {

    private Paint borderPaint;
    private float grabDx, grabDy; //offset from the touch point to the piece anchor


    public ShuffleBoardView(Context context, Handler handler) {
        super(context, handler);
        viewType = 5;
        scrollable = false;
        dragEnabled = true;

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Dimens.dp(2));
        borderPaint.setColor(0x80FFFFFF);
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight) {
        super.onSizeChanged(newWidth, newHeight);

        for (int i = 0, nc = board.pieces.size(); i < nc; i++) {
            Piece p = board.pieces.get(i);
            p.active = true; //every piece can be picked here
            // A new game starts every piece loose from its cell. A restored game puts placed
            // pieces back in their cells and keeps loose ones where they were saved.
            if (!restored) {
                p.state = 0;
                p.layout(originX, originY);
            }
            else if (p.state == 2) p.layout(originX, originY);
            else p.state = 0; //no tray here
        }

        //spread the pieces around the picture
        if (!restored) {
            animator.animateFlyInSplit(board.pieces, level.rows, level.columns, contentRect);
            // Without animation the pieces jump to the end of their flight at once.
            if (!settings.animate) animator.update(10000);
        }

        //refresh the static layer
        setDrawGrid(null);
    }


    @Override
    public void onDraw(Canvas canvas) {

        if (board.pieces == null) return;

        //placed pieces first, then the loose ones, the dragged piece last
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0, nc = board.pieces.size(); i < nc; i++) {
                Piece p = board.pieces.get(i);
                boolean placed = p.state == 2;
                if (p == selected || placed != (pass == 0)) continue;
                canvas.drawBitmap(p.bitmap, p.drawX, p.drawY, null);
            }
        }
        if (selected != null) canvas.drawBitmap(selected.bitmap, selected.drawX, selected.drawY, null);

        if (gridVisible) drawGrid(canvas, borderPaint, board.pieces);
    }

    //true when every piece is in its place
    private boolean allPlaced() {
        for (int i = 0, nc = board.pieces.size(); i < nc; i++) {
            if (board.pieces.get(i).state != 2) return false;
        }
        return true;
    }


    @Override
    public boolean onTouchAction(MotionEvent evt, int action, float x, float y) {

        if (super.onTouchAction(evt, action, x, y)) return true;

        switch (action) {

            case MotionEvent.ACTION_DOWN: {
                // A touch during the opening flight ends it first, so the pieces stay put.
                if (!animator.isFinished()) animator.update(10000);

                //pick a loose piece, top first
                selected = board.pieceAt(x, y, 1f, true, 0);
                if (selected != null) {
                    board.raise(selected);
                    grabDx = selected.x - x;
                    grabDy = selected.y - y;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (selected != null) selected.moveTo(grabDx + x, grabDy + y);
                break;
            }

            case MotionEvent.ACTION_UP: {
                Piece p = selected;
                selected = null;
                if (p == null) break;

                //home place of the piece on screen
                float hx = originX + p.dragOffsetX;
                float hy = originY + p.dragOffsetY;

                // The tolerance is a square: each axis is tested against the snap radius.
                if (Math.abs(p.x - hx) <= level.snapRadius && Math.abs(p.y - hy) <= level.snapRadius) {
                    p.moveTo(hx, hy);
                    p.state = 2;
                    SoundPlayer.play(4); //drop sound
                    saveUndo();

                    if (allPlaced()) onSolved();
                }
                break;
            }

        } //switch action

        postInvalidate();
        return true;
    }


}
