package com.melmetro.android.game.yopuzzle.panel;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzleKidsShuffle.R;

/**
 * The time-out panel, shown when the countdown runs out: retry, next picture or main menu.
 */
public class MenuView {
	private View view;
	private TextView titleView;
	
	public MenuView(Context context, Handler handler) {
		view = LayoutInflater.from(context).inflate(R.layout.panel_timeout, null, false);
		titleView = view.findViewById(R.id.panel_timeout_title);
		
		ImageLoader.bind(view.findViewById(R.id.panel_timeout_retry), handler, 15);
		ImageLoader.bind(view.findViewById(R.id.panel_timeout_next), handler, 16);
		ImageLoader.bind(view.findViewById(R.id.panel_timeout_menu), handler, -1);
	}
	
	public View getView() {
		return view;
	}
	
	// Called each time the panel is shown.
	public void refresh() {
		titleView.setText(R.string.panel_time_up);
	}
}
