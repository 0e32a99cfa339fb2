package com.dalratix.jp.dataviewer.view;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalratix.jp.dataviewer.DownLoadActivity;
import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.adapter.DownLoadListAdapter;
import com.dalratix.jp.dataviewer.dialog.AlertDialogFragment;
import com.dalratix.jp.dataviewer.model.DownLoadData;
import com.dalratix.jp.dataviewer.model.UserData;

import java.util.List;

/**
 * Holds the download screen's views. act receives list and FAB clicks, and the constructor must
 * run after act's content view is set, because an unset id makes the listener calls fail.
 */
public class DownLoadLayout {

	/** FAB取得ボタンID */
	public static final int MENU_ACQU = 0;

	/** FAB保存ボタンID */
	public static final int MENU_DOWN = 1;

	/** アクティビティ */
	private DownLoadActivity act;

	/** リストビュー */
	private ListView listView;

	/** 接続中のSSID */
	private TextView ssid;

	/** ユーザー名 */
	private TextView name;

	/** ユーザー画像 */
	private ImageView userImg;

	/** フッター文言 */
	private TextView footerText;

	/** 使用済み容量 */
	private TextView used;

	/** 未使用容量 */
	private TextView free;

	/** 再取得ボタン */
	private FloatingActionButton fabReAcquisition;

	/** ダウンロードボタン */
	private FloatingActionButton fabDownLoad;

	/** ダウンロードダイアログ */
	private DialogFragment progress;

	/** ダウンロードリストビューアダプター */
	private DownLoadListAdapter downLoadAdapter;

	/**
	 * Set only by showFabDownLoad; relayoutFabs reads it to place the reacquire button.
	 */
	private boolean isFabDownLoadShown;

	/**
	 * インスタンス化<br>
	 *
	 * @param act
	 */
	public DownLoadLayout(DownLoadActivity act) {

		isFabDownLoadShown = false;

		this.act = act;

		// リストビュー
		this.listView = act.findViewById(R.id.listview);
		// 接続中のSSID
		this.ssid = act.findViewById(R.id.ssid);

		// ユーザー名
		this.name = act.findViewById(R.id.name);

		// ユーザー画像
		this.userImg = act.findViewById(R.id.user_image);

		// フッター文言
		this.footerText = act.findViewById(R.id.footer_text);

		// 使用済み容量
		this.used = act.findViewById(R.id.used);

		// 未使用容量
		this.free = act.findViewById(R.id.free);

		// 再取得ボタン
		this.fabReAcquisition = act.findViewById(R.id.reacquisition_fab);

		// ダウンロードボタン
		this.fabDownLoad = act.findViewById(R.id.download_fab);

		// ダウンロードダイアログ
		this.progress = new DialogFragment();

		// リストビューのオンタップイベント設定
		listView.setOnItemClickListener(act);

		// 再取得ボタン
		fabReAcquisition.setOnClickListener(act);
		// The shared click handler in act tells the two buttons apart by this tag.
		fabReAcquisition.setTag(MENU_ACQU);
		// Both buttons start hidden, matching isFabDownLoadShown being false.
		fabReAcquisition.hide();

		// ダウンロードボタン
		fabDownLoad.setOnClickListener(act);
		fabDownLoad.setTag(MENU_DOWN);
		fabDownLoad.hide();
	}

	/**
	 * SSID情報表示
	 *
	 * @param userData
	 */
	public void dispSSidInfo(UserData userData) {

		// SSID
		this.ssid.setText(act.getString(R.string.lbl_user_ssid) + ":"
				+ userData.getSsid());

		// ユーザー名
		this.name.setText(userData.getName());

		Drawable userIcon;
		if (userData.isDefaultImg()) {
			// デフォルトのアイコン画像
			userIcon = act.getResources().getDrawable(R.drawable.icon_default_user);
		} else {
			// createFromPath returns null when the file can't be decoded; the stored URI is then
			// cleared and the default icon used.
			userIcon = Drawable.createFromPath(userData.getImageUri());

			if (userIcon == null) {
				userData.setImageUri("");
				userIcon = act.getResources().getDrawable(R.drawable.icon_default_user);
			}
		}

		// ユーザー画像
		this.userImg.setImageDrawable(userIcon);
	}

