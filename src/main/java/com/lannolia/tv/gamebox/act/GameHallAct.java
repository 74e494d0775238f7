/*
 * Hosts the game hall web page in a WebView and gives it a JavaScript bridge named androidNative,
 * through which the page checks whether games are installed, launches them, downloads their APKs,
 * hides the loading cover and closes the app. onCreate binds the views, records the load start
 * time, enables JavaScript and loads the formatted URL. gameboxLoadingFinish measures from that
 * start time so the cover stays up at least LOADING_TIME. Download callbacks look up the game id
 * in downloadInfos by file path and report back to the page through javascript: URLs. The back key
 * is passed to the page instead of being handled natively.
 */
package com.lannolia.tv.gamebox.act;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.lannolia.tv.gamebox.R;
import com.lannolia.tv.gamebox.app.BaseActivity;
import com.lannolia.tv.gamebox.app.Contants;
import com.lannolia.tv.gamebox.entity.DownloadInfo;
import com.lannolia.tv.gamebox.entity.GameMessage;
import com.lannolia.tv.gamebox.utils.MetaDataUtils;
import com.lannolia.tv.gamebox.utils.NetworkUtils;
import com.lannolia.tv.gamebox.utils.PackageUtils;
import com.lannolia.tv.gamebox.utils.UrlUtils;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 游戏大厅
 */
public class GameHallAct extends BaseActivity {

	public static final String TAG = GameHallAct.class.getSimpleName();

	/**
	 * Filled by ButterKnife.bind in onCreate, so this and rlLoadingHall are null until that call
	 * has run.
	 */
	@Bind(R.id.wv_game_hall)
	WebView wvGameHall;

	@Bind(R.id.rl_loading_hall)
	RelativeLayout rlLoadingHall;

	/**
	 * Created on the activity's thread; bridge methods post view changes here because JavaScript
	 * interface calls arrive on a different thread.
	 */
	private Handler myHandler = new Handler();

	/**
	 * Set in initView just before the page starts loading; stays 0 until then.
	 */
	private long startLoadingTime = 0;

	/**
	 * Minimum time in milliseconds that the loading cover stays visible, counted from
	 * startLoadingTime.
	 */
	public static final long LOADING_TIME = 3500;

	/**
	 * 用于保存所有的下载的游戏信息，用于返回给h5端
	 */
	private CopyOnWriteArrayList<DownloadInfo> downloadInfos = new CopyOnWriteArrayList<DownloadInfo>();

	/**
	 * The window's content view, looked up in initView and redrawn after the loading cover is
	 * hidden.
	 */
	private ViewGroup rootView;

	/**
	 * Each annotated method can be called from page script as androidNative.name; methods that
	 * take a param expect a JSON string shaped like GameMessage.
	 */
	public class JsOperation {

		/**
		 * 检查游戏状态
		 */
		@JavascriptInterface
		public boolean checkoutGameStatus(String param) {
			Logger.d("checoutGameStatus --> " + param);
			Gson gson = new Gson();
			GameMessage gameMsg = gson.fromJson(param, GameMessage.class);
			return PackageUtils.whetherApkInstall(
					GameHallAct.this.mContext, gameMsg.getPackageName());
		}

		/**
		 * 启动游戏界面
		 */
		@JavascriptInterface
		public boolean openGame(String param) {
			Logger.d("openGame --> " + param);
			Gson gson = new Gson();
			GameMessage gameMsg = gson.fromJson(param, GameMessage.class);
			// Game fields copied into the analytics event before the launch is attempted, so the
			// event is sent whether or not the launch succeeds.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("gameName", gameMsg.getGameName());
			map.put("gameId", gameMsg.getGameId());
			map.put("packageName", gameMsg.getPackageName());
			map.put("link", gameMsg.getLink());
			MobclickAgent
					.onEvent(GameHallAct.this.mContext, "openGameAnalyze", map);
			return PackageUtils.openApp(GameHallAct.this.mContext,
					gameMsg.getPackageName());
		}

		@JavascriptInterface
		public String getChannelName() {
			String channel = MetaDataUtils.getMetaData(
					GameHallAct.this.getApplicationContext(), "UMENG_CHANNEL");
			Logger.d("channel name --> " + channel);
			return channel;
		}

