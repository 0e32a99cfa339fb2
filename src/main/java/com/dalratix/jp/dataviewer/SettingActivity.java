/*
 * Builds the settings screen as a sectioned list of rows from the application-wide SettingData,
 * with each row tagged by a cell id. A tap either starts another screen or, for a value row,
 * records the cell id with setShowDialogId and opens a list or text dialog that preselects the
 * current value. The chosen position comes back through onPositiveClick, which reads the id back
 * with getShowDialogId. It writes the value to the "settings" SharedPreferences and to
 * SettingData, hands SettingData back to the application, and rebuilds the rows so they show the
 * new value.
 */
package com.dalratix.jp.dataviewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalratix.jp.dataviewer.adapter.SimpleListAdapter;
import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.dialog.AlertDialogFragment;
import com.dalratix.jp.dataviewer.model.SettingData;
import com.dalratix.jp.dataviewer.model.SimpleListData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends BaseActivity {

	/**
	 * Cell ids stored in each row and matched with == in the click handler, getDaialogData and
	 * onPositiveClick; the order of rows on screen comes from setSettingData, not from these
	 * numbers.
	 */
	private static final int ID_SPEED	 			= 0;
	private static final int ID_TEMPERATURE	 		= 1;
	private static final int ID_CAPACITY	 		= 2;
	private static final int ID_DELETE	 			= 3;
	private static final int ID_IP_ADDRESS	 		= 4;
	private static final int ID_USER			 	= 5;
	private static final int ID_COMPARISON_GRAPH 	= 6;
	private static final int ID_X_AXIS_TYPE 	 	= 7;
	private static final int ID_GRAPH 	 	= 9;
	private static final int ID_GRAPH_HIDDEN_COMMAND 	= 10;
	private static final int ID_TERMS_OF_USE 	 	= 11;
	private static final int ID_AUTOLAP			 	= 13;
	private static final int ID_TRANSFER_CCU 	 	= 14;
	private static final int ID_MAP_SIZE 	 	= 12;
	private static final int ID_TUTORIAL 	 	= 15;
	private static final int ID_PERMIT_USER_TRACKING	 		= 16;
	private static final int ID_PRIVACY_POLICY		= 17;

	private static final String URL_PRIVACY_POLICY = "https://company.example/privacy/";

	private ListView settingList;
	/**
	 * Labels for the two-choice dialogs: index 0 is "true" and index 1 is "false", so position 0
	 * means enabled wherever these labels are used.
	 */
	private CharSequence[] dispListBoolean;

	private SimpleListAdapter listAdapter;
	private SettingData settingData;
	/**
	 * Items and preselected index for the next list dialog; getDaialogData fills them just before
	 * showDialogFragment reads them.
	 */
	private CharSequence[] daialogList;
	private int daialogPos;

	private static final int GRAPH_HIDDEN_COMMAND_CNT = 10;
    private int graphHiddenCmdCnt = 0;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);

        // ツールバーを設定
        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // 戻るボタンを表示
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// AlertDialogFragmentが残ってたら消す
		FragmentManager manager = getSupportFragmentManager();
		// Only the first fragment is inspected; if it is a leftover AlertDialogFragment, the back
		// stack is popped rather than the fragment being removed directly.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if(fragments != null)
		{
			if (fragments.size() > 0) {
				Fragment fragment = fragments.get(0);
				if (fragment instanceof AlertDialogFragment)
                    manager.popBackStack();
            }
        }
    	// SettingData must be loaded and the true/false labels built before setSettingData runs,
    	// because it indexes both to produce each row's value text.
    	settingData = ((AppApplication)getApplication()).getSettingData();
    	createDispList();

    	settingList = findViewById(R.id.listview);

    	listAdapter = new SimpleListAdapter(this, 0, setSettingData());
    	settingList.setAdapter(listAdapter);
    	settingList.setOnItemClickListener(settingListener());

		setTreasureScreen(TreasureEvent.Screen.SETTING);

    }

	/**
	 * ダイアログ表示リストの作成
	 */
	private void createDispList()
	{
		dispListBoolean = new CharSequence[2];
		dispListBoolean[0] = String.valueOf(true);
		dispListBoolean[1] = String.valueOf(false);
	}

	/**
	 * Builds a fresh row list in display order, with section headers between detail rows. Value
	 * rows get their right-hand text by indexing a string array with the stored setting: a stored
	 * unit speed of 1 shows the second entry of unitSpeedDistance, and a stored index outside the
	 * array would throw. The rows whose second text is null are the ones whose tap opens another
	 * screen.
	 */
	private List<SimpleListData> setSettingData() {

		List<SimpleListData> simpleList = new ArrayList<SimpleListData>();
		String itemName = null;
		String itemStrings[] = null;
		String second = null;

		// CCUオプション
		itemName = getString(R.string.lbl_option_ccu_option);
		// The first header is the only one built without top padding; every later section uses
		// createHead.
		simpleList.add(createNoTopPaddingHead(itemName));

		itemName = getString(R.string.lbl_option_user_setting);
		simpleList.add(createDetails(ID_USER, itemName, null, true));

		itemName = getString(R.string.lbl_option_autolap_setting);
		simpleList.add(createDetails(ID_AUTOLAP, itemName, null, true));

		itemName = getString(R.string.lbl_option_transfer_ccu_option);
		simpleList.add(createDetails(ID_TRANSFER_CCU, itemName, null, true));

		// グラフオプション
		itemName = getString(R.string.lbl_option_graph_option);
		simpleList.add(createHead(itemName));

		itemName = getString(R.string.lbl_option_graph_setting);
		simpleList.add(createDetails(ID_GRAPH, itemName, null, true));

		itemName = getString(R.string.lbl_option_comparison_graph_setting);
		simpleList.add(createDetails(ID_COMPARISON_GRAPH, itemName, null, true));

		// 時系列データ比較オプション
		itemName = getString(R.string.lbl_option_comparing_option);
		simpleList.add(createHead(itemName));

		itemName = getString(R.string.lbl_option_x_axis_type);
		itemStrings = getResources().getStringArray(R.array.unitXaxis);
		second = itemStrings[settingData.getXAxis()];
		simpleList.add(createDetails(ID_X_AXIS_TYPE, itemName, second, true));

		// マップオプション
		itemName = getString(R.string.lbl_option_map_option);
		simpleList.add(createHead(itemName));

		itemName = getString(R.string.lbl_option_map_size);
		itemStrings = getResources().getStringArray(R.array.unitMapSize);
		second = itemStrings[settingData.getMapSize()];
		simpleList.add(createDetails(ID_MAP_SIZE, itemName, second, true));

		// ダウンロードオプション
		itemName = getString(R.string.lbl_option_download_option);
		simpleList.add(createHead(itemName));

		itemName = getString(R.string.lbl_option_delete_data_after_downloading);
		// A true isFileDelete maps to index 0 ("true"), the same position getDaialogData
		// preselects for this setting.
		second = dispListBoolean[settingData.isFileDelete() ? 0 : 1].toString();
		simpleList.add(createDetails(ID_DELETE, itemName, second, true));

		// 単位設定
		itemName = getString(R.string.lbl_option_unit_setting);
		simpleList.add(createHead(itemName));

		itemName = getString(R.string.lbl_option_speed);
		itemStrings = getResources().getStringArray(R.array.unitSpeedDistance);
		second = itemStrings[settingData.getUnitSpeed()];
		simpleList.add(createDetails(ID_SPEED, itemName, second, true));

		itemName = getString(R.string.lbl_option_temperature);
		itemStrings = getResources().getStringArray(R.array.unitTemp);
		second = itemStrings[settingData.getUnitTemp()];
		simpleList.add(createDetails(ID_TEMPERATURE, itemName, second, true));

		itemName = getString(R.string.lbl_option_capacity);
		itemStrings = getResources().getStringArray(R.array.unitCapa);
		second = itemStrings[settingData.getUnitCapacity()];
		simpleList.add(createDetails(ID_CAPACITY, itemName, second, true));

		// ヘルプ
		itemName = getString(R.string.lbl_option_help_option);
		simpleList.add(createHead(itemName));
		itemName = getString(R.string.lbl_option_tutorial);
        simpleList.add(createDetails(ID_TUTORIAL, itemName, null, true));
		itemName = getString(R.string.lbl_option_terms_of_use);
        simpleList.add(createDetails(ID_TERMS_OF_USE, itemName, null, true));
        itemName = getString(R.string.lbl_option_privacy_policy);
		simpleList.add(createDetails(ID_PRIVACY_POLICY, itemName, null, true));

		return simpleList;
	}

	/**
	 * Header rows carry only text and layout flags; no cell id is set here.
	 */
	private SimpleListData createHead(String firstText) {

		SimpleListData row = new SimpleListData();
		row.setHeader(true);
		row.setFirstText(firstText);
		row.setHasTopPadding(true);
		row.setHasSectionDivider(true);

		return row;
	}

	private SimpleListData createNoTopPaddingHead(String firstText) {
		SimpleListData row = createHead(firstText);
		row.setHasTopPadding(false);
		return row;
	}

	/**
	 * Builds a row flagged as a hidden-command header that has a cell id and an enabled state but,
	 * unlike createDetails, no second text or text indent.
	 */
	private SimpleListData createHiddenCommandHead(int cellId, String firstText, boolean enable) {

		SimpleListData row = new SimpleListData();
		row.setCellId(cellId);
		row.setFirstText(firstText);
		row.setEnable(enable);
        row.setHiddenCmdHeader(true);

		return row;
	}

	/**
	 * Detail rows are always indented; secondText may be null for rows that only navigate.
	 */
	private SimpleListData createDetails(int cellId, String firstText, String secondText, boolean enable) {

		SimpleListData row = new SimpleListData();
		row.setCellId(cellId);
		row.setFirstText(firstText);
		row.setSecondText(secondText);
		row.setEnable(enable);
		row.setHasTextIndent(true);

		return row;
	}

	private AdapterView.OnItemClickListener settingListener() {

		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The row is read back from the adapter, so the branch below is chosen by its cell
				// id rather than by its position in the list.
				SimpleListData row = (SimpleListData) parent.getAdapter().getItem(position);

        		// トレジャーデータ収集 設定メニュー開いたイベント
        		Map<String, Object> params = new HashMap<>();
        		params.put("Screen", TreasureEvent.Screen.SETTING);
        		params.put("Event", TreasureEvent.Event.SELECT_MENU);
        		params.put(TreasureEvent.Parameter.NAME.getValue(), row.getFirstText());
        		TreasureEvent.addEvent(params);

        		// ユーザ設定
				if(row.getCellId() == ID_USER)
				{
					Intent intent = new Intent(getApplication(), UserSettingActivity.class);
					startActivity(intent);
				}
				// グラフ設定
				else if(row.getCellId() == ID_GRAPH)
				{
					Intent intent = new Intent(getApplication(), GraphSettingActivity.class);
					startActivity(intent);
				}
				// 比較グラフ設定
				else if(row.getCellId() == ID_COMPARISON_GRAPH)
				{
					Intent intent = new Intent(getApplication(), CompareGraphSettingActivity.class);
					startActivity(intent);
				}
				// 利用規約
				else if(row.getCellId() == ID_TERMS_OF_USE)
				{
					Intent intent = new Intent(getApplication(), TermsOfUseActivity.class);
					intent.putExtra("is_show_footer", false);
					startActivity(intent);
				}
				// Autolap設定
				else if(row.getCellId() == ID_AUTOLAP)
				{
					Intent intent = new Intent(getApplication(), AutolapSettingActivity.class);
					startActivity(intent);
				}
				// Transfer CCU オプション
				else if(row.getCellId() == ID_TRANSFER_CCU)
				{
					Intent intent = new Intent(getApplication(), TransferCCUOptionActivity.class);
					startActivity(intent);
				}
                // チュートリアル
                else if(row.getCellId() == ID_TUTORIAL) {
                    Intent intent = new Intent(getApplication(), TutorialActivity.class);
                    startActivity(intent);
                }
                // プライバシーポリシー
                else if(row.getCellId() == ID_PRIVACY_POLICY) {
                    // The privacy policy opens in whatever app handles ACTION_VIEW for the fixed
                    // URL, not inside this app.
                    Uri uri = Uri.parse(URL_PRIVACY_POLICY);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
				else
				{
					// The cell id must be recorded before the dialog opens, because
					// onPositiveClick has no other way to know which setting the returned position
					// belongs to.
					setShowDialogId(row.getCellId());

					// ダイアログリストデータの取得
					showDialogFragment(row.getCellId());
				}
			}	        
	        
		};
	}
	
	/**
	 * ダイアログ表示
	 * @param id	セルのid
	 */
	protected void showDialogFragment(int id){

		AlertDialogFragment fragment = null;
		
		// IPアドレス
        if(id == ID_IP_ADDRESS)
        {
        	// The IP address uses a free-text dialog, and its text comes back as inputText in
        	// onPositiveClick.
        	fragment = AlertDialogFragment.newDialogText("", settingData.getIpAddress(), getString(R.string.btn_ok), getString(R.string.btn_cancel));
    		fragment.setDialogListener(this);
        }
		// 単位設定
        else
        {
        	// getDaialogData fills daialogList and daialogPos as a side effect; for an id it does
        	// not match, both keep the values from the previous call.
        	getDaialogData(id);
			
    		fragment = AlertDialogFragment.newDialogList("", daialogList, daialogPos, getString(R.string.btn_cancel));
    		fragment.setDialogListener(this);
        }
		
		
		if (fragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		    transaction.add(fragment, null);
		    // commitAllowingStateLoss lets the dialog be added even after the activity state has
		    // been saved, at the cost of the transaction possibly being lost on restore.
		    transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * ダイアログデータの取得
	 * @param id セルのid
	 */
	private void getDaialogData(int id)
	{
		// Each branch pairs the option labels with the stored index; for the two boolean settings
		// a true value maps to position 0, so a true isFileDelete preselects "true".
		if(id == ID_SPEED) {	// 速度
			daialogList = getResources().getStringArray(R.array.unitSpeedDistance);
			daialogPos = settingData.getUnitSpeed();
		} else if(id == ID_TEMPERATURE) {	// 気温
			daialogList = getResources().getStringArray(R.array.unitTemp);
			daialogPos = settingData.getUnitTemp();
		} else if(id == ID_CAPACITY) {	// 燃料容量
			daialogList = getResources().getStringArray(R.array.unitCapa);
			daialogPos = settingData.getUnitCapacity();
		} else if(id == ID_DELETE){	// ダウンロード後削除
			daialogList = dispListBoolean;
			daialogPos = (settingData.isFileDelete() ? 0 : 1);
		} else if(id == ID_X_AXIS_TYPE){ // X軸の単位
			daialogList = getResources().getStringArray(R.array.unitXaxis);
			daialogPos = settingData.getXAxis();
		} else if(id == ID_MAP_SIZE) { // 地図サイズ
			daialogList = getResources().getStringArray(R.array.unitMapSize);
			daialogPos = settingData.getMapSize();
		} else if(id == ID_PERMIT_USER_TRACKING){ // ユーザ情報の収集の可否
			daialogList = dispListBoolean;
			daialogPos = (settingData.isPermitUserTracking() ? 0 : 1);
		}
	}
	
	@Override
    public void onPositiveClick(int position, String inputText){
    	
    	super.onPositiveClick(position, inputText);

		// Values go to the "settings" preferences file, mostly keyed by label strings from
		// resources, and are committed once after the branch below.
		SharedPreferences preference = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		AppApplication application = (AppApplication)getApplication();
    	
		//  速度
    	if(	getShowDialogId() == ID_SPEED){
    		// The chosen index into unitSpeedDistance is stored as is; setSettingData later uses
    		// it to index the same array.
    		editor.putInt(getString(R.string.lbl_option_speed), position);
    		settingData.setUnitSpeed(position);
    	}
		// 気温
    	else if(getShowDialogId() == ID_TEMPERATURE){
    		editor.putInt(getString(R.string.lbl_option_temperature), position);
    		settingData.setUnitTemperature(position);
    	}
		// 燃料容量
    	else if(getShowDialogId() == ID_CAPACITY){
    		editor.putInt(getString(R.string.lbl_option_capacity), position);
    		settingData.setUnitCapacity(position);
    	} 
    	else if(getShowDialogId() == ID_DELETE){	// ダウンロード後削除
    		editor.putInt(getString(R.string.lbl_option_delete_data_after_downloading), position);
    		// The raw position is stored; 0 corresponds to the "true" label and 1 to "false",
    		// following the order of dispListBoolean.
    		settingData.setFileDelete(position);
    	}
		// IPアドレス
    	else if(getShowDialogId() == ID_IP_ADDRESS){
    		
    		int pointMax = 3;
    		int numMax = 3;
    		boolean isError = false;
    		int pointCount = 0;
    		int numCount = 0;
    		
    		for (int i = 0; i < inputText.length(); i++) {
    			if (inputText.charAt(i) == '.') {
    				pointCount++;

					// A dot closes a group, so the digits counted since the previous dot must
					// number one to three; the counter then restarts for the next group.
					if ((numCount == 0) || (numCount > numMax)) {
						isError = true;
					}
					numCount = 0;
    			} else if (('0' <= inputText.charAt(i)) && (inputText.charAt(i) <= '9')) {
					numCount++;
				} else {
					isError = true;
				}
			}

			// The last group has no trailing dot, so it is checked here, after the loop.
			if ((numCount == 0) || (numCount > numMax)) {
				isError = true;
			}
			
			if ((pointCount != pointMax) && !isError) {
				isError = true;
			}

			// On success the text is saved and applied; on failure nothing is stored and an error
			// dialog is shown instead.
			if (!isError) {
				editor.putString(getString(R.string.lbl_option_ip_address), inputText);
				settingData.setIpAddress(inputText);
			} else {
				setShowDialogId(0);
				String title = getString(R.string.lbl_option_ip_address);
				String message = getString(R.string.msg_option_ip_address_wrong);
				String okButton = getString(R.string.btn_ok);
				AlertDialogFragment fragment = AlertDialogFragment.newDialog(title, message, null, okButton);
				fragment.setDialogListener(this);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(fragment, null);
				transaction.commitAllowingStateLoss();
			}
    		
    	}
		// x軸の単位
    	else if(getShowDialogId() == ID_X_AXIS_TYPE){
    		editor.putInt(getString(R.string.lbl_option_x_axis_type), position);
    		// The current value is compared before setXAxis runs at the end of this branch, so the
    		// warning appears only when the choice actually changes; the preference is written
    		// either way.
    		if (settingData.getXAxis() != position) {
    			setShowDialogId(0);
    			String title = getString(R.string.msg_option_x_axis_type_warning_title);
    			String message = getString(R.string.msg_option_x_axis_type_warning);
    			AlertDialogFragment fragment = AlertDialogFragment.newDialog(title, message, null, getString(R.string.btn_ok));
    			fragment.setDialogListener(this);
    			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    			transaction.add(fragment, null);
    			transaction.commitAllowingStateLoss();
    		}
    		settingData.setXAxis(position);
    	}
		// 地図サイズ
    	else if(getShowDialogId() == ID_MAP_SIZE) {
    		editor.putInt(getString(R.string.lbl_option_map_size), position);
			settingData.setMapSize(position);

			// トレジャーデータ収集（地図のサイズを変更 -> 一度に保存するGPSデータ数を変更）
			String mapSize = getResources().getStringArray(R.array.unitMapSize)[position];
			Map<String, Object> params = new HashMap<>();
			params.put("Screen", TreasureEvent.Screen.MAP_OP);
			params.put("Event", TreasureEvent.Event.SAVE);
			params.put(TreasureEvent.Parameter.VALUE.getValue(), mapSize);
			TreasureEvent.addEvent(params);
		}
		// ユーザ情報の収集の可否
		else if(getShowDialogId() == ID_PERMIT_USER_TRACKING){
			// Position 0 is the "true" label, so only the first choice grants permission; unlike
			// the other settings, it is stored as a boolean rather than an index.
			boolean isPermit = position == 0;
			editor.putBoolean(getString(R.string.permit_user_tracking_key), isPermit);
			settingData.setPermitUserTracking(isPermit);
			// The application re-evaluates event collection after the new permission is already
			// set in SettingData.
			application.resetTreasureEventEnable();
		}

		// commit writes synchronously; it also runs when no branch matched or the IP address was
		// rejected, and then the editor holds no changes.
		editor.commit();
		
		application.setSettingData(settingData);
		
		// Rebuilding the whole list from SettingData is what makes a changed value show up in its
		// row; the adapter is then told to redraw.
		listAdapter.setSimplelist(setSettingData());
    	listAdapter.notifyDataSetChanged();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// Returns true whatever super returned, so the menu is always shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);

		// Reports every item as handled once super has processed it.
		return true;
	}

}
