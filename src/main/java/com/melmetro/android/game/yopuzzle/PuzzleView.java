/*
 * Hosts one puzzle board and the overlays drawn above it: a flipper holding a single panel at a
 * time (pause, intermission, bottle, result or win), a full-size picture preview, and a
 * picture-loading status view. startGame takes a LoadTask, builds the board class chosen by
 * gameData.style, and asks the picture loader for a bitmap sized to the board. Messages posted to
 * the private handler arrive in dispatchMessage, which updates the load view, starts play, shows
 * panels and dialogs, and runs save, share and wallpaper actions. Outgoing notices go to the host
 * handler passed to the constructor. A state field gates touch and key input, and a one-second
 * timer counts up or down and ends the level when a countdown runs out.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melmetro.android.game.yopuzzle.board.BaseBoardView;
import com.melmetro.android.game.yopuzzle.board.GameView;
import com.melmetro.android.game.yopuzzle.board.GridBoardView;
import com.melmetro.android.game.yopuzzle.board.HighlightSwapView;
import com.melmetro.android.game.yopuzzle.board.ShuffleBoardView;
import com.melmetro.android.game.yopuzzle.board.SimpleSwapView;
import com.melmetro.android.game.yopuzzle.board.StripBoardView;
import com.melmetro.android.game.yopuzzle.board.TileBoardView;
import com.melmetro.android.game.yopuzzle.board.ZoomTrayView;
import com.melmetro.android.game.yopuzzle.panel.BottleView;
import com.melmetro.android.game.yopuzzle.panel.ImageLoader;
import com.melmetro.android.game.yopuzzle.panel.MenuView;
import com.melmetro.android.game.yopuzzle.panel.ResultView;
import com.melmetro.android.game.yopuzzle.panel.WinView;
import com.melmetro.android.game.yopuzzle.loader.PictureLoader;
import com.melmetro.android.game.yopuzzle.util.Dimens;
import com.melmetro.android.game.yopuzzleKidsShuffle.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * A FrameLayout that owns at most one board in puzzle at a time. reset detaches and destroys the
 * board, and startGame creates a new one.
 */
public class PuzzleView extends FrameLayout {
	/**
	 * Singleton fetched in the constructor; the rate and settings dialogs read it and write to it.
	 */
	private Settings settings;
	
	/**
	 * Supplies gameData and pictureLoader to startGame, answers the isDemo and isChallenge checks,
	 * and runs the next-picture, download, wallpaper and gallery actions with handler as their
	 * reply target.
	 */
	private LoadTask loadTask;
	
	/**
	 * showView leaves exactly one child in it and clearContent empties and hides it, so it never
	 * shows more than one panel.
	 */
	private ViewFlipper contentFlipper;
	
	// Container view for Intermission, Bottle and Result. 
	private MenuView menuView;
	/**
	 * Created lazily on the first demo finish and reused afterwards; message 12 sets its picture.
	 */
	private BottleView bottleView;
	/**
	 * Created lazily by showResultView; dispatchMessage and the wallpaper dialog reach it to turn
	 * its buttons back on.
	 */
	private ResultView resultView;
	/**
	 * Created lazily in the challenge branch of onFinished; showWinView and messages 10 and 11 use
	 * that instance.
	 */
	private WinView winView;
	
    // Game data.
	private int timeMode;
	/**
	 * Picture count from pictureLoader. Message 16 uses it to wrap pictureIndex, and finishLevel
	 * passes it to setCutline.
	 */
	private int totalCount;
	
	// Puzzle content. 
	private BaseBoardView puzzle; // Interface for all puzzle modes.
	private GameData gameData;
	/**
	 * Given handler on each load request, so its result comes back through dispatchMessage as one
	 * of the load messages; message 1 carries the Bitmap.
	 */
	private PictureLoader pictureLoader;
	/**
	 * Its view serves as the pause panel, and hideIfCurrent compares the flipper's current view
	 * against it. startGame copies the board's mask, settings and tray options into it.
	 */
	private ImageLoader imageLoader;
	/**
	 * Set by message 27 and cleared by showWinView. While it is set in S_RESULT, a touch down
	 * hides the result panel and a touch up shows it again.
	 */
	private boolean needsRestart;
	/**
	 * Set by finishLevel. In S_RESULT the first touch up shows the win panel and clears it.
	 */
	private boolean resumePending;
	
	private View loadPictureView;
	/**
	 * Child 0 is the loading page and child 1 the error page; showLoadState switches between them.
	 */
	private ViewFlipper loadFlipper;
	/**
	 * Full-size preview of the board bitmap laid over everything. Tapping it fades it out and
	 * resumes play.
	 */
	private ImageView pictureView;
	
	/*
	 * PuzzleView states.
	 */
	private static final int S_READY 		= 0;
	private static final int S_PLAY 		= 1;
	private static final int S_FINISHED 	= 2; // Puzzle solved.
	/**
	 * Entered on timeout. setState has no case for it and ignores every request made from it, so
	 * only finishLevel's direct assignment leaves it.
	 */
	private static final int S_INTERMISSION = 3; 
	private static final int S_RESULT 		= 4;
	private static final int S_PAUSE 		= 5;
	
	/*
	 * Picture loading states. 
	 */
	private static final int LS_LOADING = 0;
	private static final int LS_LOADED 	= 1;
	private static final int LS_ERROR 	= 2;
	/**
	 * Equal to the code of message 8, which selects it. It shows child 1 without the Reload
	 * button.
	 */
	private static final int LS_NO_PICTURE = 8;
	
	// Sounds.
	private static final int SND_BUTTON = 2;
	/**
	 * Played by onLevelFailed when a countdown runs out.
	 */
	private static final int SND_FAILED = 6;
	
