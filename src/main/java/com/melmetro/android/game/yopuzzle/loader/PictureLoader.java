package com.melmetro.android.game.yopuzzle.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.melmetro.android.game.yopuzzle.GameData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The pictures of an entry: the image files of the folder gameData.entry.path, sorted by name.
 * load() reports to the handler: 0 loading, 1 loaded (obj = the Bitmap), 2 unreadable file,
 * 8 no picture at that index.
 */
public class PictureLoader {
	private static final String[] EXTENSIONS = {".png", ".jpg", ".jpeg", ".webp", ".bmp", ".gif"};
	
	private final GameData gameData;
	private File[] files;
	
	// Only the newest load reports; release() stops all of them.
	private int request;
	private boolean released;
	
	public PictureLoader(GameData gameData) {
		this.gameData = gameData;
		
		ArrayList<File> list = new ArrayList<File>();
		File[] all = null == gameData.entry.path ? null : new File(gameData.entry.path).listFiles();
		if (null != all) {
			for (File file : all) {
				if (file.isFile() && isPicture(file.getName()))
					list.add(file);
			}
		}
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.getName().compareTo(b.getName());
			}
		});
		files = list.toArray(new File[0]);
	}
	
	private static boolean isPicture(String name) {
		name = name.toLowerCase(Locale.ROOT);
		for (String ext : EXTENSIONS) {
			if (name.endsWith(ext))
				return true;
		}
		return false;
	}
	
	public int getCount() {
		return files.length;
	}
	
	/**
	 * The picture's file path, or null when there is none at that index.
	 */
	public String getPath(int index) {
		if (index < 0 || index >= files.length)
			return null;
		return files[index].getPath();
	}
	
	/**
	 * Sends 0 at once, then decodes the picture on a background thread, fitted inside w x h.
	 */
	public void load(int index, final int w, final int h, final Handler handler) {
		final int id;
		synchronized (this) {
			id = ++request;
		}
		handler.obtainMessage(0).sendToTarget();
		
		final String path = getPath(index);
		if (null == path) {
			handler.obtainMessage(8).sendToTarget();
			return;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = decode(path, w, h);
				} catch (RuntimeException | OutOfMemoryError e) {
					// Reported as unreadable.
				}
				synchronized (PictureLoader.this) {
					if (released || id != request) {
						if (null != bitmap)
							bitmap.recycle();
					} else if (null == bitmap) {
						handler.obtainMessage(2).sendToTarget();
					} else {
						gameData.picturePath = path;
						handler.obtainMessage(1, bitmap).sendToTarget();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Stops pending loads and forgets the pictures.
	 */
	public synchronized void release() {
		released = true;
		files = new File[0];
	}
	
	// Decodes the file, subsampled when it is much bigger than w x h, and scales it to fit inside.
	private static Bitmap decode(String path, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int width = opts.outWidth;
		int height = opts.outHeight;
		if (width <= 0 || height <= 0)
			return null;
		
		float scale = 1F;
		if (w > 0 && h > 0)
			scale = Math.min((float)w / width, (float)h / height);
		
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		while (opts.inSampleSize * 2 * scale <= 1F)
			opts.inSampleSize *= 2;
		Bitmap src = BitmapFactory.decodeFile(path, opts);
		if (null == src)
			return null;
		
		int dstW = Math.max(1, Math.round(width * scale));
		int dstH = Math.max(1, Math.round(height * scale));
		if (src.getWidth() == dstW && src.getHeight() == dstH)
			return src;
		Bitmap dst = Bitmap.createScaledBitmap(src, dstW, dstH, true);
		if (dst != src)
			src.recycle();
		return dst;
	}
}
