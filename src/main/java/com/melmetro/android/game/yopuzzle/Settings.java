/*
 * Holds the player's options as one shared instance. load replaces that instance with one read
 * from the private "settings" preferences. Each setter changes its field and writes it back
 * through store. animate is never loaded or stored, so it is true on each new instance.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The options of the settings dialog, kept in SharedPreferences. Loaded once by the start.
 */
public class Settings {
	/**
	 * This first instance has no prefs, so setters called before load change only memory.
	 */
	private static Settings instance = new Settings();

	private SharedPreferences prefs;

	public boolean piecesTray = true;
	public int traySizeMode = 1;
	public boolean pieceSort;
	public boolean pieceShadow = true;
	public boolean pieceScale;
	public boolean neverRate;
	public int playCount;
	public boolean animate = true;

	public static Settings getInstance() {
		return instance;
	}

	public static void load(Context context) {
		// A new object on each load: a reference taken from getInstance earlier keeps the old
		// values.
		instance = new Settings();
		SharedPreferences p = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		instance.prefs = p;
		instance.piecesTray = p.getBoolean("piecesTray", true);
		instance.traySizeMode = p.getInt("traySizeMode", 1);
		instance.pieceSort = p.getBoolean("pieceSort", false);
		instance.pieceShadow = p.getBoolean("pieceShadow", true);
		instance.pieceScale = p.getBoolean("pieceScale", false);
		instance.neverRate = p.getBoolean("neverRate", false);
		instance.playCount = p.getInt("playCount", 0);
	}

	/**
	 * Only Boolean and Integer values reach here; anything that is not a Boolean is cast to
	 * Integer. apply writes in the background.
	 */
	private void store(String key, Object value) {
		if (null == prefs)
			return;
		SharedPreferences.Editor e = prefs.edit();
		if (value instanceof Boolean)
			e.putBoolean(key, (Boolean) value);
		else
			e.putInt(key, (Integer) value);
		e.apply();
	}

	public void setPiecesTray(boolean value) {
		piecesTray = value;
		store("piecesTray", value);
	}

	public void setTraySizeMode(int value) {
		traySizeMode = value;
		store("traySizeMode", value);
	}

	public void setPieceSort(boolean value) {
		pieceSort = value;
		store("pieceSort", value);
	}

	public void setPieceShadow(boolean value) {
		pieceShadow = value;
		store("pieceShadow", value);
	}

	public void setPieceScale(boolean value) {
		pieceScale = value;
		store("pieceScale", value);
	}

	public void setNeverRate(boolean value) {
		neverRate = value;
		store("neverRate", value);
	}

	// Counts a solved puzzle.
	public void countPlay() {
		// Increments and persists the count; GameData.recordResult calls this once per solved
		// picture.
		++playCount;
		store("playCount", playCount);
	}
}
