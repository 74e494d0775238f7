/*
 * Mutable record that ties a game id to its download link, the local file path and the
 * downloader's numeric task id. Fields start as null or zero until the setters are called.
 */
package com.lannolia.tv.gamebox.entity;

/**
 * 下载的游戏信息
 */
public class DownloadInfo {

	private String filePath;

	private String gameId;

	private String link;

	private int downloadId;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setDownloadId(int downloadId) {
		this.downloadId = downloadId;
	}
}
