/*
 * Lets the user choose which graph series to show from a multiple-choice list, and on back press
 * saves the choice to the "showGraphItem" preferences and the application object, then reports the
 * chosen labels as an analytics save event. The rows come from setAdapterData, seeded with the
 * application's SparseBooleanArray; after recreation onCreate overwrites it with the keys that
 * onSaveInstanceState stored. Tapping a row flips its checkbox, and the row at position 19 also
 * opens the AIN settings screen. Back navigation is refused with an error dialog while no basic
 * series is checked.
 */
package com.dalratix.jp.dataviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.dalratix.jp.dataviewer.adapter.GraphSettingListAdapter;
import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.dialog.AlertDialogFragment;
import com.dalratix.jp.dataviewer.model.GraphSettingListData;
import com.dalratix.jp.dataviewer.model.SettingData;
import com.dalratix.jp.dataviewer.util.SeriesDispInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphSettingActivity extends BaseActivity {

    private ListView settingList;
    private GraphSettingListAdapter mAdapter;
    private SettingData settingData;

    /**
     * List position of the AIN settings row: setAdapterData adds 3 engine, 4 speed, 2 temperature,
     * 1 fuel, 6 motion/brake rows (positions 0–15), the Racing header at 16, AIN1 and AIN2 at
     * 17–18, so the final row is 19. Adding or removing rows above it shifts this value.
     */
    private static final int ID_LIST_AIN = 19;
    private static final String BUNDLE_KEY_SELECTION = "BUNDLE_KEY_SELECTION";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.compare_graph_setting_activity);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // When the first fragment already present is an AlertDialogFragment, as after a
        // configuration change, the back stack is popped so that dialog is not shown again over
        // the rebuilt screen.
        List<androidx.fragment.app.Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            if (fragments.size() > 0) {
                androidx.fragment.app.Fragment fragment = fragments.get(0);
                if (fragment instanceof AlertDialogFragment) {
                    fragmentManager.popBackStack();
                }
            }
        }

        // Toolbar
        Toolbar tb = findViewById(R.id.toolbar);
        tb.setTitle("");
        setSupportActionBar(tb);

        // Back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppApplication appApplication = (AppApplication) getApplication();
        settingData = appApplication.getSettingData();

        // The restore below writes into the array returned here, and the same array is handed to
        // the adapter.
        SparseBooleanArray selection = appApplication.getShowGraphItem();
        if (bundle != null) {
            // Show the selection the last time screen was closed (for rotation)
            ArrayList<Integer> selArray = bundle.getIntegerArrayList(BUNDLE_KEY_SELECTION);
            // Every key from 0 to size-1 is cleared first, so only the saved keys end up checked;
            // e.g. with size 20 and a saved list [0, 3], only keys 0 and 3 are true. Saved keys at
            // or beyond the array size are ignored.
            for (int i = 0; i < selection.size(); i++) selection.append(i, false);
            for (int checkedItem : selArray) {
                if (checkedItem < selection.size()) {
                    selection.append(checkedItem, true);
                }
            }
        }
        settingList = findViewById(R.id.listView);
        // The adapter receives both the row list and the selection array; its checked positions
        // are what the back handler later reads.
        mAdapter = new GraphSettingListAdapter(this, setAdapterData(selection), selection);

        settingList.setAdapter(mAdapter);
        settingList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        settingList.setOnItemClickListener(settingListener());
        setTreasureScreen(TreasureEvent.Screen.GRAPHOP_GRAPH);

        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // checked decides what is saved and whether leaving is allowed; viewChecked only
                // supplies the labels for the analytics event.
                SparseBooleanArray checked = mAdapter.getCheckedItemPositions();
                SparseBooleanArray viewChecked = mAdapter.getViewCheckedItemPositions();
                List<String> lstSelectedItem = new ArrayList<>();
                int graphCount = 0;
                // item check
                for (int i = 0; i < checked.size(); i++) {
                    int key = checked.keyAt(i);
                    if (checked.get(key)) {
                        // Only keys below BASIC_SERIES_NUM count, so a selection holding just rows
                        // at or above that limit still gives graphCount 0 and triggers the error.
                        if (key < SeriesDispInfo.BASIC_SERIES_NUM)
                            ++graphCount;

                    }
                }

                for (int i = 0; i < viewChecked.size(); i++) {
                    int key = viewChecked.keyAt(i);
                    if (viewChecked.get(key)) {
                        GraphSettingListData item = mAdapter.getItem(key);
                        if (item != null && item.getFirstText() != null) {
                            lstSelectedItem.add(item.getFirstText());
                        }
                    }
                }

                if (graphCount == 0) {
                    showErrorDialog();
                    // Returning here leaves the activity open and writes nothing, so the user must
                    // pick at least one basic series before leaving.
                    return;
                }

                // Store the selection in ShowGraphItem when the screen closes
                AppApplication appApplication = (AppApplication) getApplication();
                SharedPreferences sharedPreferences = getSharedPreferences("showGraphItem", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // One boolean is written for each index from 0 to checked.size()-1, stored under
                // the graph item's mGraphItemKey at that index; an index absent from checked is
                // stored as false.
                for (int i = 0, len = checked.size(); i < len; i++) {
                    String key = appApplication.getGraphItem(i).mGraphItemKey;
                    boolean value = checked.get(i);
                    editor.putBoolean(key, value);
                }
                // commit writes synchronously, so the preferences are on disk before finish()
                // closes the screen.
                editor.commit();
                // The same checked array becomes the application's current selection for the graph
                // screens.
                appApplication.setShowGraphItem(checked);

                // 選択したアイテムを設定をトレジャーデーターに保存する。
                // The selected items are sent to Treasure Data as a save event
                treasureEventSave(lstSelectedItem);
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store the current selection when the activity is closed
        ArrayList<Integer> selArray = new ArrayList<>();
        // Only checked keys below BASIC_SERIES_NUM are kept; other checked rows are not saved and
        // come back unchecked after rotation because onCreate clears every key before restoring.
        SparseBooleanArray checked = mAdapter.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            int key = checked.keyAt(i);
            if (checked.get(key) && key < SeriesDispInfo.BASIC_SERIES_NUM) {
                selArray.add(key);
            }
        }
        outState.putIntegerArrayList(BUNDLE_KEY_SELECTION, selArray);
    }

    /**
     * Builds the rows in fixed display order; each checkable row carries its GRAPH_ITEM_IDX value
     * and its initial state from chks, where a missing key reads as false. The unit arrays are
     * indexed by the SettingData unit values, which must lie within each array's range.
     */
    private List<GraphSettingListData> setAdapterData(SparseBooleanArray chks) {
        String[] unitSpeed = getResources().getStringArray(R.array.unitSpeed);
        String[] unitTemp = getResources().getStringArray(R.array.unitTemp);
        String[] unitCapa = getResources().getStringArray(R.array.unitCapa);

        List<GraphSettingListData> aList = new ArrayList<>();
        int num;
        // Engine
        aList.add(new GraphSettingListData(true, getResources().getString(R.string.lbl_graph_eg_speed), null, chks.get((num = AppApplication.GRAPH_ITEM_IDX_RPM)), num));
        aList.add(new GraphSettingListData(true, getResources().getString(R.string.lbl_graph_aps_angle), null, chks.get((num = AppApplication.GRAPH_ITEM_IDX_APS)), num));
        aList.add(new GraphSettingListData(true, getResources().getString(R.string.lbl_graph_tps_angle), null, chks.get((num = AppApplication.GRAPH_ITEM_IDX_TPS)), num));
        // Speed
        aList.add(new GraphSettingListData(true, getResources().getString(R.string.lbl_graph_abs_fr_speed, unitSpeed[settingData.getUnitSpeed()]), null, chks.get((num = AppApplication.GRAPH_ITEM_IDX_FSPEED)), num));
        aList.add(new GraphSettingListData(true, getResources().getString(R.string.lbl_graph_abs_rr_speed, unitSpeed[settingData.getUnitSpeed()]), null, chks.get((num = AppApplication.GRAPH_ITEM_IDX_RSPEED)), num));
        aList.add(new GraphSettingListData(true, getResources().getString(R.string.lbl_graph_gps_speed, unitSpeed[settingData.getUnitSpeed()]), null, chks.get((num = AppApplication.GRAPH_ITEM_IDX_GPSSPEED)), num));
        aList.add(new GraphSettingListData(true, getResources().getString(R.string.lbl_graph_gear_position), null, chks.get((num = AppApplication.GRAPH_ITEM_IDX_GEAR)), num));
        //Temp
        aList.add(new GraphSettingListData(true, getResources().getString(R.string.lbl_graph_water_temperature, unitTemp[settingData.getUnitTemp()]), null, chks.get((num = AppApplication.GRAPH_ITEM_IDX_WT)), num));
        aList.add(new GraphSettingListData(true, getResources().getString(R.string.lbl_graph_intake_air_temp, unitTemp[settingData.getUnitTemp()]), null, chks.get((num = AppApplication.GRAPH_ITEM_IDX_INTT)), num));
        //Fuel injection
        aList.add(new GraphSettingListData(true, getResources().getString(R.string.lbl_graph_injection, unitCapa[settingData.getUnitCapacity()]), null, chks.get((num = AppApplication.GRAPH_ITEM_IDX_FUEL)), num));
        // リーン角
        aList.add(new GraphSettingListData(true, getResources().getString(R.string.lbl_graph_imu_lean_angle), null, chks.get((num = AppApplication.GRAPH_ITEM_IDX_LEAN)), num));
        // ピッチ角速度(補正後)
        aList.add(new GraphSettingListData(true, getResources().getString(R.string.lbl_graph_pitch_rate_corrected), null, chks.get((num = AppApplication.GRAPH_ITEM_IDX_PITCH)), num));
        // 加速度(X軸)
        aList.add(new GraphSettingListData(true, getResources().getString(R.string.lbl_graph_acceleration_X), null, chks.get((num = AppApplication.GRAPH_ITEM_IDX_ACCX)), num));
        // 加速度(Y軸)
        aList.add(new GraphSettingListData(true, getResources().getString(R.string.lbl_graph_acceleration_Y), null, chks.get((num = AppApplication.GRAPH_ITEM_IDX_ACCY)), num));
        // ブレーキ圧
        aList.add(new GraphSettingListData(true, getResources().getString(R.string.lbl_graph_break_press_fr_m), null, chks.get((num = AppApplication.GRAPH_ITEM_IDX_FPRESS)), num));
        aList.add(new GraphSettingListData(true, getResources().getString(R.string.lbl_graph_break_press_rr_m), null, chks.get((num = AppApplication.GRAPH_ITEM_IDX_RPRESS)), num));
        // Racing
        aList.add(new GraphSettingListData(getResources().getString(R.string.lbl_graph_racing), true));
        aList.add(new GraphSettingListData(true, getResources().getString(R.string.lbl_graph_ain1), null, chks.get((num = AppApplication.GRAPH_ITEM_IDX_AIN1)), num));
        aList.add(new GraphSettingListData(true, getResources().getString(R.string.lbl_graph_ain2), null, chks.get((num = AppApplication.GRAPH_ITEM_IDX_AIN2)), num));
        // This last row is position ID_LIST_AIN and is the entry that opens the AIN settings
        // screen.
        aList.add(new GraphSettingListData(getResources().getString(R.string.lbl_graph_setting_ain_dialog_title), false));

        return aList;
    }

    private AdapterView.OnItemClickListener settingListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The checkbox inside the tapped row view is toggled directly on every tap,
                // including the AIN row.
                CheckBox chk = v.findViewById(R.id.checkBox);
                chk.setChecked(!chk.isChecked());
                // Besides the checkbox toggle, the AIN row starts AINSettingActivity; this screen
                // stays underneath and its selection is untouched.
                if (position == ID_LIST_AIN) {
                    Intent intent = new Intent(getApplication(), AINSettingActivity.class);
                    startActivity(intent);
                }
            }
        };
    }

    /**
     * Shown by the back handler when no basic series is checked; OK has a null listener so it only
     * dismisses the dialog and the user stays on this screen.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // title and message
        builder.setTitle(getResources().getString(R.string.lbl_error_no_data_selected));
        builder.setMessage(getResources().getString(R.string.msg_error_no_data_selected));
        // button
        builder.setPositiveButton(getResources().getString(R.string.btn_ok), null);
        // show dialog
        AlertDialog dialog = builder.create();
        // touched outside of dialog : Canceled
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 選択したアイテムを設定をトレジャーデーターに保存する。
     * The selected items are sent as a save event by {@link TreasureEvent}
     *
     * @param lstSelectedItem 選択したアイテムのリスト
     */
    private void treasureEventSave(List<String> lstSelectedItem) {
        // set name value list
        List<String> nameValueList = new ArrayList<>();
        for (String itemName : lstSelectedItem) {
            // The greedy pattern removes everything from the first "(" to the last ")", so "Front
            // speed (km/h)" becomes "Front speed" and "A (x) B (y)" becomes "A".
            itemName = itemName.replaceAll("\\(.*\\)", "").trim();
            nameValueList.add(itemName);
        }

        // Handle event save for Graph(OP)
        Map<String, Object> event = new HashMap<>();
        event.put("Screen", TreasureEvent.Screen.GRAPHOP_GRAPH);
        event.put("Event", TreasureEvent.Event.SAVE);
        // The cleaned label list is stored under the NAME parameter value, alongside the fixed
        // screen and save-event entries.
        event.put(TreasureEvent.Parameter.NAME.getValue(), nameValueList);
        TreasureEvent.addEvent(event);
    }
}
