/*
 * Drives PuzzleActivity end to end: each test starts a game from an intent naming a folder of
 * pictures and a style, then pushes it on by sending PuzzleView's handler the messages its panels
 * send, clicking panel and dialog buttons, pressing Back and tapping the board. Private fields of
 * the view and the puzzle are read or set by name to check the state after each step. Every send
 * or click is followed by idle so the queued work runs before the assertions.
 */
package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzle.board.Board;
import com.melmetro.android.game.yopuzzle.loader.PictureLoader;
import com.melmetro.android.game.yopuzzle.panel.MenuView;
import com.melmetro.android.game.yopuzzle.panel.ResultView;
import com.melmetro.android.game.yopuzzleKidsShuffle.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The game flow from PuzzleActivity: saved games, result jobs, overlays, dialogs, the countdown. */
@RunWith(RobolectricTestRunner.class)
public class FlowTest extends GameHarness {

	/**
	 * Values the tests compare against state() and the dialog's getDialogId().
	 */
	private static final int S_PLAY = 1, S_INTERMISSION = 3, S_PAUSE = 5;
	private static final int DLG_RATEGAME = 2, DLG_CANCEL_PUZZLE = 3, DLG_MAINMENU = 4;

	/** Sends a message to PuzzleView as its panels and board do. */
	private void send(int what) throws Exception {
		((Handler) field(view, "handler")).sendEmptyMessage(what);
		// Without this wait the message would still be queued when the caller asserts.
		idle(500);
	}

	private void click(View root, int id) {
		root.findViewById(id).performClick();
		idle(500);
	}

	private GameDialog dialog() throws Exception {
		return (GameDialog) field(view, "dialog");
	}

	/** The Back key: pauses play (the pause panel shows) or resumes it. */
	private void back() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Presses a button of the latest dialog of PuzzleView. */
	private void answer(int button) throws Exception {
		// Dialog buttons live in the dialog's own window, so they are looked up from its decor
		// view, not from the activity's views.
		click(dialog().getWindow().getDecorView(), button);
	}

	private GameData gameData() throws Exception {
		return (GameData) field(view, "gameData");
	}

	private void swap(Piece a, Piece b) {
		// Taps the centre of each piece in turn; in style 3 two taps swap them, and the 1.5 s wait
		// lets the swap finish.
		tap(a.x + a.width / 2f, a.y + a.height / 2f);
		tap(b.x + b.width / 2f, b.y + b.height / 2f);
		idle(1500);
	}

	/** The home cell of the piece in each cell, row by row. */
	private String arrangement() throws Exception {
		// Equal strings mean every cell holds the same piece, so the restored board can be
		// compared with the played one.
		Board b = board();
		StringBuilder s = new StringBuilder();
		for (int r = 0; r < b.rows; r++)
			for (int c = 0; c < b.columns; c++)
				s.append(b.grid[c][r].homeCol).append(',').append(b.grid[c][r].homeRow).append(' ');
		return s.toString();
	}

	/** Solves a style 3 game by swaps and releases a touch over it: the result panel shows. */
	private View resultPanel() throws Exception {
		// Cells are filled in row order: the piece whose home is cell (c, r) is swapped in, and
		// since earlier cells already hold their own pieces, no later swap disturbs them.
		start(intent(pictures(1), 3));
		Board b = board();
		for (int r = 0; r < b.rows; r++)
			for (int c = 0; c < b.columns; c++)
				for (Piece p : b.pieces.toArray(new Piece[0]))
					if (p.homeCol == c && p.homeRow == r && b.grid[c][r] != p)
						swap(b.grid[c][r], p);
		idle(2000);
		tap(1, 1);
		View panel = ((ResultView) field(view, "resultView")).getView();
		assertTrue(panel.isShown());
		return panel;
	}

	/** The file named by the latest "saved" toast, and its image type. */
	private String savedType(String ext) {
		// The toast text is this prefix followed by the saved file's path.
		String prefix = activity.getString(R.string.msg_save_pic_success);
		String text = ShadowToast.getTextOfLatestToast();
		assertTrue(text, text.startsWith(prefix) && text.endsWith(ext));
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// Bounds-only decoding reads the image type without loading its pixels.
		BitmapFactory.decodeFile(text.substring(prefix.length()), opts);
		return opts.outMimeType;
	}

