package com.melmetro.android.game.yopuzzle.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.melmetro.android.game.yopuzzle.SoundPlayer;
import com.melmetro.android.game.yopuzzleKidsShuffle.R;

/**
 * The bottle panel of demo mode: a bottle floats in while the next picture loads, then its
 * thumbnail appears and the open button plays it. Its main-menu button is the way out after the
 * last picture.
 */
public class BottleView {
	private static final int SND_BUTTON = 2;
	private static final int THUMB_DP = 112; // Thumbnail size, the frame's inner size.
	
	private Handler handler;
	private View view;
	private View bottle;
	private ImageView thumbView;
	private View openButton;
	private int thumbSize;
	
	public BottleView(Context context, Handler handler) {
		this.handler = handler;
		thumbSize = (int)(THUMB_DP * context.getResources().getDisplayMetrics().density);
		
		view = LayoutInflater.from(context).inflate(R.layout.panel_bottle, null, false);
		bottle = view.findViewById(R.id.panel_bottle_shape);
		thumbView = view.findViewById(R.id.panel_bottle_thumb);
		openButton = view.findViewById(R.id.panel_bottle_open);
		
		openButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundPlayer.play(SND_BUTTON);
				openButton.setEnabled(false);
				handler.sendEmptyMessage(16);
			}
		});
		ImageLoader.bind(view.findViewById(R.id.panel_bottle_menu), handler, -1);
	}
	
	// Floats the bottle in from the left; the thumbnail is cleared until setPicture.
	public void start() {
		thumbView.setImageBitmap(null);
		openButton.setEnabled(false);
		
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1.5F, Animation.RELATIVE_TO_SELF, 0F,
				Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F);
		animation.setDuration(1000);
		animation.setInterpolator(new DecelerateInterpolator());
		bottle.startAnimation(animation);
	}
	
	/**
	 * Shows a small copy of the next picture, decoded with a power of two sample size so it fits
	 * thumbSize, and enables the open button.
	 */
	public void setPicture(String path) {
		Bitmap thumb = null;
		if (null != path) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			
			int sample = 1;
			while (opts.outWidth / sample > thumbSize || opts.outHeight / sample > thumbSize)
				sample *= 2;
			
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sample;
			thumb = BitmapFactory.decodeFile(path, opts);
		}
		thumbView.setImageBitmap(thumb);
		openButton.setEnabled(true);
	}
	
	public View getView() {
		return view;
	}
}
