/*
 * Lets the user choose which items the comparison graph shows, at most five at a time. onCreate
 * builds a fixed list of 24 ListItem entries, each pairing a label with an AppApplication graph
 * item id; speed, temperature and capacity labels carry the unit stored in SettingData. It shows
 * them in a multiple-choice ListView and checks the ids held by the application, turning each id
 * into a list position with getIndexOfId. The click listener keeps the selection at five. Pressing
 * back saves: with nothing checked it shows an error dialog and stays open; otherwise it writes
 * the checked ids to SharedPreferences, hands them to the application keyed by id, logs a save
 * event and finishes.
 */
package com.dalratix.jp.dataviewer;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.dialog.AlertDialogFragment;
import com.dalratix.jp.dataviewer.model.SettingData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompareGraphSettingActivity extends BaseActivity {
    private ListView settingList;
    /**
     * Positions here match ListView positions because the adapter is filled from this list in
     * order; ids differ from positions, so conversion goes through getIndexOfId or
     * listItems.get(position).id.
     */
    private List<ListItem> listItems;
    /**
     * Keys are item ids when loaded from the application and after a save, but ListView positions
     * while the back handler counts the checked rows.
     */
    private SparseBooleanArray checkedItemPositions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compare_graph_setting_activity);

        // ダイアログフラグメントが残っている場合、ぬっ殺すわよ
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Only the first fragment is inspected; when it is an AlertDialogFragment the back stack
        // is popped.
        if (fragments != null && fragments.size() > 0 && fragments.get(0) instanceof AlertDialogFragment) {
            fm.popBackStack();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppApplication appApplication = (AppApplication) this.getApplication();
        // 各単位の設定値を取得
        SettingData settingData = appApplication.getSettingData();

        // These arrays are indexed by the stored unit settings, so each setting value has to be a
        // valid index into its array.
        String[] arrayUnitSpeed = getResources().getStringArray(R.array.unitSpeed);
        String[] arrayUnitTemp = getResources().getStringArray(R.array.unitTemp);
        String[] arrayUnitCapa = getResources().getStringArray(R.array.unitCapa);

        settingList = findViewById(R.id.listView);

        listItems = new ArrayList<ListItem>();
        // The order of these calls fixes the list positions; reordering changes which position
        // maps to which id, but not the saved data, which holds ids.
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_eg_speed), AppApplication.GRAPH_ITEM_IDX_RPM));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_aps_angle), AppApplication.GRAPH_ITEM_IDX_APS));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_tps_angle), AppApplication.GRAPH_ITEM_IDX_TPS));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_abs_fr_speed, arrayUnitSpeed[settingData.getUnitSpeed()]), AppApplication.GRAPH_ITEM_IDX_FSPEED));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_abs_rr_speed, arrayUnitSpeed[settingData.getUnitSpeed()]), AppApplication.GRAPH_ITEM_IDX_RSPEED));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_gps_speed, arrayUnitSpeed[settingData.getUnitSpeed()]), AppApplication.GRAPH_ITEM_IDX_GPSSPEED));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_gear_position), AppApplication.GRAPH_ITEM_IDX_GEAR));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_water_temperature, arrayUnitTemp[settingData.getUnitTemp()]), AppApplication.GRAPH_ITEM_IDX_WT));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_intake_air_temp, arrayUnitTemp[settingData.getUnitTemp()]), AppApplication.GRAPH_ITEM_IDX_INTT));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_injection, arrayUnitCapa[settingData.getUnitCapacity()]), AppApplication.GRAPH_ITEM_IDX_FUEL));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_imu_lean_angle), AppApplication.GRAPH_ITEM_IDX_LEAN));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_pitch_rate_corrected), AppApplication.GRAPH_ITEM_IDX_PITCH));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_acceleration_X), AppApplication.GRAPH_ITEM_IDX_ACCX));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_acceleration_Y), AppApplication.GRAPH_ITEM_IDX_ACCY));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_break_press_fr_m), AppApplication.GRAPH_ITEM_IDX_FPRESS));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_break_press_rr_m), AppApplication.GRAPH_ITEM_IDX_RPRESS));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_ain1), AppApplication.GRAPH_ITEM_IDX_AIN1));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_ain2), AppApplication.GRAPH_ITEM_IDX_AIN2));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_tcs_exe_target), AppApplication.GRAPH_ITEM_IDX_TCS));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_scs_exe_target), AppApplication.GRAPH_ITEM_IDX_SCS));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_fup_exe_target), AppApplication.GRAPH_ITEM_IDX_LIF));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_launch_flag), AppApplication.GRAPH_ITEM_IDX_LAUNCH));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_abs_exe_flag_fr), AppApplication.GRAPH_ITEM_IDX_FABS));
        listItems.add(new ListItem(getResources().getString(R.string.lbl_graph_abs_exe_flag_rr), AppApplication.GRAPH_ITEM_IDX_RABS));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice);
        for (ListItem listItem : listItems) {
            adapter.add(listItem.text);
        }
        settingList.setAdapter(adapter);

        // リストを複数選択モードにする
        settingList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        settingList.setOnItemClickListener(settingListener());

        // Keys are item ids, each mapped to its list position before checking; entries whose value
        // is false are applied as unchecked.
        checkedItemPositions = appApplication.getShowCmpGraphItem();
        for (int i = 0; i < checkedItemPositions.size(); i++) {
            int key = checkedItemPositions.keyAt(i);
            settingList.setItemChecked(getIndexOfId(key), checkedItemPositions.get(key));
        }

        setTreasureScreen(TreasureEvent.Screen.GRAPHOP_COMP);
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Read again from the ListView, so keys here are list positions; rows that were
                // unchecked can remain with a false value, hence the get(key) test.
                checkedItemPositions = settingList.getCheckedItemPositions();
                int count = 0;
                List<String> list = new ArrayList<>();
                for (int i = 0; i < checkedItemPositions.size(); i++) {
                    int key = checkedItemPositions.keyAt(i);
                    if (checkedItemPositions.get(key)) {
                        // Labels feed the save event only; count is kept apart from the list, so a
                        // row with a null label still counts as selected.
                        String name = (String) settingList.getItemAtPosition(key);
                        if (name != null) {
                            list.add(name);
                        }
                        count++;
                    }
                }
                // 選択されていなければ保存せずにダイアログ表示
                if (count == 0) {
                    // Nothing is saved and the activity stays open, so back cannot leave with an
                    // empty selection.
                    showErrorDialog();
                } else {
                    // 選択状態を保存
                    SharedPreferences.Editor myPrefEditor = getSharedPreferences("showCmpGraphItem", MODE_PRIVATE).edit();
                    // All five slots are reset to -1 first so ids from a larger earlier selection
                    // do not survive; checked ids then fill slots from 0 in list order. E.g.
                    // checking positions 0 and 3 writes the RPM and FSPEED ids into slots 0 and 1
                    // and leaves slots 2 to 4 at -1.
                    myPrefEditor.putInt("version", 1);
                    myPrefEditor.putInt("showCmpGraphItem0", -1);
                    myPrefEditor.putInt("showCmpGraphItem1", -1);
                    myPrefEditor.putInt("showCmpGraphItem2", -1);
                    myPrefEditor.putInt("showCmpGraphItem3", -1);
                    myPrefEditor.putInt("showCmpGraphItem4", -1);
                    SparseBooleanArray savePositions = new SparseBooleanArray();
                    int index = 0;
                    for (int i = 0; i < checkedItemPositions.size(); i++) {
                        int key = checkedItemPositions.keyAt(i);
                        if (checkedItemPositions.get(key)) {
                            // Keyed by item id, the same form onCreate reads back from the
                            // application.
                            savePositions.put(listItems.get(key).id, true);
                            myPrefEditor.putInt(String.format("showCmpGraphItem%d", index), listItems.get(key).id);
                            index++;
                        }
                    }
                    // commit() writes the preferences synchronously, so they are stored before
                    // finish().
                    myPrefEditor.commit();
                    checkedItemPositions = savePositions.clone();
                    ((AppApplication) getApplication()).setShowCmpGraphItem(checkedItemPositions);

                    // 保存イベントを生成
                    treasureEventSave(list);
                    // The activity finishes only here, after a save with at least one item
                    // checked.
                    finish();
                }
            }
        });
    }

    private AdapterView.OnItemClickListener settingListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ListView listView = findViewById(R.id.listView);
                // Only a click that has just checked a row is tested; unchecking never needs the
                // limit.
                if (listView.isItemChecked(position)) {

                    // 選択数が5を超えたらチェックを外す
                    SparseBooleanArray checkedItemPositions = settingList.getCheckedItemPositions();
                    int count = 0;
                    for (int i = 0; i < checkedItemPositions.size(); i++) {
                        int key = checkedItemPositions.keyAt(i);
                        if (checkedItemPositions.get(key)) {
                            count++;
                            // Counting stops at the sixth checked row and the clicked row is
                            // unchecked, e.g. five rows checked and a sixth clicked leaves the
                            // first five checked.
                            if (count > 5) {
                                settingList.setItemChecked(position, false);
                                return;
                            }
                        }
                    }
                }
            }
        };
    }

    private void showErrorDialog() {
        // A plain dialog whose OK button only dismisses it; touching outside does not close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.lbl_error_no_data_selected));
        builder.setMessage(getResources().getString(R.string.msg_error_no_data_selected));
        builder.setPositiveButton(getResources().getString(R.string.btn_ok), null);

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Linear search from item id to list position; returns -1 when no entry has the id.
     */
    private int getIndexOfId(int id) {
        for (int i = 0; i < listItems.size(); i++) {
            if (listItems.get(i).id == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Pairs a displayed label with the AppApplication graph item id that is saved to preferences.
     */
    private class ListItem {
        private String text;
        private int id;

        private ListItem(String text, int id) {
            this.text = text;
            this.id = id;
        }
    }

    private void treasureEventSave(List<String> list) {
        List<String> data = new ArrayList<>();
        for(String item: list) {
            // Removes the parenthesised part and trims, e.g. "Label (km/h)" becomes "Label"; the
            // greedy pattern spans from the first "(" to the last ")".
            data.add(item.replaceAll("\\(.*\\)", "").trim());
        }

        // The event carries the screen, the save action and the stripped labels under the key of
        // the NAME parameter.
        Map<String, Object> param = new HashMap<>();
        param.put("Screen", TreasureEvent.Screen.GRAPHOP_COMP);
        param.put("Event", TreasureEvent.Event.SAVE);
        param.put(TreasureEvent.Parameter.NAME.getValue(), data);
        TreasureEvent.addEvent(param);
    }
}
