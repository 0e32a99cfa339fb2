/*
 * Shows a settings list for a logger reached at the IP address from the app settings on port 8080,
 * where the user picks a logging mode (street or track) and sends the A/B points of one saved
 * auto-lap file. Startup reads the local auto-lap files first. A GET for the logging mode then
 * chains a GET for the logger's current record line, and one progress dialog stays open across
 * both. Each tap posts the chosen value, and every HTTP result returns through onHttpCompletion,
 * which dispatches on the response class and its type string. A chosen value waits in a posted
 * field and is copied into loggingMode or selectedFileIndex only on a 200 reply, after which the
 * adapter is rebuilt from those fields.
 */
package com.dalratix.jp.dataviewer;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalratix.jp.dataviewer.adapter.TransferCCUOptionListAdapter;
import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.dialog.AlertDialogFragment;
import com.dalratix.jp.dataviewer.http.ConfigCallBase;
import com.dalratix.jp.dataviewer.http.ConfigGetCall;
import com.dalratix.jp.dataviewer.http.ConfigGetResponse;
import com.dalratix.jp.dataviewer.http.ConfigPostCall;
import com.dalratix.jp.dataviewer.http.ConfigPostResponse;
import com.dalratix.jp.dataviewer.httpbase.HttpListener;
import com.dalratix.jp.dataviewer.httpbase.HttpResponse;
import com.dalratix.jp.dataviewer.model.AutoLapData;
import com.dalratix.jp.dataviewer.model.TransferCCUOptionListData;
import com.dalratix.jp.dataviewer.util.AutoLapDataManager;
import com.dalratix.jp.dataviewer.util.NetWorkUtil;
import com.dalratix.jp.dataviewer.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class TransferCCUOptionActivity extends AppCompatActivity
implements HttpListener
{
	/**
	 * Outcome of a config call: the ok_* values come from the prefix of the logger's reply text in
	 * analyzeResponseMessageOk, and the error_* values from analyzeResponseMessageError;
	 * getMessageString gives toast text only for ok_other and error_refused_network_set.
	 */
	private enum RESULT
	{
		ok_running, ok_ready, ok_no_free_memory, ok_memorycard_is_not_inserted, ok_not_ready,
		ok_other,
		error_refused_network_set, error_refused_other,
	}

	/**
	 * Port and path shared by every config call; a GET path is CONFIG_DIR plus one query, e.g.
	 * "/config/?name=logging-mode".
	 */
	private static final String PORT = "8080";
	private static final String CONFIG_DIR = "/config/";
	private static final String CONFIG_PARAM_LOGGING_MODE = "?name=logging-mode";
	private static final String CONFIG_PARAM_RECORD_LINE = "?name=record-line";

	/**
	 * Cell ids stored in the list rows, which the click listener routes on; an auto-lap row gets
	 * ID_AUTOLAP_FIRST_ROW plus its index in fileList, so the file at index 2 is cell 5.
	 */
	private static final int ID_SSID = 0;
	private static final int ID_LOGGING_MODE_STREET = 1;
	private static final int ID_LOGGING_MODE_TRACK = 2;
	private static final int ID_AUTOLAP_FIRST_ROW = 3;

	/**
	 * Holds only the most recent progress dialog; showProgress overwrites it, so dismissProgress
	 * can close just the latest one.
	 */
	private DialogFragment progressDialog;

	/**
	 * Row order and the indexes in selectedFileIndex and postedFileIndex all refer to this list.
	 */
	private ArrayList<AutoLapData> fileList;
	/**
	 * Index in fileList of the file the logger currently holds; -1 leaves every auto-lap radio
	 * unchecked.
	 */
	private int selectedFileIndex = -1;
	/**
	 * The auto-lap file being sent; it becomes selectedFileIndex once the logger accepts it.
	 */
	private int postedFileIndex = -1;

	private ListView listView;
	private TransferCCUOptionListAdapter listAdapter;

	/**
	 * Mode last read from or accepted by the logger; while it is null, setItemData checks Track,
	 * because only an exact XML_VALUE_STREET match checks Street.
	 */
	private String loggingMode;
	/**
	 * The logging mode being sent; it becomes loggingMode once the logger accepts it.
	 */
	private String postedLoggingMode;

	/**
	 * Each request creates a new call object and replaces these fields.
	 */
	private ConfigPostCall configPostCall;
	private ConfigGetCall configGetCall;

    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		// 残っているAlertDialogFragmentを表示前に除去する
		FragmentManager fragmentManager = getSupportFragmentManager();
		// When the activity is recreated, the restored fragments include dialogs from the previous
		// instance; the new progressDialog field never points at them, so dismissProgress could
		// not close them.
		for (Fragment fragment : fragmentManager.getFragments())
		{
			if (fragment instanceof AlertDialogFragment)
			{
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.remove(fragment);
				ft.commit();
			}
		}

        setContentView(R.layout.activity_transfer_ccuoption);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

		// ストレージと位置情報の権限がある場合のみ画面を初期化する
		if(	Utility.storagePermissionIsGranted(this) && Utility.locationPermissionIsGranted(this) )
		{
			initUI();
		}
		else
		{
			// Without both permissions initUI never runs, so listView, fileList and progressDialog
			// stay null and no request is sent; the toast text differs below API 33 (TIRAMISU).
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				Toast.makeText(this, getString( R.string.permission_toast_notify_access_failure_under_api33 ), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(this, getString( R.string.permission_toast_notify_access_failure ), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.CCU_OP, TreasureEvent.Event.START);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			// Treats the toolbar Up arrow like a back press.
			getOnBackPressedDispatcher().onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onHttpProgress(long bytesWritten, long totalSize)
	{
		// 何もしない
	}

	@Override
	public void onHttpRetry(int retryCount)
	{
		// 何もしない
	}

	@Override
	public void onHttpCompletion(HttpResponse response)
	{
		// 終了処理中の場合、プログレスを閉じて何もしない
		if (isFinishing())
		{
			dismissProgress();
			return;
		}

		// The logging-mode GET leaves the progress dialog open here because endGetLoggingMode
		// chains the auto-lap GET on success; the auto-lap GET and both posts close the dialog
		// before they are handled.
		if (response instanceof ConfigGetResponse)
		{
			ConfigGetResponse getResponse = (ConfigGetResponse) response;

			if (ConfigGetCall.GET_TYPE_LOGGING_MODE.equals(getResponse.getType()))
			{
				endGetLoggingMode(getResponse);
			}
            else if (ConfigGetCall.GET_TYPE_AUTOLAP.equals(getResponse.getType()))
			{
				dismissProgress();
				endGetAutolapData(getResponse);
			}
        }
		else if (response instanceof ConfigPostResponse)
		{
			dismissProgress();
            ConfigPostResponse postResponse = (ConfigPostResponse) response;

			if (ConfigPostCall.POST_TYPE_LOGGING_MODE.equals(postResponse.getType()))
			{
				endPostLoggingMode(postResponse);
            }
			else if (ConfigPostCall.POST_TYPE_AUTOLAP.equals(postResponse.getType()))
			{
				endPostAutolapData(postResponse);
            }
		}
	}

	/**
	 * Order matters: the progress dialog opens first, the local files fill the rows at once, and
	 * the logging-mode GET starts the chain that later closes the dialog.
	 */
	private void initUI()
	{
		listView = findViewById(R.id.listView);
		listView.setOnItemClickListener(itemListener());

		showProgress(getString(R.string.msg_loading));

		loadFileList();

		getLoggingMode();// 非同期
	}

	private void loadFileList()
	{
		fileList = AutoLapDataManager.loadFileList();
		listAdapter = new TransferCCUOptionListAdapter(this, 0, setItemData());
		listView.setAdapter(listAdapter);
	}

	/**
	 * Builds the rows in a fixed order: the SSID row (disabled), a logging-mode header, the Street
	 * and Track radios, an auto-lap header, then one radio per file. Radio checks are read from
	 * loggingMode and selectedFileIndex at build time, so the adapter must be rebuilt to show a
	 * change.
	 */
	private List<TransferCCUOptionListData> setItemData()
	{
		List<TransferCCUOptionListData> itemData = new ArrayList<>();

		String ssidStr = NetWorkUtil.getSSID(this);
		if (ssidStr !=null && !"".equals(ssidStr))
		{
			// Drops the first and last characters, the quotes around the SSID, so "abc" with its
			// quotes becomes abc.
			ssidStr = ssidStr.substring(1, ssidStr.length() - 1); // ダブルクォート除去
		}
		itemData.add(createDetails(ID_SSID, getString(R.string.lbl_transfer_ccu_ssid), ssidStr, false));

		itemData.add(createHead(getString(R.string.lbl_transfer_ccu_logging_mode)));
		itemData.add(createDetailsWithRadioButton(ID_LOGGING_MODE_STREET, getString(R.string.lbl_transfer_ccu_mode_street), null, true, ConfigCallBase.XML_VALUE_STREET.equals(loggingMode)));
		itemData.add(createDetailsWithRadioButton(ID_LOGGING_MODE_TRACK, getString(R.string.lbl_transfer_ccu_mode_track), null, true, !ConfigCallBase.XML_VALUE_STREET.equals(loggingMode)));

		itemData.add(createHead(getString(R.string.lbl_transfer_ccu_autolap)));
		int itemId = ID_AUTOLAP_FIRST_ROW;
		// itemId and i advance together, so each file's cell id is ID_AUTOLAP_FIRST_ROW + i.
		for (int i = 0; i < fileList.size(); i++)
		{
			AutoLapData filedata = fileList.get(i);
			itemData.add(createDetailsWithRadioButton(itemId++, filedata.getFileNameStr(), filedata.getDateStr(), true, selectedFileIndex == i));
		}

		return itemData;
	}

	private TransferCCUOptionListData createHead(String name)
	{
		TransferCCUOptionListData headItem = new TransferCCUOptionListData();
		headItem.setHeader(true);
		headItem.setFirstText(name);
		headItem.setHasTopPadding(true);

		return headItem;
	}

	private TransferCCUOptionListData createDetails(int id, String name, String value, boolean enable)
	{
		TransferCCUOptionListData detailsItem = new TransferCCUOptionListData();
		detailsItem.setCellId(id);
		detailsItem.setFirstText(name);
		detailsItem.setSecondText(value);
		detailsItem.setEnable(enable);

		return detailsItem;
	}

	private TransferCCUOptionListData createDetailsWithRadioButton(int id, String name, String value, boolean enable, boolean checked)
	{
		TransferCCUOptionListData detailsItem = createDetails(id, name, value, enable);
		detailsItem.setHasRadioButton(true);
		detailsItem.setRadioButtonChecked(checked);

		return detailsItem;
	}

	private AdapterView.OnItemClickListener itemListener()
	{
		return new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id)
			{
				Adapter adapter = adapterView.getAdapter();
				TransferCCUOptionListData item = (TransferCCUOptionListData) adapter.getItem(position);

				// A click on the SSID row (id 0) matches neither branch and sends nothing.
				if (item.getCellId() == ID_LOGGING_MODE_STREET || item.getCellId() == ID_LOGGING_MODE_TRACK)
				{
					showProgress(getString(R.string.msg_sending));
					// The choice waits in postedLoggingMode; loggingMode changes only when
					// endPostLoggingMode sees a 200 reply.
					postedLoggingMode = (item.getCellId() == ID_LOGGING_MODE_STREET) ? ConfigCallBase.XML_VALUE_STREET : ConfigCallBase.XML_VALUE_TRACK;
					postLoggingMode(postedLoggingMode);//非同期
				}
				else if(item.getCellId() >= ID_AUTOLAP_FIRST_ROW)
				{
					showProgress(getString(R.string.msg_sending));
					// Reverses the id scheme, so cell 5 gives file index 2.
					postedFileIndex = item.getCellId() - ID_AUTOLAP_FIRST_ROW;
					postAutoLapData(fileList.get(postedFileIndex));//非同期
				}
			}
		};
	}

	/**
	 * Reads the logger's logging mode; on completion, endGetLoggingMode starts getAutoLapData.
	 */
	private void getLoggingMode()
	{
		configGetCall = new ConfigGetCall();
		configGetCall.setHttpListener(this);
		configGetCall.setPort(PORT);
		// The IP is read from the app settings at request time, so a changed address applies to
		// the next call.
		configGetCall.setIpAddress(((AppApplication)getApplication()).getSettingData().getIpAddress());

		configGetCall.exec(this, ConfigGetCall.GET_TYPE_LOGGING_MODE, CONFIG_DIR + CONFIG_PARAM_LOGGING_MODE);
	}

	/**
	 * Logs a SEND_LOGGING event, then sends the chosen mode; the reply reaches endPostLoggingMode.
	 */
	private void postLoggingMode(String loggingMode)
	{
		TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.CCU_OP, TreasureEvent.Event.SEND_LOGGING);

        configPostCall = new ConfigPostCall();
		configPostCall.setHttpListener(this);
		configPostCall.setPort(PORT);
		configPostCall.setIpAddress(((AppApplication)getApplication()).getSettingData().getIpAddress());

        configPostCall.execPostLoggingMode(this, ConfigPostCall.POST_TYPE_LOGGING_MODE, CONFIG_DIR, loggingMode);
	}

	/**
	 * Reads the logger's current record line; the reply reaches endGetAutolapData after
	 * onHttpCompletion has closed the progress dialog.
	 */
	private void getAutoLapData()
	{
		configGetCall = new ConfigGetCall();
		configGetCall.setHttpListener(this);
		configGetCall.setPort(PORT);
		configGetCall.setIpAddress(((AppApplication)getApplication()).getSettingData().getIpAddress());

		configGetCall.exec(this, ConfigGetCall.GET_TYPE_AUTOLAP, CONFIG_DIR + CONFIG_PARAM_RECORD_LINE);
	}

	/**
	 * Logs a SEND_RECORDLINE event, then sends the file's A and B point coordinates; the reply
	 * reaches endPostAutolapData.
	 */
	private void postAutoLapData(AutoLapData data)
	{
		TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.CCU_OP, TreasureEvent.Event.SEND_RECORDLINE);

		configPostCall = new ConfigPostCall();
		configPostCall.setHttpListener(this);
		configPostCall.setPort(PORT);
		configPostCall.setIpAddress(((AppApplication)getApplication()).getSettingData().getIpAddress());

		configPostCall.execPostAutolapData(this, ConfigPostCall.POST_TYPE_AUTOLAP, CONFIG_DIR,
				data.getAPointLat(), data.getAPointLng(),
				data.getBPointLat(), data.getBPointLng());
	}

	private void showProgress(String str)
	{
		// Each call adds a new progress dialog fragment with an empty title.
		progressDialog = AlertDialogFragment.newDialogProgress("", str);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(progressDialog, null);
		ft.commitAllowingStateLoss(); // onSaveInstanceStateの後でも例外にしない
	}

	private void dismissProgress()
	{
		// Dismisses only when the fragment holds a dialog; before the dialog is created, this call
		// does nothing.
		if (progressDialog.getDialog() != null)
		{
			progressDialog.dismiss(); // AlertDialogFragmentが破棄される
		}
	}

	/**
	 * Linear search with isEqualWithOutMapCoord; it returns the first matching index or -1, so
	 * duplicates resolve to the earliest file.
	 */
	private int sameLapDataIndex(AutoLapData data)
	{
		for (int i = 0; i < fileList.size(); i++)
		{
			if (data.isEqualWithOutMapCoord(fileList.get(i)))
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * When there is reply text, stores the mode and chains the auto-lap GET, keeping the progress
	 * dialog open. When the text is null it closes the dialog, and because a null message maps to
	 * error_refused_network_set, the toast is msg_bad_network.
	 */
	private void endGetLoggingMode(ConfigGetResponse response)
	{
		RESULT result;
		if (response.getResponseMsg() != null)
		{
			result = analyzeResponseMessageOk(response.getResponseMsg());
			loggingMode = response.getMode();

			getAutoLapData(); // 非同期
		}
		else
		{
			result = analyzeResponseMessageError(response.getResponseMsg());

			dismissProgress();
		}
		// A state such as ready or running has no text of its own, so it shows no toast.
		String msg = getMessageString(result, response.getType());
		if (msg != null)
		{
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A 200 reply gives ok_other, so the toast is msg_mode_setting_ok. Any other code gives
	 * error_refused_network_set and msg_bad_network, and loggingMode keeps its value.
	 */
	private void endPostLoggingMode(ConfigPostResponse response)
	{
		RESULT result;
		if (response.getResponseRtnCode() == ConfigCallBase.STATUS_CODE_OK) // 200 OK
		{
			result = analyzeResponseMessageOk(null);
			loggingMode = postedLoggingMode;
		}
		else
		{
			result = analyzeResponseMessageError(null);
		}

		Toast.makeText(this, getMessageString(result, response.getType()), Toast.LENGTH_SHORT).show();

		// The whole adapter is rebuilt so the radio rows reflect loggingMode and
		// selectedFileIndex, which change only when the logger accepted the post.
		listAdapter = new TransferCCUOptionListAdapter(this, 0, setItemData());
		listView.setAdapter(listAdapter);
	}

	/**
	 * When the record line is effective, selects the local file that matches it. If none matches,
	 * saves the line under a default name, reloads fileList and searches again so the saved file
	 * can be checked. An ineffective line leaves the list as it is and warns only when there are
	 * no local files.
	 */
	private void endGetAutolapData(ConfigGetResponse response)
	{
		if (response.getResponseMsg() != null)
		{
			if (response.isEffective())
			{
				AutoLapData data = response.getAutoLapData();
				selectedFileIndex = sameLapDataIndex(data);
				if (selectedFileIndex < 0)
				{
					AutoLapDataManager.saveAsDefaultName(this, data);
					fileList = AutoLapDataManager.loadFileList();
					selectedFileIndex = sameLapDataIndex(data);
				}

				listAdapter = new TransferCCUOptionListAdapter(this, 0, setItemData());
				listView.setAdapter(listAdapter);
			}
			else
			{
				if (fileList.size() <= 0)
				{
					Toast.makeText(this, getString(R.string.msg_no_autolap_data), Toast.LENGTH_SHORT).show();
				}
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.msg_receive_data_fail), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * selectedFileIndex takes postedFileIndex only on a 200 reply; the list is rebuilt on both
	 * outcomes, so the checks match selectedFileIndex either way.
	 */
	private void endPostAutolapData(ConfigPostResponse response)
	{
		if (response.getResponseRtnCode() == ConfigCallBase.STATUS_CODE_OK) // 200 OK
		{
			selectedFileIndex = postedFileIndex;
			Toast.makeText(this, getString(R.string.msg_send_data_success), Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.msg_send_data_fail), Toast.LENGTH_SHORT).show();
		}

		listAdapter = new TransferCCUOptionListAdapter(this, 0, setItemData());
		listView.setAdapter(listAdapter);
    }

	/**
	 * Gives text only for ok_other with either logging-mode type and for
	 * error_refused_network_set; every other case returns null.
	 */
	private String getMessageString(RESULT result, String type)
	{
		String msg = null;

		switch (result)
		{
			case ok_running:
				break;
			case ok_ready:
				break;
			case ok_no_free_memory:
				break;
			case ok_memorycard_is_not_inserted:
				break;
			case ok_not_ready:
				break;
			case ok_other:
				// type is the request's type string; an auto-lap type reaching this switch gets no
				// text.
				switch (type) {
					case ConfigGetCall.GET_TYPE_LOGGING_MODE:
						msg = getString(R.string.msg_mode_receive_ok);
						break;
					case ConfigPostCall.POST_TYPE_LOGGING_MODE:
						msg = getString(R.string.msg_mode_setting_ok);
						break;
					default:
						break;
				}
				break;

			case error_refused_network_set:
				msg = getString(R.string.msg_bad_network);
				break;
			case error_refused_other:
				break;
			default:
				break;
		}

		return msg;
	}

	/**
	 * A null message gives error_refused_network_set and any other gives error_refused_other; both
	 * callers here pass null, so they get error_refused_network_set.
	 */
	private RESULT analyzeResponseMessageError(String message)
	{
		RESULT kind = RESULT.error_refused_other;

		if (message == null)
		{
			kind = RESULT.error_refused_network_set;
		}

		return kind;
	}

	/**
	 * Classifies by prefix, where indexOf == 0 means the message starts with that text. Checking
	 * "ready" before "not ready" still keeps them apart, because "not ready" does not start with
	 * "ready". For example, "ready to record" gives ok_ready, and null, empty or unmatched text
	 * gives ok_other.
	 */
	private RESULT analyzeResponseMessageOk(String message)
	{
		RESULT kind = RESULT.ok_other;

		if (message == null) {
			kind = RESULT.ok_other;
		}
		else if(message.isEmpty()) {
			kind = RESULT.ok_other;
		}
		else if (message.indexOf("running") == 0) {
			kind = RESULT.ok_running;
		}
		else if (message.indexOf("ready") == 0) {
			kind = RESULT.ok_ready;
		}
		else if (message.indexOf("no free memory") == 0) {
			kind = RESULT.ok_no_free_memory;
		}
		else if (message.indexOf("memory card is not inserted") == 0) {
			kind = RESULT.ok_memorycard_is_not_inserted;
		}
		else if (message.indexOf("not ready") == 0) {
			kind = RESULT.ok_not_ready;
		}

		return kind;
	}

}
