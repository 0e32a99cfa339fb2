package com.dalratix.jp.dataviewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.dalratix.jp.dataviewer.adapter.SimpleListAdapter;
import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.dialog.AlertDialogFragment;
import com.dalratix.jp.dataviewer.model.SettingData;
import com.dalratix.jp.dataviewer.model.SimpleListData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Factor, offset and Y-axis range of the analog inputs AIN1 and AIN2. Each channel is stored as
 * the JSON of SettingData.convertAinToJson in the "settings" preferences, where AppApplication
 * reads it at start.
 */
public class AINSettingActivity extends BaseActivity {

	private static final int[] AIN_TITLES = { R.string.lbl_graph_ain1, R.string.lbl_graph_ain2 };
	private static final int[] AIN_PREF_KEYS = { R.string.lbl_preference_ain1_new_setting, R.string.lbl_preference_ain2_new_setting };
	/** Rows of a channel; the cell id is channel * ITEM_COUNT + item. */
	private static final int[] ITEM_LABELS = { R.string.lbl_ain_factor, R.string.lbl_ain_offset, R.string.lbl_ain_min_y_axis, R.string.lbl_ain_max_y_axis };
	private static final int ITEM_COUNT = ITEM_LABELS.length;
	private static final int MAX_INT_LENGTH = 5;   // 整数部の最大桁数
	private static final int MAX_DEC_LENGTH = 4;   // 小数部の最大桁数

	private ListView settingList;
	private SettingData settingData;
	private int editCellId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		settingData = ((AppApplication) getApplication()).getSettingData();
		settingList = findViewById(R.id.listview);
		settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SimpleListData row = (SimpleListData) parent.getAdapter().getItem(position);
				editCellId = row.getCellId();
				AlertDialogFragment dialog = AlertDialogFragment.newDialogMinMaxText(row.getFirstText(), row.getSecondText(),
						getString(R.string.btn_ok), getString(R.string.btn_cancel), MAX_INT_LENGTH, MAX_DEC_LENGTH);
				dialog.setDialogListener(AINSettingActivity.this);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(dialog, null);
				transaction.commitAllowingStateLoss();
			}
		});
		createList();
	}

	private void createList() {
		// The filter of the input dialog takes the locale's decimal separator, as DecimalFormat writes it.
		DecimalFormat format = new DecimalFormat("0.####");
		List<SimpleListData> rows = new ArrayList<SimpleListData>();
		for (int ain = 0; ain < SettingData.AIN_COUNT; ain++) {
			SimpleListData head = new SimpleListData();
			head.setHeader(true);
			head.setFirstText(getString(AIN_TITLES[ain]));
			rows.add(head);
			for (int item = 0; item < ITEM_COUNT; item++) {
				SimpleListData row = new SimpleListData();
				row.setCellId(ain * ITEM_COUNT + item);
				row.setFirstText(getString(ITEM_LABELS[item]));
				row.setSecondText(format.format(getValue(ain, item)));
				row.setEnable(true);
				row.setHasTextIndent(true);
				rows.add(row);
			}
		}
		settingList.setAdapter(new SimpleListAdapter(this, 0, rows));
	}

	private double getValue(int ain, int item) {
		switch (item) {
			case 0: return settingData.getAinFactor(ain);
			case 1: return settingData.getAinOffset(ain);
			case 2: return settingData.getAinMinYAxis(ain);
			default: return settingData.getAinMaxYAxis(ain);
		}
	}

	/**
	 * The entered number replaces the value and the channel is saved. Text that is no number, such
	 * as a lone "-", changes nothing.
	 */
	@Override
	public void onPositiveClick(int requestCode, String text) {
		double value;
		try {
			value = Double.parseDouble(text.replace(',', '.'));
		} catch (NumberFormatException e) {
			return;
		}
		int ain = editCellId / ITEM_COUNT;
		switch (editCellId % ITEM_COUNT) {
			case 0: settingData.setAinFactor(ain, value); break;
			case 1: settingData.setAinOffset(ain, value); break;
			case 2: settingData.setAinMinYAxis(ain, value); break;
			default: settingData.setAinMaxYAxis(ain, value); break;
		}
		SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
		editor.putString(getString(AIN_PREF_KEYS[ain]), SettingData.convertAinToJson(settingData.getAinFactor(ain),
				settingData.getAinOffset(ain), settingData.getAinMinYAxis(ain), settingData.getAinMaxYAxis(ain)));
		editor.commit();
		((AppApplication) getApplication()).setSettingData(settingData);
		createList();
	}

	@Override
	public void onNegativeClick() {
	}
}
