/*
 * Lists the log files on a logger reached over Wi-Fi on port 8080, downloads the checked ones into
 * a local folder and can delete them on the logger. reAcquisition first maps the current SSID to a
 * stored user. It then sends a PROPFIND for capacity and walks the folder tree through paged list
 * requests tracked in callList, one request at a time, until no page is pending; the collected
 * files become the rows. A download queues the checked rows, and nextDownloadCheck fetches one
 * file at a time. Each saved file may be deleted from the logger through nextDelLogger before the
 * queue moves on. Every HTTP result arrives in onHttpCompletion, dispatched by response type, and
 * downloadState (0 list, 1 downloading, 2 initial) decides what the menus, clicks and onResume do.
 */
package com.dalratix.jp.dataviewer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalratix.jp.dataviewer.adapter.DownLoadListAdapter;
import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.dialog.AlertDialogFragment;
import com.dalratix.jp.dataviewer.http.FileDownloader;
import com.dalratix.jp.dataviewer.http.LoggerData;
import com.dalratix.jp.dataviewer.http.LoggerDelCall;
import com.dalratix.jp.dataviewer.http.LoggerDelResponse;
import com.dalratix.jp.dataviewer.http.LoggerGetCall;
import com.dalratix.jp.dataviewer.http.LoggerGetResponse;
import com.dalratix.jp.dataviewer.http.LoggerPropResponse;
import com.dalratix.jp.dataviewer.http.LoggerPropfindCall;
import com.dalratix.jp.dataviewer.httpbase.HttpListener;
import com.dalratix.jp.dataviewer.httpbase.HttpResponse;
import com.dalratix.jp.dataviewer.model.DownLoadData;
import com.dalratix.jp.dataviewer.model.UpdateManager;
import com.dalratix.jp.dataviewer.model.UserData;
import com.dalratix.jp.dataviewer.util.NetWorkUtil;
import com.dalratix.jp.dataviewer.util.SdFileIo;
import com.dalratix.jp.dataviewer.util.Utility;
import com.dalratix.jp.dataviewer.view.DownLoadLayout;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ログファイルダウンロード画面 Activity
 */
