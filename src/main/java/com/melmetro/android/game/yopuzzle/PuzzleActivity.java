/*
 * Builds one game from the launching intent and hands it to a PuzzleView, which is also the whole
 * screen. Extras fill a GameData, falling back to defaults when absent; a PictureLoader and a
 * LoadTask are built over it and passed to startGame. The view answers through the main-thread
 * handler, and every lifecycle step is forwarded to it: pause saves progress, resume resumes it,
 * destroy releases it.
 */
package com.melmetro.android.game.yopuzzle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.melmetro.android.game.yopuzzle.loader.PictureLoader;
import com.melmetro.android.game.yopuzzle.util.Dimens;

import java.io.File;

/**
 * The start: plays one folder of pictures in one style. Intent extras: "pictures" (folder),
 * "style" (1..8), "pieceCount", "timeMode" (1 count up, 0 countdown), "timeLimit" (s),
 * "mode" (LoadTask.MODE_*), "entryType".
 */
public class PuzzleActivity extends Activity {
	private PuzzleView puzzleView;

	/**
	 * Runs on the main looper, so the view's messages arrive on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // Leave the game.
				finish();
				break;
			case 7: // Rate the game.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + Dimens.packageName)));
				} catch (ActivityNotFoundException e) {
				}
				break;
			// Any other message is ignored here.
			default: // 3, 21, 80: nothing to do.
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Dimens.init(this);
		Settings.load(this);
		SoundPlayer.init(this);

		Intent in = getIntent();
		String pictures = in.getStringExtra("pictures");
		// Without the extra, the app's own external Pictures folder is played, or "" when that
		// storage is unavailable and getExternalFilesDir returns null.
		if (null == pictures) {
			File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			pictures = null == dir ? "" : dir.getPath();
		}
		GameData gameData = new GameData(this);
		gameData.style = in.getIntExtra("style", 1);
		gameData.pieceCount = in.getIntExtra("pieceCount", 12);
		gameData.timeMode = in.getIntExtra("timeMode", 1);
		gameData.timeLimit = in.getIntExtra("timeLimit", 120);
		gameData.entry.type = in.getIntExtra("entryType", 0);
		// Must be set before the LoadTask is built, since its constructor calls restoreIndex,
		// which reads this entry's stats folder.
		gameData.entry.path = pictures;
		int mode = in.getIntExtra("mode", LoadTask.MODE_NORMAL);

		PictureLoader loader = new PictureLoader(gameData);
		LoadTask task = new LoadTask(this, gameData, loader, mode);
		puzzleView = new PuzzleView(this, handler);
		setContentView(puzzleView);
		puzzleView.startGame(task);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The view gets the key first; only unconsumed keys reach the default Activity handling.
		return puzzleView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		puzzleView.saveProgress();
	}

	@Override
	protected void onResume() {
		super.onResume();
		puzzleView.onResume();
	}

	@Override
	protected void onDestroy() {
		// Released before super so the view stops its work while the activity is still valid.
		puzzleView.release();
		super.onDestroy();
	}
}
