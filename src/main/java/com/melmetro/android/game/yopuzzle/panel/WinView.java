package com.melmetro.android.game.yopuzzle.panel;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzle.LoadTask;
import com.melmetro.android.game.yopuzzle.SoundPlayer;
import com.melmetro.android.game.yopuzzleKidsShuffle.R;

import java.util.Locale;

/**
 * The win panel of challenge mode: a title that grows in, then (on message 10) the inner panel
 * with the time and moves of the result. Continue opens the result panel.
 */
public class WinView {
	private static final int SND_BUTTON = 2;
	
	private Context context;
	private Handler handler;
	private LoadTask loadTask;
	private View view;
	private View panel;
	
	public WinView(Context context, Handler handler, LoadTask loadTask) {
		this.context = context;
		this.handler = handler;
		this.loadTask = loadTask;
		
		view = LayoutInflater.from(context).inflate(R.layout.panel_win, null, false);
		panel = view.findViewById(R.id.panel_win_panel);
		
		view.findViewById(R.id.panel_win_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundPlayer.play(SND_BUTTON);
				hidePanel();
				handler.sendEmptyMessage(27);
			}
		});
	}
	
	/**
	 * Fills the texts from the recorded result, plays the entrance and asks PuzzleView (message
	 * 10) to show the inner panel once it is over. The special line is shown only when special.
	 */
	public void start(boolean special) {
		int seconds = loadTask.gameData.lastSeconds;
		String time = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
		
		TextView tv = view.findViewById(R.id.panel_win_time);
		tv.setText(context.getString(R.string.panel_win_time, time));
		tv = view.findViewById(R.id.panel_win_moves);
		tv.setText(context.getString(R.string.panel_win_moves, loadTask.gameData.lastMoves));
		view.findViewById(R.id.panel_win_special).setVisibility(special ? View.VISIBLE : View.GONE);
		
		hidePanel();
		
		// Grows from half size around its centre; starts on the first frame it is drawn.
		Animation animation = new ScaleAnimation(0.5F, 1F, 0.5F, 1F,
				Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		animation.setDuration(300);
		view.startAnimation(animation);
		
		handler.sendEmptyMessageDelayed(10, 400);
	}
	
	public void showPanel() {
		panel.setVisibility(View.VISIBLE);
	}
	
	// Invisible rather than gone, so the panel keeps its size.
	public void hidePanel() {
		panel.setVisibility(View.INVISIBLE);
	}
	
	public View getView() {
		return view;
	}
}
