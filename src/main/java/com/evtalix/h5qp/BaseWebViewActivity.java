/*
 * Hosts an H5 game in a WebView. onCreate reads manifest meta-data, shows a bundled loading page,
 * and then does one of two things: it starts copying the bundled release.zip, or, when the copy
 * marker already exists, it sends baseHandler message 1 to begin the update check. Later steps
 * arrive as numbered messages on baseHandler, and DownLoadQue progress and results arrive on
 * downLoadHandler; both handlers run on the main looper, which is why gameCallbacks is only read
 * and written on the main thread. The page calls in through JsBridge.callNative and is answered by
 * toSendJsCallback, which runs nativeCallback in the page.
 */
package com.evtalix.h5qp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.net.DownLoadQue;
import com.evtalix.h5qp.gtea.tools.SysTools;
import com.evtalix.h5qp.gtea.utils.ComFunc;
import com.evtalix.h5qp.plugin.ThirdParty;
import com.evtalix.h5qp.plugin.WeChat;
import com.tencent.smtt.sdk.WebView;
import com.valdanor.pap.device.oaid.IdentifierCallback;
import com.valdanor.pap.oaid.huawei.HuaweiIdentifierProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 游戏容器: copies the bundled H5 package, checks the update server, downloads files and shows the
 * game in an X5 WebView, answering the page's calls through the "NativeBridge" object.
 */
public class BaseWebViewActivity extends Activity implements EasyPermissions.PermissionCallbacks {
	/**
	 * The last activity whose onCreate ran; getInstance hands it to helpers such as SysTools.
	 */
	private static BaseWebViewActivity instance;

	/**
	 * Both paths end in '/', so relative paths are appended directly, e.g. gamePath +
	 * "index.html".
	 */
	public String gamePath;
	public String downloadPath;
	public String configFilename = "config.json";
	public String sectionFilename = "section.txt";
	public String listFilename = "filelist.tdf";
	public String verFilename = "version.txt";
	public String copyFilename = "copy.txt";
	/**
	 * Set to gamePath + copyFilename in onCreate; if that file exists, onCreate treats the bundled
	 * package as already copied.
	 */
	public String checkFile;
	/**
	 * waitingForEnterGame polls this flag before it opens the game page.
	 */
	public boolean bCopied = false;
	public boolean bDynamic;
	public boolean bLocal;
	public boolean bUpdateRes;
	/**
	 * Base URL that each lobby list path is appended to; setAppConfig replaces it.
	 */
	public String resUrl = "";
	public String updateUrl;
	public String appId;
	public String appVersion;
	public String channel;
	public String gameName = "";
	/**
	 * Opened instead of the local index.html when bLocal is false.
	 */
	public String gameUrl;
	public int adSDK = 0;
	/**
	 * Stays null until the Huawei provider's callback delivers a value.
	 */
	public String oaid;
	/**
	 * Must be filled before setAppConfig reads from it.
	 */
	public JSONObject appConfig;
	public Config config;
	public CheckThread checkThread;
	public ArrayList<DownLoadQue> downloadQues = new ArrayList<DownLoadQue>();
	public WeChat weChat;
	public ThirdParty m3rdParty;
	protected WebView webView;
	// DownloadGame calls waiting for their queue, by game name
	private Map<String, Integer> gameCallbacks = new HashMap<String, Integer>();

