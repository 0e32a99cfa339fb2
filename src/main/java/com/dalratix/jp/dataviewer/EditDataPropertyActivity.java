/*
 * Reads the attribute values of the log file named in the intent, shows them, lets the user change
 * the date, time and weather through dialogs, and writes them back when the screen is left with
 * back or home. On reading, fileRead checks the header. A log that starts with HEAD has its
 * attribute block after the data parsed, first as JSON through jsonFileRead and jsonObjectAnalyze
 * and, if that fails, as length-prefixed fields. A log that starts with DM takes its name and date
 * from the file path and modification time. Dates are kept in UTC in the file and shifted to local
 * time for display by changeDateTimeIntoUTC, then shifted back by fileWrite. After writing, the
 * differences from the values read at start are sent as an edit event.
 */
package com.dalratix.jp.dataviewer;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.dialog.DatePickerDialog;
import com.dalratix.jp.dataviewer.dialog.SelectWeatherDialog;
import com.dalratix.jp.dataviewer.dialog.TimePickerDialog;
import com.dalratix.jp.dataviewer.model.LogAttrData;
import com.dalratix.jp.dataviewer.model.UpdateManager;
import com.dalratix.jp.dataviewer.model.UserData;
import com.dalratix.jp.dataviewer.util.SdFileIo;
import com.dalratix.jp.dataviewer.util.Utility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the date, time, weather and user labels and values that initView
 * registers.
 */
