/*
 * Builds process-wide state when the app starts and keeps it for the rest of the app.
 * SharedPreferences files are read into a SettingData, a list of UserData, and two
 * SparseBooleanArray selections of graph items keyed by the GRAPH_ITEM_IDX_* indices. First-run
 * defaults come from a fixed 24-entry GraphItem table. onCreate fills each field only while it is
 * still null. The getters and setters only hand out or swap references and write nothing to
 * storage. The instance also observes the process lifecycle, so tracking sessions start when the
 * app comes to the foreground and end through endSessionWithUpload when it leaves.
 */
package com.dalratix.jp.dataviewer.app;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseBooleanArray;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.TreasureEvent;
import com.dalratix.jp.dataviewer.db.HistoryDBAdapter;
import com.dalratix.jp.dataviewer.db.MasterDBAdapter;
import com.dalratix.jp.dataviewer.db.SelectedLapDBAdapter;
import com.dalratix.jp.dataviewer.jni.JNISupport;
import com.dalratix.jp.dataviewer.model.SettingData;
import com.dalratix.jp.dataviewer.model.UserData;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppApplication extends Application implements LifecycleObserver {
    private static final String TAG = "AppApplication";

    public static final String IS_SAMPLE_FILE_CREATED = "isSampleFileCreated"; // サンプルファイルを作成した場合、true
    // 比較グラフ設定項目のバージョン
    public static final int CMP_GRAPH_ITEM_VERSION = 1;

    /***** グラフの項目をセットするSparseBooleanArrayのキーを定義する *****/
    public static final int GRAPH_ITEM_IDX_RPM = 0;
    /**
     * Each index also selects the mGraphItem entry at the same position, whose key and defaults
     * are used when both selections are loaded.
     */
    public static final int GRAPH_ITEM_IDX_APS = 1;
    public static final int GRAPH_ITEM_IDX_TPS = 2;
    public static final int GRAPH_ITEM_IDX_RSPEED = 3;
    public static final int GRAPH_ITEM_IDX_FSPEED = 4;
    public static final int GRAPH_ITEM_IDX_GPSSPEED = 5;
    public static final int GRAPH_ITEM_IDX_GEAR = 6;
    public static final int GRAPH_ITEM_IDX_LEAN = 7;
    public static final int GRAPH_ITEM_IDX_PITCH = 8;
    public static final int GRAPH_ITEM_IDX_RPRESS = 9;
    public static final int GRAPH_ITEM_IDX_FPRESS = 10;
    public static final int GRAPH_ITEM_IDX_WT = 11;
    public static final int GRAPH_ITEM_IDX_INTT = 12;
    public static final int GRAPH_ITEM_IDX_FUEL = 13;
    public static final int GRAPH_ITEM_IDX_ACCX = 14;
    public static final int GRAPH_ITEM_IDX_ACCY = 15;
    public static final int GRAPH_ITEM_IDX_AIN1 = 16;
    public static final int GRAPH_ITEM_IDX_AIN2 = 17;
    public static final int GRAPH_ITEM_IDX_TCS = 18;
    public static final int GRAPH_ITEM_IDX_SCS = 19;
    public static final int GRAPH_ITEM_IDX_LIF = 20;
    public static final int GRAPH_ITEM_IDX_LAUNCH = 21;
    public static final int GRAPH_ITEM_IDX_FABS = 22;
    public static final int GRAPH_ITEM_IDX_RABS = 23;

    private SettingData settingData;
    private ArrayList<UserData> userData;

    //選択されたユーザのデータ
    private UserData selectedUser;
    //SDカードフォルダのパス
    private String sdFolder;
    /**
     * Indexed 0 to 23 like the GRAPH_ITEM_IDX_* constants; each entry supplies a SharedPreferences
     * key and the defaults for the display and comparison selections. It stays null until onCreate
     * builds it.
     */
    private GraphItem[] mGraphItem = null;

    //設定画面でチェックした測定項目
    private SparseBooleanArray showGraphItem = null;

    //「比較対象」で選択した測定項目
    private SparseBooleanArray showCmpGraphItem = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before every other JNISupport call in this method, including
        // getDefaultDirectoryPath further down.
        JNISupport.init(this);

        // Boxed constants fill the GraphItem table, whose default fields are Boolean objects.
        Boolean isTrue = Boolean.TRUE;
        Boolean isFalse = Boolean.FALSE;
        if (settingData == null) {
            SharedPreferences preferences = getSharedPreferences("settings",
                    Activity.MODE_PRIVATE);

            // Each setting falls back to its getXxx default when its key is missing. A fresh
            // install therefore gets unit indices 0, map size 1, initial startup true and last
            // agreed EULA version 0.
            settingData = new SettingData();
            // 利用規約に同意したかどうか
            settingData.setAgreedTermsOfUse(preferences.getBoolean(getString(R.string.lbl_option_terms_of_use), false));
            // 設定-速度
            settingData.setUnitSpeed(preferences.getInt(getString(R.string.lbl_option_speed), 0));
            // 設定-温度
            settingData.setUnitTemperature(preferences.getInt(getString(R.string.lbl_option_temperature), 0));
            // 単位-容量
            settingData.setUnitCapacity(preferences.getInt(getString(R.string.lbl_option_capacity), 0));
            // ダウンロードファイル削除
            settingData.setFileDelete(preferences.getInt(getString(R.string.lbl_option_delete_data_after_downloading), 0));
            // IPアドレス
            settingData.setIpAddress(preferences.getString(getString(R.string.lbl_option_ip_address), "192.168.0.1"));
            // X軸バー
            settingData.setXAxis(preferences.getInt(getString(R.string.lbl_option_x_axis_type), 0));
            // 地図表示サイズ
            settingData.setMapSize(preferences.getInt(getString(R.string.lbl_option_map_size), 1));
            // AutoLapの設定ファイルをCCUからインポートしたかどうか
            settingData.setCCUConfigImported(preferences.getBoolean(getString(R.string.lbl_autolap_setting), false));
			// 初回起動
			settingData.setInitialStartup(preferences.getBoolean(getString(R.string.tutorial_initial_startup_key), true));
			// 初回起動時にサンプルデータ作成済みかどうか
			settingData.setSampleFileCreated(preferences.getBoolean(IS_SAMPLE_FILE_CREATED, false));
            // 前回同意したEULAのバージョン
            settingData.setLastAgreedEulaVersion(preferences.getInt(getString(R.string.last_agreed_eula_version_key), 0));
            // ユーザトラッキングの許可フラグ
            settingData.setPermitUserTracking(preferences.getBoolean(getString(R.string.permit_user_tracking_key), false));
            // Sets the stored tracking consent on TreasureEvent before the lifecycle observer is
            // registered at the end of onCreate, so the flag is in place before any lifecycle
            // callback below runs.
            TreasureEvent.setEnable(settingData.isPermitUserTracking());

            // AIN1/AIN2の設定を読み出す
            try {
                JSONObject ainSetting;
                int[] ainsIds = {
                        R.string.lbl_preference_ain1_new_setting,
                        R.string.lbl_preference_ain2_new_setting
                };
                // Channel 0 reads the AIN1 key and channel 1 the AIN2 key. A missing key yields
                // the JSON built by convertAinToJson from fixed values. Each field is stored as a
                // string and parsed into a double.
                for (int id = 0; id < 2; id++) {
                    ainSetting = new JSONObject(
                            preferences.getString(getString(ainsIds[id]),
                            SettingData.convertAinToJson(1, 0, 0, 5)));
                    settingData.setAinFactor(id, Double.parseDouble(ainSetting.getString("Factor")));
                    settingData.setAinOffset(id, Double.parseDouble(ainSetting.getString("Offset")));
                    settingData.setAinMinYAxis(id, Double.parseDouble(ainSetting.getString("Min Y-axis")));
                    settingData.setAinMaxYAxis(id, Double.parseDouble(ainSetting.getString("Max Y-axis")));
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                // Like the NullPointerException above, a JSONException ends the whole loop, so
                // malformed data for channel 0 also leaves channel 1 unread. The rest of onCreate
                // still runs.
                e.printStackTrace();
            }
        }

        if (userData == null){
            SharedPreferences preferences = getSharedPreferences("users",
                    Activity.MODE_PRIVATE);

            // Users are stored as a count plus keys suffixed with the position. For example, count
            // 2 means ssid0, name0, comment0, imageUri0 and then the same keys ending in 1. A
            // missing count gives an empty list, and a missing field reads as an empty string.
            int count = preferences.getInt("count", 0);

            userData = new ArrayList<UserData>();

            for (int i=0; i<count; i++){
                UserData data = new UserData();
                data.setSsid(preferences.getString(String.format("ssid%d", i), ""));
                data.setName(preferences.getString(String.format("name%d", i), ""));
                data.setComment(preferences.getString(String.format("comment%d", i), ""));
                data.setImageUri(preferences.getString(String.format("imageUri%d", i), ""));
                userData.add(data);
            }
        }
        //SDカードフォルダのパス
        if(AppApplication.this.sdFolder == null || "".equals(AppApplication.this.sdFolder)){
            // An empty path is treated like null, so a blank folder also falls back to the native
            // default path.
            AppApplication.this.sdFolder = JNISupport.getDefaultDirectoryPath();
        }
        //「グラフ表示」で選択できる測定項目
        if (mGraphItem == null) {
            // Array order must follow the GRAPH_ITEM_IDX_* constants, since both selections below
            // index it with those values. The second argument marks the item as shown in the graph
            // by default; the third marks it as selected for comparison by default.
            mGraphItem = new GraphItem[] {
                    new GraphItem("showGraphItem0", isTrue, isTrue),
                    new GraphItem("showGraphItem1", isTrue, isTrue),
                    new GraphItem("showGraphItem2", isFalse, isFalse),
                    new GraphItem("showGraphItem3", isFalse, isFalse),
                    new GraphItem("showGraphItem4", isTrue, isTrue),
                    new GraphItem(getString(R.string.lbl_preference_gps_speed), isFalse, isFalse),
                    new GraphItem("showGraphItem5", isTrue, isTrue),
                    new GraphItem("showGraphItem6", isTrue, isTrue),
                    new GraphItem("showGraphItem7", isFalse, isFalse),
                    new GraphItem("showGraphItem8", isTrue, isFalse),
                    new GraphItem("showGraphItem9", isTrue, isFalse),
                    new GraphItem("showGraphItem10", isFalse, isFalse),
                    new GraphItem("showGraphItem11", isFalse, isFalse),
                    new GraphItem("showGraphItem12", isFalse, isFalse),
                    new GraphItem("showGraphItem13", isFalse, isFalse),
                    new GraphItem("showGraphItem14", isFalse, isFalse),
                    new GraphItem(getString(R.string.lbl_preference_ain1_new), isFalse, isFalse),
                    new GraphItem(getString(R.string.lbl_preference_ain2_new), isFalse, isFalse),
                    new GraphItem("showGraphItem17", isTrue, isFalse),
                    new GraphItem("showGraphItem18", isTrue, isFalse),
                    new GraphItem("showGraphItem19", isTrue, isFalse),
                    new GraphItem("showGraphItem20", isTrue, isFalse),
                    new GraphItem("showGraphItem21", isTrue, isFalse),
                    new GraphItem("showGraphItem22", isTrue, isFalse),
            };
        }
        // SparseBooleanArrayの初期化
        // 「グラフ表示する測定項目」までの初期化
        if (showGraphItem == null){
            showGraphItem = new SparseBooleanArray();
            SharedPreferences preferences = getSharedPreferences("showGraphItem", Activity.MODE_PRIVATE);
            // Reads all 24 flags from the "showGraphItem" file under each item's key; a missing
            // key reads as false.
            for(int i = 0; i < 24; i++) {
                // 前回のON/OFF設定を取得
                showGraphItem.append(i, preferences.getBoolean(mGraphItem[i].mGraphItemKey, false));

            }
            // A user who turns every item off is also treated as a first run and gets the defaults
            // back on the next start.
            if(showGraphItem.indexOfValue(true) < 0) {
                // 項目がすべてfalseの場合、初回扱い．初期値セット
                for (int i = 0; i < 24; i++) {
                    // append on an existing key replaces its value, so this overwrites the 24
                    // false entries. The defaults turn on indices 0, 1, 4, 6, 7, 9, 10 and 18 to
                    // 23.
                    showGraphItem.append(i, mGraphItem[i].mGraphItemDefaultValue);
                }
            }
        }
        // 「比較対象に追加する測定項目」までの初期化
        if (showCmpGraphItem == null){
            showCmpGraphItem = new SparseBooleanArray();
            final String SHOW_CMP_GRAPH_ITEM_STRING = "showCmpGraphItem";
            // %% yields a literal %, so KEY is the format "showCmpGraphItem%d", giving slot keys
            // showCmpGraphItem0 to showCmpGraphItem4.
            final String KEY = String.format("%s%%d", SHOW_CMP_GRAPH_ITEM_STRING);
            SharedPreferences preferences = getSharedPreferences(SHOW_CMP_GRAPH_ITEM_STRING, Activity.MODE_PRIVATE);
            // Stored data without a version key counts as version 0 and gets the index shift
            // below.
            int preVersion = preferences.getInt("version", 0);
            // Up to five comparison slots are read. Each holds a graph item index, and -1, the
            // default for a missing key, marks an empty slot.
            for(int i = 0; i < 5; i++) {
                int itemIndex = preferences.getInt(String.format(KEY, i), -1);
                if (itemIndex >= 0) {
                    // Version 0 data predates GPS speed at index 5, so every stored index of 5 or
                    // more moves up one, e.g. 5 becomes 6.
                    if (preVersion <= 0){
                        // 更新時のバージョン処理 => 5以上はインデックスを一つ繰り上げ
                        if (itemIndex >= 5){
                            itemIndex++;
                        }
                    }
                    // Only selected items get an entry; absent indices read as false from the
                    // SparseBooleanArray.
                    showCmpGraphItem.append(itemIndex, true);
                }
            }
            // No filled slot means nothing was chosen before, so the comparison defaults apply:
            // indices 0, 1, 4, 6 and 7, five items, as many as the slots read above.
            if(showCmpGraphItem.size() == 0) {
                // Shared Preferenceから取得できていない（前回選択項目がない or 初回起動）
                // 既定値セット
                for(int i = 0; i < 24; i++) {
                    if (mGraphItem[i].mCmpGraphItemDefaultValue) {
                        showCmpGraphItem.append(i, true);
                    }
                }
            }
        }

        // データベースの初期化
        MasterDBAdapter masterDB = MasterDBAdapter.getInstance(this.getApplicationContext());
        HistoryDBAdapter histDB = HistoryDBAdapter.getInstance(this.getApplicationContext());
        SelectedLapDBAdapter selectedLapDB= SelectedLapDBAdapter.getInstance(this.getApplicationContext());

        // TreasureDataのためのライフサイクル監視
        final Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();
        // An observer added late still receives the events up to the current state, so onAppCreate
        // runs right after this registration.
        lifecycle.addObserver(this);
    }

    public void setSettingData(SettingData settingData) {
        this.settingData = settingData;
    }

    public SettingData getSettingData() {
        return this.settingData;
    }

    public void setUserData(ArrayList<UserData> userData) {
        this.userData = userData;
    }

    public ArrayList<UserData> getUserData() {
        return this.userData;
    }

    public void setSelectedUser(UserData selectedUser) {
        this.selectedUser = selectedUser;
    }

    public UserData getSelectedUser() {
        return this.selectedUser;
    }

	public void setSdFolder(String sdFolder) {
		this.sdFolder = sdFolder;
	}

	public String getSdFolder() {
		return this.sdFolder;
	}

	/**
	 * index must be 0 to 23, a GRAPH_ITEM_IDX_* value; mGraphItem is null until onCreate has run.
	 */
	public GraphItem getGraphItem(int index) {
        return this.mGraphItem[index];
    }

	/**
	 * Replaces the reference only; nothing is written to SharedPreferences here.
	 */
	public void setShowGraphItem(SparseBooleanArray showGraphItem) {
		this.showGraphItem = showGraphItem;
	}

	public SparseBooleanArray getShowGraphItem() {
		return this.showGraphItem;
	}

	public void setShowCmpGraphItem(SparseBooleanArray showCmpGraphItem) {
		this.showCmpGraphItem = showCmpGraphItem;
	}

	public SparseBooleanArray getShowCmpGraphItem() {
		return this.showCmpGraphItem;
	}

    // treasuredata 利用可否をアプリケーションの設定に則って切り替え
    public void resetTreasureEventEnable() {
        // Reads the current consent from settingData, so the setting must be updated there first.
        // Enabling also sets up and starts a session at once instead of waiting for the next
        // ON_START, and disabling ends the open session.
        if (settingData.isPermitUserTracking()) {
            // 有効化
            TreasureEvent.setEnable(true);
            TreasureEvent.setupTreasureData(this);
            TreasureEvent.startSession(this);
        } else {
            // 無効化
            TreasureEvent.setEnable(false);
            TreasureEvent.endSession(this);
        }
    }


    /**
     * Calls setupTreasureData without checking consent; the enable flag was already set in
     * onCreate before this observer was added.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void onAppCreate() {
        Log.d(TAG, "Process: onCreate");
        TreasureEvent.setupTreasureData(this);
    }

    /**
     * ProcessLifecycleOwner sends ON_START when the first activity of the process starts, so each
     * return to the foreground opens a new session.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppStart() {
        Log.d(TAG, "Process: onStart");
        TreasureEvent.startSession(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onAppResume() {
        Log.d(TAG, "Process: onResume");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onAppPause() {
        Log.d(TAG, "Process: onPause");
    }

    /**
     * ON_STOP comes after the last activity stops, so leaving the foreground ends the session
     * through endSessionWithUpload.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppStop() {
        Log.d(TAG, "Process: onStop");
        TreasureEvent.endSessionWithUpload(this);
    }

    /**
     * An inner (non-static) class, so each instance belongs to an AppApplication. mGraphItemKey is
     * the key in the "showGraphItem" file. The two Boolean defaults are unboxed when copied into
     * the SparseBooleanArrays, so they must not be null.
     */
    public class GraphItem {
        // コンストラクタ
        public GraphItem(String graphItemKey, Boolean graphItemDefault, Boolean cmpGraphItemDefault) {
            this.mGraphItemKey = graphItemKey;
            this.mGraphItemDefaultValue = graphItemDefault;
            this.mCmpGraphItemDefaultValue = cmpGraphItemDefault;
        }

        public String mGraphItemKey;
        public Boolean mGraphItemDefaultValue;
        public Boolean mCmpGraphItemDefaultValue;
    }
}