		/**
		 * 加载完成后回调的方法，调用该方法后隐藏启动界面
		 */
		@JavascriptInterface
		public void gameboxLoadingFinish() {
			Logger.d("gameboxLoadFinish --> ");
			// The delay tops the cover's time up to LOADING_TIME: if the call comes 1200 ms after
			// the start, hiding is delayed by 3500 - 1200 = 2300 ms; after 4000 ms it is posted
			// with no delay.
			if (System.currentTimeMillis() - startLoadingTime < LOADING_TIME) {
				myHandler.postDelayed(new Runnable() {
					public void run() {
						rlLoadingHall.setVisibility(View.GONE);
						rootView.invalidate();
					}
				}, LOADING_TIME
						- (System.currentTimeMillis() - startLoadingTime));
			} else {
				// Still posted rather than run here, because this method runs on the bridge
				// thread, not the UI thread.
				myHandler.post(new Runnable() {
					public void run() {
						rlLoadingHall.setVisibility(View.GONE);
						rootView.invalidate();
					}
				});
			}
		}

		/**
		 * 下载游戏
		 */
		@JavascriptInterface
		public void downloadGame(String param) {
			Logger.d("downloadGame --> " + param);
			Gson gson = new Gson();
			GameMessage gameMsg = gson.fromJson(param, GameMessage.class);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("gameName", gameMsg.getGameName());
			map.put("gameId", gameMsg.getGameId());
			map.put("packageName", gameMsg.getPackageName());
			map.put("link", gameMsg.getLink());
			MobclickAgent.onEvent(GameHallAct.this.mContext, "downloadAnalyze",
					map);
			DownloadInfo downloadInfo = new DownloadInfo();
			// The save path is the downloader's default root plus the package name, so each
			// package has a single target file.
			String filePath = FileDownloadUtils.getDefaultSaveRootPath()
					+ File.separator + gameMsg.getPackageName();
			downloadInfo.setFilePath(filePath);
			downloadInfo.setGameId(gameMsg.getGameId());
			downloadInfo.setLink(gameMsg.getLink());
			// result is set when an entry with this game id already exists; in that case the new
			// downloadInfo is not stored, and its download id is never put in the list.
			boolean result = false;
			// 用于保存所有的下载信息，用于返回给h5端进度
			for (DownloadInfo info : downloadInfos) {
				if (info.getGameId().equals(gameMsg.getGameId())) {
					result = true;
				}
			}
			if (!result) {
				downloadInfos.add(downloadInfo);
			}
			// start() returns the download id. setCallbackProgressTimes(100) limits progress
			// callbacks to about 100 per download, which bounds how often the page is updated.
			final int downloadId = FileDownloader
					.getImpl()
					.create(downloadInfo.getLink())
					.setPath(downloadInfo.getFilePath())
					.setCallbackProgressTimes(100)
					.setListener(new FileDownloadListener() {

						@Override
						protected void pending(BaseDownloadTask task,
								int soFarBytes, int totalBytes) {
							Logger.d("FileDownload --> pending");
							Logger.d("FileDownload --> pending --> filePath -->"
									+ task.getPath());
							// Each callback finds the game by matching the task path against the
							// stored file paths; the last match wins, and with no match the page
							// is not told.
							String gameId = null;
							for (DownloadInfo downloadInfo : downloadInfos) {
								if (downloadInfo.getFilePath().equals(
										task.getPath())) {
									gameId = downloadInfo.getGameId();
								}
							}
							if (gameId != null) {
								wvGameHall.loadUrl("javascript:apkDownloadStart(\""
										+ gameId + "\")");
							}
						}

						@Override
						protected void blockComplete(BaseDownloadTask task) {
							Logger.d("FileDownload --> blockComplete");
						}

						@Override
						protected void error(BaseDownloadTask task,
								Throwable throwable) {
							Logger.d("FileDownload --> error");
							Logger.d("FileDownload --> error --> filePath -->"
									+ task.getPath());
							Logger.d("FileDownload --> error --> Throwable -->"
									+ throwable.toString());
							HashMap<String, String> errorMap = new HashMap<String, String>();
							errorMap.put("downloadResult", "error");
							MobclickAgent.onEvent(GameHallAct.this.mContext,
									"downloadAnalyze", errorMap);
							String gameId = null;
							for (DownloadInfo downloadInfo : downloadInfos) {
								if (downloadInfo.getFilePath().equals(
										task.getPath())) {
									gameId = downloadInfo.getGameId();
								}
							}
							if (gameId != null) {
								Toast.makeText(GameHallAct.this.mContext,
										" 游戏下载失败！", Toast.LENGTH_SHORT).show();
								wvGameHall
										.loadUrl("javascript:apkDownloadFail(\""
												+ gameId + "\")");
							}
						}

						@Override
						protected void progress(BaseDownloadTask task,
								int soFarBytes, int totalBytes) {
							Logger.d("FileDownload --> progress");
							Logger.d("FileDownload --> progress --> filePath -->"
									+ task.getPath());
							Logger.d("FileDownload --> progress --> soFarBytes --> "
									+ soFarBytes
									+ "  toalBytes --> "
									+ totalBytes);
							String gameId = null;
							for (DownloadInfo downloadInfo : downloadInfos) {
								if (downloadInfo.getFilePath().equals(
										task.getPath())) {
									gameId = downloadInfo.getGameId();
								}
							}
							// totalBytes > 0 avoids dividing by zero when the size is unknown.
							// Multiplying by 100L does the math in long, so large files cannot
							// overflow int. Example: 2,500,000 of 10,000,000 bytes gives 25.
							if (gameId != null && totalBytes > 0) {
								wvGameHall
										.loadUrl("javascript:apkDownloadBackground(\""
												+ gameId
												+ "\","
												+ soFarBytes
												* 100L
												/ totalBytes + ")");
							}
						}

						@Override
						protected void paused(BaseDownloadTask task,
								int soFarBytes, int totalBytes) {
							Logger.d("FileDownload --> paused");
						}

						@Override
						protected void completed(BaseDownloadTask task) {
							Logger.d("FileDownload --> completed");
							Logger.d("FileDownload --> completed --> filePath -->"
									+ task.getPath());
							String gameId = null;
							for (DownloadInfo downloadInfo : downloadInfos) {
								if (downloadInfo.getFilePath().equals(
										task.getPath())) {
									gameId = downloadInfo.getGameId();
								}
							}
							// The page is notified first, then installation of the downloaded file
							// is started, and only matched downloads are counted as complete in
							// analytics.
							if (gameId != null) {
								Toast.makeText(GameHallAct.this.mContext,
										" 游戏下载完成！", Toast.LENGTH_SHORT).show();
								wvGameHall
										.loadUrl("javascript:apkDownloadFinish(\""
												+ gameId + "\")");
								// 安装游戏
								PackageUtils.installNormal(
										GameHallAct.this.mContext,
										task.getPath());
								HashMap<String, String> completeMap = new HashMap<String, String>();
								completeMap.put("downloadResult", "complete");
								MobclickAgent.onEvent(GameHallAct.this.mContext,
										"downloadAnalyze", completeMap);
							}
						}

						@Override
						protected void warn(BaseDownloadTask task) {
							Logger.d("FileDownload --> warn");
						}
					}).start();
			// Set after the task has started. It reaches downloadInfos only if this object was
			// added above.
			downloadInfo.setDownloadId(downloadId);
		}