public class EditDataPropertyActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * データ属性編集画面起動のintentパラメータ Keyパスを表します
     */
    public static final String PARA_FULL_PATH = "full_path";

    /**
     * ファイル読み出し用バッファ、書き込み用バッファのサイズ
     */
    public final static int BUFFER_SIZE = 512;

    /**
     * ログファイルパス
     */
    private String filePath;

    /**
     * 新ログ・旧ログの判断に使用するフラグ 0で新ログ、1で旧ログとしています
     */
    private int oldLogFlag;

    /**
     * 登録ユーザ情報リスト
     */
    private ArrayList<UserData> userData;

    /**
     * 画面表示項目：名前
     */
    private TextView name;

    /**
     * 画面表示項目：日付
     */
    private TextView date;

    /**
     * 画面表示項目：時刻
     */
    private TextView time;

    /**
     * 画面表示項目：時刻ラベル
     */
    private TextView labelTime;

    /**
     * 画面表示項目：天気
     */
    private TextView weather;

    /**
     * 画面表示項目：気温
     */
    private TextView temperature;

    /**
     * 画面表示項目：タイヤ種類
     */
    private TextView tire;

    /**
     * 画面表示項目:サーキット
     */
    private TextView track;

    /**
     * 画面表示項目：User
     */
    private TextView userNM;

    /**
     * 画面表示項目:Laps
     */
    private TextView lap;

    /**
     * 画面表示項目：日付ラベル
     */
    private TextView labelDate;

    /**
     * 画面表示項目：天気ラベル
     */
    private TextView labelWeather;

    /**
     * 画面表示項目：Userラベル
     */
    private TextView labelSsid;

    /**
     * 天気選択フラグメントダイアログ用変数 リストの選択位置
     */
    private int weatherListCurId = 0;

    /**
     * 日付フラグメントダイアログ用変数 日付、時刻のフォーマット指定
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Both formats use the device's default time zone, so picker results and an old log's
     * modification time come out as local wall-clock text, the same form the screen shows.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /**
     * 存在するログファイルの属性データ
     */
    private String dataSsid;
    /**
     * These keep their defaults for any attribute the file does not supply; an old log, for
     * example, sets only name, date and time. dataSsid has no default and stays null unless the
     * file gives one.
     */
    private String dataName = "";
    private String dataDate = "";
    private String dataTime = "";
    /**
     * Weather is stored as a 1-based code: weatherText[dataWeather - 1] is its label, and
     * setWeatherListCurId stores list position plus one.
     */
    private int dataWeather = 1;
    private String[] weatherText = {"", "", ""};
    private String dataTemperature = "";
    private String dataTire = "";
    private String dataUserName = "";
    private String dataLapCount = "";
    private String dataCircuitName = "";

    /**
     * Only date, time and weather are saved across recreation; every other attribute comes back
     * when onCreate reads the file again.
     */
    private static final String BUNDLE_KEY_DATE = "BUNDLE_KEY_DATE";
    private static final String BUNDLE_KEY_TIME = "BUNDLE_KEY_TIME";
    private static final String BUNDLE_KEY_WEATHER = "BUNDLE_KEY_WEATHER";

    /**
     * 編集開始時のデータ属性
     */
    private LogAttrData prevAttrData;

    /**
     * 起動時処理
     *
     * @param savedInstanceState 画面毎のキャッシュデータ
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super設定
        super.onCreate(savedInstanceState);
        // storage permission状態確認
        if (!Utility.storagePermissionIsGranted(this)) {
            // not set permission
            finish();
            // The return stops the rest of onCreate, including setContentView and the file read,
            // once finish has been requested.
            return;
        }

        // 既存のフラグメントダイアログを物理的に閉じる
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList != null && fragmentList.size() > 0) {
            // Only the first fragment in the list is checked; popBackStack is called when it is
            // one of the three picker dialogs.
            Fragment fragment = fragmentList.get(0);
            if ((fragment instanceof DatePickerDialog) ||
                    (fragment instanceof TimePickerDialog) ||
                    (fragment instanceof SelectWeatherDialog)) {
                fm.popBackStack();
            }
        }

        // 天気項目読み込み
        weatherText[0] = this.getString(R.string.lbl_weather_sunny);
        weatherText[1] = this.getString(R.string.lbl_weather_cloudy);
        weatherText[2] = this.getString(R.string.lbl_weather_rain);

        // ユーザ情報リスト取得
        userData = ((AppApplication) this.getApplication()).getUserData();

        // キーボード表示の自動抑止設定
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // root view設定
        setContentView(R.layout.activity_edit_data_property);

        // ツールバー初期化
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // The up arrow sends android.R.id.home to onOptionsItemSelected, which routes it to the
        // same back handling.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // activity 入力引数確認
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        // fileRead also takes the prevAttrData snapshot, so that baseline holds the file's values
        // before any restored state replaces them, and restored edits still count as changes when
        // the screen is left.
        filePath = getIntent().getStringExtra(PARA_FULL_PATH);

        // ログファイルのオープンと読み出し
        fileRead();

        // 復帰時のデータ復元
        if (savedInstanceState != null) {
            // The defaults passed are the values just read from the file, so a missing key leaves
            // the file's value in place.
            dataDate = savedInstanceState.getString(BUNDLE_KEY_DATE, dataDate);
            dataTime = savedInstanceState.getString(BUNDLE_KEY_TIME, dataTime);
            dataWeather = savedInstanceState.getInt(BUNDLE_KEY_WEATHER, dataWeather);
        }

        // 画面表示情報の初期化
        initView();

        // 戻るボタン押下処理
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            // The callback is enabled from the start, so every back press saves the attributes and
            // then finishes instead of using the default back behaviour.
            @Override
            public void handleOnBackPressed() {
                // ログファイル更新
                fileWrite();
                // fileWrite handles its own IOException, so finish runs whether or not the write
                // succeeded.
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Records a start event for this screen each time the activity becomes visible, not only
        // on first creation.
        TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.LOG_ATTR, TreasureEvent.Event.START);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The saved values are the local-time strings shown on screen, not the UTC form stored in
        // the file.
        outState.putString(BUNDLE_KEY_DATE, dataDate);
        outState.putString(BUNDLE_KEY_TIME, dataTime);
        outState.putInt(BUNDLE_KEY_WEATHER, dataWeather);
    }

    /**
     * 画面表示情報の初期化
     */
    private void initView() {
        // 天気項目読み込み
        weatherText[0] = getResources().getString(R.string.lbl_weather_sunny);
        weatherText[1] = getResources().getString(R.string.lbl_weather_cloudy);
        weatherText[2] = getResources().getString(R.string.lbl_weather_rain);

        // 画面表示項目設定
        name = findViewById(R.id.text_Name);
        labelDate = findViewById(R.id.lbl_Date);
        date = findViewById(R.id.text_Date);
        labelTime = findViewById((R.id.lbl_Time));
        time = findViewById((R.id.text_Time));
        labelWeather = findViewById(R.id.lbl_Weather);
        weather = findViewById(R.id.text_Weather);
        labelSsid = findViewById(R.id.lbl_User);
        userNM = findViewById(R.id.text_user);
        temperature = findViewById(R.id.text_temperture);
        tire = findViewById(R.id.text_Tire);
        track = findViewById(R.id.text_Track);
        lap = findViewById(R.id.text_Lap);

        // クリックイベント設定
        labelDate.setOnClickListener(this);
        date.setOnClickListener(this);
        labelTime.setOnClickListener(this);
        time.setOnClickListener(this);
        labelWeather.setOnClickListener(this);
        weather.setOnClickListener(this);
        labelSsid.setOnClickListener(this);

        // ログの属性値を一覧表示するための準備
        name.setText(dataName);
        date.setText(dataDate);
        time.setText(dataTime);
        // Codes outside 1 to 3 leave the weather text as the layout gives it; a code of 2, for
        // example, shows weatherText[1].
        if (dataWeather > 0 && dataWeather < 4) {
            weather.setText(weatherText[dataWeather - 1]);
        }
        temperature.setText(dataTemperature);
        tire.setText(dataTire);
        // With no user name in the file, the SSID is looked up among the registered users. If none
        // matches, the unknown label is shown and the SSID is cleared. With a name, that name is
        // shown as is, and the SSID is cleared when no registered user has that exact name.
        // fileWrite later takes the user name from this view, so whatever text is shown here is
        // what gets written.
        if (dataUserName == null || dataUserName.isEmpty()) {
            UserData ud = getUser(dataSsid);
            String uName;
            if (ud != null) {
                uName = ud.getName();
            } else {
                uName = this.getString(R.string.lbl_unknown);
                dataSsid = "";
            }
            userNM.setText(uName);
        } else {
            // ユーザ情報読み込み
            if (getUserByName(dataUserName) == null) {
                dataSsid = "";
            }
            userNM.setText(dataUserName);
        }
        track.setText(dataCircuitName);
        lap.setText(dataLapCount);
    }

    /**
     * オプション押下時の処理設定
     *
     * @param item メニュー項目
     * @return 処理結果
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home ボタン押下処理
        if (item.getItemId() == android.R.id.home) {
            // Going through the dispatcher makes home take the same save-and-finish path as the
            // back button.
            getOnBackPressedDispatcher().onBackPressed();
        }
        // Returns true for every item, so no menu item reaches the superclass handler.
        return true;
    }

    /**
     * クリック処理
     *
     * @param view クリック選択されViewオブジェクト
     */
    @Override
    public void onClick(View view) {
        // A transaction is begun on every click but committed only in the three dialog cases.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (view.getId()) {
            case R.id.lbl_Date:
            case R.id.text_Date: {
                // 日付選択ダイアログを開く
                DatePickerDialog pickerDialog = new DatePickerDialog();
                // The picker is given the current local-time date string to start from.
                pickerDialog.setDate(dataDate);
                // フラグメントを追加して表示する
                transaction.add(pickerDialog, null);
                // commitAllowingStateLoss lets the dialog be added even after the activity state
                // has been saved, where commit would throw.
                transaction.commitAllowingStateLoss();
                break;
            }
            case R.id.lbl_Time:
            case R.id.text_Time: {
                // 時刻選択ダイアログを開く
                TimePickerDialog pickerDialog = new TimePickerDialog();
                pickerDialog.setTime(dataTime);
                // フラグメントを追加して表示する
                transaction.add(pickerDialog, null);
                transaction.commitAllowingStateLoss();
                break;
            }
            case R.id.lbl_Weather:
            case R.id.text_Weather: {
                // 天候選択ダイアログを開く
                SelectWeatherDialog weatherDialog = new SelectWeatherDialog();
                // フラグメントを追加して表示する
                transaction.add(weatherDialog, null);
                transaction.commitAllowingStateLoss();
                break;
            }
        }
        // キーボード表示抑止
        InputMethodManager inputmethodmanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs for every click, including label clicks that open no dialog.
        inputmethodmanager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 日付選択ダイアログにて選択された日付情報の対応処理 選択された日付で項目を更新します
     *
     * @param dateData 選択された日付データ
     */
    public void setDateText(Date dateData) {
        // Gives the ten-character year-month-day text that fileWrite later reads back from this
        // view and converts to UTC.
        dataDate = dateFormat.format(dateData);
        date.setText(dataDate);
    }

    /**
     * 時刻選択ダイアログにて選択された時刻情報の対応処理 選択された時刻で項目を更新します
     *
     * @param dateData 選択された時刻データ
     */
    public void setTimeText(Date dateData) {
        // Gives eight characters of 24-hour time in local time, for example "14:05:09".
        dataTime = timeFormat.format(dateData);
        time.setText(dataTime);
    }

    /**
     * 天候選択ダイアログにて選択された天気情報の対応処理
     *
     * @param str 選択された天気の文字列
     */
    public void setWeather(String str) {
        // Only the view changes; fileWrite takes the weather from dataWeather, which
        // setWeatherListCurId sets.
        weather.setText(str);
    }

    /**
     * リスト再表示時の選択位置設定
     *
     * @param index 選択位置
     */
    public void setWeatherListCurId(int index) {
        // Converts the 0-based list position to the stored code: position 2 gives dataWeather 3,
        // shown as weatherText[2].
        dataWeather = index + 1;
        weatherListCurId = index;
    }

    /**
     * リスト再表示時の選択位置取得
     *
     * @return 選択位置
     */
    public int getWeatherListCurId() {
        // The position is recomputed from dataWeather each time, so a code restored from saved
        // state decides which entry is selected.
        weatherListCurId = dataWeather - 1;
        return weatherListCurId;
    }

    /**
     * SSIDに一致するユーザ情報を取得
     *
     * @return UserData ユーザ情報
     */
    private UserData getUser(String ssid) {
        // Returns the first user whose SSID equals the argument; users with a null SSID are
        // skipped, and a null list or null SSID gives null.
        if (userData != null && ssid != null) {
            int size = userData.size();
            for (int i = 0; i < size; i++) {
                UserData ud = userData.get(i);
                String u = ud.getSsid();
                if ((u != null) && u.equals(ssid)) {
                    return ud;
                }
            }
        }
        return null;
    }

    /**
     * ユーザー名に一致するユーザ情報を取得
     *
     * @return UserData ユーザ情報
     */
    private UserData getUserByName(String userName) {
        // Compares with equals on the argument, so matching is exact and case-sensitive, and a
        // user with a null name never matches.
        if (userData != null && userName != null) {
            int size = userData.size();
            for (int i = 0; i < size; i++) {
                UserData ud = userData.get(i);
                if (userName.equals(ud.getName())) {
                    return ud;
                }
            }
        }
        return null;
    }

    /**
     * ログファイルのオープンと読み出し
     */
    private void fileRead() {
        // Declared outside the try so the catch can tell whether opening the file failed.
        RandomAccessFile ra = null;

        try {
            // ログのオープンとヘッダ部読み出し
            ra = new RandomAccessFile(filePath, "r");
            byte[] buffer = new byte[BUFFER_SIZE];
            // The first four bytes are the format marker.
            ra.read(buffer, 0, 4);
            // The new layout is a 4-byte HEAD marker, an 8-byte long that is skipped, an 8-byte
            // data size, the data, then the attributes. The header is 4 + 8 + 8 = 20 bytes, so
            // with a data size of 1000 the attributes begin at offset 1020.
            if (buffer[0] == 'H' && buffer[1] == 'E' && buffer[2] == 'A' && buffer[3] == 'D') {
                // 新ログ処理
                oldLogFlag = 0;

                // データセット部サイズ(Skip)
                ra.readLong();

                // データサイズ
                long dataSize = ra.readLong();

                // 属性値ポインタ設定
                long attributeOffset = dataSize + 20;

                // ポインタ設定
                ra.seek(attributeOffset);
                // ファイルサイズ(属性値部分)を取得
                int file_size = (int) (ra.length() - attributeOffset);

                // Json 解析
                boolean is_read = jsonFileRead(ra, file_size);

                // A false result means the JSON could not be read or an entry lacked a Key or
                // Value; in that case the block is read again in the binary layout.
                if (is_read == false) {
                    // ポインタ設定
                    ra.seek(attributeOffset);

                    // SSID
                    int count = (int) ra.readLong();
                    Arrays.fill(buffer, (byte) 0x00);
                    ra.read(buffer, 0, count);
                    dataSsid = new String(buffer).trim();

                    // Name
                    count = (int) ra.readLong();
                    Arrays.fill(buffer, (byte) 0x00);
                    ra.read(buffer, 0, count);
                    dataName = new String(buffer).trim();

                    // Date + Time
                    ra.read(buffer, 0, 19);
                    String date = new String(buffer);
                    dataDate = date.substring(0, 10);
                    dataTime = date.substring(11, 19);
                    changeDateTimeIntoUTC(true);

                    // Weather
                    ra.read(buffer, 0, 1);
                    // The weather code is a single signed byte.
                    dataWeather = buffer[0];

                    // Temperature
                    count = (int) ra.readLong();
                    Arrays.fill(buffer, (byte) 0x00);
                    ra.read(buffer, 0, count);
                    dataTemperature = new String(buffer).trim();

                    // Tire
                    count = (int) ra.readLong();
                    Arrays.fill(buffer, (byte) 0x00);
                    ra.read(buffer, 0, count);
                    dataTire = new String(buffer).trim();

                    // User
                    count = (int) ra.readLong();
                    Arrays.fill(buffer, (byte) 0x00);
                    ra.read(buffer, 0, count);
                    dataUserName = new String(buffer).trim();

                    // LapCount
                    count = (int) ra.readLong();
                    Arrays.fill(buffer, (byte) 0x00);
                    ra.read(buffer, 0, count);
                    dataLapCount = new String(buffer).trim();

                    // CircuitName
                    count = (int) ra.readLong();
                    Arrays.fill(buffer, (byte) 0x00);
                    ra.read(buffer, 0, count);
                    dataCircuitName = new String(buffer).trim();
                }
            } else if ((buffer[0] == 'D') && (buffer[1] == 'M')) {
                // 旧ログ処理
                // 旧ログ識別
                oldLogFlag = 1;
                // The modification time is formatted in local time, so no UTC shift is applied
                // here.
                File oldFile = new File(filePath);
                long timestamp = oldFile.lastModified();
                Date date = new Date(timestamp);
                // ログ属性値設定用
                dataDate = dateFormat.format(date);
                dataTime = timeFormat.format(date);
                // 旧ログのファイル名を取得
                int idx = filePath.lastIndexOf("/");
                int exIdx = filePath.lastIndexOf(".");
                // The name is the file name without its directory and extension; for example
                // "logs/run1.dat" gives "run1".
                if (idx == -1) {
                    if (exIdx == -1) {
                        dataName = filePath;
                    } else {
                        dataName = filePath.substring(0, exIdx);
                    }
                } else {
                    if (exIdx == -1) {
                        dataName = filePath.substring(idx + 1);
                    } else {
                        dataName = filePath.substring(idx + 1, exIdx);
                    }
                }
            }
        } catch (IOException e) {
            // A file that cannot be opened is treated as an old log. A log that opened keeps what
            // its header said: a new log whose attribute block is empty or cut short stays a new
            // log, and its block is written again on save, not wrapped in a second header.
            if (ra == null) {
                oldLogFlag = 1;
            }
        }

        // A failure to close is ignored, and the snapshot below is still taken.
        try {
            // ファイルクローズ
            if (ra != null) {
                ra.close();
            }
        } catch (IOException fe) {
        }
        // This snapshot of the values read, in local time, is the baseline that treasureEventEdit
        // compares against.
        prevAttrData = new LogAttrData(dataName, dataDate, dataTime, dataWeather,
                dataTemperature, dataTire, dataUserName, dataLapCount, dataCircuitName);
    }

    /**
     * Reads count bytes from the current position and decodes them with the platform default
     * charset. The result must be an object with an "Attribute" array of Key and Value entries. It
     * returns true only when every entry is handled, and false on any IO or JSON error.
     */
    private boolean jsonFileRead(RandomAccessFile fis, int count) {
        try {
            byte[] read_buffer = new byte[count];
            // 配列初期化
            Arrays.fill(read_buffer, (byte) 0x00);
            fis.read(read_buffer, 0, count);
            String jsonString = new String(read_buffer);

            JSONObject obj = new JSONObject(jsonString);

            JSONArray childarray = obj.getJSONArray("Attribute");
            // Starting at true means an empty array counts as a successful read, so the binary
            // fallback is skipped and no field changes.
            boolean result = true;
            // 全要素を解析し、失敗した時点で中断
            for (int i = 0; i < childarray.length(); i++) {
                JSONObject json = childarray.getJSONObject(i);
                result = jsonObjectAnalyze(json);
                if (!result) {
                    break;
                }
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false only when Key or Value cannot be read. An unknown key is ignored but still
     * counts as success, and a repeated key overwrites the earlier value.
     */
    private boolean jsonObjectAnalyze(JSONObject json) {
        String data_key = "";
        String data_value = "";
        try {
            data_key = json.getString("Key");
            data_value = json.getString("Value");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        if (data_key.equals("SSID")) {
            dataSsid = data_value;
        } else if (data_key.equals("Name")) {
            dataName = data_value;
        } else if (data_key.equals("Date")) {
            // The value has the same 19-character form as the binary field. It is split into its
            // date and time parts and then converted from UTC to local time.
            dataDate = data_value.substring(0, 10);
            dataTime = data_value.substring(11, 19);
            changeDateTimeIntoUTC(true);
        } else if (data_key.equals("Weather")) {
            dataWeather = Integer.parseInt(data_value);
        } else if (data_key.equals("Temperature")) {
            dataTemperature = data_value;
        } else if (data_key.equals("Tire")) {
            dataTire = data_value;
        } else if (data_key.equals("User")) {
            dataUserName = data_value;
        } else if (data_key.equals("LapCount")) {
            dataLapCount = data_value;
        } else if (data_key.equals("CircuitName")) {
            dataCircuitName = data_value;
        }
        return true;
    }

    /**
     * 保持している日付時刻をデバイスのタイムゾーン分ずらして変換する
     *
     * @param toLocal trueでUTCからローカル時刻へ、falseでローカル時刻からUTCへ変換
     */
    private void changeDateTimeIntoUTC(boolean toLocal) {
        /*
         * フォーマットの設定
         */
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.format_date), Locale.ENGLISH);

        /*
         * 現在の日付を代入
         */
        Date utcDate = new Date();
        /*
         * 日付時刻が空の場合のためのデフォルト時刻の設定
         */
        String utcDefaultString = sdf.format(utcDate);

        String dateStr;
        String datePart = dataDate;
        // An empty date or time is filled from the current local time, so after a successful parse
        // both fields are always non-empty.
        if (dataDate == null || "".equals(dataDate.trim())) {
            datePart = utcDefaultString.substring(0, 10);
        }
        String timePart = dataTime;
        if (dataTime == null || "".equals(dataTime.trim())) {
            timePart = utcDefaultString.substring(11, 19);
        }
        dateStr = datePart + " " + timePart;

        try {
            /*
             * 文字列から時間を取り出す
             */
            utcDate = sdf.parse(dateStr);
            // The offset is taken at the parsed instant, so it includes daylight saving. With an
            // offset of +9h, "03:00:00" becomes "12:00:00" when toLocal is true, and it goes back
            // when it is false.
            long tZoneDef = TimeZone.getDefault().getOffset(utcDate.getTime());
            /*
             * タイムゾーンを変換した後の時間を代入
             */
            Date localDate = null;

            if (toLocal == true) {
                localDate = new Date(utcDate.getTime() + tZoneDef);
            } else {
                localDate = new Date(utcDate.getTime() - tZoneDef);
            }
            /*
             * 変換後の日付時刻を設定
             */
            String str = sdf.format(localDate);
            dataDate = str.substring(0, 10);
            dataTime = str.substring(11, 19);
        } catch (ParseException e) {
        }
    }

    /**
     * ログファイルへの更新を行います
     */
    private void fileWrite() {
        // Both handles are declared outside the try so the catch can close whichever ones were
        // opened.
        RandomAccessFile ra = null;
        RandomAccessFile read_ra = null;

        // 旧ログ変換時の作業用ファイルパス
        String oldFilePath = "";
        byte[] data = new byte[BUFFER_SIZE];
        // イベント送信用の画面表示日付時刻
        String editDate;
        String editTime;
        try {
            // 新ログの場合
            if (oldLogFlag == 0) {
                ra = new RandomAccessFile(filePath, "rw");
                // Offset 12 is after the 4-byte marker and the skipped 8-byte long, which is where
                // the data size is stored. Adding the same 20 bytes as fileRead gives the start of
                // the attribute block. That block is then cut off so new attributes can be
                // appended.
                ra.seek(12);
                // データサイズ
                long attributeOffset = ra.readLong() + 20;
                // ポインタ設定
                ra.seek(attributeOffset);
                // ファイル縮小
                ra.setLength(attributeOffset);
            } else {
                // 旧ログファイルのリネーム
                int idx = filePath.lastIndexOf("/");
                // 作業用ファイル
                oldFilePath = filePath.substring(0, idx + 1) + "__" + filePath.substring(idx + 1);
                read_ra = new RandomAccessFile(filePath, "rw");

                ra = new RandomAccessFile(oldFilePath, "rw");

                // ログファイルの内容コピー
                long length = read_ra.length();
                int length_i;
                long readLength = 0;
                // ヘッダのINITを設定
                data[0] = 'I';
                data[1] = 'N';
                data[2] = 'I';
                data[3] = 'T';
                ra.write(data, 0, 4);
                ra.writeLong(0);
                ra.writeLong(length);

                // Copies in chunks of at most BUFFER_SIZE; for example a 1300-byte file is copied
                // as 512, 512 and 276 bytes.
                while (readLength < length) {
                    if (BUFFER_SIZE < (length - readLength)) {
                        length_i = BUFFER_SIZE;
                    } else {
                        length_i = (int) (length - readLength);
                    }
                    read_ra.read(data, 0, length_i);
                    ra.write(data, 0, length_i);
                    readLength += length_i;
                }
                //ファイルクローズ
                read_ra.close();
            }

            // 属性データ取得
            dataName = name.getText().toString();
            dataDate = date.getText().toString();
            dataTime = time.getText().toString();
            editDate = dataDate;
            editTime = dataTime;
            changeDateTimeIntoUTC(false);
            // The padding keeps the field at 19 characters: an empty date gives 11 spaces in front
            // of the time, and an empty time gives 8 spaces after the date and its separator.
            String dateTime = "           ";
            if (dataDate != null && !dataDate.isEmpty()) {
                dateTime = dataDate + " ";
            }
            if (dataTime != null && !dataTime.isEmpty()) {
                dateTime += dataTime;
            } else {
                dateTime += "        ";
            }
            dataTemperature = temperature.getText().toString();
            dataTire = tire.getText().toString();
            dataUserName = userNM.getText().toString();
            dataLapCount = lap.getText().toString();
            dataCircuitName = track.getText().toString();
            // 属性データ書き込み
            SdFileIo sdFileIo = new SdFileIo();
            // The file is positioned at the attribute offset for a new log, or just after the
            // copied data for an old log. The weather code comes from dataWeather, not from the
            // weather view.
            sdFileIo.writeAttributeData(ra, dataSsid, dataName, dateTime,
                    dataWeather, dataTemperature, dataTire, dataUserName, dataLapCount, dataCircuitName);

            // 旧ログの場合はヘッダを書き込み
            if (oldLogFlag == 1) {
                // ヘッダをHEADに変更
                ra.seek(0);
                data[0] = 'H';
                data[1] = 'E';
                data[2] = 'A';
                data[3] = 'D';
                ra.write(data, 0, 4);
            }

            //ファイルクローズ
            ra.close();

            // 以下、旧ログの場合はファイルのリネーム処理
            if (oldLogFlag == 1) {
                // ログの削除
                File oldFile = new File(filePath);
                oldFile.delete();
                // ファイル名変更
                File newFile = new File(oldFilePath);
                newFile.renameTo(new File(filePath));
            }
            // データ最終更新日格納
            Date date = new Date();
            // The last update time is recorded only after a write that threw no IOException.
            UpdateManager.getInstance().setOptionLastUpdDate(date);
        } catch (IOException e) {
            // Both are set here because the exception can occur before the try assigns them, and
            // the event call below needs them assigned.
            editDate = date.getText().toString();
            editTime = time.getText().toString();
            // The files are closed and an old log's working file removed; the log itself is
            // deleted only after a whole write, so it stays as it was. The user is told that the
            // changes were not saved.
            try {
                if (read_ra != null) {
                    read_ra.close();
                }
                if (ra != null) {
                    ra.close();
                }
            } catch (IOException fe) {
            }
            // Only the old-log path creates a working file.
            if (oldLogFlag == 1) {
                new File(oldFilePath).delete();
            }
            Toast.makeText(this, getString(R.string.msg_io_error), Toast.LENGTH_SHORT).show();
        }
        // Sent whether or not the write succeeded. The date and time are the local values shown on
        // screen, the same form as prevAttrData, so an unchanged date gives no difference.
        treasureEventEdit(new LogAttrData(dataName, editDate, editTime, dataWeather,
                dataTemperature, dataTire, dataUserName, dataLapCount, dataCircuitName));
    }

    /**
     * EventLogにログ編集イベントの送信処理を行います
     *
     * @param now 処理時のデータ属性
     */
    private void treasureEventEdit(@Nonnull LogAttrData now) {

        // Skipped when there is no baseline. An event is added only when getDiffObjList reports at
        // least one changed attribute, and the list of differences is sent under the NAME
        // parameter.
        if (prevAttrData != null) {
            List<String> diffList = prevAttrData.getDiffObjList(now);
            if (!diffList.isEmpty()) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put(TreasureEvent.KEY_SCREEN, TreasureEvent.Screen.LOG_ATTR);
                params.put(TreasureEvent.KEY_EVENT, TreasureEvent.Event.EDIT);
                params.put(TreasureEvent.Parameter.NAME.getValue(), diffList);
                TreasureEvent.addEvent(params);
            }
        }
    }
}
