package com.melmetro.android.game.yopuzzle.panel;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzle.SoundPlayer;
import com.melmetro.android.game.yopuzzleKidsShuffle.R;

/**
 * The time-out panel, shown when the countdown runs out: retry, next picture or main menu.
 */
public class MenuView {
	private static final int SND_BUTTON = 2;
	
	private Handler handler;
	private View view;
	private TextView titleView;
	private View retryButton;
	private View nextButton;
	
	public MenuView(Context context, Handler handler) {
		this.handler = handler;
		view = LayoutInflater.from(context).inflate(R.layout.panel_timeout, null, false);
		titleView = (TextView)view.findViewById(R.id.panel_timeout_title);
		retryButton = view.findViewById(R.id.panel_timeout_retry);
		nextButton = view.findViewById(R.id.panel_timeout_next);
		
		bind(retryButton, 15, true);
		bind(nextButton, 16, true);
		// The main menu dialog may be cancelled back to this panel, so it stays enabled.
		bind(view.findViewById(R.id.panel_timeout_menu), -1, false);
	}
	
	public View getView() {
		return view;
	}
	
	// Called each time the panel is shown: resets the text and enables the buttons again.
	public void refresh() {
		titleView.setText(R.string.panel_time_up);
		retryButton.setEnabled(true);
		nextButton.setEnabled(true);
	}
	
	/**
	 * Retry and next leave the panel, so they are disabled once pressed: a double tap does not
	 * restart or load twice.
	 */
	private void bind(View button, final int what, final boolean leaves) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (leaves) {
					retryButton.setEnabled(false);
					nextButton.setEnabled(false);
				}
				SoundPlayer.play(SND_BUTTON);
				handler.sendEmptyMessage(what);
			}
		});
	}
}