	@Test
	public void savedGameIsRestoredOnRestartAndRestartForgetsIt() throws Exception {
		File dir = pictures(1);
		start(intent(dir, 3));
		swap(board().grid[0][0], board().grid[1][0]);
		String played = arrangement();
		// Pausing the activity is what writes the saved game.
		controller.pause();
		// The board's image is saved beside the pieces.
		assertTrue(new File(((GameData) field(view, "gameData")).getSaveFileName()).isFile());

		start(intent(dir, 3));
		// Starting again on the same folder and style loads the saved game instead of a new one.
		assertTrue((Boolean) field(puzzle(), "restored"));
		assertEquals(played, arrangement());
		// One swap counts as one move.
		assertEquals(1, puzzle().getMoves());

		// Message 14 is the pause panel's restart; the positive answer confirms it and drops the
		// saved state.
		send(14);
		answer(R.id.dlg_positive);
		assertFalse((Boolean) field(puzzle(), "restored"));
		assertEquals(0, puzzle().getMoves());
		assertEquals(S_PLAY, state());
	}

	@Test
	public void galleryWritesJpegAndDownloadWritesPng() throws Exception {
		View panel = resultPanel();
		click(panel, R.id.panel_result_gallery);
		// Gallery (message 23) writes a JPEG and download (message 17) a PNG.
		assertEquals("image/jpeg", savedType(".jpg"));
		click(panel, R.id.panel_result_download);
		assertEquals("image/png", savedType(".png"));
	}

	/**
	 * The platform's end of WallpaperManager. Robolectric 4.18.1's own shadow names an SDK 36
	 * class in a signature, so WallpaperManager cannot load under sdk=35 with it.
	 */
	@Implements(WallpaperManager.class)
	public static class Wallpaper {
		/**
		 * Holds the bitmap set for the home screen, so the test can check what reached the
		 * platform.
		 */
		static Bitmap home;

		@Implementation
		protected int setBitmap(Bitmap bitmap, Rect crop, boolean backup, int which) {
			// Only a call whose flags include the system screen counts; other targets are ignored.
			if (0 != (which & WallpaperManager.FLAG_SYSTEM))
				home = bitmap;
			return 1;
		}
	}