	// Dialog buttons.
	private static final int DLG_BUTTON_POSITIVE = 2;
	/**
	 * Compared against the button id GameDialog passes to both dialog click listeners.
	 */
	private static final int DLG_BUTTON_NEGATIVE = 3;
	
	private int timeoutCount;	// Times the level timed out, extends the next time limit.
	/**
	 * startGame sets it to 1 and finishLevel adds one for each board start, so the first
	 * successful load already raises it to 2.
	 */
	private int attempts; 	// Times of playing this picture.
	
	// Dialogs.
	private GameDialog dialog;
	
	private Context context;
	
	/**
	 * enablePuzzleTouch does nothing unless this is LS_LOADED, so the board stays untouchable
	 * during loading and after errors. onMenuExit also reads it to decide on the cancel dialog.
	 */
	private int loadState = LS_LOADING;
	
	/**
	 * Host handler. All sendMessage overloads post here, never to handler.
	 */
	private Handler uiHandler;
	/**
	 * Holds the view through a WeakReference, so queued messages and delayed timer posts do not
	 * keep the view alive. Messages that arrive after the view has been collected are dropped.
	 */
	private static class MessageHandler extends Handler {
    	private final WeakReference<PuzzleView> viewRef;
    	
		public MessageHandler(PuzzleView view) {
			viewRef = new WeakReference<PuzzleView>(view);
		}
    
		@Override
	    public void handleMessage(Message msg) {
			PuzzleView view = viewRef.get();
			if(null != view) {
				view.dispatchMessage(msg);
			}
		}
    }
    /**
     * Reply target given to boards, loaders and panels; the timer also posts here. release removes
     * everything pending on it.
     */
    private MessageHandler handler = new MessageHandler(this);
    
	/**
	 * On each tick in S_PLAY it shows the time and then increments the counter, so the first tick
	 * of a 60 s countdown shows 01:00. The tick that moves elapsedSeconds from 59 to 60 fails the
	 * level.
	 */
	private Runnable timerTask = new Runnable() {
		@Override
		public void run() {
			if (S_PLAY == state) {
				puzzle.setGameTime(getGameTime());
				
				++elapsedSeconds;
				
				// Countdown.
				if (0 == timeMode && elapsedSeconds >= gameData.timeLimit) {
					// Returning skips the repost, so ticking stops until startTimer runs again
					// from finishLevel or onResume.
					onLevelFailed();
					return;
				}
			}
			// Reposts in every other state as well. After a back-key pause the loop keeps running,
			// but the time does not advance.
			handler.postDelayed(timerTask, 1000);
		}
	};
	
