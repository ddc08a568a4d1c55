package com.melmetro.android.game.yopuzzle;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The level's settings and its results. Each entry folder has a folder in the app's files
 * (files/games/<entry path>/): stats.json (best time and moves, total score, plays and the
 * pictureIndex to resume on) and, per picture and style, the saved game <picture>_<style>.json
 * with its image <picture>_<style>.png beside it.
 */
public class GameData {
	public static class Entry {
		public String path;	// Folder of the pictures.
		public int type;
		public int count;	// Number of pictures in the folder.
	}
	
	public Entry entry = new Entry();
	public int style = 6;
	public int pictureIndex;
	public int pieceCount = 16;
	public int timeMode = 1;	// 0 = countdown from timeLimit, else the time counts up.
	public int timeLimit = 300;	// Seconds.
	public int maskIndex;
	public int score;
	public String picturePath;
	
	// Set by recordResult.
	public int lastSeconds;
	public int lastMoves;
	
	private final File filesDir;
	
	public GameData(Context context) {
		filesDir = context.getFilesDir();
	}
	
	/**
	 * Forgets the saved game of the current picture and style.
	 */
	public void reset() {
		saveFile(".json").delete();
		saveFile(".png").delete();
	}
	
	/**
	 * Records a solved picture: forgets its saved game and stores that a later start resumes on
	 * the next picture. pictureIndex itself moves on only with PuzzleView's message 16.
	 */
	public void recordResult(int seconds, int moves) {
		lastSeconds = seconds;
		lastMoves = moves;
		Settings.getInstance().countPlay();
		reset();
		
		JSONObject stats = readStats();
		try {
			stats.put("plays", stats.optInt("plays") + 1);
			stats.put("pictureIndex", entry.count > 0 ? (pictureIndex + 1) % entry.count : pictureIndex);
		} catch (JSONException e) {
		}
		writeJson(statsFile(), stats);
	}
	
	/**
	 * Keeps the best time and the fewest moves of this entry.
	 */
	public void updateStats() {
		JSONObject stats = readStats();
		try {
			if (!stats.has("bestTime") || lastSeconds < stats.optInt("bestTime"))
				stats.put("bestTime", lastSeconds);
			if (!stats.has("bestMoves") || lastMoves < stats.optInt("bestMoves"))
				stats.put("bestMoves", lastMoves);
		} catch (JSONException e) {
		}
		writeJson(statsFile(), stats);
	}
	
	public void calculateScore() {
		// score = max(10 * pieces, 100 * pieces - seconds - 2 * moves): 100 points a piece, less one
		// a second and two a move, but never below 10 points a piece.
		int pieces = Math.max(0, pieceCount);
		score = Math.max(10 * pieces, 100 * pieces - lastSeconds - 2 * lastMoves);
	}
	
	/**
	 * Adds score to the stored total. A non-null extra also gets "score" and "totalScore".
	 */
	public void applyScore(JSONObject extra) {
		JSONObject stats = readStats();
		int total = stats.optInt("totalScore") + score;
		try {
			stats.put("totalScore", total);
			if (null != extra) {
				extra.put("score", score);
				extra.put("totalScore", total);
			}
		} catch (JSONException e) {
		}
		writeJson(statsFile(), stats);
	}
	
	/**
	 * Saves the board's JSON for the current picture and style, and the pictureIndex to resume on.
	 * Returns 0, 1 when there is nothing to save or 2 when the file cannot be written.
	 */
	public int savePieces(JSONObject pieces) {
		if (null == pieces || null == picturePath)
			return 1;
		
		JSONObject saved = new JSONObject();
		JSONObject stats = readStats();
		try {
			saved.put("picturePath", picturePath);
			saved.put("style", style);
			saved.put("pieceCount", pieceCount);
			saved.put("pieces", pieces);
			stats.put("pictureIndex", pictureIndex);
		} catch (JSONException e) {
			return 2;
		}
		if (!writeJson(saveFile(".json"), saved) 
				|| !writeJson(statsFile(), stats))
			return 2;
		return 0;
	}
	
	/**
	 * The image file beside the saved pieces.
	 */
	public String getSaveFileName() {
		return saveFile(".png").getPath();
	}
	
	/**
	 * The saved board JSON of the current picture, style and piece count, or null.
	 */
	public JSONObject getSavedPieces() {
		JSONObject saved = readJson(saveFile(".json"));
		if (null == saved 
				|| null == picturePath
				|| !picturePath.equals(saved.optString("picturePath"))
				|| style != saved.optInt("style", -1)
				|| pieceCount != saved.optInt("pieceCount", -1))
			return null;
		return saved.optJSONObject("pieces");
	}
	
	/**
	 * Resumes on the stored pictureIndex of this entry, if there is one (0 when the folder has
	 * fewer pictures now). LoadTask calls it, once entry.path is set.
	 */
	void restoreIndex(int count) {
		JSONObject stats = readStats();
		if (stats.has("pictureIndex")) {
			int index = stats.optInt("pictureIndex");
			pictureIndex = (index >= 0 && index < count) ? index : 0;
		}
	}
	
	// The folder of this entry, made when missing.
	private File entryDir() {
		String name = null == entry.path ? "none" : entry.path.replaceAll("[^A-Za-z0-9._-]", "_");
		File dir = new File(new File(filesDir, "games"), name);
		dir.mkdirs();
		return dir;
	}
	
	private File statsFile() {
		return new File(entryDir(), "stats.json");
	}
	
	// <picture file name>_<style><ext> in the entry's folder.
	private File saveFile(String ext) {
		String name = null == picturePath ? "none" : new File(picturePath).getName();
		return new File(entryDir(), name + "_" + style + ext);
	}
	
	private JSONObject readStats() {
		JSONObject stats = readJson(statsFile());
		return null == stats ? new JSONObject() : stats;
	}
	
	private static JSONObject readJson(File file) {
		if (!file.isFile())
			return null;
		try {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0)
					bytes.write(buf, 0, n);
				return new JSONObject(bytes.toString("UTF-8"));
			} finally {
				in.close();
			}
		} catch (IOException | JSONException e) {
			return null;
		}
	}
	
	private static boolean writeJson(File file, JSONObject json) {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