	public static BaseWebViewActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any meta-data read, because SysTools.GetMetaData goes through getInstance and
		// returns null while it is unset.
		instance = this;
		updateUrl = (String) SysTools.GetMetaData("appinfo.updateurl");
		// String.valueOf turns numeric meta-data into text; a missing key becomes the string
		// "null".
		appId = String.valueOf(SysTools.GetMetaData("appinfo.appid"));
		channel = String.valueOf(SysTools.GetMetaData("appinfo.channel"));
		// Boolean.TRUE.equals gives false when the key is missing or is not a boolean.
		bLocal = Boolean.TRUE.equals(SysTools.GetMetaData("appinfo.local"));
		bDynamic = Boolean.TRUE.equals(SysTools.GetMetaData("appinfo.dynamic"));
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			// An unreadable version leaves the empty string rather than null.
			appVersion = "";
		}
		gamePath = getFilesDir().getPath() + "/release/";
		downloadPath = getFilesDir().getPath() + "/download/";
		checkFile = gamePath + copyFilename;

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// The page reaches this object as NativeBridge and calls its callNative method.
		webView.addJavascriptInterface(new JsBridge(), "NativeBridge");
		setContentView(webView);
		// runJs later calls setProgress and setHintText, so the loaded page has to define them.
		loadPage("file:///android_asset/loading.html");

		String wxAppId = (String) SysTools.GetMetaData("appinfo.wxappid");
		// Without appinfo.wxappid, weChat stays null, so the WeChat bridge action depends on this
		// key.
		if (wxAppId != null) {
			weChat = new WeChat(this, wxAppId);
		}
		if (Boolean.TRUE.equals(SysTools.GetMetaData("appinfo.thirdparty"))) {
			m3rdParty = new ThirdParty();
			m3rdParty.mApp = getApplication();
			// When appinfo.thirdparty is true, the running activity must be a
			// DynamicBaseWebViewActivity, or this cast throws ClassCastException.
			m3rdParty.mActivity = (DynamicBaseWebViewActivity) this;
			m3rdParty.mContext = this;
		}
		HuaweiIdentifierProvider provider = new HuaweiIdentifierProvider();
		provider.setContext(this);
		// The OAID arrives asynchronously, so oaid is null until the callback runs.
		provider.fetch(new IdentifierCallback() {
			@Override
			public void onResult(String id) {
				oaid = id;
			}
		});

		// Created before either branch because message 1 and the download handler both call into
		// it.
		checkThread = new CheckThread(this);
		// Without the marker file, CopyAssets is started with the bundled zip's name and its
		// target path under gamePath.
		if (!new File(checkFile).exists()) {
			new CopyAssets(this, this, "release.zip", gamePath + "release.zip").start();
		} else {
			bCopied = true;
			// The package is already in place, so the update check starts at once through message
			// 1.
			baseHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Runs on the main looper whichever thread sends to it; msg.what picks the step and the
	 * message's Bundle carries its data.
	 */
	public Handler baseHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			switch (msg.what) {
				case 1:
					checkThread.getConfigPHP();
					break;
				case 3:
					checkThread.DoUpdateFileList();
					break;
				case 4:
					ArrayList<String> flist = bd.getStringArrayList("flist");
					// Three worker threads; true turns on the MD5 check of each file against its
					// key.
					DownLoadQue dq = new DownLoadQue(downLoadHandler, "main/lobby", 3, true);
					downloadQues.add(dq);
					// flist holds flat triples of path, size and key. For example,
					// ["a.js","120","k1","b.png","900","k2"] gives tasks at i=0 and i=3, and a
					// trailing partial triple is ignored.
					for (int i = 0; i + 2 < flist.size(); i += 3) {
						String path = flist.get(i);
						// Each file is fetched from resUrl+path into download/main/lobby/path; the
						// size entry must parse as an int or Integer.parseInt throws here.
						dq.AddTask(resUrl + path, path, downloadPath + "main/lobby/" + path, flist.get(i + 2), Integer.parseInt(flist.get(i + 1)));
					}
					dq.Start();
					break;
				case 6:
					// Installs a finished lobby download and then enters the game; case 7 enters
					// without installing.
					installLobby();
					enterGame();
					break;
				case 7:
					enterGame();
					break;
				case 12:
					if (bd.containsKey("js")) {
						runJs(bd.getString("js"));
					}
					break;
				case 13:
					showCantLink();
					break;
				case 15:
					// Here the "js" value is treated as a URL and handed to whatever app can view
					// it.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bd.getString("js"))));
					break;
				case 17:
					// msg.obj is the result object and is serialized to JSON for the page.
					toSendJsCallback(bd.getInt("callbackId"), msg.obj, bd.getInt("code"), bd.getString("msg"));
					break;
			}
		}
	};

	/**
	 * Receives DownLoadQue messages; "name" identifies the queue and defaults to "" when absent.
	 */
	public Handler downLoadHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			String name = msg.getData().getString("name", "");
			switch (msg.what) {
				case 1:
					if (name.equals("main/lobby")) {
						// Only the lobby queue moves the bar. The percent uses integer division: 7
						// of 20 files gives 7*100/20 = 35, and max(arg2,1) stops an empty queue
						// from dividing by zero.
						runJs("setProgress(" + msg.arg1 * 100 / Math.max(msg.arg2, 1) + ");");
					}
					break;
				case 2:
					if (name.equals("main/filelist")) {
						// When the file list finishes, a fresh Config is built and then
						// checkThread is started.
						config = new Config(BaseWebViewActivity.this);
						checkThread.start();
					} else if (name.equals("main/lobby")) {
						installLobby();
						enterGame();
					} else if (name.startsWith("game/")) {
						// For example, "game/poker" yields game "poker", and the files under
						// download/game/poker/ are moved into gamePath.
						String game = name.substring(5);
						moveFiles(downloadPath + name + "/");
						config.setConfig(game, 1);
						// remove answers each pending call only once. A second DownloadGame for
						// the same game before completion has replaced the earlier id, so only the
						// latest caller gets the answer.
						Integer callbackId = gameCallbacks.remove(game);
						if (callbackId != null) {
							toSendJsCallback(callbackId, game, 0, "");
						}
					}
					break;
				case 3:
					// Any queue failure shows the cannot-connect hint; a game's pending callback
					// stays in gameCallbacks.
					showCantLink();
					break;
			}
		}
	};

	/**
	 * Moves the downloaded lobby files and lists into gamePath, then drops what the new list
	 * doesn't name.
	 */
	private void installLobby() {
		// Files are moved before the lists are copied, and deleteUselessFiles runs last, once
		// gamePath holds the new lists.
		moveFiles(downloadPath + "main/lobby/");
		if (checkThread.m_sFileListCPath != null) {
			// A list that cannot be read is skipped, which leaves the old copy in gamePath.
			for (String name : new String[]{listFilename, verFilename, sectionFilename}) {
				String data = ComFunc.readFileData(checkThread.m_sFileListCPath + name);
				if (data != null) {
					ComFunc.writeMethod(gamePath + name, data);
				}
			}
		}
		checkThread.deleteUselessFiles();
	}

	private void moveFiles(String folder) {
		// getAllFiles returns paths relative to folder, so "js/a.js" moves folder/js/a.js to
		// gamePath/js/a.js.
		for (String path : SysTools.getAllFiles(folder, folder)) {
			File target = new File(gamePath + path);
			target.getParentFile().mkdirs();
			// The old file is deleted first so that the rename puts the new one in its place.
			target.delete();
			new File(folder + path).renameTo(target);
		}
	}

	private void enterGame() {
		// Shows 100% and the localized entering_game text, then waits for the copy to finish
		// before opening the page.
		runJs("setProgress(100);setHintText('" + getResString("entering_game") + "...');");
		waitingForEnterGame();
	}

	private void showCantLink() {
		runJs("setProgress(0);setHintText('" + getResString("cant_link") + "...');");
	}

	/**
	 * Opens the game page once the bundled files are in place.
	 */
	public void waitingForEnterGame() {
		// Re-posts itself every 200 ms on the main looper until bCopied is true, so the wait never
		// blocks the main thread.
		if (!bCopied) {
			baseHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					waitingForEnterGame();
				}
			}, 200);
			return;
		}
		// bLocal picks gamePath/index.html; otherwise gameUrl is used, which setAppConfig must
		// already have filled.
		loadPage(bLocal ? "file://" + gamePath + "index.html" : gameUrl);
	}

	public void setAppConfig() {
		// fastjson returns null for a missing string key and 0 or false for a missing int or
		// boolean key; only gameName keeps its previous value when its key is absent.
		resUrl = appConfig.getString("resUrl");
		if (appConfig.containsKey("gameName")) {
			gameName = appConfig.getString("gameName");
		}
		adSDK = appConfig.getIntValue("adSDK");
		bUpdateRes = appConfig.getBooleanValue("updateRes");
		gameUrl = appConfig.getString("gameUrl");
	}

	private void loadPage(String url) {
		myLog("load: " + url);
		webView.loadUrl(url);
	}

	private void runJs(final String js) {
		// runOnUiThread runs the script at once on the main thread and queues it otherwise, so any
		// thread may call this; passing null discards the script's result.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				myLog("js: " + js);
				webView.evaluateJavascript(js, null);
			}
		});
	}

	public void setHintText(String text) {
		runJs("setHintText('" + text + "');");
	}

	public String getResString(String name) {
		// The name must exist as a string resource: getIdentifier returns 0 for an unknown name,
		// and getString(0) throws Resources.NotFoundException.
		return getString(getResources().getIdentifier(name, "string", getPackageName()));
	}

	public void myLog(String text) {
		Log.d("h5qp", text);
	}

	/**
	 * Answers the page's call callbackId: nativeCallback(id, code, msg, out).
	 */
	public void toSendJsCallback(int callbackId, Object out, int code, String msg) {
		// msg and out go through JSON.toJSONString, so they arrive as escaped JSON literals; e.g.
		// id 5, code 0, msg "" and out "poker" run nativeCallback(5,0,"","poker");.
		runJs("nativeCallback(" + callbackId + "," + code + "," + JSON.toJSONString(msg) + "," + JSON.toJSONString(out) + ");");
	}

	public void Call3rdSuccess(int callbackId, String name, Object out) {
		myLog(name + " success");
		// Code 0 tells the page the call succeeded.
		toSendJsCallback(callbackId, out, 0, "");
	}

	public void Call3rdError(int callbackId, String name, int code, String msg) {
		myLog(name + " error " + code + ": " + msg);
		// The page receives "" as out, together with the error code and message.
		toSendJsCallback(callbackId, "", code, msg);
	}

	public void usrReg() {
		myLog("usrReg");
	}

	public void usrPay(List args) {
		myLog("usrPay " + args);
	}

	public void UnifiedLogin(int callbackId, List args) {
		// Only logs; the callbackId is not answered here.
		myLog("UnifiedLogin " + args);
	}

	public void WeChat(String action, int callbackId, Map map) {
		// Only Login and Pay are handled, and other actions do nothing; weChat is null unless
		// appinfo.wxappid was set.
		if (action.equals("Login")) {
			weChat.login(callbackId);
		} else if (action.equals("Pay")) {
			weChat.pay(callbackId, map);
		}
	}

	public void checkPermission(String rationale, int requestCode, String[] perms) {
		// If the permissions are already granted, permissionAlreadyGranted runs synchronously.
		// Otherwise the answer comes back through onRequestPermissionsResult to
		// onPermissionsGranted or onPermissionsDenied.
		if (EasyPermissions.hasPermissions(this, perms)) {
			permissionAlreadyGranted(requestCode);
		} else {
			EasyPermissions.requestPermissions(this, rationale, requestCode, perms);
		}
	}

	public void permissionAlreadyGranted(int requestCode) {
		myLog("permissionAlreadyGranted " + requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions needs the raw result forwarded to it before it can call the two
		// callbacks on this object.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		myLog("onPermissionsGranted " + requestCode);
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		myLog("onPermissionsDenied " + requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// LiveVideoWebView closes with 999 and the gpCode; the request code is the page's callback id.
		if (resultCode == 999 && data != null) {
			toSendJsCallback(requestCode, data.getStringExtra("gpCode"), 0, "");
		}
	}

	/**
	 * The page's only entry: callNative(func, callbackId, args), args being a JSON array.
	 */
	class JsBridge {
		@JavascriptInterface
		public void callNative(final String func, final int callbackId, String args) {
			// args must be JSON array text; it is parsed before the hop, so malformed text throws
			// in the bridge call itself.
			final JSONArray arr = JSON.parseArray(args);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					myLog("callNative " + func + " " + arr);
					if (func.equals("UnifiedLogin")) {
						UnifiedLogin(callbackId, arr);
					} else if (func.equals("usrReg")) {
						usrReg();
					} else if (func.equals("usrPay")) {
						usrPay(arr);
					} else if (func.equals("WeChat")) {
						// arr[0] is the action and arr[1] a JSON object, which serves as the Map
						// that WeChat.pay reads.
						WeChat(arr.getString(0), callbackId, arr.getJSONObject(1));
					} else if (func.equals("DownloadGame")) {
						if (config == null) {
							// config may not have been built by the file list yet, so one is
							// created here when it is still null.
							config = new Config(BaseWebViewActivity.this);
						}
						// The id is stored before the download starts, so the "game/" completion
						// in downLoadHandler can find and answer it.
						gameCallbacks.put(arr.getString(0), callbackId);
						new DownloadGame(BaseWebViewActivity.this, arr.getString(0)).start();
					} else if (func.equals("InsideWebView")) {
						startActivity(new Intent(BaseWebViewActivity.this, InsideWebView.class).putExtra("url", arr.getString(0)));
					} else if (func.equals("LiveVideo")) {
						// callbackId doubles as the request code; Android returns no result for a
						// negative request code, so such a call gets no answer.
						startActivityForResult(new Intent(BaseWebViewActivity.this, LiveVideoWebView.class).putExtra("data", arr.getString(0)), callbackId);
					}
				}
			});
		}
	}
}
