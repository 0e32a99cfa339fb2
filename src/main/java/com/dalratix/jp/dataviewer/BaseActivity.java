/*
 * Abstract base for the app's activities. It adds a settings item and a download item to the
 * options menu, each only when its visibility flag is set, and routes a selection to
 * SettingActivity or DownLoadActivity. The download route checks the network first; with no
 * connection it shows a confirmation dialog and, as that dialog's DialogListener, receives the
 * answer. Confirming opens the screen chosen by the tag kept in NetworkConnection's static fields,
 * while the other button opens the Wi-Fi settings and starts a repeating TimerConnectionCheck that
 * onActivityResult stops. On Android 10 and later it also converts between full paths under the
 * default directory and shorter display paths.
 */
package com.dalratix.jp.dataviewer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalratix.jp.dataviewer.dialog.AlertDialogFragment;
import com.dalratix.jp.dataviewer.jni.JNISupport;
import com.dalratix.jp.dataviewer.listener.DialogListener;
import com.dalratix.jp.dataviewer.util.NetworkConnection;
import com.dalratix.jp.dataviewer.util.TimerConnectionCheck;

import java.io.File;
import java.util.Timer;

public abstract class BaseActivity extends AppCompatActivity implements DialogListener {

	/**
	 * Icon alpha levels on a 0 to 255 scale: 0xFF is fully opaque and 0x40 is 64, about a quarter.
	 */
	public static final int BUTTON_ICON_ALPHA_TRUE = 0xFF;
	public static final int BUTTON_ICON_ALPHA_FALSE = 0x40;
	/**
	 * Indices into isMenuVisible; this class reads only the MENU_OPTION and MENU_DOWNLOAD slots.
	 */
	public static final int MENU_LISTVIEW = 2;
	public static final int MENU_CALENDAR = 3;
	public static final int MENU_COMPAREVIEW = 4;
	public static final int MENU_SHARE = 9;