public class DownLoadActivity extends BaseActivity
		implements HttpListener, AdapterView.OnItemClickListener, DownLoadListAdapter.ActionListener, View.OnClickListener {

	/**
	 * ログ・リスト取得範囲指定パラメータ
	 */
	public static class LoggerPathParameter {
		/**
		 * Folder path without the query part; child paths and the empty-folder delete are built
		 * from it.
		 */
		public String path;
		public int start;		// 開始インデックス
		public int num;		// 最大リスト数
		/**
		 * Set true once this page has been received; nextGetLoggerlist requests only entries still
		 * false.
		 */
		public boolean downloadFlag;

		/**
		 * Builds both the request path and the callList key, so each page of each folder gets its
		 * own entry; for example INIT_LOGGER with start 1 and num 100 gives INIT_LOGGER +
		 * "/?num=100&start=1".
		 */
		public String getPathParameter() {
			return path + "/?num=" + num + "&start=" + start;
		}
	}

	/*
	 * デリート通信完了後のステータス
	 */
	private static final String DEL_CALL = "call";					// 通信前
	/**
	 * These are the values held per path in deleteList. nextDelLogger sends only entries still at
	 * DEL_CALL, and the delete completion moves each one to DEL_END or DEL_ERR.
	 */
	private static final String DEL_END = "end";					// 成功
	private static final String DEL_ERR = "err";					// 失敗

	/**
	 * Intent extra key, used to open the folder picker in folder mode and to read the chosen
	 * folder back in onActivityResult.
	 */
	public static final String PARA_FOLDER = "folder";

	/**
	 * Root of the folder walk; each list refresh starts with the first page of this path.
	 */
	private static final String INIT_LOGGER = "/logs/YAMAHA";
	/**
	 * Path sent with the PROPFIND capacity request.
	 */
	private static final String INIT_LOG = "/logs/";
	/**
	 * Port used by every list, file, capacity and delete call.
	 */
	private static final String PORT = "8080";
	/**
	 * Number format passed to Utility.getUnit for the used and free sizes.
	 */
	private static final String FORMAT_VOL = "%.2f";

	public static final int DEFAULT_NUM = 100;			// 一度の通信でのリスト最大取得数
	public static final int DEFAULT_START = 1;			// リスト取得開始ID(1固定)

	/**
	 * Delay in milliseconds between a batch finishing without errors and the screen closing.
	 */
	private static final long WAIT_TIME = 1000;

	/**
	 * Menu ids matched in onOptionsItemSelected.
	 */
	private static final int MENU_ALLSELECT = 0;
	private static final int MENU_DEL = 2;
	private static final int MENU_CONNECT = 4;

	/**
	 * Ids stored through setShowDialogId, so onPositiveClick can tell which dialog was answered.
	 */
	private static final int DIALOG_ID_DELETE = 1;
	private static final int DIALOG_ID_DOWNLOAD_CANCEL = 2;
	private static final int DIALOG_ID_DOWNLOAD = 3;
	private static final int DIALOG_ID_NO_DATA = 4;
	private static final int DIALOG_ID_IO_ERROR = 5;

	/**
	 * Only state 1 makes onResume resume the queue. The PROPFIND completion sets 0, and
	 * nextDownloadCheck returns to 2 once the queue is empty.
	 */
	private int downloadState = 2;// 0:一覧表示 1:ダウンロード中 2:初期状態

	private AppApplication app;
	private DownLoadLayout layout;
	private String svIpAddress;// ipアドレスを保存する

	/**
	 * Files found so far across all folders and pages; createAllDownLoadlist turns them into rows.
	 */
	private List<LoggerData> loggerList;
	/**
	 * Rows behind the list view. downLoad, nextDelLogger and list errors replace the instance
	 * rather than clearing it, so downloadPos always indexes the current list.
	 */
	private List<DownLoadData> allDownLoadlist;

	/**
	 * Current capacity request; onPause cancels and clears it.
	 */
	private LoggerPropfindCall loggerPropFind;

	/**
	 * Current list or file request. Besides holding the call, it marks one in flight: onPause
	 * clears it, and onHttpCompletion drops GET results while it is null.
	 */
	private LoggerGetCall loggerGet;

	/**
	 * Current delete request; only one is sent at a time.
	 */
	private LoggerDelCall loggerDel;

	/**
	 * Pending and finished list pages, keyed by getPathParameter, so a folder or page met twice is
	 * requested only once.
	 */
	private Map<String, LoggerPathParameter> callList;
	/**
	 * Key of the page being requested, or null when none is pending.
	 */
	private String loggerFolder;

	/**
	 * Last problem message from ssidCheck or from a failed list request, also shown in the footer.
	 */
	private String errmsg = null;

	/**
	 * Index 0 is used and index 1 is free space, as shown by volumeSet. Null or both zero makes
	 * getPropFind send the request again.
	 */
	private long[] vol = null;

	private MenuItem menuDel, menuAllSelect, menuOption;

	private Map<String, String> deleteList;// キーに削除ファイルのパス、値にステータスを登録
	/**
	 * Logger path of the delete in flight, or an empty string when none.
	 */
	private String delFileNm;

	private int downloadPos;// 今の処理しているindex

	private SdFileIo sdio;

	/**
	 * Counters for layout.setDownloadCount. Index 0 rises when a file attempt ends, index 1 is the
	 * number of targets and drops on each cancel, and index 2 rises on each failed file.
	 */
	private int[] downloadCount;

	/**
	 * Stops the progress dialog being opened again for every page of the walk; cleared when the
	 * walk ends.
	 */
	private boolean isShowingLoadingDialog = false;

	private boolean isTop;// downloadをするとスクロールさせるために利用する

	private boolean isAllSelect = false;// 全選択したかしてないかのフラグ

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// If either the storage or the location permission is missing, the activity finishes
		// without building the layout or any fields.
		super.onCreate(savedInstanceState);

		boolean isStoragePermissionOk = Utility.storagePermissionIsGranted(this);
		boolean isLocationPermissionOk = Utility.locationPermissionIsGranted(this);
		if (isStoragePermissionOk && isLocationPermissionOk) {
			setContentView(R.layout.download_activity);

			FragmentManager fm = getSupportFragmentManager();
			// 画面回転時に重複の確認ダイアログが出ないようにするための処理
			List<Fragment> fmList = getSupportFragmentManager().getFragments();
			// Only the first fragment is tested; if it is a leftover confirm dialog, one
			// back-stack entry is popped.
			if (fmList != null && fmList.size() > 0 && fmList.get(0) instanceof AlertDialogFragment) {
				fm.popBackStack();
			}

			Toolbar toolbar = findViewById(R.id.toolbar);
			toolbar.setTitle("");
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			app = (AppApplication) getApplication();
			svIpAddress = app.getSettingData().getIpAddress();// ipアドレスを保存する
			layout = new DownLoadLayout(this);
			allDownLoadlist = new ArrayList<DownLoadData>();
			layout.settingListView(allDownLoadlist);

			// /logs/YAMAHA配下取得用にコールリストに登録
			callList = new HashMap<String, LoggerPathParameter>();
			LoggerPathParameter callInfo = new LoggerPathParameter();
			callInfo.path = INIT_LOGGER;
			callInfo.downloadFlag = false;
			callInfo.start = DEFAULT_START;
			callInfo.num = DEFAULT_NUM;
			// Seeds the root page. reAcquisition rebuilds callList anyway when the first onResume
			// runs.
			callList.put(callInfo.getPathParameter(), callInfo);

			this.sdio = new SdFileIo();

			// A null display date and state 2 make the first onResume take its re-list branch.
			UpdateManager.getInstance().setDownloadDispDate(null);
			this.downloadState = 2;
			setTreasureScreen(TreasureEvent.Screen.DOWNLOAD);
		} else {
			finish();
		}
	}

	/**
	 * SSIDを確認して選択ユーザーを設定する
	 * <p>
	 * 問題があればメッセージを返し、問題がなければnullを返す
	 */
	private String ssidCheck() {

		// Wi-Fiが有効ならSSIDを取得する
		String ssid = null;
		// Returns null only when Wi-Fi is on and a stored user matches the SSID. Every other path
		// either sets a placeholder user or opens UserSettingActivity and finishes this screen,
		// then returns the message for the footer.
		boolean isWifiOn = NetWorkUtil.wifiCheck(this);
		if (isWifiOn) {
			ssid = NetWorkUtil.getSSID(this);

			// SSID取得時のSSID補正
			if (ssid != null && !"".equals(ssid)) {
				// Drops the first and last characters, the double quotes Android puts around a
				// readable SSID; for example "\"home\"" becomes home.
				ssid = ssid.substring(1, ssid.length() - 1);

			}
		}

		// Wi-Fi OFFの場合も考慮した選択ユーザー部分の処理
		if (!isWifiOn) {
			UserData gu = new UserData();
			gu.setName(getString(R.string.lbl_unknown));
			// With Wi-Fi off, an unknown-name user is selected, so the SSID header still has a
			// user to display.
			app.setSelectedUser(gu);
			return getString(R.string.msg_not_connection_wifi);
		}

		getSelectedUser(ssid);
		if (app.getSelectedUser() == null) {
			// If users are stored but none matches, the user screen opens plainly. If none are
			// stored, it opens prefilled with this SSID and the default name.
			if (this.app.getUserData().size() > 0) {
				Intent i = new Intent(this.getApplication(), UserSettingActivity.class);
				startActivity(i);
				Toast.makeText(this, getString(R.string.msg_ssid_disagreement), Toast.LENGTH_LONG).show();
				finish();

				return getString(R.string.msg_ssid_disagreement);
			} else {
				UserData gu = new UserData();
				gu.setSsid(ssid);
				gu.setName(getString(R.string.lbl_unknown));// デフォルト名:誰か

				Intent intent = new Intent(this.getApplication(), UserSettingActivity.class);
				intent.putExtra("DATA", gu);
				startActivity(intent);
				Toast.makeText(this, getString(R.string.msg_no_user_info), Toast.LENGTH_LONG).show();
				finish();
				return getString(R.string.msg_no_user_info);
			}
		} else {
			return null;
		}

	}

	/*
	 * SSIDを元に選択ユーザーを設定する
	 */
	private void getSelectedUser(String ssid) {
		// Cleared first, so a null or empty SSID leaves no user selected. When several users share
		// an SSID, the last one in the list wins.
		app.setSelectedUser(null);
		if (ssid == null || "".equals(ssid)) {
			return;
		}

		for (int i = 0; i < app.getUserData().size(); i++) {
			if (ssid.equals(app.getUserData().get(i).getSsid())) {
				app.setSelectedUser(app.getUserData().get(i));
			}
		}
	}

	// 画面表示の際リトライ行うか(ここでダウンロード・削除・ダイアログ表示を行う)
	@Override
	public void onResume() {
		super.onResume();

		// IPアドレスの更新、またはダウンロードの再表示が発生した場合は一覧を再取得する

		// 初期状態でない、
		if (this.downloadState != 2

				// 再表示指定がない（前画面からの戻りでない）
				&& !UpdateManager.getInstance().isDownloadRedisplay()

				// IPアドレスに変更が無い場合は、ダウンロード再開のみ行う
				&& this.svIpAddress.equals(this.app.getSettingData().getIpAddress())) {

			// Only a download in progress is resumed here; in list state 0 the list on screen is
			// kept as it is.
			if (downloadState == 1) {

				nextDownloadCheck();
			}
		}
		// 上記以外は一覧を再取得する
		else {
			// The address is saved before re-listing, so the next resume compares against the
			// address now in use.
			this.svIpAddress = this.app.getSettingData().getIpAddress();// ipアドレスを保存する
			reAcquisition();

		}
		// Runs on every resume, so deletions still at DEL_CALL when the screen was hidden
		// continue. Without a delete list it returns at once.
		nextDelLogger();
	}

	// 画面が隠れたときは　キャンセルフラグを行う
	@Override
	public void onPause() {
		super.onPause();

		// The progress dialog is dismissed but isShowingLoadingDialog is left as it is.
		layout.dismissProgress();

		// A non-null loggerGet means a list page or file transfer is in flight. Cancelling it and
		// clearing the field makes onHttpCompletion ignore any late GET result.
		if (loggerGet != null) {
			loggerGet.setCancel();
			loggerGet = null;

			if (this.downloadState == 1) {
				// ダウンロード中(2)のファイルは待機中(3)に戻す
				if (allDownLoadlist.get(downloadPos).getFileState() == DownLoadListAdapter.STATE_DOWNLOAD) {

					FileDownloader downLoader = allDownLoadlist.get(downloadPos).getFileDownloader();
					if (downLoader != null) {
						allDownLoadlist.get(downloadPos).getFileDownloader().stop();
					}
					// The row goes back to waiting and its partial local file is removed, so the
					// nextDownloadCheck from onResume starts that file again from the beginning.
					allDownLoadlist.get(downloadPos).setFileState(DownLoadListAdapter.STATE_QUEUE);
					sdio.deleteFile(app.getSdFolder() + "/" + allDownLoadlist.get(downloadPos).getFileName());
				}
			}
		}
		// The capacity request is cancelled too; reAcquisition clears vol, so it is sent again.
		if (loggerPropFind != null) {
			loggerPropFind.setCancel();
			loggerPropFind = null;
		}
	}

	/**
	 * 一覧の再取得(リトライ処理)
	 */
	public void reAcquisition() {
		// ssidCheck may already have finished the activity; in that case its message only reaches
		// the footer.
		errmsg = ssidCheck();
		if (errmsg == null) {
			layout.dispSSidInfo(this.app.getSelectedUser());
			// Stays at state 2 until the PROPFIND completion sets the list state 0.
			downloadState = 2;
			this.loggerList = new ArrayList<LoggerData>();


			// Clearing vol forces getPropFind to send the capacity request even if an earlier one
			// succeeded.
			vol = null;
			getPropFind();// SDカード容量の取得

			// A fresh call list with only the root page, so the whole tree is walked again and
			// loggerList starts empty.
			callList = new HashMap<String, LoggerPathParameter>();
			LoggerPathParameter callInfo = new LoggerPathParameter();
			callInfo.path = INIT_LOGGER;
			callInfo.downloadFlag = false;
			callInfo.start = DEFAULT_START;
			callInfo.num = DEFAULT_NUM;
			callList.put(callInfo.getPathParameter(), callInfo);
			nextGetLoggerlist();

			UpdateManager.getInstance().setDownloadDispDate(new Date());

		} else {
			// After an SSID problem nothing is requested, and the message goes only to the footer.
			layout.setFooterText(errmsg);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DownLoadData data = allDownLoadlist.get(position);

		// ダウンロード中はDL待機中(3)以外の操作は受け付けない
		if (downloadState == 1 && data.getFileState() != DownLoadListAdapter.STATE_QUEUE) {
			return;
		}

		// Toggles the row's check and redraws the list; the loop below then recomputes isAllSelect
		// for the toolbar toggle.
		data.setCheck(!data.isCheck());
		layout.dispFileList(allDownLoadlist, false);

		// 全選択できているかどうかを判断する
		isAllSelect = true;// 一旦true

		// Returns at the first unchecked row (while downloading, the first unchecked waiting row),
		// so isAllSelect stays true only when every row passes.
		for (int i = 0; i < allDownLoadlist.size(); i++) {

			if (downloadState == 1) {

				if (allDownLoadlist.get(i).getFileState() == DownLoadListAdapter.STATE_QUEUE && !allDownLoadlist.get(i).isCheck()) {
					isAllSelect = false;
					return;
				}
			} else if (!allDownLoadlist.get(i).isCheck()) {
				isAllSelect = false;
				return;
			}
		}
	}

	/**
	 * Any id other than the five dialog constants creates nothing. commitAllowingStateLoss adds
	 * the dialog even if the activity state was already saved, as can happen when this is called
	 * from onActivityResult.
	 */
	protected void showDialogFragment(int id) {
		// ダイアログ生成
		AlertDialogFragment newFragment = null;

		if (id == DIALOG_ID_DELETE) {
			newFragment = AlertDialogFragment.newDialog(getString(R.string.lbl_delete_confirm), getString(R.string.msg_delete_from_ccu), getString(R.string.btn_yes), getString(R.string.btn_no));
			newFragment.setDialogListener(this);
		} else if (id == DIALOG_ID_DOWNLOAD_CANCEL) {
			newFragment = AlertDialogFragment.newDialog(getString(R.string.lbl_interrupt_download), getString(R.string.msg_exclude_download), getString(R.string.btn_yes), getString(R.string.btn_no));
			newFragment.setDialogListener(this);
		} else if (id == DIALOG_ID_DOWNLOAD) {
			// The message is the display form of the current save folder, and the three buttons
			// are download, cancel and select folder.
			newFragment = AlertDialogFragment.newDialogTextBtn(getString(R.string.lbl_logfile_donwload), this.getDisplayPathFrom(app.getSdFolder()), getString(R.string.btn_download), getString(R.string.btn_cancel),
					getString(R.string.btn_select));
			newFragment.setDialogListener(this);
		} else if (id == DIALOG_ID_NO_DATA) {
			newFragment = AlertDialogFragment.newDialog(getString(R.string.lbl_load), getString(R.string.msg_logger_nodata), getString(R.string.btn_ok), null);
			newFragment.setDialogListener(this);
		} else if (id == DIALOG_ID_IO_ERROR) {
			newFragment = AlertDialogFragment.newDialog(getString(R.string.msg_loading), getString(R.string.msg_io_error), getString(R.string.btn_ok), null);
			newFragment.setDialogListener(this);
		}

		if (newFragment != null) {
			// フラグメントとして登録
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(newFragment, null);
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * All three items start hidden. They are shown once the list state is known, by
	 * getloggerListSuccess, menuMulti or the list-error path.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// ここでメニュー生成
		menuAllSelect = menu.add(Menu.NONE, MENU_ALLSELECT, 2, getString(R.string.menu_allselect));
		menuAllSelect.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuAllSelect.setIcon(R.drawable.menu_allselect);
		menuAllSelect.setVisible(false);

		menuDel = menu.add(3, MENU_DEL, Menu.NONE, getString(R.string.menu_delete));
		menuDel.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuDel.setIcon(R.drawable.menu_delete);
		menuDel.setVisible(false);

		menuOption = menu.add(4, MENU_ID_OPTION, 5, getString(R.string.menu_option_settings));
		menuOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuOption.setIcon(R.drawable.menu_option_setting);
		menuOption.setVisible(false);

		return true;
	}

	/**
	 * Returns true for every item, including those passed on to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ALLSELECT:// 全選択
				menuAllSelect();
				break;
			case MENU_DEL:// 削除・中止処理
				menuDelete();
				break;
			case MENU_CONNECT:
				reAcquisition();
				break;
			case android.R.id.home:
				getOnBackPressedDispatcher().onBackPressed();
				break;
			default:
				super.onOptionsItemSelected(item);
				break;
		}
		return true;
	}

	@Override
	public void onPositiveClick(int id, String tag) {
		// Branches on getShowDialogId, the dialog last shown through setShowDialogId. The id
		// argument matters only for the download dialog.
		super.onPositiveClick(id, tag);

		if (this.getShowDialogId() == DIALOG_ID_DELETE) {
			// Every checked row's logger path is stored as DEL_CALL; nextDelLogger then sends them
			// one at a time.
			this.deleteList = new HashMap<String, String>();

			for (int i = 0; i < allDownLoadlist.size(); i++) {
				DownLoadData data = allDownLoadlist.get(i);
				if (data.isCheck()) {
					this.deleteList.put(data.getFullPath(), DEL_CALL);
				}
			}

			TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.DOWNLOAD, TreasureEvent.Event.MENU_DELETE);
			nextDelLogger();

		} else if (this.getShowDialogId() == DIALOG_ID_DOWNLOAD_CANCEL) {

			for (int i = 0; i < allDownLoadlist.size(); i++) {
				DownLoadData data = allDownLoadlist.get(i);

				if (data.isCheck()) {
					data.setCheck(false);
					if (data.getFileState() == DownLoadListAdapter.STATE_QUEUE) {
						// 待機中 → 除外
						data.setFileState(DownLoadListAdapter.STATE_CANCEL);
						// A waiting file is excluded (4) and a downloading one is marked aborted
						// (6) and its transfer stopped. Either way it leaves the target count.
						this.downloadCount[1]--;
					} else if (data.getFileState() == DownLoadListAdapter.STATE_DOWNLOAD) {
						// ダウンロード中 → 中止
						data.setFileState(DownLoadListAdapter.STATE_DOWNLOAD_CANCEL);
						FileDownloader fileDownloader = data.getFileDownloader();
						if (fileDownloader != null) {
							fileDownloader.cancel();
						}
						this.downloadCount[1]--;
					}
				}

			}
			// Redraws the rows and the counters after the target count was lowered.
			this.layout.dispFileList(allDownLoadlist, false);
			this.layout.setDownloadCount(this.downloadCount[0], this.downloadCount[1], this.downloadCount[2]);

		} else if (this.getShowDialogId() == DIALOG_ID_DOWNLOAD) {
			// -1 以外はフォルダ選択ボタン
			if (id != -1) {
				// Request code 1 matches onActivityResult, which stores the chosen folder and
				// shows this dialog again.
				Intent i = new Intent(getApplication(), DataListViewActivity.class);
				i.putExtra(PARA_FOLDER, PARA_FOLDER);
				startActivityForResult(i, 1);
			} else {
				TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.DOWNLOAD, TreasureEvent.Event.DOWNLOAD);
				// The tag carries the folder chosen in the dialog, and it is turned into a full
				// path before downLoad saves it.
				String folder = this.getFullPathFrom(tag);
				this.downLoad(folder);
			}

		} else if (this.getShowDialogId() == DIALOG_ID_NO_DATA) {
			// Only OK is offered on this dialog, so the screen closes.
			this.finish();// ロガーから情報を取れないためFinish
		} else if (this.getShowDialogId() == DIALOG_ID_IO_ERROR) {
			this.finish();// ロガーから情報を取れないためFinish
		}

	}

	/**
	 * フォルダ選択画面からの戻り値を捕捉して
	 * フラグメントとして登録される ただし onResume()が処理された後
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					// An empty extra keeps the previous folder. The download dialog is shown again
					// for any result code, including a cancel.
					if (data != null && !"".equals(data.getExtras().getString(PARA_FOLDER))) {
						String folder = data.getExtras().getString(PARA_FOLDER);
						this.app.setSdFolder(folder);
					}
				}
				this.setShowDialogId(DIALOG_ID_DOWNLOAD);
				showDialogFragment(this.getShowDialogId());
				break;
		}
	}

	@Override
	public void onHttpProgress(long max, long current) {

		// Progress counts only while the current row is downloading, scaled to 0–90 so that 100 is
		// set only after the file is saved. For example, max 2000 and current 500 give 500 * 90 /
		// 2000 = 22. The long multiply keeps large sizes from overflowing, and max 0 gives 0.
		if (allDownLoadlist.get(downloadPos).getFileState() == DownLoadListAdapter.STATE_DOWNLOAD) {
			int per = (max != 0) ? (int) ((current * 90L) / max) : 0;
			allDownLoadlist.get(downloadPos).setPercentage(per);
			layout.dispFileList(allDownLoadlist, false);
		}
	}

	@Override
	public void onHttpRetry(int retry) {

		// The retry count is shown on the current row only while it is downloading.
		if (allDownLoadlist.get(downloadPos).getFileState() == DownLoadListAdapter.STATE_DOWNLOAD) {
			allDownLoadlist.get(downloadPos).setRetryCnt(retry);
			layout.dispFileList(allDownLoadlist, false);
		}
	}

	@Override
	public void onHttpCompletion(HttpResponse response) {

		// Results arriving while the activity is closing are dropped.
		if (isFinishing()) {
			return;
		}

		// GET通信完了
		if (response instanceof LoggerGetResponse) {
			// A null loggerGet means onPause cancelled this request, so its result is ignored.
			if (loggerGet == null) {
				return;
			}

			boolean result = false;
			if (response.getResponseRtnCode() >= 200 && response.getResponseRtnCode() <= 299) {
				result = true;
			}

			boolean error = false;

			// Codes 600–699 select the silent-cancel branch below instead of an error row.
			if (response.getResponseRtnCode() >= 600 && response.getResponseRtnCode() <= 699) {
				error = true;
			}

			// A failure is any code outside 2xx, or a list request whose response carries no list.
			if ((LoggerGetCall.GET_TYPE_LIST.equals(loggerGet.getGetType()) && ((LoggerGetResponse) response).getLoggerList() == null)
					|| !result) {
				layout.dismissProgress();

				// 一覧取得通信エラー表示
				if (LoggerGetCall.GET_TYPE_LIST.equals(loggerGet.getGetType())) {

					// Server text is shown as is, except that a 404 shows the not-found message.
					// With no server text, the list is also emptied.
					if (response.getResponseErrMsg() != null && !"".equals(response.getResponseErrMsg())) {
						String msg = response.getResponseErrMsg();

						if (response.getResponseRtnCode() == 404) {
							msg = getString(R.string.msg_http_error_not_found);
						}
						layout.setFooterText(msg);

					} else {
						layout.setFooterText(getString(R.string.msg_http_error_communication));
						allDownLoadlist = new ArrayList<DownLoadData>();
						layout.dispFileList(allDownLoadlist, true);
					}
					errmsg = layout.getFooterText();

					// After a list failure, only retry and options stay available.
					menuMulti();
					menuAllSelect.setVisible(false);
					layout.showFabDownLoad(false);
					menuDel.setVisible(false);
					layout.showFabReAcquisition(true);
					menuOption.setVisible(true);
				}
				// ダウンロード時通信エラー表示
				else {
					// レンジエラーの場合はユーザに表示せずに、ファイル削除(中止扱いとする)
					if (error) {
						// Both error branches count the file as ended ([0]) and failed ([2]),
						// remove the partial local file and move to the next waiting row, so one
						// bad file does not stop the queue.
						allDownLoadlist.get(downloadPos).setFileState(DownLoadListAdapter.STATE_DOWNLOAD_CANCEL);
						downloadCount[0]++;
						downloadCount[2]++;// 成功失敗にかかわらずインクリメント

						sdio.deleteFile(app.getSdFolder() + "/" + allDownLoadlist.get(downloadPos).getFileName());

						// ダウンロード再帰
						nextDownloadCheck();
					}
					// その他のエラーはファイル名を赤文字で表示し、エラーメッセージも表示
					else {
						allDownLoadlist.get(downloadPos).setFileState(DownLoadListAdapter.STATE_ERROR);
						allDownLoadlist.get(downloadPos).setErrMsg(response.getResponseErrMsg());
						downloadCount[0]++;
						downloadCount[2]++;// 成功失敗にかかわらずインクリメント

						sdio.deleteFile(app.getSdFolder() + "/" + allDownLoadlist.get(downloadPos).getFileName());

						// ダウンロード再帰
						nextDownloadCheck();
					}
				}
			}
			// 一覧取得在り
			else {
				// 一覧取得完了(並列処理)
				if (LoggerGetCall.GET_TYPE_LIST.equals(loggerGet.getGetType())) {
					// On success, a list page continues the folder walk and a file response goes
					// to be saved.
					getloggerListSuccess(response);
				} else {
					getloggerFileSuccess(response);
				}
			}
		}
		// プロパティ取得通信完了
		if (response instanceof LoggerPropResponse) {
			// The PROPFIND completion moves to list state 0 whether or not it succeeded.
			this.downloadState = 0;// 一覧表示状態にする

			boolean result = false;
			if (response.getResponseRtnCode() >= 200 && response.getResponseRtnCode() <= 299) {
				result = true;
			}

			LoggerPropResponse res = ((LoggerPropResponse) response);
			if (res.getLoggerByte() == null || !result) {
				// On failure vol is {0, 0}, so the next getPropFind sends the request again.
				this.vol = new long[2];
			} else {
				this.vol = res.getLoggerByte();
			}
			volumeSet();

		}// DELETE通信完了
		if (response instanceof LoggerDelResponse) {

			// 失敗したらエラーステータスに変更(次のファイルへスルー)
			if (response.getResponseRtnCode() < 200 || response.getResponseRtnCode() > 299) {
				// The failed path is marked DEL_ERR, and its row shows the server message in the
				// error state.
				this.deleteList.put(delFileNm, DEL_ERR);

				for (int i = 0; i < this.allDownLoadlist.size(); i++) {

					if (delFileNm.equals(this.allDownLoadlist.get(i).getFullPath())) {
						// During a download this delete is the auto-delete after a saved file. The
						// row is counted as failed and its local copy is removed as well.
						if (downloadState == 1) {
							downloadCount[2]++;// 成功失敗にかかわらずインクリメント
							sdio.deleteFile(app.getSdFolder() + "/" + allDownLoadlist.get(i).getFileName());
						}
						allDownLoadlist.get(i).setFileState(DownLoadListAdapter.STATE_ERROR);
						allDownLoadlist.get(i).setErrMsg(response.getResponseErrMsg());

						break;
					}
				}
				layout.dispFileList(this.allDownLoadlist, false);

			}
			// 成功したらEndに変更(次のファイルへスルー)
			else {
				this.deleteList.put(delFileNm, DEL_END);

				// On success the last-update time is refreshed.
				UpdateManager.getInstance().setDownloadLastUpdDate(new Date());
			}
			// Either way the next pending delete is sent, or the batch is wrapped up.
			nextDelLogger();

		}

	}

	/**
	 * ログ削除(削除リストが全て処理済みになったら一覧表示・再取得、またはダウンロード中なら次のダウンロードへ移行)
	 */
	private void nextDelLogger() {
		delFileNm = "";

		// Returns when no delete batch exists, as on most onResume calls.
		if (deleteList == null || deleteList.size() == 0) {
			return;
		}

		// Takes the first DEL_CALL entry in HashMap iteration order, so deletes are not sent in
		// row order.
		for (Map.Entry<String, String> entry : this.deleteList.entrySet()) {
			if (entry.getValue().equals(DEL_CALL)) {
				delFileNm = entry.getKey();

				break;
			}
		}

		// An empty name means no entry is still pending, so the batch is wrapped up.
		if ("".equals(delFileNm)) {
			List<DownLoadData> displayList = new ArrayList<DownLoadData>();
			boolean change = false;

			// In list state, rows deleted successfully are dropped, and change becomes true if any
			// selected delete failed.
			if (this.downloadState == 0) {

				for (int i = 0; i < allDownLoadlist.size(); i++) {
					boolean isDisp = true;

					if (this.deleteList.containsKey(allDownLoadlist.get(i).getFullPath())) {

						if (DEL_END.equals(this.deleteList.get(this.allDownLoadlist.get(i).getFullPath()))) {
							isDisp = false;
						} else {
							change = true;
						}
					}

					if (isDisp) {
						displayList.add(allDownLoadlist.get(i));
					}
				}

				// 変化のあった場合一覧表示をする(ない場合通信再実行)
				if (change) {
					// After a failure the filtered list is shown so the error rows stay visible;
					// when every delete succeeded, the list is fetched again from the logger.
					allDownLoadlist = displayList;
					layout.dispFileList(allDownLoadlist, true);

				} else {
					this.reAcquisition();
				}

			}
			// ダウンロード中の実行の場合にじゃあこっちを実行する(次のダウンロードへシーケンス移行)
			else {

				// ダウンロード中で処理していたファイルがあれば完了扱いにする
				if (downloadState == 1 && this.allDownLoadlist.get(downloadPos).getFileState() == DownLoadListAdapter.STATE_DOWNLOAD) {
					// Here the finished delete was the auto-delete. A failed delete has already
					// set the row to error, so the row is marked done only if it is still
					// downloading.
					this.allDownLoadlist.get(downloadPos).setFileState(DownLoadListAdapter.STATE_DONE);
					this.allDownLoadlist.get(downloadPos).setPercentage(100);
				}
				UpdateManager.getInstance().setDownloadLastUpdDate(new Date());
				this.nextDownloadCheck();

			}

			// Replaced with an empty map, so a later onResume finds nothing pending.
			this.deleteList = new HashMap<String, String>();
			return;
		}

		// Only one delete is in flight; its completion comes back to this method through
		// onHttpCompletion.
		loggerDel = new LoggerDelCall();
		loggerDel.setHttpListener(this);
		loggerDel.setPort(PORT);
		loggerDel.setIpAddress(this.app.getSettingData().getIpAddress());
		loggerDel.exec(this, delFileNm);
	}

	/**
	 * 指定フォルダ配下（サブフォルダなし）のファイルを全て消す（コールバックいらない）
	 */
	private void delLoggerWithoutCallback(String path) {
		// An empty path sends nothing. The trailing slash targets the folder itself, and the
		// result is never checked because the listener does nothing.
		if ("".equals(path)) {
			return;
		}

		LoggerDelCall deleteCall = new LoggerDelCall();
		// コールバックの登録
		deleteCall.setHttpListener(new HttpListener() {

			@Override
			public void onHttpRetry(int retry) {
			}

			@Override
			public void onHttpProgress(long max, long current) {
			}

			@Override
			public void onHttpCompletion(HttpResponse response) {
			}
		});
		// ポートの設定
		deleteCall.setPort(PORT);
		// IPアドレスの設定
		deleteCall.setIpAddress(this.app.getSettingData().getIpAddress());
		// パラメーターを指定して処理という公開開始
		deleteCall.exec(this, path + "/");
	}

	/**
	 * 選択したものをダウンロードする処理
	 */
	private void downLoad(String folder) {
		// ダウンロードのフォルダの保存をする
		app.setSdFolder(folder);

		// Fresh counters and state 1. Every menu is hidden except what menuMulti shows for the
		// download state, such as cancel and select all.
		downloadState = 1;
		downloadCount = new int[3];
		menuDel.setVisible(false);
		menuAllSelect.setVisible(false);

		layout.showFabDownLoad(false);
		layout.showFabReAcquisition(false);
		menuOption.setVisible(false);
		menuMulti();

		this.setMenuVisible(MENU_OPTION, false);
		this.setMenuVisible(MENU_LISTVIEW, false);
		this.setMenuVisible(MENU_CALENDAR, false);

		downloadPos = 0;

		List<DownLoadData> displayList = new ArrayList<DownLoadData>();

		// Only checked rows are kept, set to waiting and unchecked. The list now shows just the
		// queue, and unchecked rows leave allDownLoadlist.
		for (int i = 0; i < allDownLoadlist.size(); i++) {
			DownLoadData data = allDownLoadlist.get(i);
			if (data.isCheck()) {

				data.setFileState(DownLoadListAdapter.STATE_QUEUE);// 待機中
				data.setCheck(false);
				displayList.add(data);
			}
		}

		// Makes the first row started by nextDownloadCheck scroll the list to the top.
		this.isTop = true;
		allDownLoadlist = displayList;
		layout.getDownLoadAdapter().setDisp(true);
		layout.getDownLoadAdapter().setDownloadingFlag(true);
		downloadCount[0] = 0;
		// The target count starts at the queue length, and each cancel lowers it.
		downloadCount[1] = allDownLoadlist.size();
		downloadCount[2] = 0;

		nextDownloadCheck();
	}

	/**
	 * ダウンロードの再帰システム
	 */
	private void nextDownloadCheck() {
		int nextDownload = -1;

		boolean error = false;

		// Entries before downloadPos are already handled and none of them waits, but an error among
		// them must still keep the screen open, so the scan starts at 0. Without a waiting entry it
		// runs to the end and only records errors.
		for (int i = 0; i < allDownLoadlist.size(); i++) {

			// 待機中(3)なら次のダウンロード対象、エラー(5)があれば記録
			if (DownLoadListAdapter.STATE_QUEUE == allDownLoadlist.get(i).getFileState()) {
				nextDownload = i;
				break;
			} else if (DownLoadListAdapter.STATE_ERROR == allDownLoadlist.get(i).getFileState()) {
				error = true;
			}

		}

		//次のダウンロード開始 ※設定の自動ファイル削除時は前のファイルが削除されるまで進まない
		if (nextDownload != -1) {

			// The first waiting row becomes the current one and switches to downloading before its
			// request is sent.
			downloadPos = nextDownload;
			allDownLoadlist.get(downloadPos).setFileState(DownLoadListAdapter.STATE_DOWNLOAD);// ダウンロード中
			// リストビュー更新
			this.layout.dispFileList(allDownLoadlist, true);

			// Scrolls only for the first file of a batch.
			if (isTop) {
				this.layout.goTop();
				isTop = false;
			}

			// The file is written straight to the save folder under the row's file name. Its
			// FileDownloader is kept on the row so onPause, the cancel dialog and the row button
			// can stop it.
			this.layout.setDownloadCount(downloadCount[0], downloadCount[1], downloadCount[2]);

			// 未処理通信要求
			this.loggerGet = new LoggerGetCall();

			// コールバックの登録
			this.loggerGet.setHttpListener(this);
			// ポートの設定
			this.loggerGet.setPort(PORT);
			// IPアドレスの設定
			this.loggerGet.setIpAddress(this.app.getSettingData().getIpAddress());

			// パラメーターを指定して処理という公開開始
			FileDownloader fileDownloader = loggerGet.execDownloadFile(this, LoggerGetCall.GET_TYPE_DATA, allDownLoadlist.get(downloadPos).getFullPath(), app.getSdFolder() + "/" + allDownLoadlist.get(downloadPos).getFileName());

			//FileDownloader保持
			allDownLoadlist.get(downloadPos).setFileDownloader(fileDownloader);
		} else {
			// リストビュー更新
			this.setMenuVisible(MENU_OPTION, true);
			// With nothing left waiting, the other menus come back and state returns to 2, so the
			// next onResume re-lists.
			this.setMenuVisible(MENU_LISTVIEW, true);
			this.setMenuVisible(MENU_CALENDAR, true);
			layout.dispFileList(allDownLoadlist, true);

			downloadState = 2;
			this.layout.setDownloadCount(downloadCount[0], downloadCount[1], downloadCount[2]);

			// If any row is in error, the screen stays open with retry and options; otherwise it
			// closes after WAIT_TIME.
			if (error) {
				layout.showFabReAcquisition(true);
				menuOption.setVisible(true);

			} else {
				this.downloadFinish();
			}
		}
	}

	/**
	 * 一覧取得成功時の処理
	 */
	private void getloggerListSuccess(HttpResponse res) {
		LoggerGetResponse response = (LoggerGetResponse) res;
		// loggerFolder still holds the key of the page just requested, so this finds its entry.
		LoggerPathParameter nowCallInfo = callList.get(loggerFolder);
		// 成功
		nowCallInfo.downloadFlag = true;

		// END_POS < MAX の時は次の要求をコールリストに登録
		if (response.endIdx > 0 && response.endIdx < response.totalNum) {
			// Paging example: with num 100 and 250 entries, endIdx 100 queues start 101, then
			// endIdx 200 queues start 201, and endIdx 250 queues nothing. An endIdx of 0 also
			// queues nothing.
			LoggerPathParameter nextCallInfo = new LoggerPathParameter();
			nextCallInfo.path = nowCallInfo.path;
			nextCallInfo.start = response.endIdx + 1;
			nextCallInfo.num = DEFAULT_NUM;
			nextCallInfo.downloadFlag = false;
			if (!callList.containsKey(nextCallInfo.getPathParameter())) {
				callList.put(nextCallInfo.getPathParameter(), nextCallInfo);
			}
		}
		// リストが０の時は空のフォルダとして削除する
		if (response.getLoggerList().size() == 0) {
			// A page with no entries makes the folder be deleted on the logger, with no callback.
			delLoggerWithoutCallback(nowCallInfo.path);
		}

		List<LoggerData> list = response.getLoggerList();

		for (LoggerData data : list) {
			// リストデータ
			if (data.isFile()) {
				if (this.loggerList == null) {
					this.loggerList = new ArrayList<LoggerData>();
				}
				// The full path joins the folder path without its query part to the file name.
				data.setFullPath(nowCallInfo.path + "/" + data.getName());
				this.loggerList.add(data);
			}
			// フォルダの場合
			else {
				// Each subfolder becomes a new first page, and containsKey keeps it from being
				// queued twice.
				LoggerPathParameter nextCallInfo = new LoggerPathParameter();
				nextCallInfo.path = nowCallInfo.path + "/" + data.getName();
				nextCallInfo.start = DEFAULT_START;
				nextCallInfo.num = DEFAULT_NUM;
				nextCallInfo.downloadFlag = false;
				if (!callList.containsKey(nextCallInfo.getPathParameter())) {
					callList.put(nextCallInfo.getPathParameter(), nextCallInfo);
				}
			}

		}
		// Sends the next pending page, or leaves loggerFolder null when none remain; the check
		// below relies on that, so these two steps must stay in this order.
		nextGetLoggerlist();

		// 全ての一覧取得が完了した場合
		if (loggerFolder == null) {

			layout.dismissProgress();
			isShowingLoadingDialog = false;
			isAllSelect = false;// 全選択フラグの解除
			menuDel.setVisible(true);
			menuAllSelect.setVisible(true);
			layout.showFabDownLoad(true);
			layout.showFabReAcquisition(true);
			menuOption.setVisible(true);
			layout.setFooterText("");
			// Builds the rows, or shows the no-data dialog when no file was found.
			setDownLoadData();
		}
	}

	/**
	 * 一覧取得取得コール判断ルーティン コールリスト内の未実行のものを検索し、通信を行う。 全てのログデータが取得出来ていればloggerFolderはnullとなる。
	 */
	private void nextGetLoggerlist() {
		// Scans every entry and keeps the last pending one seen, so pages are requested one at a
		// time in HashMap order, each completion triggering the next.
		loggerFolder = null;

		for (Map.Entry<String, LoggerPathParameter> entry : this.callList.entrySet()) {
			if (entry.getValue().downloadFlag == false) {
				loggerFolder = entry.getKey();
			}
		}
		if (loggerFolder != null) {
			// The progress dialog is opened once per walk, not once per page.
			if (!isShowingLoadingDialog) {
				isShowingLoadingDialog = true;
				layout.showProgress(getString(R.string.msg_loading));
			}
			loggerGet = new LoggerGetCall();
			// コールバックの登録
			loggerGet.setHttpListener(this);
			// ポートの設定
			loggerGet.setPort(PORT);
			// IPアドレスの設定
			loggerGet.setIpAddress(this.app.getSettingData().getIpAddress());
			// The key, including its num and start query, is sent as the request path.
			loggerGet.exec(this, LoggerGetCall.GET_TYPE_LIST, loggerFolder, null, 0L);
		}
	}

	/**
	 * 容量取得(PROPFIND)コール判断ルーティン
	 */
	private void getPropFind() {
		// Skips the request when the capacity is already known, that is when either value is
		// nonzero.
		if (vol != null && (vol[0] != 0 || vol[1] != 0)) {
			return;
		}

		// 未処理通信要求
		loggerPropFind = new LoggerPropfindCall();
		// コールバックの登録
		loggerPropFind.setHttpListener(this);
		// ポートの設定
		loggerPropFind.setPort(PORT);
		// IPアドレスの設定
		loggerPropFind.setIpAddress(this.app.getSettingData().getIpAddress());
		// パラメーターを指定して処理という公開開始
		loggerPropFind.exec(this, INIT_LOG);
	}

	/**
	 * SDカードファイルの正常取得
	 */
	private void getloggerFileSuccess(final HttpResponse response) {
		// A Handler created on the calling thread, so afterGetloggerFileSuccess runs back on that
		// thread's looper.
		final Handler mainHandler = new Handler();

		// ファイル書き込みは別スレッドで行い、結果はメインスレッドで処理する
		new Thread() {
			// Written by the worker thread and read by the runnable it posts afterwards.
			IOException writeError = null;
			boolean saved = true;

			@Override
			public void run() {
				try {
					// Saves the current row with the selected user's SSID and name into the save
					// folder; an IOException is kept for the error message.
					sdio.createFile(app.getSelectedUser().getSsid(), app.getSelectedUser().getName(), app.getSdFolder(), allDownLoadlist.get(downloadPos));
				} catch (IOException e) {
					saved = false;
					writeError = e;
				}
				// The result is handled on the handler's thread, where downloadCount and the rows
				// are changed.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						afterGetloggerFileSuccess(response, saved, writeError);
					}
				});
			}
		}.start();
	}

	public void afterGetloggerFileSuccess(HttpResponse response, boolean saved, IOException writeError) {

		//ダウンロード成功失敗にかかわらずインクリメント
		downloadCount[0]++;

		if (saved) {

			// 後は次のロガーを取得

			// 削除フラグを見て削除処理をするのか決める
			if (app.getSettingData().isFileDelete()) {

				// With auto-delete on, the row stays downloading until the logger delete
				// completes. nextDelLogger then marks it done, or the failure marks it as an
				// error, and the queue continues.
				DownLoadData data = allDownLoadlist.get(downloadPos);
				deleteList = new HashMap<String, String>();
				deleteList.put(data.getFullPath(), DEL_CALL);
				nextDelLogger();
			} else {
				// Without auto-delete, the row is finished here and the next waiting row starts.
				allDownLoadlist.get(downloadPos).setFileState(DownLoadListAdapter.STATE_DONE);// 完了
				allDownLoadlist.get(downloadPos).setPercentage(100);
				UpdateManager.getInstance().setDownloadLastUpdDate(new Date());
				nextDownloadCheck();
			}

		} else {
			//IOエラー(入出力エラー、SDカードエラー)
			allDownLoadlist.get(downloadPos).setFileState(DownLoadListAdapter.STATE_ERROR);
			// The row gets a message derived from the IOException and is counted as failed, and
			// the partial file is removed.
			allDownLoadlist.get(downloadPos).setErrMsg(Utility.getStrIOErrorCode(this, writeError));
			downloadCount[2]++;

			sdio.deleteFile(app.getSdFolder() + "/" + allDownLoadlist.get(downloadPos).getFileName());

			UpdateManager.getInstance().setDownloadLastUpdDate(new Date());
			nextDownloadCheck();
		}

	}

	/**
	 * Runs when the whole folder walk has ended.
	 */
	private void setDownLoadData() {
		// 表示すべきログがあるかを判断する
		if (loggerList != null && loggerList.size() != 0) {
			allDownLoadlist = createAllDownLoadlist();
			layout.dispFileList(allDownLoadlist, true);

		}
		// 持ってくるものが無い場合
		else {
			// With no files found, the no-data dialog opens; its OK closes the screen.
			this.setShowDialogId(DIALOG_ID_NO_DATA);
			showDialogFragment(this.getShowDialogId());
		}
	}

	private void volumeSet() {

		// Each value is split by Utility.getUnit into a number and a unit string, which are joined
		// with the used or free label.
		List<String> unit = Utility.getUnit(this, vol[0], FORMAT_VOL);
		String used = " " + unit.get(0) + unit.get(1) + " " + getString(R.string.lbl_used);

		unit = Utility.getUnit(this, vol[1], FORMAT_VOL);
		String free = " " + unit.get(0) + unit.get(1) + " " + getString(R.string.lbl_free);

		layout.setUsed(used);
		layout.setFree(free);
	}

	/**
	 * 最終的にListViewに代入するデータを作成
	 */
	private List<DownLoadData> createAllDownLoadlist() {
		// ファイル名重複チェック用
		Set<String> fileNameList = new HashSet<String>();

		// Builds one unchecked row per found file in STATE_NONE, then sorts them.
		List<DownLoadData> list = new ArrayList<DownLoadData>();

		for (int i = 0; i < loggerList.size(); i++) {
			DownLoadData data = new DownLoadData();
			data.setCheck(false);
			data.setFileState(DownLoadListAdapter.STATE_NONE);
			data.setFullPath(loggerList.get(i).getFullPath());
			data.setFileStamp(loggerList.get(i).getModified());
			data.setFileVolume(loggerList.get(i).getSize());

			// The extension is everything after the first dot. A name without a dot gives -1, so
			// the whole name becomes the extension.
			int periodIndex = loggerList.get(i).getName().indexOf(".");
			String extName = loggerList.get(i).getName().substring(periodIndex + 1);

			// TRG and CCT rows get their icons and their saved names use CSRT and CTRK; any other
			// extension keeps its text, and no icon is set here.
			if ("TRG".equals(extName)) {
				data.setImageId(R.drawable.icon_file_trg);
				extName = "CSRT";
			} else if ("CCT".equals(extName)) {
				data.setImageId(R.drawable.icon_file_cct);
				extName = "CTRK";
			}

			// タイムスタンプが取得出来ない場合への暫定処理
			try {
				// Fallback for paths with more than five segments whose segment at index 3
				// (counting the empty one before the leading slash) is "200001": the time is read
				// from the segment at index 5.
				String[] clusters = loggerList.get(i).getFullPath().split("/");

				if (clusters.length > 5) {
					if (clusters[3] != null && clusters[3].equals("200001")) {
						// Characters 3–4 are hex hours, and characters 5–7 are hex seconds split
						// into minutes and seconds. For example "0C" gives hour 12, and "1F4" =
						// 500 gives 8 minutes 20 seconds.
						int hour = Integer.parseInt(clusters[5].substring(3, 5), 16);
						int minute = Integer.parseInt(clusters[5].substring(5, 8), 16);

						int sec = minute % 60;
						minute = minute / 60;

						data.setFileStamp(String.format("2000-01-01 %02d:%02d:%02d", hour, minute, sec));
					}
				}

				// ファイル名重複チェック
				String fileName = Utility.getLocaleDateText(data.getFileStamp(), getString(R.string.format_date), getString(R.string.format_date_filename));
				// Appends "_" until the name is unused: if N.CSRT is taken the row gets N_.CSRT,
				// and a third gets N__.CSRT. The update step runs once more after the match, but
				// the name is already stored by then.
				for (boolean same = true; same; fileName += "_") {
					if (fileNameList.contains(fileName + "." + extName)) {
						same = true;
					} else {
						same = false;
						data.setFileName(fileName + "." + extName);
						fileNameList.add(fileName + "." + extName);
					}
				}

			} catch (ParseException e) {
				// A stamp that cannot be parsed names the file ERROR plus its extension, and such
				// names are not added to the duplicate set.
				e.printStackTrace();
				data.setFileName("ERROR." + extName);
			}
			list.add(data);

		}

		// タイムスタンプの降順でソート
		Collections.sort(list, new Comparator<DownLoadData>() {
			@Override
			public int compare(DownLoadData a, DownLoadData b) {
				// Compares the stamp strings as text in reverse, so rows run newest first when the
				// stamps share one sortable format.
				return b.getFileStamp().compareTo(a.getFileStamp());
			}
		});

		return list;
	}

	/**
	 * 全選択処理
	 */
	private void menuAllSelect() {
		// Toggles the flag instead of reading the rows. Because onItemClick keeps the flag
		// current, the next press selects all or clears all accordingly.
		isAllSelect = !isAllSelect;// クリックしたらフラグを上下させる

		if (isAllSelect) {
			TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.DOWNLOAD, TreasureEvent.Event.MENU_SELECT_ALL);
		} else {
			TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.DOWNLOAD, TreasureEvent.Event.MENU_CANCEL_SELECT_ALL);
		}

		for (int i = 0; i < allDownLoadlist.size(); i++) {
			DownLoadData data = allDownLoadlist.get(i);

			// During a download only waiting and downloading rows change; done, cancelled and
			// error rows keep their check.
			if (downloadState == 1) {
				// 待機中(3)・ダウンロード中(2)のみ対象
				if (data.getFileState() == DownLoadListAdapter.STATE_QUEUE || data.getFileState() == DownLoadListAdapter.STATE_DOWNLOAD) {
					data.setCheck(isAllSelect);
				}
			} else {
				data.setCheck(isAllSelect);
			}
		}
		layout.dispFileList(allDownLoadlist, false);

	}

	/**
	 * ダウンロード選択・実行
	 */
	private void menuDownLoading() {
		// The download dialog opens only when at least one row is checked.
		boolean chk = false;
		for (int i = 0; i < allDownLoadlist.size(); i++) {
			if (allDownLoadlist.get(i).isCheck()) {
				chk = true;
				break;
			}
		}

		if (chk) {
			this.setShowDialogId(DIALOG_ID_DOWNLOAD);
			showDialogFragment(this.getShowDialogId());
		}

	}

	/**
	 * 削除選択・実行
	 */
	private void menuDelete() {
		boolean chk = false;
		for (int i = 0; i < allDownLoadlist.size(); i++) {
			if (allDownLoadlist.get(i).isCheck()) {
				chk = true;
				break;
			}
		}
		// During a download the delete item acts as cancel, so the same selection opens the cancel
		// dialog instead.
		if (downloadState == 1) {

			if (chk) {
				this.setShowDialogId(DIALOG_ID_DOWNLOAD_CANCEL);
				showDialogFragment(this.getShowDialogId());
			}
		} else {
			if (chk) {
				this.setShowDialogId(DIALOG_ID_DELETE);
				showDialogFragment(this.getShowDialogId());
			}
		}
	}

	/**
	 * 複数選択のメニュー表示設定
	 */
	private void menuMulti() {
		// 初期状態では何もしない
		if (downloadState == 2) {
			// Before the list or a download exists, nothing is changed.
			return;
		} else// 一覧表示・ダウンロード中の表示
		{
			isAllSelect = false;// 全選択フラグの解除
			menuDel.setVisible(true);
			if (downloadState == 1) {
				// In download state the item becomes cancel, and the download and retry buttons
				// stay hidden.
				menuDel.setTitle(getString(R.string.menu_cancel));
				menuDel.setIcon(R.drawable.menu_cancel);
				menuAllSelect.setVisible(true);

			} else {
				menuDel.setTitle(getString(R.string.menu_delete));
				menuDel.setIcon(R.drawable.menu_delete);
				menuAllSelect.setVisible(true);

				layout.showFabDownLoad(true);
				layout.showFabReAcquisition(true);
				menuOption.setVisible(true);
			}
			layout.dispFileList(allDownLoadlist, false);
			layout.getDownLoadAdapter().setDisp(true);
		}
	}

	/**
	 * ダウンロードが最後まで終了した場合
	 */
	private void downloadFinish() {
		//ダウンロード終了後、WAIT_TIMEミリ秒後に動作
		final Handler handler = new Handler();
		// Posts to the looper of the calling thread. After WAIT_TIME the adapter leaves
		// downloading mode and the screen closes.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				layout.getDownLoadAdapter().setDownloadingFlag(false);
				// ダウンロードが終了したらListを閉じる
				finish();
			}
		}, WAIT_TIME);
	}

	@Override
	public void onDeleteBtnClick(DownLoadData data) {

		// Row button: a downloading row is marked aborted and its transfer stopped, and a waiting
		// row is excluded. Either way it leaves the target count. Other states change nothing, but
		// the counters are still redrawn.
		if (data.getFileState() == DownLoadListAdapter.STATE_DOWNLOAD) {
			// ダウンロード中 → 中止
			data.setFileState(DownLoadListAdapter.STATE_DOWNLOAD_CANCEL);
			FileDownloader fileDownloader = data.getFileDownloader();
			if(fileDownloader != null){
				// Like the cancel dialog, this also stops the transfer of the row.
				fileDownloader.cancel();
			}
			this.layout.dispFileList(allDownLoadlist, false);
			this.downloadCount[1]--;
		} else {
			if (data.getFileState() == DownLoadListAdapter.STATE_QUEUE) {
				// 待機中 → 除外
				data.setFileState(DownLoadListAdapter.STATE_CANCEL);
				this.layout.dispFileList(allDownLoadlist, false);
				this.downloadCount[1]--;
			}

		}
		this.layout.setDownloadCount(this.downloadCount[0], this.downloadCount[1], this.downloadCount[2]);
	}

	/**
	 * タップによるダウンロード実行
	 */
	@Override
	public void onClick(View v) {
		// Buttons are told apart by their Integer tag: MENU_ACQU fetches the list again, and
		// MENU_DOWN opens the download dialog when rows are checked.
		int id = (Integer) v.getTag();

		//初回ログファイル取得
		if (id == DownLoadLayout.MENU_ACQU) {
			TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.DOWNLOAD, TreasureEvent.Event.UPDATE);
			this.reAcquisition();
		}
		//ダウンロード実行
		else if (id == DownLoadLayout.MENU_DOWN) {
			menuDownLoading();
		}

	}

}
