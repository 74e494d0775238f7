/*
 * Holds the game hall page address that GameHallAct formats and loads.
 */
package com.lannolia.tv.gamebox.app;

public class Contants {

	public static final String TAG = Contants.class.getSimpleName();

	public static final String URL =
		"https://static.gamehall.example/static/TV/publish/index.html";
}
