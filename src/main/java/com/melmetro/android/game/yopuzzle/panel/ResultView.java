package com.melmetro.android.game.yopuzzle.panel;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzle.Settings;
import com.melmetro.android.game.yopuzzleKidsShuffle.R;

/**
 * The result panel of a solved puzzle: piece count, score, and the buttons to play on, save,
 * share or rate.
 */
public class ResultView {
	
	// Buttons disabled while a save runs.
	private static final int[] SAVE_BUTTONS = {
		R.id.panel_result_gallery, R.id.panel_result_download,
		R.id.panel_result_wallpaper, R.id.panel_result_share
	};
	
	private Context context;
	private Handler handler;
	private Settings settings;
	private View view;
	private TextView piecesText;
	private TextView scoreText;
	
	public ResultView(Context context, Handler handler, Settings settings) {
		this.context = context;
		this.handler = handler;
		this.settings = settings;
		
		view = LayoutInflater.from(context).inflate(R.layout.panel_result, null, false);
		piecesText = view.findViewById(R.id.panel_result_pieces);
		scoreText = view.findViewById(R.id.panel_result_score);
		
		bind(R.id.panel_result_replay, 15);
		bind(R.id.panel_result_next, 16);
		bind(R.id.panel_result_gallery, 23);
		bind(R.id.panel_result_download, 17);
		bind(R.id.panel_result_wallpaper, 18);
		bind(R.id.panel_result_share, 32);
		bind(R.id.panel_result_rate, 25);
		bind(R.id.panel_result_menu, -1);
	}
	
	/**
	 * openBoard is true on the challenge path, which calculates no score: the score line is hidden.
	 * Style changes nothing shown.
	 */
	public void setup(int style, boolean openBoard, int pieceCount, int score) {
		piecesText.setText(context.getString(R.string.panel_result_pieces, pieceCount));
		scoreText.setText(context.getString(R.string.panel_result_score, score));
		scoreText.setVisibility(openBoard ? View.GONE : View.VISIBLE);
		
		view.findViewById(R.id.panel_result_rate).setVisibility(
				settings.neverRate ? View.GONE : View.VISIBLE);
	}
	
	public View getView() {
		return view;
	}
	
	public void setButtonsEnabled(boolean enabled) {
		for (int id : SAVE_BUTTONS) {
			view.findViewById(id).setEnabled(enabled);
		}
	}
	
	private void bind(int id, int what) {
		ImageLoader.bind(view.findViewById(id), handler, what);
	}
}
