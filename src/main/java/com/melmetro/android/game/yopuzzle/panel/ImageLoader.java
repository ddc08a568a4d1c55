package com.melmetro.android.game.yopuzzle.panel;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.melmetro.android.game.yopuzzle.SoundPlayer;
import com.melmetro.android.game.yopuzzleKidsShuffle.R;

/**
 * The pause panel. Each button plays the button sound and sends its message to PuzzleView, whose
 * dispatchMessage acts on it. Mask, settings and hint are shown only for the boards that offer them.
 */
public class ImageLoader {
	private static final int SND_BUTTON = 2;
	
	private Context context;
	private Handler handler;
	private View view;
	private CheckBox hintCheck;
	
	public ImageLoader(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	public void init() {
		view = LayoutInflater.from(context).inflate(R.layout.panel_pause, null, false);
		
		bind(R.id.panel_pause_resume, 19);
		bind(R.id.panel_pause_restart, 14);
		bind(R.id.panel_pause_picture, 21);
		bind(R.id.panel_pause_undo, 22);
		bind(R.id.panel_pause_mask, 26);
		bind(R.id.panel_pause_settings, 29);
		// The box toggles itself on a click; PuzzleView then sets it to the board's real state.
		bind(R.id.panel_pause_hint, 28);
		bind(R.id.panel_pause_menu, -1);
		
		hintCheck = view.findViewById(R.id.panel_pause_hint);
	}
	
	public View getView() {
		return view;
	}
	
	public void setMaskOption(boolean show) {
		setShown(R.id.panel_pause_mask, show);
	}
	
	public void setSettingsOption(boolean show) {
		setShown(R.id.panel_pause_settings, show);
	}
	
	public void setTrayOption(boolean show) {
		setShown(R.id.panel_pause_hint, show);
	}
	
	// Sets the box without sending anything (only clicks send).
	public void setTrayChecked(boolean checked) {
		hintCheck.setChecked(checked);
	}
	
	private void setShown(int id, boolean show) {
		view.findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	private void bind(int id, int what) {
		bind(view.findViewById(id), handler, what);
	}
	
	// Makes a panel's button play the button sound and send its message to PuzzleView.
	static void bind(View button, final Handler handler, final int what) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundPlayer.play(SND_BUTTON);
				handler.sendEmptyMessage(what);
			}
		});
	}
}
