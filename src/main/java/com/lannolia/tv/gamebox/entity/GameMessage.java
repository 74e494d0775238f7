/*
 * Read-only game details: name, id, package and link. With no setters or constructor, the private
 * fields can only be filled from outside by reflection.
 */
package com.lannolia.tv.gamebox.entity;

/**
 * h5端传过来的游戏信息
 */
public class GameMessage {

	private String gameName;

	private String gameId;

	private String packageName;

	private String link;

	public String getGameName() {
		return gameName;
	}

	public String getGameId() {
		return gameId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getLink() {
		return link;
	}
}