		/**
		 * 打印h5的相关信息
		 */
		@JavascriptInterface
		public void loggerMsg(String param) {
			Logger.d("loggerMsg --> " + param);
		}

		/**
		 * 退出app
		 */
		@JavascriptInterface
		public void exitApp() {
			// mContext has a finish() method, so it is an activity; finishing it closes the hall.
			GameHallAct.this.mContext.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("onCreate --> ");
		setContentView(R.layout.game_hall_layout);
		// Analytics encryption is switched on before any bridge call can send events.
		AnalyticsConfig.enableEncrypt(true);
		// Must follow setContentView so the bound ids exist, and must precede initView, which uses
		// the bound views.
		ButterKnife.bind(this);
		initView();
	}

	private void initView() {
		rootView = this.getWindow().getDecorView()
				.findViewById(android.R.id.content);
		// Recorded before the page load starts, so the minimum cover time includes the page load.
		startLoadingTime = System.currentTimeMillis();
		doWebViewSetting();
		// If formatUrl returns null, nothing is loaded and the loading cover is never hidden,
		// because only the page calls gameboxLoadingFinish.
		if (UrlUtils.formatUrl(Contants.URL) != null) {
			wvGameHall.loadUrl(UrlUtils.formatUrl(Contants.URL));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d("onResume --> ");
		// Checked on every resume, so returning from network settings with a working connection
		// dismisses the dialog.
		if (!NetworkUtils.isAvailable(mContext)) {
			openNetworkDialog(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 跳转到网络设置界面进行网络设置
					NetworkUtils.settingNetwork(GameHallAct.this.mContext);
				}
			});
		} else {
			dismissNetworkDialog();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.d("onPause --> ");
	}

	/**
	 * 设置webview的属性
	 */
	private void doWebViewSetting() {
		// 打开javascript支持
		wvGameHall.getSettings().setJavaScriptEnabled(true);
		// 设置js的接口，js采用androidNative动态调用java代码
		wvGameHall.addJavascriptInterface(new JsOperation(), "androidNative");
	}

	/**
	 * 用于拦截遥控器的返回事件，将返回事件传递给js进行拦截处理。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and passed to the page as controlKeyEvent(keyCode), so the page decides
		// whether to go back or call exitApp. Other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			wvGameHall.loadUrl("javascript:controlKeyEvent(" + event.getKeyCode() + ")");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
