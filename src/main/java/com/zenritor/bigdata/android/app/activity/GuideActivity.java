/*
 * Settings and guide screen that checks the app and the offline data package against the server,
 * downloads and installs updates, clears local data and caches, and opens version history. A check
 * runs in three steps: checkAppVersion or checkDataVersion sends a request, onDataLoaded stores
 * the server's version and size and starts a checker thread, and that thread fetches and parses
 * the version XML, compares versions and posts a code to messageHandler. Confirming the resulting
 * dialog calls startDownload, and onLoadFinished installs the APK or renames the data file. The
 * fields checkType and downloadKind are set by the last check and decide which checker runs and
 * how a finished download is handled, so a check must come before each download.
 */
package com.zenritor.bigdata.android.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FileUtils;
import unnamed.VersionXmlParser;
import unnamed.RequestTask;
import unnamed.HttpUtils;
import unnamed.ParamEntry;
import unnamed.VersionService;
import unnamed.DmecDbHelper;

/**
 * 设置和引导界面
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener {

	private final String logTag = getClass().getName();
	/**
	 * Holds the most recent version request; each call to checkAppVersion or checkDataVersion
	 * replaces it.
	 */
	private RequestTask versionRequest;

	private File apkFile;
	private File offlineDataFile;
	private ImageView backButton;
	private TextView titleText;
	private RelativeLayout versionLayout; // 版本更新检测
	private RelativeLayout databaseLayout; // 离线数据包数据
	private RelativeLayout databaseClearLayout; //离线数据包清除
	private RelativeLayout cacheClearLayout; // 清除缓存
	private RelativeLayout functionLayout; // 使用说明
	private RelativeLayout helpLayout; // 常见问题
	private RelativeLayout historyLayout; // 版本历史
	private RelativeLayout copyrightLayout; // 相关版权
	private ImageView appIconView;
	private TextView currentVersionText;
	private String offlineDataTempPath;
	private String offlineDataPath;
	/**
	 * Result of parsing the server's version XML in a checker thread; its value is sent as the
	 * filePath for downloads and its label becomes the recorded data version, so a download
	 * depends on a check having completed first.
	 */
	private ParamEntry downloadedXml;
	private String currentVersion;
	/**
	 * Version string from the server reply, set in onDataLoaded and compared with localVersion by
	 * the checker threads; because optString gives "" for a missing key, a reply without "version"
	 * never matches and reads as an update.
	 */
	private String remoteVersion;
	private String localVersion;
	/**
	 * Size text from the last server reply, shown as it is in both update dialogs; empty until a
	 * reply arrives.
	 */
	private String fileSize = "";
	private String downloadUrl = "";
	private String apkPath;
	private String apkFileName;

	/**
	 * 0 after checkAppVersion and 1 after checkDataVersion; onDataLoaded uses it to pick the
	 * checker thread, and the initial -1 starts none.
	 */
	private int checkType = -1;
	/**
	 * Distinct message codes that handleMessage switches on; the checker threads and
	 * onLoadFinished post them instead of touching the UI directly.
	 */
	private final int msgAppLatest = 0x00000000;
	private final int msgAppUpdate = 0x00000001;
	private final int msgAppCheckFailed = 0x00000002;
	private final int msgReserved = 0x00000003;
	private final int msgAppDownloadFailed = 0x00000004;
	private final int msgDataLatest = 0x00000005;
	private final int msgDataUpdate = 0x00000006;
	private final int msgDataCheckFailed = 0x00000007;
	private final int msgDataDownloadFailed = 0x00000008;

	/**
	 * 1 for the app and 2 for the data package; set by the check methods rather than by
	 * startDownload, and read by onLoadFinished to choose between installing the APK and renaming
	 * the data file.
	 */
	private int downloadKind = 1;
	/**
	 * Keeps the automatic check from initData quiet: the first "already latest" result only clears
	 * this flag, and later ones show a toast.
	 */
	private Boolean firstCheck = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.page_guide);
		backButton = (ImageView) this.findViewById(R.id.iv_back);
		titleText = (TextView) this.findViewById(R.id.tv_bar_title);
		titleText.setText(getResources().getString(R.string.string_sidebar_guide));
		appIconView = (ImageView) findViewById(R.id.iv_guide_app_icon);
		versionLayout = (RelativeLayout) findViewById(R.id.rl_guide_version);
		databaseLayout = (RelativeLayout) findViewById(R.id.rl_guide_database);
		databaseClearLayout = (RelativeLayout) findViewById(R.id.rl_guide_database_clear);
		cacheClearLayout = (RelativeLayout) findViewById(R.id.rl_guide_cache_clear);
		functionLayout = (RelativeLayout) findViewById(R.id.rl_guide_function);
		helpLayout = (RelativeLayout) findViewById(R.id.rl_guide_help);
		historyLayout = (RelativeLayout) findViewById(R.id.rl_guide_history);
		copyrightLayout = (RelativeLayout) findViewById(R.id.rl_guide_copyright);
		currentVersionText = (TextView) findViewById(R.id.tv_guide_current_version);
		// If the package cannot be found, currentVersion stays null and the version label keeps
		// its layout text.
		try {
			currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			currentVersionText.setText("当前版本：" + currentVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initData() {
		// The app check starts as soon as the screen opens, behind a progress indicator; a
		// "latest" result here is muted by firstCheck.
		this.showProgress("下载");
		checkAppVersion();
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(this);
		appIconView.setOnClickListener(this);
		versionLayout.setOnClickListener(this);
		databaseLayout.setOnClickListener(this);
		databaseClearLayout.setOnClickListener(this);
		cacheClearLayout.setOnClickListener(this);
		functionLayout.setOnClickListener(this);
		helpLayout.setOnClickListener(this);
		historyLayout.setOnClickListener(this);
		copyrightLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.rl_guide_version:// 检测版本更新
			// Both check rows show a loading dialog that onDataLoaded closes through
			// dismissDialogs once the server answers.
			showLoadingDialog("", "正在查找更新...", null);
			checkAppVersion();
			break;
		case R.id.rl_guide_database:// 检测离线数据包更新
			showLoadingDialog("", "正在查找更新...", null);
			checkDataVersion();
			break;
		case R.id.rl_guide_database_clear: //清除离线数据包
			AlertDialog dialogDatabase = new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("确定清除离线数据包？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//清除离线数据包
							deleteLocalData();
							showToast(getResources().getString(R.string.string_tip_success_for_clear_database));
							dialog.dismiss();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			dialogDatabase.show();
			break;
		case R.id.rl_guide_cache_clear:// 清除缓存
			AlertDialog dialogCache = new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("确定清除缓存？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 清除缓存
							clearBitmapCache();
							clearImageCache();
							showToast(getResources().getString(R.string.string_tip_success_for_clear_cache));
							dialog.dismiss();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			dialogCache.show();
			break;
		case R.id.rl_guide_history:// 版本历史
			startActivity(new Intent(this, VersionHistoryActivity.class));
			break;
		case R.id.rl_guide_help:// 常见问题
			new android.app.AlertDialog.Builder(this).setTitle(R.string.tip)
					.setMessage("请致电：XXX-XXXXXXXX")
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	// 版本检查及下载结果处理
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case msgAppLatest:
				// For example, the automatic check at startup only clears firstCheck, while a
				// later tap on the version row shows the toast.
				if (!firstCheck)
					showToast("已经是最新版本");
				else
					firstCheck = false;
				break;
			case msgAppUpdate:
				showAppUpdateDialog();
				break;
			case msgAppCheckFailed:
				showToast("获取服务器版本更新信息失败");
				break;
			case msgAppDownloadFailed:
				showToast("下载新版本失败");
				break;
			case msgDataLatest:
				showToast("离线数据包已经是最新版本");
				break;
			case msgDataUpdate:
				showDataUpdateDialog();
				break;
			case msgDataCheckFailed:
				showToast("获取离线数据包更新信息失败");
				break;
			case msgDataDownloadFailed:
				showToast("下载新版本离线数据包失败");
			}
		}
	};

	/**
	 * Offers to download the new APK with the size from the last reply; confirming goes through
	 * startDownload(1) so the network checks still apply.
	 */
	protected void showAppUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("版本升级");
		builder.setMessage("软件版本有更新（" + fileSize + "），是否立即下载更新？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startDownload(1);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Same offer for the data package; AlertDialog closes itself when a button is pressed, so the
	 * empty cancel listener still dismisses it.
	 */
	protected void showDataUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("数据包更新");
		builder.setMessage("离线数据包有更新（" + fileSize + "），是否立即下载更新？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startDownload(2);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	/**
	 * 下载更新
	 * 1：客户端软件版本更新
	 * 2：离线数据包
	 */
	public void startDownload(final int type) {

		// Three outcomes: with no network only a notice is shown; on Wi-Fi the download starts at
		// once; on any other connection the user is asked first because mobile data will be used.
		// A type other than 1 or 2 downloads nothing.
		if (isNetworkEnabled()) {
			if (isWifiConnected()) {
				if (type == 1) {// 软件版本更新
					downloadApk();
				} else if (type == 2) {// 下载离线数据包
					downloadOfflineData();
				}
			} else {
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("当前不是WIFI网络，下载需要手机流量，是否继续？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										if (type == 1) {
											downloadApk();// 下载新版本
										} else if (type == 2) {
											downloadOfflineData();// 下载新数据包
										}
									}
								})
						.setNegativeButton("取消",new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create();
				dialog.show();
			}
		} else {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("网络异常，请连接手机网络并重新启动应用程序。")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							}).create();
			dialog.show();
		}
	}

	//	下载客户端软件
	public void downloadApk() {
		progressDialog.setMessage(getResources().getString(R.string.string_tip_download_apk));
		apkFileName = getResString(R.string.app_new_fileName);
		apkPath = getFilesPath() + apkFileName;

		// Removes any earlier APK at the target path so a leftover file is not taken for the new
		// download.
		FileUtils.deleteFile(apkPath);

		// 新版本文件下载URL
		String url = getResString(R.string.server_url) + getResString(R.string.app_new);
		Map<String, String> params = new HashMap<String, String>();
		// The server file path comes from downloadedXml, so this needs a finished
		// AppVersionChecker; if none has run, downloadedXml is null and this line throws.
		params.put("filePath", downloadedXml.getValue());
		loadTask = new DownloadTask(params, url, apkFileName, false).execute((Void) null);

	}

	/**
	 * 下载客户端软件离线数据包
	 */
	public void downloadOfflineData() {

		// Existing data is removed before the download starts, so until the download finishes and
		// is renamed there is no offline data package.
		deleteLocalData();

		progressDialog.setMessage(getResources().getString(
				R.string.string_tip_download_database));
		// 设置离线数据包下载到本地的临时文件名
		offlineDataTempPath = getResString(R.string.local_data_path)
				  + getResString(R.string.local_data_name_downloading);
		// 设置数据包文件正式名
		offlineDataPath = getResString(R.string.local_data_path)
				+ getResString(R.string.local_data_name);

		String url = getResString(R.string.server_url)
				+ getResString(R.string.app_new_offline_data);
		Map<String, String> params = new HashMap<String, String>();
		// Same precondition as the APK download: downloadedXml must have been filled by
		// OfflineDataChecker.
		params.put("filePath", downloadedXml.getValue());
		// Writes to offlineDataTempPath; onLoadFinished renames it to offlineDataPath, so an
		// unfinished download is never left under the formal name.
		loadTask = new DownloadTask(params, url, offlineDataTempPath)
				.execute((Void) null);

	}

	@Override
	public void onLoadFinished() {
		// Branches on downloadKind from the last check, not on the type passed to startDownload.
		if (downloadKind == 1) {// 下载新版本完成
			try {
				apkFile = new File(getFilesDir(), apkFileName);
				dismissDialogs();
				// A missing file only shows a toast here; installApk checks again and shows its
				// own message.
				if (!apkFile.exists())
					showToast("安装文件不存在");

				installApk(apkFile);
			} catch (Exception e) {
				// Failures go through messageHandler using the same codes as the checker threads.
				Message message = new Message();
				message.what = msgAppDownloadFailed;
				messageHandler.sendMessage(message);
				e.printStackTrace();
			}

		} else if (downloadKind == 2) {// 下载的是离线数据包
			// Renaming comes first so the existence check below looks at the formal file name.
			renameDownloadedData();
			try {
				offlineDataFile = new File(offlineDataPath);
				dismissDialogs();
				if (!offlineDataFile.exists())
					showToast("离线数据包文件不存在");
				else {
					VersionService versionService = new VersionService(this);
					// Records the parsed XML's label as the local data version, which
					// getDataVersion reads back on the next check.
					versionService.updateVersion(downloadedXml.getLabel());
					showToast("更新完成，当前数据包版本：" + versionService.getVersion());
				}
			} catch (Exception e) {
				Message message = new Message();
				message.what = msgDataDownloadFailed;
				messageHandler.sendMessage(message);
				e.printStackTrace();
			}

		}
	}

	/**
	 * 安装新版本
	 */
	protected void installApk(File file) {
		// Hands the file to the system package installer through ACTION_VIEW with the APK MIME
		// type; a missing file shows a toast instead.
		if (file.exists()) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			startActivity(intent);
		} else {
			showToast("安装文件不存在，请重新下载");
		}
	}

	// 获取客户端软件当前版本
	private String getAppVersion() throws PackageManager.NameNotFoundException {
		String currentVersion = getPackageManager().getPackageInfo(
				getPackageName(), 0).versionName;
		return currentVersion;
	}

	// 获取离线数据包版本
	private String getDataVersion() {
		// "0.0.0" when no database exists, so any other server version makes the data check report
		// an update.
		String data_version = "0.0.0";
		if (DmecDbHelper.databaseExists()) {
			data_version = new VersionService(this).getVersion();
		}
		return data_version;
	}

	public void checkAppVersion() {// 检测软件版本更新
		// Sets downloadKind and checkType before sending so both the reply and a later download
		// follow the app path; kind "0" asks the server for the app version.
		downloadKind = 1;
		String server_url = getResources().getString(R.string.server_url);
		Map<String, String> params = new HashMap<String, String>();
		params.put("kind", "0");
		checkType = 0;
		versionRequest = new RequestTask(this, null, params, server_url
				+ getResources().getString(R.string.app_version_info));

		versionRequest.send();

	}

	public void checkDataVersion() {// 检测离线数据包版本更新
		// Data-package counterpart of checkAppVersion: kind "1", checkType 1 and downloadKind 2.
		downloadKind = 2;
		String server_url = getResources().getString(R.string.server_url);
		Map<String, String> params = new HashMap<String, String>();
		params.put("kind", "1");
		checkType = 1;
		versionRequest = new RequestTask(this, null, params, server_url
				+ getResources().getString(R.string.app_version_info));

		versionRequest.send();
	}

	/**
	 * 将下载完成后临时文件名改为正式数据包文件名
	 */
	public void renameDownloadedData() {
		String tempfileString = getResString(R.string.local_data_path)
				+ getResString(R.string.local_data_name_downloading);
		String fileString = getResString(R.string.local_data_path)
				+ getResString(R.string.local_data_name);
		File tempFile = new File(tempfileString);
		File formalFile = new File(fileString);
		// The formal file is removed first so renameTo meets no existing target; if the temp file
		// is missing, the old data is already gone and only a toast follows.
		if (formalFile.exists()) {
			formalFile.delete();
		}
		if (tempFile != null && tempFile.exists()) {
			tempFile.renameTo(formalFile);
		} else {
			showToast("离线数据包不存在，请重新下载");
		}
	}

	// 检查客户端软件版本
	public class AppVersionChecker implements Runnable {

		/**
		 * Runs off the UI thread because it opens an HTTP stream, and reaches the UI only by
		 * posting to messageHandler. The comparison is plain string equality: local "1.2.0" and
		 * remote "1.2.0" post msgAppLatest, while local "1.3.0" against remote "1.2.0" also posts
		 * msgAppUpdate. Any exception from the network, the parser or getAppVersion posts
		 * msgAppCheckFailed.
		 */
		@Override
		public void run() {
			// 获取最新版本号信息和更新描述
			try {
				// 取得最新版本信息的xml文件
				String url = getResString(R.string.server_url)
						+ getResString(R.string.app_new_verion_xml);
				Map<String, String> params = new HashMap<String, String>();
				params.put("filePath", getResString(R.string.new_App_Xml_Param));
				InputStream inputStream = HttpUtils.openGetStream(url, params);
				downloadedXml = VersionXmlParser.parse(inputStream);
				// 获取当前软件版本号
				localVersion = getAppVersion();
				if (localVersion != null && remoteVersion != null
						&& localVersion.equals(remoteVersion)) {
					// 没有更新
					Log.i(logTag, "版本号相同");
					Message message = new Message();
					message.what = msgAppLatest;
					messageHandler.sendMessage(message);
				} else {
					Log.i(logTag, "版本号不相同，将进行下载更新");
					Message message = new Message();
					message.what = msgAppUpdate;
					messageHandler.sendMessage(message);
				}
			} catch (Exception e) {
				Message message = new Message();
				message.what = msgAppCheckFailed;
				messageHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}

	// 取得离线数据包的版本号
	public class OfflineDataChecker implements Runnable {

		/**
		 * Works like AppVersionChecker but takes the local version from getDataVersion; with no
		 * database, local "0.0.0" against remote "1.0.1" posts msgDataUpdate.
		 */
		@Override
		public void run() {
			// 获取最新版本号和更新描述
			try {
				// 从服务器获取版本描述信息
				String url = getResString(R.string.server_url)
						+ getResString(R.string.app_new_offline_data_verion_xml);
				Map<String, String> params = new HashMap<String, String>();
				params.put("filePath", getResString(R.string.new_Data_Xml_Param));
				InputStream inputStream = HttpUtils.openGetStream(url, params);
				// 取得最新版本信息的xml文件的内容
				downloadedXml = VersionXmlParser.parse(inputStream);
				localVersion = getDataVersion();
				if (localVersion != null && remoteVersion != null
						&& localVersion.equals(remoteVersion)) {
					// 没有更新
					Log.i(logTag, "数据包版本没更新");
					Message message = new Message();
					message.what = msgDataLatest;
					messageHandler.sendMessage(message);
				} else {
					Log.i(logTag, "离线数据包版本号不相同，将进行下载更新");
					Message message = new Message();
					message.what = msgDataUpdate;
					messageHandler.sendMessage(message);
				}
			} catch (Exception e) {
				Message message = new Message();
				message.what = msgDataCheckFailed;
				messageHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}

	// 服务器返回结果处理
	@Override
	public void onDataLoaded(String result) throws JSONException {
		// "TIME_OUT" marks a timed-out request; any other result is parsed as JSON, and a missing
		// or non-boolean "success" throws JSONException to the caller.
		if ("TIME_OUT".equals(result)) {
			showToast(this.getResources().getString(R.string.string_tip_server_time_out));
		} else {
			JSONObject json = new JSONObject(result);
			if (json.getBoolean("success")) {
				JSONObject obj = json.getJSONObject("obj");
				if (obj != null) {
					JSONObject objVersion = json.optJSONObject("obj");
					// The reply fields are stored before the thread starts, so the checker
					// compares against this reply's version.
					remoteVersion = objVersion.optString("version");
					fileSize = objVersion.optString("fileSize");
					downloadUrl = objVersion.optString("url");

					if (checkType == 0) {
						AppVersionChecker checker = new AppVersionChecker();
						Thread thread = new Thread(checker);
						thread.start();
					} else if (checkType == 1) {
						OfflineDataChecker checker = new OfflineDataChecker();
						Thread thread = new Thread(checker);
						thread.start();
					}
				}
			} else {
				// When success is false, the server's "msg" is shown and no checker starts.
				showToast(json.optString("msg"));
			}
		}

		// Closes the loading dialog for every reply that reaches here, including timeouts.
		dismissDialogs();
	}
}