	/**
	 * Click handler for the three buttons on the load status view.
	 */
	private OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			SoundPlayer.play(SND_BUTTON);
			switch(v.getId()) {
			// Reload loads the same picture again; SkipLevel moves on to the next one.
			case R.id.BtnReload:
				clearContent();
				loadNewPicture();
				break;
			case R.id.BtnSkipLevel:
				// Routed through handler so that dispatchMessage advances pictureIndex, with
				// wraparound, before reloading.
				handler.sendEmptyMessage(16);
				break;
			case R.id.BtnMainMenu:
				clearContent();
				onMenuExit();
				break;
			}
		}
	};
	
	// Formats the displayed game time.
	private Time gameTime = new Time("UTC");
	/**
	 * Zeroed by finishLevel and raised only while in S_PLAY. onFinished records it as the result
	 * time.
	 */
	private int elapsedSeconds;
	
	/**
	 * Changed through setState, except in finishLevel, onFinished and onLevelFailed, which assign
	 * it directly.
	 */
	private int state = S_READY;
	
	/**
	 * The handler parameter shadows the field and is stored as uiHandler. The field handler,
	 * created at construction, is the one given to boards and panels.
	 */
	public PuzzleView(Context context, Handler handler) {
		super(context);

		setFocusable(true);
		setFocusableInTouchMode(true);

		this.context = context;
		this.uiHandler = handler;
		
		settings = Settings.getInstance();
		puzzle = null;
		// Stays -1 until startGame copies gameData.timeMode.
		timeMode = -1;
		timeoutCount = 0;
		
		setState(S_READY);
		// Must run before startGame, which uses imageLoader, loadPictureView and pictureView, all
		// created here.
		initViews();
	}
	
	/**
	 * Adds the overlays in drawing order: flipper, then picture preview, then load view on top.
	 * Each starts hidden.
	 */
	private void initViews() {
		contentFlipper = new ViewFlipper(context);
		contentFlipper.setFocusable(false);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);

		// Creates pictureView and loadPictureView, so it has to come before the addView calls that
		// use them.
		initLoadViews();
		addView(contentFlipper, params);
		contentFlipper.setVisibility(View.GONE);
		
		addView(pictureView, params);
		pictureView.setVisibility(View.GONE);

		addView(loadPictureView, fillParams);
		loadPictureView.setVisibility(View.GONE);
	}
	
	/**
	 * Clears any previous board and timer, takes the data from the task, builds the board, wires
	 * its messages, copies its options into the pause panel, and requests the first picture. If
	 * the style matches none of the eight cases, it returns with puzzle still null and no picture
	 * requested.
	 */
	public void startGame(LoadTask taskToExecute) {
		reset();
		
		loadTask = taskToExecute;
		
		gameData = loadTask.gameData;
		pictureLoader = loadTask.pictureLoader;
		
		gameData.entry.count = pictureLoader.getCount();

		// Create the playing board.
		int style = gameData.style;
		if (6 == style) {
			puzzle = new GameView(context, handler);
		} else if (1 == style) {
			puzzle = new ZoomTrayView(context, handler);
		} else if (3 == style) {
			puzzle = new SimpleSwapView(context, handler);
		} else if (4 == style) {
			puzzle = new HighlightSwapView(context, handler);
		} else if (5 == style) {
			puzzle = new ShuffleBoardView(context, handler);
		} else if (2 == style) {
			puzzle = new TileBoardView(context, handler);
		} else if (7 == style) {
			puzzle = new GridBoardView(context, handler);
		} else if (8 == style) {
			puzzle = new StripBoardView(context, handler);
		} else {
			// Unknown style.
			return;
		}
		
		// Board messages: 1 means solved; 2 is forwarded as message 19, which toggles pause; 3
		// unchecks the tray option in the pause panel.
		puzzle.setMessageListener(new BaseBoardView.MessageListener() {
			
			@Override
			public void onMessage(int what) {
				switch (what) {
				case 1: // Puzzle finished.
					onFinished();
					break;
					
				case 2:
					handler.sendEmptyMessage(19);
					SoundPlayer.play(SND_BUTTON);
					break;
					
				case 3:
					imageLoader.setTrayChecked(false);
					break;
					
				default:
					break;
				}
			}
		});
		puzzle.setGameContext(gameData);
		loadState = LS_LOADING;

		// Index 0 places the board under the overlays added in initViews.
		addView(puzzle, 0);
		requestFocus();
		
		timeMode = gameData.timeMode;
		totalCount = pictureLoader.getCount();
		
		timeoutCount = 0;
		// Set to 1 here; the finishLevel call after the load raises it to 2.
		attempts = 1;
		
		// Set visibility of "SkipLevel" button.
		if (gameData.entry.type == 4)
			loadPictureView.findViewById(R.id.BtnSkipLevel).setVisibility(View.VISIBLE);
		else
			loadPictureView.findViewById(R.id.BtnSkipLevel).setVisibility(View.GONE);
		
		// Copies the board's option flags into the pause panel before the first picture loads.
		imageLoader.setMaskOption(puzzle.maskOption);
		imageLoader.setSettingsOption(puzzle.settingsOption);
		imageLoader.setTrayOption(puzzle.trayOption);
		imageLoader.setTrayChecked(false);
		
		loadNewPicture();
	}
	
	/**
	 * Returns false when no game is set or it has no picture path; otherwise compares the stored
	 * path with the one given.
	 */
	public boolean matchesPicture(String path) {
		if (null == gameData 
				|| null == gameData.picturePath)
			return false;
		
		return gameData.picturePath.equals(path);
	}
	
	/**
	 * Reached from message 15 and from a positive answer to the restart dialog. gameData is reset
	 * before the board is rebuilt.
	 */
	public void resetLevel() {
		gameData.reset(); // Reset game data.
		finishLevel();
	}
	
	/**
	 * Runs when a picture arrives (message 1) and on restarts. It rebuilds the board, applies any
	 * timeout extension, hides overlays, zeroes the clock, and starts play with a fresh timer.
	 */
	public void finishLevel() {
		puzzle.resetBoard();
		
		// Extend the time limit after timeouts.
		if (0 == timeMode && timeoutCount > 0) {
			// Each timeout adds 5% of the current limit, capped at 25%. For example, with a 60
			// second limit and timeoutCount 2 the limit grows by 0.10 * 60 = 6 to 66. timeoutCount is
			// only cleared in onFinished and startGame, so every restart compounds onto the
			// already extended limit.
			float extension = timeoutCount * 0.05F;
			if (extension > 0.25F)
				extension = 0.25F;
			gameData.timeLimit += extension * gameData.timeLimit;
		}

		clearContent();
		requestFocus();
		
		// If puzzle board is showing, set the cutline and enable it.
		if (puzzle.isShown()) {
			// Only a board that is currently shown gets its cutline and touch; enablePuzzleTouch
			// still requires LS_LOADED.
			puzzle.setCutline(gameData.pictureIndex, totalCount);
			enablePuzzleTouch();
		}
		
		pictureView.setVisibility(View.GONE);
			
		// Restart timer.
		puzzle.setPiecesHidden(false);
		elapsedSeconds = 0;
		resumePending = true;
		++attempts;
		// Assigned directly rather than through setState, because setState ignores every request
		// made from S_INTERMISSION and from S_READY to anything but PLAY.
		state = S_PLAY;
		startTimer();
	}

	/**
	 * Marks the solve, stops touch and hides the pieces, then branches on the task mode: demo
	 * plays the bottle panel and loads the next picture; challenge records stats and prepares the
	 * win panel; any other mode records and scores.
	 */
	public void onFinished() {
		// setState only applies this from S_PLAY; from other states the call leaves the state as
		// it was.
		setState(S_FINISHED);
		timeoutCount = 0;
		disablePuzzleTouch();
		
		puzzle.setPiecesHidden(true);
		
		if (loadTask.isDemo()) {
			// Play bottle animation and load the next one.
			if (null == bottleView) {
				bottleView = new BottleView(context, handler);
			}
			bottleView.start();
			showView(bottleView.getView());
			
			loadTask.loadNext(gameData.entry.path, handler);
		} else if (loadTask.isChallenge()) {
			// Assigned directly because setState allows only S_READY after S_FINISHED. The win
			// panel is prepared but not shown; the first touch up in S_RESULT shows it.
			state = S_RESULT;
			gameData.recordResult(elapsedSeconds, puzzle.getMoves());
			boolean special = gameData.entry.type == 2;
			gameData.updateStats();
			
			if (null == winView) {
				winView = new WinView(context, handler, loadTask);
			}
	    	winView.start(special);
		} else {
			// The state stays S_FINISHED, so touches toggle the result panel. Entries of type 4
			// get a score calculated but not applied.
			gameData.recordResult(elapsedSeconds, puzzle.getMoves());
			
			gameData.calculateScore();
			
			if (gameData.entry.type != 4)
				gameData.applyScore(null);
		}
	}
	
	private void showWinView() {
		showView(winView.getView());
		needsRestart = false;
	}
	
	/**
	 * Posts 80 to the host first, then fills the panel with the style, piece count and score.
	 */
	private void showResultView(boolean openBoard) {
		sendMessage(80);
		
		if (resultView == null) {
			resultView = new ResultView(context, handler, settings);
		}

		resultView.setup(gameData.style, openBoard, gameData.pieceCount, gameData.score);
		showView(resultView.getView());
	}
	
	/**
	 * Clears the flipper only when the result panel is visible and current, leaving any other
	 * panel in place.
	 */
	private void hideResultView() {
		if (null != resultView 
				&& isViewShowing(resultView.getView())) {
			clearContent();
		}
	}
	
	/**
	 * The menu panel is created once, and refresh runs on each showing.
	 */
	private void showIntermission() {
		if (menuView == null) {
			menuView = new MenuView(context, handler);
		}
		menuView.refresh();
		showView(menuView.getView());
	}
	
	// Called whenever the level gets timed out.
	public void onLevelFailed() {
		state = S_INTERMISSION;
		disablePuzzleTouch();
		
		// Each timeout makes the next finishLevel lengthen the limit.
		++timeoutCount;
		
		showIntermission();
		SoundPlayer.play(SND_FAILED);
	}
	
	/**
	 * setState(S_READY) has no effect from S_INTERMISSION or S_READY; from any other state it
	 * returns to ready. The old bitmap and board are cleared before the request.
	 */
	private void loadNewPicture() {
		setState(S_READY);
		pictureView.setImageBitmap(null);
		
		puzzle.clearBoard();
		
		// Load a new picture.
		Point point = new Point();
		// The board size is passed so the loader returns a picture fitted to the board.
		puzzle.getBoardSize(point);
		pictureLoader.load(gameData.pictureIndex, point.x, point.y, handler);
	}
	
	/**
	 * Only S_PAUSE resumes play and the timer. The finished states just keep touch off, and
	 * S_READY, S_PLAY and S_INTERMISSION change nothing beyond resuming the board.
	 */
	public void onResume() {
		switch(state) {
		case S_FINISHED:
		case S_INTERMISSION:
		case S_RESULT:
			disablePuzzleTouch();
			break;
			
		case S_PAUSE:
			enablePuzzleTouch();
			setState(S_PLAY);
			startTimer();
			break;
		}
		
		if (null != puzzle)
			puzzle.resume();
		requestFocus();
	}
	
	public void saveProgress() {
		// setState only takes this from S_PLAY, so the save check below passes only when the game
		// was playing or already paused.
		setState(S_PAUSE);
		
		stopTimer();
		disablePuzzleTouch();
		
		if (null != puzzle) {
			puzzle.pause();
		}
		
		boolean featuredGame = gameData.entry.type == 4;
		
		if (null != puzzle							// Not null. 
			&& !loadTask.isDemo()	// Not demo mode. 
			&& !featuredGame							// Not featured. 
			&& (S_PLAY == state || S_PAUSE == state)) { // Not finished. 
			// A nonzero result is an error code, formatted into the toast text.
			int result = gameData.savePieces(puzzle.getPieces());
			if (0 != result) {
				Resources res = context.getResources();
				String msg = res.getString(R.string.msg_save_puzzle_file_failed);
				Toast.makeText(context, String.format(msg, result), Toast.LENGTH_LONG).show();
			}
			
			String filename = gameData.getSaveFileName();
			try {
				result = puzzle.saveImage(filename);
				
			} catch (IOException ex) {
				// An IOException is reported as error code 2, which gives the same toast path as
				// other failures.
				result = 2;
			}
			if (0 == result) {
				// On success the host gets message 21 with the file name in obj.
				sendMessage(21, 0, 0, filename);
			} else {
				Resources res = context.getResources();
				String msg = res.getString(R.string.msg_save_puzzle_img_failed);
				Toast.makeText(context, String.format(msg, result), Toast.LENGTH_LONG).show();				
			}
		}
	}
	
	private void startTimer() {
		// Removes any pending tick first, so repeated calls never leave two ticks running.
		stopTimer();
		handler.postDelayed(timerTask, 1000);
	}
	
	private void stopTimer() {
		handler.removeCallbacks(timerTask);
	}
	
	/**
	 * Handles every message posted to handler by the board, loaders, panels and this view. Codes
	 * 0, 1, 2 and 8 drive the load view. The others show panels or dialogs, resume play, or report
	 * the results of save, share and wallpaper actions. Unknown codes are ignored.
	 */
	private void dispatchMessage(Message msg) {
		switch (msg.what) {
		
		case -1:
			hideIfCurrent();
			showMainMenuDialog();
			break;
			
		case 0:
			showLoadState(LS_LOADING);
			break;
			
		case 1:
			showLoadState(LS_LOADED);
			puzzle.setBitmap((Bitmap)msg.obj);
			// The bitmap is set before finishLevel so the rebuilt board uses the new picture.
			finishLevel();
			break;
			
		case 2:
			showLoadState(LS_ERROR);
			break;
			
		case 4:
		case 30: {
			resultView.setButtonsEnabled(true);
			String path = (String)msg.obj;
			Resources res = context.getResources();
			String text = res.getString(R.string.msg_save_pic_success) + path;
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		}break;
		
		case 5:
		case 31:
			// Change button to normal.
			resultView.setButtonsEnabled(true);
			{
				Resources res = context.getResources();
				String text = res.getString(R.string.msg_save_pic_failed);
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
			break;
			
		case 6:
			resultView.setButtonsEnabled(true);
			Toast.makeText(context, R.string.wallpaper_success, Toast.LENGTH_SHORT).show();
			break;
			
		case 7:
			resultView.setButtonsEnabled(true);
			Toast.makeText(context, R.string.wallpaper_failed, Toast.LENGTH_SHORT).show();
			break;
			
		case 8:
			showLoadState(LS_NO_PICTURE);
			break;
			
		case 10:
			// Messages 10 and 11 assume winView was created in onFinished.
			winView.showPanel();
			break;
			
		case 11:
			winView.hidePanel();
			break;
			
		case 12:
			bottleView.setPicture((String)msg.obj);
			break;
			
		case 13:
			Toast.makeText(context, R.string.dlg_dbottle_msg_failed, Toast.LENGTH_SHORT).show();
			break;
			
		case 14:
			hideIfCurrent();
			showRestartDialog();
			break;
			
		case 15:
			resetLevel();
			break;
			
		case 16:
			// The next picture of all three panels: moves on, wrapping to 0 after the last one.
			++gameData.pictureIndex;
			if (gameData.pictureIndex >= totalCount)
				gameData.pictureIndex = 0;
			clearContent();
			loadNewPicture();
			break;
			
		case 17:
			resultView.setButtonsEnabled(false);
			loadTask.downloadPicture(puzzle.getBitmap(), handler);
			break;
			
		case 18:
			showWallpaperDialog();
			break;
			
		case 19:
			onBackPressed();
			break;
			
		case 20:
			// Forwarded to the host as code 3; message 25 likewise forwards 7.
			sendMessage(3);
			break;
			
		case 21:
			hideIfCurrent();
			// Closes the pause panel and shows the full picture; tapping the picture returns to
			// play.
			fadeInPicture();
			break;
			
		case 22:
			puzzle.restoreBoard();
			hideIfCurrent();
			enablePuzzleTouch();
			setState(S_PLAY);
			break;
			
		case 23:
			saveToGallery();
			break;
			
		case 25:
			sendMessage(7);
			break;
			
		case 26:
			// Cycles through masks 0 to 4: index 4 becomes 5 and wraps to 0.
			++gameData.maskIndex;
			if (gameData.maskIndex >= 5)
				gameData.maskIndex = 0;
			puzzle.setMask(gameData.maskIndex);
			break;
			
		case 27:
			needsRestart = true;
			showResultView(true);
			break;
			
		case 28:
			// The pause panel's tray checkbox follows the hint state that toggleHint returns.
			imageLoader.setTrayChecked(puzzle.toggleHint());
			hideIfCurrent();
			enablePuzzleTouch();
			setState(S_PLAY);
			break;
			
		case 29:
			hideIfCurrent();
    		showSettingsDialog();
			break;
			
		case 32:
			shareImage();
			break;
		}
	}
	
	/**
	 * Allowed moves: READY to PLAY; FINISHED or RESULT to READY; PAUSE to PLAY or READY; PLAY to
	 * anything. Every request from INTERMISSION is ignored. For example, asking for S_PAUSE while
	 * in S_READY leaves S_READY.
	 */
	private void setState(int state) {
		int oldState = this.state;
		
		switch(oldState) {
		case S_READY:
			if (S_PLAY == state) {
				this.state = S_PLAY;
			}
			break;
			
		case S_FINISHED:
		case S_RESULT:
			if (S_READY == state) {
				this.state = S_READY;
			}
			break;
			
		case S_PAUSE:
			if (S_PLAY == state) {
				this.state = S_PLAY;
			}
	
			if (S_READY == state) {
				this.state = S_READY;
			}
	
			break;
			
		case S_PLAY:
			this.state = state;
			break;
		}
	}
	
	/**
	 * In demo mode, leaving an unsolved, loaded puzzle asks first. Otherwise it saves, posts 80
	 * and then 1 to the host, and may offer the rate dialog: in S_RESULT, when playCount is a
	 * multiple of 10 (including 0), or after more than 10 attempts.
	 */
	private void onMenuExit() {
		if (loadTask.isDemo()
				&& S_FINISHED != state
				&& LS_LOADED == loadState) {
			showCancelDialog();
		} else {
			saveProgress();
			sendMessage(80);
			sendMessage(1, 0, 0);
			
			if (!settings.neverRate) {
				if (S_RESULT == state)
					showRateDialog();
				else if (settings.playCount % 10 == 0)
					showRateDialog();
				else if (attempts > 10)
					showRateDialog();
			}
		}
	}
	
	/**
	 * Every overload posts to the host handler, never to handler.
	 */
	private void sendMessage(int what, int arg1, int arg2, Object obj) {
		Message msg = uiHandler.obtainMessage(what, arg1, arg2, obj);
		uiHandler.sendMessage(msg);
	} 

	private void sendMessage(int what, int arg1, int arg2) {
		sendMessage(what, arg1, arg2, null);
	} 
	
	private void sendMessage(int what) {
		sendMessage(what, 0, 0, null);
	} 
	
	private void clearContent() {
		contentFlipper.removeAllViews();
		contentFlipper.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the load view and the preview before swapping in the panel, so only one overlay shows.
	 */
	private void showView(View view) {
		loadPictureView.setVisibility(View.GONE);
		pictureView.setVisibility(View.GONE);
		contentFlipper.removeAllViews();
		contentFlipper.addView(view);
		contentFlipper.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shared by the back and menu keys and board message 2; it toggles between S_PLAY and S_PAUSE
	 * and ignores other states.
	 */
	private void onBackPressed() {
		switch(state) {
		case S_PLAY:
			showPauseView();
			disablePuzzleTouch();
			setState(S_PAUSE);
			break;
			
		case S_PAUSE:
			hideIfCurrent();
			enablePuzzleTouch();
			setState(S_PLAY);
			break;
		}
	}
	
	/**
	 * Clears the flipper only when the pause panel is current, so other panels stay up.
	 */
	private void hideIfCurrent() {
		if (contentFlipper.getCurrentView() == imageLoader.getView()) {
			clearContent();
		}
	}
	
	private void showPauseView() {
		showView(imageLoader.getView());
	}
	
	/**
	 * Shows the board's current bitmap over everything with a 250 ms fade.
	 */
	private void fadeInPicture() {
		Animation animation = AnimationUtils.loadAnimation(
				context, android.R.anim.fade_in);
		animation.setDuration(250);
		pictureView.setAnimation(animation);
		pictureView.setImageBitmap(puzzle.getBitmap());
		pictureView.setVisibility(View.VISIBLE);
	}
	
	private void fadeOutPicture() {
		Animation animation = AnimationUtils.loadAnimation(
				context, android.R.anim.fade_out);
		animation.setDuration(250);
		pictureView.setAnimation(animation);
		pictureView.setVisibility(View.GONE);
	}
	
	/**
	 * Returns early when the state is unchanged and the view is already visible. LS_LOADED hides
	 * the view; LS_LOADING shows child 0; LS_ERROR and LS_NO_PICTURE show child 1, with and
	 * without the Reload button.
	 */
	private void showLoadState(int newLoadState) {
		if (newLoadState == loadState && isLoadViewShown())
			return;
		
		boolean show = true;
		int current = 1;
		loadState = newLoadState;
		
		if (LS_LOADED == newLoadState) {
			show = false;
			current = 0;
		} else if (LS_ERROR == newLoadState) {
			TextView tv = loadFlipper.findViewById(R.id.LoadErrorTips);
			tv.setText(R.string.text_load_exception);

			loadFlipper.findViewById(R.id.BtnReload).setVisibility(View.VISIBLE);
		} else if (LS_NO_PICTURE == newLoadState) {
			TextView tv = loadFlipper.findViewById(R.id.LoadErrorTips);
			tv.setText(R.string.text_no_picture);
			
			loadFlipper.findViewById(R.id.BtnReload).setVisibility(View.GONE);
		} else {
			current = 0;
		}
		
		clearContent();
		pictureView.setVisibility(View.GONE);
		loadFlipper.setDisplayedChild(current);
		if (show)
			loadPictureView.setVisibility(View.VISIBLE);
		else
			loadPictureView.setVisibility(View.GONE);
	}
	
	/**
	 * Countdown mode shows the time left: a limit of 90 with 30 elapsed gives 60000 ms, formatted
	 * as 01:00. Other modes show the time elapsed. The Time object uses UTC, so no zone offset
	 * enters the minutes.
	 */
	private String getGameTime() {
		if (0 == timeMode)
			gameTime.set((gameData.timeLimit - elapsedSeconds) * 1000);
		else
			gameTime.set(elapsedSeconds * 1000);

		return gameTime.format("%M:%S");
	}
	
	public void enablePuzzleTouch() {
		if (LS_LOADED == loadState
			&& null != puzzle)
			puzzle.setTouchEnabled(true);
	}
	
	public void disablePuzzleTouch() {
		if (null != puzzle)
			puzzle.setTouchEnabled(false);
	}
	
	/**
	 * Drops the timer and all queued messages before releasing the loader and the board.
	 */
	public void release() {
		handler.removeCallbacksAndMessages(null);
		
		if (null != pictureLoader)
			pictureLoader.release();
		reset();
	}
	
	private boolean isLoadViewShown() {
		return loadPictureView.isShown();
	}
	
	/**
	 * Builds the pause panel, the load status view with its three button listeners and a random
	 * flip animation, and the tappable preview.
	 */
	private void initLoadViews() {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		imageLoader = new ImageLoader(context, handler);
		imageLoader.init();
		
		// Initialize loadPictureView.
		loadPictureView = inflater.inflate(R.layout.load_picture, null, false);
		loadPictureView.setFocusable(false);
		loadPictureView.setClickable(true);
		
		Button btn = loadPictureView.findViewById(R.id.BtnReload);
		btn.setOnClickListener(buttonClickListener);
		btn = loadPictureView.findViewById(R.id.BtnMainMenu);
		btn.setOnClickListener(buttonClickListener);
		btn = loadPictureView.findViewById(R.id.BtnSkipLevel);
		btn.setOnClickListener(buttonClickListener);
		
		loadFlipper = loadPictureView.findViewById(R.id.LoadPictureFlipper);
		setRandomFlipAnimation(context, loadFlipper);
		
		pictureView = new ImageView(context);
		pictureView.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        pictureView.setAdjustViewBounds(true);
        // Tapping the preview fades it out and resumes play.
        pictureView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoundPlayer.play(SND_BUTTON);
				fadeOutPicture();
				enablePuzzleTouch();
				setState(S_PLAY);
			}
		});
	}
	
	private void showRestartDialog() {
		showDialog(DLG_RESTART);
	}
	
	private void showWallpaperDialog() {
		showDialog(DLG_WALLPAPER);
	}
	
	private void showRateDialog() {
		showDialog(DLG_RATEGAME);
	}
	
	private void showCancelDialog() {
		showDialog(DLG_CANCEL_PUZZLE);
	}
	
	private void showMainMenuDialog() {
		showDialog(DLG_MAINMENU);
	}
	
	/**
	 * Counts the picture preview and a current bottle panel as blocking, so touches in the
	 * finished states and the back and menu keys are ignored while they are up.
	 */
	private boolean isDialogShowing() {
		return (null != dialog && dialog.isShowing())
			|| (null != pictureView && pictureView.getVisibility() == View.VISIBLE)
			|| (null != bottleView && contentFlipper.getCurrentView() == bottleView.getView());
	}
	
	/**
	 * Passed to GameDialog.Builder.create and read back by getDialogId in the click listener.
	 */
	private static final int DLG_RESTART = 0;
	private static final int DLG_WALLPAPER = 1;
	private static final int DLG_RATEGAME = 2;
	private static final int DLG_CANCEL_PUZZLE = 3;
	private static final int DLG_MAINMENU = 4;
	private static final int DLG_SETTINGS = 5;
	
	/**
	 * Reshows the last dialog when the id matches; otherwise builds a new one and replaces the
	 * field. The rate dialog gets a don't-show negative button and option.
	 */
	private void showDialog(int dialogId) {
		if (null != dialog
			&& dialog.getDialogId() == dialogId) {
			dialog.show();
		} else {
			String title = context.getString(R.string.app_name);
			String message = "";
			int noButton = android.R.string.no;
			boolean dontShow = false;
			switch (dialogId) {
			case DLG_MAINMENU:
				message = context.getString(R.string.dlg_return_to_main_menu);
				break;
				
			case DLG_RATEGAME:
				message = context.getString(R.string.confirm_rategame);
				noButton = R.string.btn_dont_show;
				dontShow = true;
				break;
				
			case DLG_WALLPAPER:
				message = context.getString(R.string.confirm_wallpaper);
				break;
				
			case DLG_CANCEL_PUZZLE:
				message = context.getString(R.string.dlg_dbottle_cancel_msg);
				break;
				
			case DLG_RESTART:
				message = context.getString(R.string.msg_confirm_restart);
				break;
			}
			
			GameDialog.Builder builder = new GameDialog.Builder(context);
			builder.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes)
				.setDontShowOption(dontShow);
			if (0 != noButton)
				builder.setNegativeButton(noButton);
			builder.setOnClickListener(dialogClickListener);
			dialog = builder.create(dialogId);
	        dialog.show();
		}
	}
	
	/**
	 * Routes each button press by the dialog's id. Positive runs the action; negative mostly
	 * returns to play.
	 */
	private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dlgI, int btnId) {
			GameDialog thisDialog = (GameDialog)dlgI;
			SoundPlayer.play(SND_BUTTON);
			
			if (btnId == DLG_BUTTON_POSITIVE) {
				switch (thisDialog.getDialogId()) {
				case DLG_RESTART:
					clearContent();
					resetLevel();
					break;
					
				case DLG_WALLPAPER:
					// The result buttons stay off until message 6 or 7 turns them back on.
					resultView.setButtonsEnabled(false);
					loadTask.setWallpaper(puzzle.getBitmap(), handler);
					break;
					
				case DLG_RATEGAME:
					sendMessage(7);
					break;
					
				case DLG_CANCEL_PUZZLE:
					// Saves and leaves without going through onMenuExit, so no rate dialog
					// follows.
					saveProgress();
					sendMessage(1, 0, 0);
					break;
				
				case DLG_MAINMENU:
					onMenuExit();
					break;
				}
			} else if (btnId == DLG_BUTTON_NEGATIVE) {
				switch (thisDialog.getDialogId()) {
				case DLG_RATEGAME:
					// Never show again.
					settings.setNeverRate(true);
					break;
					
				// Declining the main menu returns to the intermission panel, or to play if paused.
				case DLG_MAINMENU:
					// If currently showing intermission, show it again.
					if (S_INTERMISSION == state) {
						showIntermission();
					} 
					// If paused, return to playing state.
					else if (S_PAUSE == state) {
						enablePuzzleTouch();
						setState(S_PLAY);
					}
					break;
					
				case DLG_RESTART:
				case DLG_CANCEL_PUZZLE:
					enablePuzzleTouch();
					setState(S_PLAY);
					break;
				}
			}
		}
	};
	
	private boolean isViewShowing(View view) {
		return contentFlipper.getVisibility() == View.VISIBLE
				&& contentFlipper.getCurrentView() == view;
	}
	
	/**
	 * Consumes every event. FINISHED toggles the result panel on touch down and up; RESULT first
	 * shows the win panel once, then toggles the panel only when needsRestart is set. Styles 6 and
	 * 1 keep receiving touches in both states, PLAY forwards all touches to the board, and PAUSE
	 * resumes on touch up.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		int action = event.getAction();

		switch (state) {
		case S_FINISHED:
			if (!isDialogShowing()) {
				if (MotionEvent.ACTION_DOWN == action) {
					hideResultView();
				} else if (MotionEvent.ACTION_UP == action) {
					showResultView(false);
				}
				
				if ((gameData.style == 6 || gameData.style == 1)
						&& null != puzzle) {
					puzzle.handleTouch(event, action, x, y);
				}
			}
			break;
			
		case S_RESULT:
			if (!isDialogShowing()) {
				if (MotionEvent.ACTION_DOWN == action) {
					if (needsRestart)
						hideResultView();
				} else if (MotionEvent.ACTION_UP == action) {
					if (resumePending) {
						showWinView();
						resumePending = false;
					} else if (needsRestart)
						showResultView(true);
				}
				
				if ((gameData.style == 6 || gameData.style == 1)
						&& null != puzzle) {
					puzzle.handleTouch(event, action, x, y);
				}
			}
			break;
			
		case S_PLAY:
			if (null != puzzle)
				puzzle.handleTouch(event, action, x, y);
			break;
			
		case S_PAUSE:
			if (MotionEvent.ACTION_UP == action && !isDialogShowing()) {
				hideIfCurrent();
				enablePuzzleTouch();
				setState(S_PLAY);
			}
			break;
		}
		
		return true;
	}
	
	/**
	 * Back and menu keys both toggle pause unless a blocking overlay is up. Returning false for
	 * other keys lets them propagate.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
			if (!isDialogShowing()) {
				onBackPressed();
			}
			break;
			
        default:
        	handled = false;
        	break;
        }
        return handled;
	}
	
	/**
	 * A coin flip picks either the fade pair or the slide pair for the flipper's transitions.
	 */
	public static void setRandomFlipAnimation(Context context, ViewFlipper vf) {
		boolean left = new Random().nextBoolean();
		if (left) {
			vf.setInAnimation(AnimationUtils.loadAnimation(
					context, android.R.anim.fade_in));        
			vf.setOutAnimation(AnimationUtils.loadAnimation(
					context, android.R.anim.fade_out));
		} else {
			vf.setInAnimation(AnimationUtils.loadAnimation(
					context, android.R.anim.slide_in_left));        
			vf.setOutAnimation(AnimationUtils.loadAnimation(
					context, android.R.anim.slide_out_right));		
		}
	}
	
	/**
	 * Called by startGame and release. It stops the timer, hides the overlays, and detaches and
	 * destroys the board. From S_INTERMISSION the state request has no effect.
	 */
	public void reset() {
		setState(S_READY);
		stopTimer();
		pictureView.setImageBitmap(null);
		pictureView.setVisibility(View.GONE);
		clearContent();
		
		if (null != puzzle) {
			removeView(puzzle);
			puzzle.destroy();
			puzzle = null;
		}
	}
	
	/**
	 * Inflates a new view each time and assigns the dialog field with id DLG_SETTINGS, so the next
	 * showDialog builds a new dialog. A traySizeMode outside 0 to 2 is reset to 0 before
	 * selection; for example, 3 becomes 0.
	 */
	private void showSettingsDialog() {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final View settingsView = inflater.inflate(R.layout.jigsaw_settings, null);
		
		CheckBox cb = settingsView.findViewById(R.id.cb_pieces_tray);
		cb.setChecked(settings.piecesTray);
		
		Spinner spinner = settingsView.findViewById(R.id.sp_tray_size_modes);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				context, R.array.tray_size_modes, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		if (settings.traySizeMode < 0
				|| settings.traySizeMode > 2)
			settings.traySizeMode = 0;
		spinner.setSelection(settings.traySizeMode);
		
		cb = settingsView.findViewById(R.id.cb_piece_sort);
		cb.setChecked(settings.pieceSort);
		
		cb = settingsView.findViewById(R.id.cb_piece_shadow);
		cb.setChecked(settings.pieceShadow);
		
		cb = settingsView.findViewById(R.id.cb_piece_scale);
		cb.setChecked(settings.pieceScale);
		// The checkbox is hidden but still read and stored on confirm.
		cb.setVisibility(View.GONE);
		
		GameDialog.Builder builder = new GameDialog.Builder(context);
		builder.setTitle(context.getString(R.string.settings));
		DialogInterface.OnClickListener settingsClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DLG_BUTTON_POSITIVE) {
					// Store settings.
					CheckBox cb = settingsView.findViewById(R.id.cb_pieces_tray);
					settings.setPiecesTray(cb.isChecked());
					
					cb = settingsView.findViewById(R.id.cb_piece_shadow);
					settings.setPieceShadow(cb.isChecked());
					
					cb = settingsView.findViewById(R.id.cb_piece_sort);
					settings.setPieceSort(cb.isChecked());
					
					cb = settingsView.findViewById(R.id.cb_piece_scale);
					settings.setPieceScale(cb.isChecked());
					
					Spinner spinner = settingsView.findViewById(R.id.sp_tray_size_modes);
					int newMode = spinner.getSelectedItemPosition();
					// The board gets a new tray size only when the mode actually changed, but it
					// is redrawn on every confirm.
					if (settings.traySizeMode != newMode) {
						settings.setTraySizeMode(newMode);
						puzzle.setTraySizeMode(newMode);
					}
					
					// Redraw the puzzle board.
					puzzle.redraw();
				}
				
				// Either button returns to play.
				SoundPlayer.play(SND_BUTTON);
				enablePuzzleTouch();
				setState(S_PLAY);
			}
		};
		
		builder.setPositiveButton(android.R.string.yes);
		builder.setNegativeButton(android.R.string.cancel);
		builder.setOnClickListener(settingsClickListener);
		builder.setView(settingsView);
		dialog = builder.create(DLG_SETTINGS);
		dialog.show();
	}
	
	private void saveToGallery() {
		// The result buttons stay disabled until a message handled in dispatchMessage turns them
		// back on.
		resultView.setButtonsEnabled(false);
		
		Bitmap bitmap = puzzle.getPuzzleBitmap();
		loadTask.saveToGallery(bitmap, handler);
		
		if (null != bitmap)
			bitmap.recycle();
	}
	
	/**
	 * Does nothing when the board gives no bitmap. Otherwise it writes a quality-90 JPEG temp
	 * file, exposes it through FileProvider with the package-name authority, and opens a chooser
	 * with a read grant and a store link as text. An IOException is printed and nothing is shared.
	 */
	private void shareImage() {
		Bitmap bitmap = puzzle.getPuzzleBitmap();
		if (bitmap != null) {
			try {
				File file = File.createTempFile("share", ".jpg");
				FileOutputStream fout = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
				fout.flush();
				fout.close();

				bitmap.recycle();
				
				// Share the image.
				Uri uri = FileProvider.getUriForFile(context, Dimens.packageName + ".provider", file);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				String share = context.getString(R.string.app_name) + "\n"
						       + "https://market.android.com/details?id=" + Dimens.packageName;
				intent.putExtra(Intent.EXTRA_TEXT, share);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(Intent.createChooser(
						intent, context.getString(R.string.share_with)));
			} catch (IOException eIO) {
				eIO.printStackTrace();
			}
		}
	}
}