	/**
	 * ファイル情報リスト表示
	 *
	 * @param list
	 * @param isReload
	 */
	public void dispFileList(List<DownLoadData> list, boolean isReload) {

		// リストが更新の場合
		if (isReload) {

			// アダプター更新
			downLoadAdapter.clear();
			// downLoadAdapter is created in settingListView, which must run first. Without reload,
			// only a refresh is signalled, so list changes must already be in the adapter's data.
			downLoadAdapter.addAll(list);

			// 持ってたダウンロードデータリストを変更する。
			downLoadAdapter.setDownLoadDatalist(list);

		} else {

			// アダプター再設定
			downLoadAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * ダウンロード件数セット
	 *
	 * @param currentCount
	 * @param totalCount
	 * @param errorCount
	 */
	public void setDownloadCount(int currentCount, int totalCount,
			int errorCount) {
		// フッター
		if (errorCount == 0) {
			// The string resource must take two integers here and three in the error variant.
			footerText.setText(String.format(
					act.getString(R.string.lbl_number_of_downloaded),
					currentCount, totalCount));
		} else {
			footerText.setText(String.format(
					act.getString(R.string.lbl_number_of_downloaded_err),
					currentCount, totalCount, errorCount));
		}
	}

	/**
	 * フッターテキストセット
	 *
	 * @param text
	 */
	public void setFooterText(String text) {
		footerText.setText(text);
	}

	/**
	 * フッターテキスト取得
	 *
	 * @return 値
	 */
	public String getFooterText() {
		// The cast holds only while the footer text is a plain String.
		return (String)footerText.getText();
	}

	/**
	 * ListViewセッティング
	 *
	 * @param downloadlist
	 */
	public void settingListView(List<DownLoadData> downloadlist) {

		// ListViewアダプター
		downLoadAdapter = new DownLoadListAdapter(act, 0, downloadlist, act);
		downLoadAdapter.setDisp(true);

		// リストビューへ設定
		listView.setAdapter(downLoadAdapter);
	}

	/**
	 * ダウンロードリストアダプター取得
	 *
	 * @return 値
	 */
	public DownLoadListAdapter getDownLoadAdapter() {
		return downLoadAdapter;
	}

	/**
	 * ダウンロードダイアログ生成
	 */
	public void showProgress(String message) {

		// メッセージダイアログ
		progress = AlertDialogFragment.newDialogProgress("", message);
		// フラグメントを開始する
		FragmentManager fragmentManager = act.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(progress, null);
		// Allowing state loss lets the dialog be shown after the activity saved its state without
		// throwing, but it may be lost on restore.
		ft.commitAllowingStateLoss();
	}

	/**
	 * ダウンロードダイアログ破棄
	 */
	public void dismissProgress() {
		// getDialog is null before the dialog is created or after it is dismissed; the empty
		// fragment from the constructor has none, so dismissing before any showProgress does
		// nothing. A list can finish loading after the activity saved its state, so the dismiss
		// allows state loss as showProgress does.
		if (progress.getDialog() != null) {
			progress.dismissAllowingStateLoss();
		}
	}

	/**
	 * 「使用済み容量」設定
	 *
	 * @param text
	 */
	public void setUsed(String text) {
		used.setText(text);
	}

	/**
	 * 「未使用容量」設定
	 *
	 * @param text
	 */
	public void setFree(String text) {
		free.setText(text);
	}

	/**
	 * トップへ移動
	 */
	public void goTop() {
		listView.setSelection(0);
	}

	/**
	 * 再取得ボタンの表示・非表示
	 *
	 * @param isShow
	 */
	public void showFabReAcquisition(boolean isShow) {
		if (isShow) {
			fabReAcquisition.show();
		} else {
			fabReAcquisition.hide();
		}

		relayoutFabs();
	}

	/**
	 * ダウンロードボタンの表示・非表示
	 *
	 * @param show
	 */
	public void showFabDownLoad(boolean show) {
		if (show) {
			fabDownLoad.show();
		} else {
			fabDownLoad.hide();
		}

		isFabDownLoadShown = show;
		relayoutFabs();
	}

	/**
	 * FABのレイアウト再定義
	 */
	private void relayoutFabs() {
		// Assumes the buttons sit in a RelativeLayout.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)fabReAcquisition.getLayoutParams();

		if (isFabDownLoadShown) {
			// Stacks the reacquire button above the download button; a value of 0 removes a rule.
			layoutParams.addRule(RelativeLayout.ABOVE, R.id.download_fab);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		} else {
			layoutParams.addRule(RelativeLayout.ABOVE, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}

		fabReAcquisition.setLayoutParams(layoutParams);

	}

}
