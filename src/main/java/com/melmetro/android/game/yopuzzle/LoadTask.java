package com.melmetro.android.game.yopuzzle;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;

import com.melmetro.android.game.yopuzzle.loader.PictureLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * What PuzzleView.startGame plays: the game data, its pictures and the mode, plus the jobs of
 * the result panel. Each job reports to the handler with a message (obj = the file path):
 * loadNext 12 / 13, saveToGallery 30 / 31, downloadPicture 4 / 5, setWallpaper 6 / 7.
 */
public class LoadTask {
	public static final int MODE_NORMAL = 0;
	public static final int MODE_CHALLENGE = 1;
	public static final int MODE_DEMO = 2;
	
	public final GameData gameData;
	public final PictureLoader pictureLoader;
	
	private final Context context;
	private final int mode;
	
	/**
	 * Resumes gameData on the picture stored for its entry (see GameData.restoreIndex).
	 */
	public LoadTask(Context context, GameData gameData, PictureLoader pictureLoader, int mode) {
		this.context = context;
		this.gameData = gameData;
		this.pictureLoader = pictureLoader;
		this.mode = mode;
		
		gameData.restoreIndex(pictureLoader.getCount());
	}
	
	public boolean isDemo() {
		return MODE_DEMO == mode;
	}
	
	public boolean isChallenge() {
		return MODE_CHALLENGE == mode;
	}
	
	/**
	 * Looks at the picture after the current one of the folder (path, which pictureLoader lists):
	 * 12 with its path, or 13 when the current one is the last. Message 16 moves on to it.
	 */
	public void loadNext(String path, Handler handler) {
		if (gameData.pictureIndex + 1 < pictureLoader.getCount()) {
			handler.obtainMessage(12, pictureLoader.getPath(gameData.pictureIndex + 1)).sendToTarget();
		} else {
			handler.obtainMessage(13).sendToTarget();
		}
	}
	
	/**
	 * Writes the bitmap as a JPEG into the Pictures folder before returning (the caller recycles
	 * it), then sends 30 with the path or 31.
	 */
	public void saveToGallery(Bitmap bitmap, Handler handler) {
		writeImage(bitmap, Environment.DIRECTORY_PICTURES, 
				"puzzle_" + System.currentTimeMillis() + ".jpg", Bitmap.CompressFormat.JPEG, handler, 30);
	}
	
	/**
	 * Writes the picture as a PNG into the Download folder: 4 with the path, or 5.
	 */
	public void downloadPicture(Bitmap bitmap, Handler handler) {
		writeImage(bitmap, Environment.DIRECTORY_DOWNLOADS, 
				"picture_" + System.currentTimeMillis() + ".png", Bitmap.CompressFormat.PNG, handler, 4);
	}
	
	public void setWallpaper(Bitmap bitmap, Handler handler) {
		int what = 7;
		if (null != bitmap) {
			try {
				WallpaperManager.getInstance(context).setBitmap(bitmap);
				what = 6;
			} catch (IOException | RuntimeException e) {
				// Reported as failed.
			}
		}
		handler.obtainMessage(what).sendToTarget();
	}
	
	// Writes the bitmap into a public folder of the device; sends what with the path, or what + 1.
	@SuppressWarnings("deprecation")
	private static void writeImage(Bitmap bitmap, String type, String name, 
			Bitmap.CompressFormat format, Handler handler, int what) {
		File dir = Environment.getExternalStoragePublicDirectory(type);
		File file = new File(dir, name);
		boolean written = false;
		try {
			dir.mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				written = bitmap.compress(format, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException | RuntimeException e) {
			written = false;
		}
		if (!written) {
			file.delete();
			handler.obtainMessage(what + 1).sendToTarget();
		} else {
			handler.obtainMessage(what, file.getPath()).sendToTarget();
		}
	}
}