	public static final int MENU_COMPARE_GRAPH = 5;
	public static final int MENU_COMPARE_GRAPH_SETTING = 7;
	public static final int MENU_VIEWER = 10;
	public static final int MENU_DOWNLOAD = 1;
	public static final int MENU_OPTION = 0;
	/**
	 * Marks the network confirmation dialog in showDialogId; both dialog callbacks do nothing
	 * unless showDialogId holds this value.
	 */
	private static final int DIALOG_ID_CONNECT = -1;
	public static final int REQUEST_ACTION_WIFI_SETTINGS = 11;
	protected static final int YRC_SETTING_VERSION_BEFORE_API30 = 11;
	/**
	 * Item ids passed to Menu.add and matched in onOptionsItemSelected; MENU_GROUPID is the group
	 * used for both added items.
	 */
	public static final int MENU_ID_DOWNLOAD = 91;
	public static final int MENU_ID_OPTION = 90;
	public static final int MENU_ID_COMPARE_GRAPH_SETTING = 97;
	public static final int MENU_GROUPID = 99;
	/**
	 * Stays 0 until changeConnectionDialog or setShowDialogId sets it.
	 */
	private int showDialogId;
	private Timer timer;
	/**
	 * While null no events are recorded; subclasses set it through setTreasureScreen.
	 */
	private TreasureEvent.Screen treasureScreen;
	/**
	 * Kept so that onPrepareOptionsMenu adds an item only when onCreateOptionsMenu has not already
	 * done so.
	 */
	private MenuItem menuOption;
	private MenuItem menuDownload;
	private boolean[] isMenuVisible;
	protected static final String APP_ID_YRC_SETTING = "com.dalratix.yrcsettingtool";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flags are indexed by the MENU_* constants, so only values 0 to 9 fit.
		// setMenuVisible must not run before this allocation.
		isMenuVisible = new boolean[10];
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (treasureScreen != null) {
			TreasureEvent.addNonParamsEvent(treasureScreen, TreasureEvent.Event.START);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		if (isMenuVisible[MENU_OPTION]) {
			menuOption = menu.add(MENU_GROUPID, MENU_ID_OPTION, 0, getString(R.string.menu_option_settings));
			menuOption.setIcon(R.drawable.menu_option_setting);
		}
		if (isMenuVisible[MENU_DOWNLOAD]) {
			menuDownload = menu.add(MENU_GROUPID, MENU_ID_DOWNLOAD, 0, getString(R.string.menu_download));
			menuDownload.setIcon(R.drawable.menu_download);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch returns true, an unknown id included, so any selection is reported as
		// handled.
		int itemId = item.getItemId();
		if (itemId == MENU_ID_OPTION) {
			if (treasureScreen != null) {
				TreasureEvent.addNonParamsEvent(treasureScreen, TreasureEvent.Event.MENU_OPTION);
			}
			Intent intent = new Intent(getApplication(), SettingActivity.class);
			// REORDER_TO_FRONT brings an already running SettingActivity forward instead of
			// starting a second one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);

		} else if (itemId == MENU_ID_DOWNLOAD) {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// The download screen opens when either NetworkConnection check passes; otherwise the
			// dialog is shown with TO_LOGGER, so confirming it later opens DownLoadActivity.
			if (NetworkConnection.isConnectWifi(connectivityManager, this) || NetworkConnection.isConnectYAMAHA_CCU(this)) {
				if (treasureScreen != null) {
					TreasureEvent.addNonParamsEvent(treasureScreen, TreasureEvent.Event.MENU_DOWNLOAD);
				}
				Intent intent = new Intent(getApplication(), DownLoadActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			} else {
				changeConnectionDialog(this, NetworkConnection.TO_LOGGER, null);
			}

		} else if (itemId == MENU_ID_COMPARE_GRAPH_SETTING) {
			kickCompareGraphSetting();
		} else if (itemId == android.R.id.home) {
			// The toolbar's home button behaves like the back button.
			getOnBackPressedDispatcher().onBackPressed();
		}
		return true;
	}

	private void kickCompareGraphSetting() {
		Toast.makeText(this, "比較グラフビュー設定起動。工事中", Toast.LENGTH_LONG).show();
		//TODO 比較グラフビュー設定起動
	}

	/**
	 * Runs each time before the menu is shown, so a flag switched on after onCreateOptionsMenu
	 * still gets its item added here. A flag switched off only disables an existing item; an added
	 * item is never removed from the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (isMenuVisible[MENU_OPTION]) {
			if (menuOption == null) {
				menuOption = menu.add(MENU_GROUPID, MENU_ID_OPTION, 0, getString(R.string.menu_option_settings));
				menuOption.setIcon(R.drawable.menu_option_setting);
			}
			menu.findItem(MENU_ID_OPTION).setEnabled(true);
		} else {
			if (menuOption != null) {
				menu.findItem(MENU_ID_OPTION).setEnabled(false);
			}
		}

		if (isMenuVisible[MENU_DOWNLOAD]) {
			if (menuDownload == null) {
				menuDownload = menu.add(MENU_GROUPID, MENU_ID_DOWNLOAD, 0, getString(R.string.menu_download));
				menuDownload.setIcon(R.drawable.menu_download);
			}
			menu.findItem(MENU_ID_DOWNLOAD).setEnabled(true);
		} else {
			if (menuDownload != null) {
				menu.findItem(MENU_ID_DOWNLOAD).setEnabled(false);
			}
		}
		return true;
	}

	public void changeConnectionDialog(Context context, int tag, String filePath) {
		// The tag and path go into static fields so onPositiveClick can read them once the user
		// answers; a second call before that overwrites the first.
		NetworkConnection.tag = tag;
		NetworkConnection.filePath = filePath;
		showDialogId = DIALOG_ID_CONNECT;
		AlertDialogFragment newDialog = AlertDialogFragment.newDialogBack(getResources()
				.getString(R.string.lbl_confirm_network_connection), getResources()
				.getString(R.string.msg_confirm_network_connection), getString(R.string.btn_ok),
				getString(R.string.btn_cancel_wi_fi));
		newDialog.setDialogListener(this);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(newDialog, null);
		// commitAllowingStateLoss does not throw when the activity state has already been saved,
		// but the dialog may then be missing after the activity is recreated.
		ft.commitAllowingStateLoss();

	}

	@Override
	public void onNegativeClick() {
		if (showDialogId == DIALOG_ID_CONNECT) {
			// The check starts after 1000 ms and repeats every 1000 ms while the Wi-Fi settings
			// screen is open; startActivityForResult makes onActivityResult run on return so the
			// timer can be stopped there.
			timer = new Timer();
			timer.schedule(new TimerConnectionCheck(this), 1000, 1000);
			startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_ACTION_WIFI_SETTINGS);
		}
	}

	@Override
	public void onPositiveClick(int tag, String msg) {
		// The target comes from the static NetworkConnection.tag stored by changeConnectionDialog;
		// a value that is neither TO_LOGGER nor TO_VIEWER opens nothing.
		if (showDialogId == DIALOG_ID_CONNECT) {
			if (NetworkConnection.tag == NetworkConnection.TO_LOGGER) {
				Intent intent = new Intent(this, DownLoadActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			} else if (NetworkConnection.tag == NetworkConnection.TO_VIEWER) {
                Intent intent = new Intent(this, MainActivity.class);
				// The stored path is handed to MainActivity under the extra key "path".
				intent.putExtra("path", NetworkConnection.filePath);
                startActivity(intent);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ACTION_WIFI_SETTINGS) {
			// The run flag is cleared before cancelling, so the task can see it should stop; that
			// also stops a task left by an earlier instance of this screen, whose timer this one lacks.
			NetworkConnection.run = false;
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
		}
	}

	/**
	 * Returns the array itself, so a caller's writes change the flags the menu reads.
	 */
	public boolean[] getIsMenuVisible() {
		return isMenuVisible;
	}

	public void setMenuVisible(int menuNo, boolean visible) {
		// menuNo must be 0 to 9 or the array access throws; the change shows when the menu is next
		// prepared.
		this.isMenuVisible[menuNo] = visible;
	}

	public int getShowDialogId() {
		return showDialogId;
	}

	public void setShowDialogId(int showDialogId) {
		this.showDialogId = showDialogId;
	}

	public boolean isAppExisting(String id) {
		// True only when the package has a launcher activity; an installed package without one
		// counts as absent.
		return getPackageManager().getLaunchIntentForPackage(id) != null;
	}

	protected void setTreasureScreen(TreasureEvent.Screen treasureScreen) {
		this.treasureScreen = treasureScreen;
	}

	public int getAppVersionCode (String appId) {
		int appVersionCode = 0;
		try {
			// Any failure, such as a package that is not installed, is printed and leaves the
			// result at 0.
			appVersionCode = getPackageManager().getPackageInfo(appId, PackageManager.GET_META_DATA).versionCode;
		} catch (Exception e) { e.printStackTrace(); }
		return appVersionCode;
	}

	/**
	 * On Android 10 and later, cuts everything up to the end of the first occurrence of the
	 * default directory path D: D + "/log/a.csv" becomes "/log/a.csv", and D alone becomes the
	 * separator "/". Paths without D, and every path on older versions, come back unchanged.
	 */
	protected String getDisplayPathFrom(String path) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			String dirPath = JNISupport.getDefaultDirectoryPath();
			if (  path.contains(dirPath)) {
				String tmppath = path.substring(path.indexOf(dirPath)+ dirPath.length());
				if (tmppath.isEmpty()) {
					tmppath = File.separator;
				}
				path = tmppath;

			}
		}
		return path;
	}
	/**
	 * Reverses getDisplayPathFrom on Android 10 and later: a path without D gets D prefixed, with
	 * a separator added only when the path lacks a leading one, so "log/a.csv" and "/log/a.csv"
	 * both become D + "/log/a.csv". A path that already contains D is returned as it is.
	 */
	protected String getFullPathFrom(String path) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			String defaultPath = "";
			String dirPath = JNISupport.getDefaultDirectoryPath();
			if (! path.contains(dirPath)) {
				if (path.indexOf(File.separator) != 0) {
					defaultPath = dirPath + File.separator;
				} else {
					defaultPath = dirPath;
				}
			}
			path = defaultPath + path;
		}
		return path;
	}
}
