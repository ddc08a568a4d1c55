package com.melmetro.android.game.yopuzzle;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzleKidsShuffle.R;

/**
 * The game's dialog (res/layout/game_dialog.xml): a title, a message or a custom view, and up to
 * two buttons. The positive button calls the listener with 2, the negative with 3; each then
 * dismisses the dialog.
 */
public class GameDialog extends Dialog {
	private static final int BUTTON_POSITIVE = 2;
	private static final int BUTTON_NEGATIVE = 3;
	
	private final int dialogId;
	private final DialogInterface.OnClickListener listener;
	
	private GameDialog(Builder builder, int dialogId) {
		super(builder.context);
		this.dialogId = dialogId;
		this.listener = builder.listener;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.game_dialog);
		// With the option set only a button closes the dialog.
		setCancelable(!builder.dontShow);
		
		setText(R.id.dlg_title, builder.title);
		setText(R.id.dlg_message, builder.message);
		
		FrameLayout content = findViewById(R.id.dlg_content);
		if (null != builder.view) {
			if (builder.view.getParent() instanceof ViewGroup)
				((ViewGroup)builder.view.getParent()).removeView(builder.view);
			content.addView(builder.view);
		} else {
			content.setVisibility(View.GONE);
		}
		
		setButton(R.id.dlg_positive, builder.positive, BUTTON_POSITIVE);
		setButton(R.id.dlg_negative, builder.negative, BUTTON_NEGATIVE);
	}
	
	public int getDialogId() {
		return dialogId;
	}
	
	// Shows the text, or hides the view when there is none.
	private void setText(int viewId, String text) {
		TextView tv = findViewById(viewId);
		if (null == text || text.length() == 0)
			tv.setVisibility(View.GONE);
		else
			tv.setText(text);
	}
	
	// Labels the button, or hides it when textRes is 0.
	private void setButton(int viewId, int textRes, final int which) {
		Button btn = findViewById(viewId);
		if (0 == textRes) {
			btn.setVisibility(View.GONE);
			return;
		}
		btn.setText(textRes);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener)
					listener.onClick(GameDialog.this, which);
				dismiss();
			}
		});
	}
	
	public static class Builder {
		private final Context context;
		private String title;
		private String message;
		private int positive;
		private int negative;
		private boolean dontShow;
		private DialogInterface.OnClickListener listener;
		private View view;
		
		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}
		
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}
		
		public Builder setPositiveButton(int textRes) {
			positive = textRes;
			return this;
		}
		
		public Builder setNegativeButton(int textRes) {
			negative = textRes;
			return this;
		}
		
		/**
		 * When true, Back and a touch outside do not close the dialog: the player answers with a
		 * button.
		 */
		public Builder setDontShowOption(boolean dontShow) {
			this.dontShow = dontShow;
			return this;
		}
		
		public Builder setOnClickListener(DialogInterface.OnClickListener listener) {
			this.listener = listener;
			return this;
		}
		
		// A custom content view, e.g. the settings layout.
		public Builder setView(View view) {
			this.view = view;
			return this;
		}
		
		public GameDialog create(int id) {
			return new GameDialog(this, id);
		}
	}
}
