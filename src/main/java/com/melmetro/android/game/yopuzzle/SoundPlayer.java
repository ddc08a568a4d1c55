package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.melmetro.android.game.yopuzzleKidsShuffle.R;

/** The game's short sounds, loaded once from res/raw. Ids: 2 button, 4 drop, 5 rotate, 6 failed, 9 refused, 10 swap. */
public class SoundPlayer {
	private static SoundPool pool;
	private static final SparseIntArray sounds = new SparseIntArray();

	public static void init(Context c) {
		if (null != pool)
			return;
		pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		Context app = c.getApplicationContext();
		sounds.put(2, pool.load(app, R.raw.button, 1));
		sounds.put(4, pool.load(app, R.raw.drop, 1));
		sounds.put(5, pool.load(app, R.raw.rotate, 1));
		sounds.put(6, pool.load(app, R.raw.failed, 1));
		sounds.put(9, pool.load(app, R.raw.refused, 1));
		sounds.put(10, pool.load(app, R.raw.swap, 1));
	}

	/** Does nothing before init or for an unknown id. */
	public static void play(int id) {
		int sound = sounds.get(id);
		if (null != pool && 0 != sound)
			pool.play(sound, 1f, 1f, 1, 0, 1f);
	}
}