	@Test
	@Config(shadows = Wallpaper.class)
	public void wallpaperDialogSetsTheWallpaper() throws Exception {
		click(resultPanel(), R.id.panel_result_wallpaper);
		assertTrue(dialog().isShowing());
		answer(R.id.dlg_positive);
		assertNotNull(Wallpaper.home);
		// The wallpaper is the full puzzle picture, not a scaled copy.
		assertEquals(puzzle().getBitmap().getWidth(), Wallpaper.home.getWidth());
		assertEquals(activity.getString(R.string.wallpaper_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheJpegThroughTheFileProvider() throws Exception {
		click(resultPanel(), R.id.panel_result_share);
		// Share opens a chooser that wraps an ACTION_SEND intent.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// A content URI from the app's provider authority; decoding the stream proves the shared
		// file is a readable image.
		assertEquals("content", uri.getScheme());
		assertEquals("com.melmetro.android.game.yopuzzleKidsShuffle.provider", uri.getAuthority());
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			assertNotNull(BitmapFactory.decodeStream(in));
		}
	}

	@Test
	public void unreadablePictureShowsReloadAndEmptyFolderShowsNoPicture() throws Exception {
		File dir = tmp.newFolder();
		File x = new File(dir, "x.png");
		// The bytes are no image, so the load ends in state 2 and the reload button shows.
		Files.write(x.toPath(), "not a picture".getBytes());
		start(intent(dir, 3));
		View reload = view.findViewById(R.id.BtnReload);
		assertEquals(2, field(view, "loadState"));
		assertTrue(reload.isShown());

		// Reload reads the file again.
		Files.copy(new File(pictures(1), "p0.png").toPath(), x.toPath(), StandardCopyOption.REPLACE_EXISTING);
		click(view, R.id.BtnReload);
		awaitLoad();
		assertEquals(1, field(view, "loadState"));
		assertFalse(reload.isShown());
		// The repaired file loads and is cut into 12 pieces.
		assertEquals(12, board().pieces.size());

		// Skip, shown for a featured entry, moves on to the next picture.
		File two = pictures(2);
		Files.write(new File(two, "p0.png").toPath(), "not a picture".getBytes());
		Intent featured = intent(two, 3);
		// Entry type 4 marks the featured entry that offers skip; its first picture is unreadable,
		// so skip must land on index 1.
		featured.putExtra("entryType", 4);
		start(featured);
		assertTrue(view.findViewById(R.id.BtnSkipLevel).isShown());
		click(view, R.id.BtnSkipLevel);
		awaitLoad();
		assertEquals(1, field(view, "loadState"));
		assertEquals(1, ((GameData) field(view, "gameData")).pictureIndex);
		assertEquals(12, board().pieces.size());

		start(intent(tmp.newFolder(), 3));
		// An empty folder gives state 8: the no-picture text shows and reload is hidden, leaving
		// only main menu, which finishes the activity.
		assertEquals(8, field(view, "loadState"));
		TextView tips = view.findViewById(R.id.LoadErrorTips);
		assertTrue(tips.isShown());
		assertEquals(activity.getString(R.string.text_no_picture), tips.getText().toString());
		assertEquals(View.GONE, view.findViewById(R.id.BtnReload).getVisibility());
		click(view, R.id.BtnMainMenu);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mainMenuDialogLeavesOrReturnsToPlay() throws Exception {
		start(intent(pictures(1), 3));
		back();
		assertEquals(S_PAUSE, state());
		// Message -1 is what every panel's main-menu button sends; it asks first instead of
		// leaving.
		send(-1);
		assertEquals(DLG_MAINMENU, dialog().getDialogId());
		assertTrue(dialog().isShowing());
		answer(R.id.dlg_negative);
		assertEquals(S_PLAY, state());
		// Declining also re-enables touches on the board, not just the play state.
		assertTrue((Boolean) field(puzzle(), "touchEnabled"));
		assertFalse(activity.isFinishing());

		send(-1);
		answer(R.id.dlg_positive);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void demoAsksBeforeLeavingAnUnfinishedPuzzle() throws Exception {
		Intent in = intent(pictures(1), 3);
		in.putExtra("mode", LoadTask.MODE_DEMO);
		start(in);
		back();
		// In demo mode, confirming the main menu is followed by a second question about the
		// unfinished puzzle, so the activity stays open.
		assertEquals(DLG_CANCEL_PUZZLE, leave().getDialogId());
		assertFalse(activity.isFinishing());
		answer(R.id.dlg_negative);
		assertEquals(S_PLAY, state());
		assertTrue((Boolean) field(puzzle(), "touchEnabled"));

		leave();
		answer(R.id.dlg_positive);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsDialogStoresTheOptions() throws Exception {
		start(intent(pictures(1), 3));
		back();
		send(29);
		CheckBox shadow = dialog().findViewById(R.id.cb_piece_shadow);
		assertTrue(shadow.isChecked());
		shadow.setChecked(false);
		answer(R.id.dlg_positive);
		assertFalse(Settings.getInstance().pieceShadow);
		assertFalse(activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("pieceShadow", true));
		assertEquals(S_PLAY, state());
	}

	/** Main menu, yes; then the dialog that shows: the rate dialog or still the main menu's. */
	private GameDialog leave() throws Exception {
		// Sends main menu and confirms it; whatever dialog is current afterwards is returned.
		send(-1);
		answer(R.id.dlg_positive);
		return dialog();
	}

	@Test
	public void rateDialogOnLeavingEveryTenthPlayOrAfterTenAttempts() throws Exception {
		start(intent(pictures(1), 3));
		Settings settings = Settings.getInstance();
		settings.playCount = 3;
		// With 3 plays and the starting attempt count, leaving shows no rate dialog.
		assertEquals(DLG_MAINMENU, leave().getDialogId());

		set(view, "attempts", 11);
		GameDialog rate = leave();
		// Eleven attempts are enough for the rate dialog whatever the play count.
		assertEquals(DLG_RATEGAME, rate.getDialogId());
		assertTrue(rate.isShowing());
		answer(R.id.dlg_positive);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Yes opens the store page for this package.
		assertEquals("market://details?id=com.melmetro.android.game.yopuzzleKidsShuffle", store.getDataString());

		set(view, "attempts", 1);
		// A play count of 10 brings the rate dialog even with one attempt; no then stores
		// neverRate, and the next leave shows the main menu dialog again.
		settings.playCount = 10;
		rate = leave();
		assertEquals(DLG_RATEGAME, rate.getDialogId());
		answer(R.id.dlg_negative);
		assertTrue(activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("neverRate", false));
		assertEquals(DLG_MAINMENU, leave().getDialogId());
	}

	@Test
	public void countdownTimesOutAndRetryLengthensTheLimit() throws Exception {
		Intent in = intent(pictures(1), 3);
		in.putExtra("timeMode", 0);
		in.putExtra("timeLimit", 20);
		TimeZone zone = TimeZone.getDefault();
		// Starting under this zone makes the check below fail if the countdown text took on the
		// zone's offset.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // half an hour off UTC
		try {
			start(in); // 2 s played
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals("00:19", field(puzzle(), "gameTime"));
		// With 19 s left, 17.5 s later play goes on and one more second ends it.
		idle(17500);
		assertEquals(S_PLAY, state());
		idle(1000);
		assertEquals(S_INTERMISSION, state());
		View panel = ((MenuView) field(view, "menuView")).getView();
		assertTrue(panel.isShown());

		click(panel, R.id.panel_timeout_retry);
		assertEquals(S_PLAY, state());
		// One time-out adds 5 %: 20 s becomes 21.
		assertEquals(21, gameData().timeLimit);
	}

	@Test
	public void limitGrowsFivePercentPerTimeOutUpToAQuarter() throws Exception {
		Intent in = intent(pictures(1), 3);
		in.putExtra("timeMode", 0);
		in.putExtra("timeLimit", 100);
		start(in);
		set(view, "timeoutCount", 2);
		send(15);
		// Two recorded time-outs give 10 %: 100 becomes 110.
		assertEquals(110, gameData().timeLimit);
		set(view, "timeoutCount", 9);
		send(15);
		// Nine would give 45 %, capped at 25 % of the current 110: 137.5, kept as 137.
		assertEquals(137, gameData().timeLimit);
	}

	private static int score(GameData g, int seconds, int moves) {
		g.recordResult(seconds, moves);
		g.calculateScore();
		return g.score;
	}

	@Test
	public void scoreFallsWithTimeAndMovesToAFloorAndALaterStartResumesOnTheNextPicture() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Settings.load(ctx);
		GameData g = new GameData(ctx);
		g.entry.path = pictures(2).getPath();
		g.entry.count = 2;
		g.pieceCount = 12;
		// Sixty seconds and 10 moves give the reference score, and recording it counts one play.
		int base = score(g, 60, 10);
		assertEquals(0, g.pictureIndex); // Only message 16 moves on.
		assertEquals(1, Settings.getInstance().playCount);
		GameData next = new GameData(ctx);
		next.entry.path = g.entry.path;
		// A new game on the same folder begins at the next picture.
		new LoadTask(ctx, next, new PictureLoader(next), LoadTask.MODE_NORMAL);
		assertEquals(1, next.pictureIndex);

		assertTrue(score(g, 120, 10) < base);
		assertTrue(score(g, 60, 30) < base);
		// However long the time, the score stops at 10 per piece: 120 for 12 pieces.
		assertEquals(10 * 12, score(g, 100000, 0));
		// Four recorded results make four plays in the stored settings.
		assertEquals(4, ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("playCount", 0));
	}
}
