package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.os.Handler;

/**
 * Swap puzzle of strips: the picture is cut into horizontal strips, and any two trade places.
 */
public class StripBoardView extends SimpleSwapView {

    public StripBoardView(Context context, Handler handler) {
        super(context, handler);
        viewType = 8;
    }

    @Override
    protected void setupLevel(Level level) {
        // One column of strips, half as many as the pieces, from 3 to 12. For example, 4 x 5
        // pieces give 10 strips. Two strips would be back in order after the shuffle's 6 swaps.
        level.rows = Math.max(3, Math.min(12, level.rows * level.columns / 2));
        level.columns = 1;
    }
}
