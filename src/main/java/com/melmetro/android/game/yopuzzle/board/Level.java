package com.melmetro.android.game.yopuzzle.board;

import com.melmetro.android.game.yopuzzle.util.Dimens;

/**
 * The cut of one level: rows x columns close to the piece count, and the play constants.
 */
public class Level {
	public int rows;
	public int columns;
	public int rotateMode;		// 0: pieces never turn.
	public int animSpeed = 400;	// ms
	public int snapRadius;		// px

	public Level(int pieceCount) {
		columns = Math.max(2, Math.round((float) Math.sqrt(pieceCount)));
		rows = Math.max(2, Math.round(pieceCount / (float) columns));
		snapRadius = Dimens.dp(20);
	}
}
