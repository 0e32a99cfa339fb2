/*
 * Provides one shared front end for parsing logger log files through native code. A static list
 * holds one LoggerFile per file index, together with each file's selected laps, one optional
 * master lap, a current record position shared by every file, and change listeners. The usual
 * order is init, then addFile or setFileName, then the load methods. Each load method first runs
 * prepare, which fetches and caches the lap count, then lets native code fill arrays that were
 * allocated beforehand and stores the resulting display counts. The position setters clamp against
 * the longest selected lap and then notify listeners, and the recovery helpers pass temporary
 * output paths to native damage and timestamp checks.
 */
package com.dalratix.jp.dataviewer;

import android.util.Log;

import com.dalratix.jp.dataviewer.jni.JNISupport;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * 各解析エンジンに対するインターフェースクラスです。
 *
 */
public class SensorsRecordIF {

    /**
     * Tag used for every Log call in this class.
     */
    private static final String TAG = "SensorsRecordIF";

    /**
     * A coordinate equal to this value means it is absent; checkRecordLineIsEffective compares
     * against it exactly.
     */
    public static final float LAT_DEFAULT = 9999.0f; //緯度無効値
    public static final float LON_DEFAULT = 9999.0f; //経度無効値

    /**
     * Because this value is 0, the load methods' mapping of LAP_ALL to lap 0 leaves the lap index
     * unchanged.
     */
    public static final int LAP_ALL = 0; // すべてのラップ指定
    /**
     * Upper bound applied to the display count after a native load; for example, a reported count
     * of 80000 is stored as 72000.
     */
    public static final int RECORD_SIZE_MAX = 72000; //レコードの最大サイズ
    public static final String CCT = "CCT"; // ファイル拡張子
    public static final String TRG = "TRG"; // ファイル拡張子

    //ログファイルタイプ
    public static final int FILE_TYPE_CCT = 0;
    /**
     * File type passed to the native readers; getLapCountList also checks it to pick the time
     * pattern.
     */
    public static final int FILE_TYPE_TRG = 1;

    /**関数戻り値**/
    public static final int RET_ERROR = -1; //エラー
    /**
     * Negative codes from prepare stop the load methods before any native record read is
     * attempted.
     */
    public static final int RET_NORMAL = 0; //正常終了
    public static final int RET_READSIZE_OVER = -3; //最大読み込みサイズを超えました。
    public static final int RET_TIMESTAMP_ERROR = -2; //タイムスタンプを取得できませんでした。
    public static final int RET_EMPTY = -4; //データなしまはデータが不十分です。

    /**ログファイル破損復旧リカバリー戻り値**/
    public static final int RET_DAMAGE_RECOVERY = 0x40;
    /**
     * JudgeDamageLogFile treats only an exact match with RET_DAMAGE_RECOVERY as damage; these two
     * values come back from the native recovery calls.
     */
    public static final int RET_TIME_STAMP_RECOVERY = 0x80;

    /** ログファイル分割時のエラーコード */
    public static final int RET_LAPSPLIT_FAILED = -201;

    /**
     * Created eagerly during class initialisation, so the private constructor runs once and resets
     * the position.
     */
    private static SensorsRecordIF instance = new SensorsRecordIF();
    /**
     * Position in this list is the file index that every accessor takes; init leaves exactly one
     * blank entry at index 0.
     */
    private static List<LoggerFile> mLoggerFiles = new ArrayList<>();
    /**
     * Only the synchronized add, remove and notify methods touch this list.
     */
    private static List<OnSensorsDataChangeListener> listeners = new ArrayList<>();
    /**
     * Capacity set by init; it is used both to size each lap's record buffer and as the native
     * maximum record count.
     */
    private static int mRecordCount;

    // 位置情報が有効かどうかを判別します。
    // 緯度経度が9999.000の場合は無効とみなします。
    public static boolean IsEffectiveLonLat(float lonlat) {
        // Any value below 1000 counts as valid, so the 9999 marker fails; negative latitudes and
        // longitudes, however large, pass.
        if(lonlat < 1000.0F){
            return true;
        }else{
            return false;
        }
    }

    /**
     * One record index shared by all files and laps, so every view reads the same position.
     */
    private static int mCurrentPosition;

    /**
     * Null means no master lap; clear(idx) resets it when the file it points into is cleared.
     */
    private static SelectedLap masterLapID;

    /**
     * Passed to listeners so that they can tell which UI source moved the position.
     */
    public enum REC_CHANGE_FROM {
        RECORD_CHANGE_FROM_OTHER,
        RECORD_CHANGE_FROM_MAP,
        RECORD_CHANGE_FROM_CHART,
        RECORD_CHANGE_FROM_SEEKBAR,
        RECORD_CHANGE_FROM_AUTO_TRACE,
    }

    /**
     * Pairs a file index with a lap index; the outer class reads the fields directly rather than
     * through the getters.
     */
    public static class SelectedLap {

        private int fileIndex;
        private int lapIndex;
        private SelectedState state;

        public SelectedLap(int fileIdx, int lapIdx) {
            this(fileIdx, lapIdx, false);
        }

        /**
         * The flag only sets the state; the two-argument constructor always yields NORMAL.
         */
        public SelectedLap(int fileIdx, int lapIdx, boolean isMaster) {
            this.fileIndex = fileIdx;
            this.lapIndex = lapIdx;
            this.state = (isMaster) ? SelectedState.MASTER : SelectedState.NORMAL;
        }

        public SelectedState getState() {
            return this.state;
        }

        public int getFileIndex() {
            return this.fileIndex;
        }

        public int getLapIndex() {
            return this.lapIndex;
        }

    }

    /**
     * Each constant carries an int that the equals overload compares.
     */
    public enum SelectedState {

        NORMAL(0),
        MASTER(1);

        private int value;

        SelectedState(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }

        /**
         * This is an overload taking SelectedState, not an override of Object.equals, so
         * collections still use identity equality.
         */
        public boolean equals(SelectedState state) {
            return this.getValue() == state.getValue();
        }

    }

    // コンストラクタはprivateにします。
    private SensorsRecordIF() {
        // Runs during static initialisation, because the instance field is created eagerly.
        mCurrentPosition = 0;
    }
    /**
     * インスタンスを取得します。
     *
     * @return SensorsRecordIF インスタンス
     */
    public static SensorsRecordIF getInstance() {
        return instance;
    }

    /**
     * 初期処理
     */
    public void init(int recordCount) {
        // 変数の初期化処理
        mCurrentPosition = 0;
        // Later calls to prepareSensorsRecord and the native readers use this as their capacity.
        mRecordCount = recordCount;

        // ログファイルオブジェクトの用意
        mLoggerFiles.clear();
        // Ensures that file index 0 exists before any setFileName(name, 0) call.
        mLoggerFiles.add(new LoggerFile());
    }

    /**
     * 読み込むことのできるファイル数を取得します。
     *
     * @return int ファイル数
     */
    public int getTargetFileCount() {
        return mLoggerFiles.size();
    }

    /**
     * 読み出したレコード数を指定ファイルで取得します。
     *
     * @param idx ファイルインデックス
     * @return int レコード数
     */
    public int getDispCount(int idx) {
        return mLoggerFiles.get(idx).getDispCount();
    }

    /**
     * 読み出したレコード数を指定ラップで取得します。
     *
     * @param fileIndex ファイルインデックス
     * @param lapIndex ラップインデックス
     * @return int レコード数
     */
    public int getDispCount(int fileIndex, int lapIndex) {
        return mLoggerFiles.get(fileIndex).getDispCount(lapIndex);
    }

    /***
     * ラップタイムを指定のラップで取得します。
     * @param fileIndex ファイルインデックス
     * @param lapIndex ラップインデックス
     * @return　ラップタイム
     */
    public long getLapTime(int fileIndex, int lapIndex) {
        // Needs loadLapTimeRecordData to have stored the lap-time records for this file first.
        return mLoggerFiles.get(fileIndex).getLapTimeRecord(lapIndex).mTime;
    }

    /**
     * ファイル名を指定のトレースファイルに設定します。
     *
     * @param fileName ファイル名
     * @param idx ファイルインデックス
     */
    public void setFileName(String fileName, int idx) {
        // fileName must be non-null because equals is called on it. For an out-of-range idx,
        // getFileName returns null, so the comparison is false and the list lookup that follows
        // throws IndexOutOfBoundsException.
        if (fileName.equals(getFileName(idx))) {
            // 現在のファイル名と同じであれば処理しません。
            return;
        }
        mLoggerFiles.get(idx).setFileName(fileName);
    }

    /**
     * 指定ファイルインデックスの現在のファイル名を取得します。
     *
     * @param idx ファイルインデックス
     * @return String ファイル名
     */
    public String getFileName(int idx) {
        // Bounds-checked lookup; an index past the end yields null rather than an exception.
        if (idx < mLoggerFiles.size()){
            return mLoggerFiles.get(idx).getFileName();
        }
        return null;
    }

    /**
     * ファイルからデータ名を取得します。
     *
     * @param idx ファイルインデックス
     * @return String データ名
     */
    public String getDataName(int idx) {
        // Returns an empty string when the file has no attribute block yet.
        LoggerFile.Attribute attr = mLoggerFiles.get(idx).getAttribute();
        if (attr == null) {
            return "";
        }
        return attr.getDataName();
    }

    public SensorsRecordLine getRecordLine(int idx){
        return mLoggerFiles.get(idx).getRecordLine();
    }

    /**
     * ログレコードを指定ファイルで取得します。
     *
     * @param position レコードインデックス
     * @param fileIndex ファイルインデックス
     * @return SensorsRecord レコードデータ
     */
    public SensorsRecord getRecordData(int position, int fileIndex) {
        return mLoggerFiles.get(fileIndex).getRecord(position);
    }

    /**
     * ログレコードを指定ラップで取得します。
     *
     * @param position レコードインデックス
     * @param fileIndex ファイルインデックス
     * @param lapIndex ラップインデックス
     * @return SensorsRecord レコードデータ
     */
    public SensorsRecord getRecordData(int position, int fileIndex, int lapIndex) {
        return mLoggerFiles.get(fileIndex).getRecord(position, lapIndex);
    }

    public SensorsRecord getRecordData(int position, SelectedLap selectedLap) {
        // Resolves both indices from the SelectedLap pair.
        return mLoggerFiles.get(selectedLap.getFileIndex()).getRecord(position, selectedLap.getLapIndex());
    }

    public SensorsRecord getCurrentRecordData(int idx) {
        // Uses the shared position, which is clamped against the longest selected lap rather than
        // against this file.
        return getRecordData(mCurrentPosition, idx);
    }

    public SensorsRecord getCurrentRecordData(int fileIndex, int lapIndex) {
        return getRecordData(mCurrentPosition, fileIndex, lapIndex);
    }

    /**
     * 現在のレコードインデックスを取得します。
     *
     * @return int
     */
    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public void setCurrentPosition(int position) {
        // Negative input becomes 0; for example, -3 is stored as 0, and because -3 is below any
        // count the clamp below leaves it there.
        mCurrentPosition = position;
        if (position < 0) {
            mCurrentPosition = 0;
        }

        // At least one lap must be selected, because the fields of the result are read below
        // without a null check.
        SelectedLap selectedLap = getLongestSelectedLap();

        // マップ描画処理を最長ログの位置に合わせる
        // A position at or past the longest lap's end is held on its last record, or on 0 when
        // that lap is empty.
        if (position >= getDispCount(selectedLap.fileIndex, selectedLap.lapIndex)) {
            // Example: if the longest lap has 500 records, a position of 620 becomes 499; if that
            // lap has 0 records, max(-1, 0) gives 0.
            mCurrentPosition = Math.max(getDispCount(selectedLap.fileIndex, selectedLap.lapIndex) - 1, 0);
        }
    }

    /**
     * 現在のラップを取得します。
     *
     * @return int
     */
    public int getCurrentLap(int fileIndex) {
        return mLoggerFiles.get(fileIndex).getCurrentLap();
    }

    /**
     * 現在のラップを設定します。
     * @param lapIndex
     */
    public void setCurrentLap(int lapIndex, int fileIndex) {
        // Replaces the whole selection for the file with this single lap.
        mLoggerFiles.get(fileIndex).setSelectedLaps(new int[] {lapIndex});
    }

    /**
     * トータルラップ数を取得します。
     *
     * @return int
     */
    public int getTotalLap(int index) {
        return mLoggerFiles.get(index).getTotalLap();
    }

    /**
     * 現在のレコードインデックスを設定します。 マップのイベントから呼び出されます。
     * <p/>
     * このイベントが発生した場合リスナーに通知されます。
     *
     * @param position レコードインデックス
     */
    public void setCurrentPositionFromMap(int position) {
        // The position is clamped first, so listeners notified next read the final value.
        this.setCurrentPosition(position);
        this.notifyRecordChanged(REC_CHANGE_FROM.RECORD_CHANGE_FROM_MAP);
    }

    /**
     * 現在のレコードインデックスを設定します。
     * チャートのイベントから呼び出されます。
     * <p/>
     * このイベントが発生した場合リスナーに通知されます。
     *
     * @param position レコードインデックス
     */
    public void setCurrentPositionFromChart(int position) {
        this.setCurrentPosition(position);
        this.notifyRecordChanged(REC_CHANGE_FROM.RECORD_CHANGE_FROM_CHART);
    }
    
    /**
     * 現在のレコードインデックスを設定します。 オートトレースから呼び出されます。
     * このイベントが発生した場合リスナーに通知されます。
     * 
     * @param position
     * @param fileIndex
     * @param lapIndex
     */
    public void setCurrentPositionFromAutoTrace(int position, int fileIndex, int lapIndex) {
        // Clamping and notification happen before the end check, so listeners see the last
        // position before onRecordSeekComplete.
        this.setCurrentPosition(position);
        this.notifyRecordChanged(REC_CHANGE_FROM.RECORD_CHANGE_FROM_AUTO_TRACE);
        // The raw argument is compared, not the clamped field. With 300 records in the given lap,
        // positions 299 and above report completion.
        if (position >= this.getDispCount(fileIndex, lapIndex) - 1) {
            // オートトレースの終了を通知
            notifyRecordSeekComplete();
        }
    }

    /**
     * 現在のレコードインデックスを設定します。SeekBarから呼び出されます。
     * <p/>
     * このイベントが発生した場合リスナーに通知されます。
     *
     * @param position レコードインデックス
     */
    public void setCurrentPositionFromSeekBar(int position) {
        this.setCurrentPosition(position);
        // Same sequence as the map and chart setters, tagged with the seek bar as the source.
        this.notifyRecordChanged(REC_CHANGE_FROM.RECORD_CHANGE_FROM_SEEKBAR);
    }

    /**
     * ログファイルを追加します。
     *
     * @param fileName ファイル名
     */
    public void addFile(String fileName) {
        // The new file always goes at the end, so its index is size() - 1 at the time of the call;
        // duplicates are not checked.
        mLoggerFiles.add(new LoggerFile());
        mLoggerFiles.get(mLoggerFiles.size()-1).setFileName(fileName);
    }

    /**
     * 指定したファイルで選択したラップを変更します。
     *
     * @param lapIdxArray 指定したいLapIndexをまとめたArray
     */
    public void setSelectedLaps(List<Integer> lapIdxArray, int fileIndex) {
        // Each element is unboxed, so a null entry in the list throws NullPointerException.
        int[] ret = new int[lapIdxArray.size()];
        for (int idx = 0; idx < ret.length; idx++) {
            ret[idx] = lapIdxArray.get(idx);
        }
        setSelectedLaps(ret, fileIndex);
    }

    public void setSelectedLaps(int[] lapIdxArray, int fileIndex) {
        // Delegates to LoggerFile, which keeps the selection for that file.
        mLoggerFiles.get(fileIndex).setSelectedLaps(lapIdxArray);
    }

    public int[] getSelectedLaps(int fileIndex) {
        // Returns the stored selection without removing the master lap.
        return getSelectedLaps(fileIndex, false);
    }

    /**
     * 指定したファイルで現在選択していラップをリストで取得します。<br />
     * `excludeMaster`をtrueにした場合にはマスター指定されたラップは含まれません。<br />
     * マスター指定されたラップはログファイルが同じファイルの場合に区別可能です。
     *
     * @param fileIndex ファイルインデックス
     * @param excludeMaster マスターラップを対象から除外するに`true`を設定
     * @return
     */
    public int[] getSelectedLaps(int fileIndex, boolean excludeMaster) {
        // May return null after clearSelectedLapIndices, in which case excludeMaster must be
        // false.
        int[] selectedLaps = mLoggerFiles.get(fileIndex).getSelectedLaps();
        // Exclusion applies only when the master lap lies in this same file.
        if (excludeMaster && masterLapID != null && masterLapID.fileIndex == fileIndex) {
            // The result is one slot shorter, so the master lap must appear exactly once in this
            // file's selection; for example, {0, 2, 5} with master lap 2 gives {0, 5}.
            int[] result = new int[selectedLaps.length - 1];
            for (int i = 0, k = 0; i < selectedLaps.length; i++) {
                if (selectedLaps[i] != masterLapID.lapIndex) {
                    result[k] = selectedLaps[i];
                    k++;
                }
            }
            selectedLaps = result;
        }
        return selectedLaps;
    }

    /**
     * Collects the selections in file order and then in lap order, skipping files whose selection
     * is null.
     */
    public SelectedLap[] getSelectedLaps(boolean excludeMaster) {
        List<SelectedLap> result = new ArrayList<>();
        for (int i = 0; i < mLoggerFiles.size(); i++) {
            int[] selectedLaps = mLoggerFiles.get(i).getSelectedLaps();
            if (selectedLaps != null) {
                for (int lapIndex : selectedLaps) {
                    // With excludeMaster set, masterLapID must be non-null, because its fields are
                    // read directly.
                    if (excludeMaster && i == masterLapID.fileIndex && masterLapID.lapIndex == lapIndex) {
                        continue;
                    }
                    result.add(new SelectedLap(i, lapIndex));
                }
            }
        }
        return result.toArray(new SelectedLap[0]);
    }

    public SelectedLap getSelectedMasterLap() {
        return masterLapID;
    }

    /**
     * 現在選択されているファイルとラップのにマスターラップが含まれるかどうか取得します。
     *
     * @return 選択されている場合にのみ`true`
     */
    public boolean isMasterSelected() {
        return (masterLapID != null);
    }

    /**
     * マスター指定されているラップのインデックス情報を取得します。
     *
     * @return SelectedLapオブジェクト
     */
    public SelectedLap getMasterLapID() {
        return masterLapID;
    }

    public int getMasterFileIndex() {
        return masterLapID.fileIndex;
    }

    public int getMasterLapIndex() {
        return masterLapID.lapIndex;
    }

    /**
     * 指定ファイルの選択ラップをクリアします。
     *
     * @param fileIndex ファイルインデックス
     */
    public void clearSelectedLapIndices(int fileIndex) {
        // A null selection is skipped by getSelectedLaps(boolean) and counts as nothing selected.
        mLoggerFiles.get(fileIndex).setSelectedLaps(null);
    }

    public void clearMasterLapID() {
        masterLapID = null;
    }

    /**
     * The master is stored even when fileIndex is out of range. The stored object reports NORMAL
     * as its state, because the two-argument constructor is used.
     */
    public void setMasterLapID(int fileIndex, int lapIndex) {
        if (mLoggerFiles.size() > fileIndex) {
            mLoggerFiles.get(fileIndex).getTotalLap();
        }
        masterLapID = new SelectedLap(fileIndex, lapIndex);
    }

    public SensorsLapRecord getMasterLapRecord() {
        // Returns null instead of looking up a lap when no master is set.
        if (!this.isMasterSelected()) {
            return null;
        }
        SelectedLap masterLapID = this.getMasterLapID();
        return mLoggerFiles.get(masterLapID.fileIndex).getLapRecord(masterLapID.lapIndex);
    }

    /**
     * 指定のラップレコードを空にします。読み込み再度読み取り処理を行いたい場合や解放をしたい場合に使用します。
     * @param fileIndex ファイルインデックス
     * @param lapIndex ラップインデックス
     */
    public void clearSensorsRecords(int fileIndex, int lapIndex) {
        // Drops the stored records and then prepares a fresh buffer of mRecordCount, so the lap
        // can be loaded again.
        mLoggerFiles.get(fileIndex).getLapRecord(lapIndex).setRecords(null);
        mLoggerFiles.get(fileIndex).getLapRecord(lapIndex).prepareSensorsRecord(mRecordCount);
    }

    public LoggerFile.AINInfo getAINInfo() {
        // Needs at least one selected lap, since element 0 is read without a length check.
        SelectedLap[] selectedLaps = this.getSelectedLaps(false);
        // 最初のidxのみ使用する形とする
        int fileIndex = selectedLaps[0].getFileIndex();
        // Only the file of the first selected lap supplies the analog input info.
        return mLoggerFiles.get(fileIndex).getAINInfo();
    }

    public List<SensorsLapRecord> getCompareTargetLapRecords() {
        List<SensorsLapRecord> result = new ArrayList<>();
        final SelectedLap masterLapID = this.getMasterLapID();
        // With no master there is nothing to compare against, so an empty list is returned.
        if (masterLapID == null) {
            return result;
        }

        // Every file's selection is included, master lap and all, and each selection must be
        // non-null here.
        for (LoggerFile file : mLoggerFiles) {
            int[] selectedLaps = file.getSelectedLaps();
            for (int lap = 0; lap < selectedLaps.length; lap++) {
                result.add(file.getLapRecord(selectedLaps[lap]));
            }
        }

        return result;
    }

    public boolean fileIsExists(int idx) {
        // Checks only the upper bound of idx.
        if (idx < mLoggerFiles.size()) {
            return true;
        }
        return false;
    }

    public boolean isValidFile(int idx) {
        if (!fileIsExists(idx)) {
            return false;
        }

        String fileName = this.getFileName(idx);
        // A file slot whose name is null or empty cannot be prepared, because prepare rejects it.
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * 選択されているラップの中で最長のラップの情報を取得します。<br />
     * 戻り値: SelectedLapオブジェクト
     * @return SelectedLapオブジェクト
     */
    public SelectedLap getLongestSelectedLap() {
        SelectedLap[] selectedLaps = getSelectedLaps(false);

        SelectedLap longestLap = null;
        // Starting at -1 lets even a lap with 0 records be chosen. The result is null only when
        // nothing is selected.
        int longestCount = -1;
        for (int i = 0; i < selectedLaps.length; i++) {
            // The strict comparison keeps the first lap on ties; for counts 300, 450 and 450, the
            // second entry wins.
            if (longestCount < this.getDispCount(selectedLaps[i].fileIndex, selectedLaps[i].lapIndex)) {
                longestLap = selectedLaps[i];
                longestCount = getDispCount(longestLap.fileIndex, selectedLaps[i].lapIndex);
            }
        }
        return longestLap;
    }

    public String getChartLabelText(double dataIndex) {
        // The label shows elapsed time inside the longest selected lap.
        SelectedLap longestLap = getLongestSelectedLap();
        int fileIndex = longestLap.fileIndex;
        int lapIndex = longestLap.lapIndex;

        SimpleDateFormat sdata = new SimpleDateFormat();
        LoggerFile targetFile = mLoggerFiles.get(fileIndex);
        // Accepts 0 through the display count inclusive; with 1000 records, 1000.0 passes but
        // 1000.5 returns null.
        if (!(dataIndex < 0)
                && !(targetFile.getDispCount(lapIndex) < dataIndex)) {
            // The index is truncated (12.9 becomes 12) and capped at count - 1, and the first
            // record's time is subtracted to get elapsed milliseconds.
            long time = targetFile.getRecords(lapIndex)[Math.min((int) dataIndex, targetFile
                    .getDispCount(lapIndex) > 0 ? targetFile
                    .getDispCount(lapIndex) - 1 : 0)].mTime
                    - targetFile.getRecords(lapIndex)[0].mTime;
            targetFile.getFileType();
            Date date = new Date(time);
            sdata.applyPattern(getLapTimeLabelFormat());
            // Formatting in GMT with a zero-based Date prints a duration; 83456 ms appears as
            // 00:01:23.456.
            sdata.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdata.format(date);
        }
        return null;
    }

    public String getChartLabelDistanceText(double dataIndex, boolean isSystemMetric) {
        // DecimalFormat follows the default locale, so the decimal separator may vary by device.
        DecimalFormat formatter = new DecimalFormat();
        formatter.applyPattern("0.00");
        if (isSystemMetric) {
            // Metres to kilometres: 2500 gives "2.50".
            return formatter.format(dataIndex / 1000);
        } else {
            // Metres to statute miles: 2500 / 1609.344 gives "1.55".
            return formatter.format(dataIndex / 1609.344f);
        }
    }

    public LoggerFile.ParseType getParseType(int fileIndex) {
        return mLoggerFiles.get(fileIndex).getParseType();
    }

    synchronized public void removeListener(OnSensorsDataChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Removing first keeps at most one copy of a listener. The nested synchronized call is allowed
     * because Java locks are reentrant.
     */
    synchronized public void addListener(OnSensorsDataChangeListener listener) {
        // 重複登録を防止する
        removeListener(listener);
        listeners.add(listener);
    }

    synchronized public void notifyRecordChanged(REC_CHANGE_FROM rec_chg_from) {
        // Listeners run on the caller's thread while the lock is held; a callback that adds or
        // removes listeners would change the list during this iteration and trigger
        // ConcurrentModificationException.
        for (OnSensorsDataChangeListener listener : listeners) {
            listener.onRecordChanged(rec_chg_from);
        }
    }

    synchronized public void notifyLapChanged() {
        for (OnSensorsDataChangeListener listener : listeners) {
            listener.onLapChanged();
        }
    }

    // オートトレース終了の通知メソッド
    synchronized public void notifyRecordSeekComplete() {
        // Sent only by setCurrentPositionFromAutoTrace, once the position reaches the lap's end.
        for (OnSensorsDataChangeListener listener : listeners) {
            listener.onRecordSeekComplete();
        }
    }

    public void clear(int idx) {
        // Out-of-range indices are ignored, and the master is dropped only when it belonged to
        // this file.
        if (idx < mLoggerFiles.size()) {
            mLoggerFiles.get(idx).clear();
            if (masterLapID != null && idx == masterLapID.fileIndex) {
                clearMasterLapID();
            }
        }
        // Only a hint to the runtime to reclaim the released record buffers.
        System.gc();
    }

    public int prepare(int idx) {
        return prepare(mLoggerFiles.get(idx));
    }

    public int loadSensorsRecordData(int idx) {
        // Loads the lap that the file currently reports as its current lap.
        return loadSensorsRecordData(idx, getCurrentLap(idx));
    }

    public int loadSensorsRecordData(int idx, int lapIndex) {
        // The file index is validated before prepare, which would otherwise fail on the list
        // lookup.
        if (mLoggerFiles.size() <= idx) {
            Log.e(TAG, "指定のファイルインデックスが不正です。{ fileIndex: \""+ idx +"\" }");
            return RET_ERROR;
        }

        // prepare returns either the lap count or RET_NORMAL on success, so only negative values
        // are treated as failure.
        int result = prepare(idx);
        if (result < 0) {
            Log.e(TAG, "ログファイルのPrepareに失敗しました。");
            return result;
        }

        final int targetLap = (lapIndex == SensorsRecordIF.LAP_ALL) ? 0 : lapIndex;

        /** 取得件数 **/
        int[] lap_record_count = new int[1];
        LoggerFile targetFile = mLoggerFiles.get(idx);
        // The buffer must exist before the native call fills getRecords(targetLap) in place.
        targetFile.getLapRecord(targetLap).prepareSensorsRecord(mRecordCount);

        result = GetSensorsRecordData(targetFile.getFileName(), targetFile.getFileType(),
                targetLap, targetFile.getRecords(targetLap),
                mRecordCount, //最大取得件数
                lap_record_count, //ラップごとに取得できた件数
                targetFile.getAINInfo()
        );
        // On any other result the display count and parse type stay as they were.
        if (result == RET_NORMAL) {
            int recordCount = Math.min(lap_record_count[0], RECORD_SIZE_MAX);
            targetFile.setDispCount(recordCount, lapIndex);
            targetFile.setParseType(LoggerFile.ParseType.TIMEStAMP);
        }
        return result;
    }

    /**
     * 距離でSensorsRecordDataを読み込みます
     * @param idx
     * @return
     */
    public int loadSensorsDistanceRecordData(int idx,float distanceStep) {
        return loadSensorsDistanceRecordData(idx, getCurrentLap(idx), distanceStep);
    }

    /**
     * Same flow as the time-based load, but records are sampled every distanceStep and the parse
     * type becomes DISTANCE.
     */
    public int loadSensorsDistanceRecordData(int idx, int lapIndex, float distanceStep) {
        if (mLoggerFiles.size() <= idx) {
            Log.e(TAG, "指定のファイルインデックスが不正です。{ fileIndex: \""+ idx +"\" }");
            return RET_ERROR;
        }

        int result = prepare(idx);
        if (result < 0) {
            Log.e(TAG, "ログファイルのPrepareに失敗しました。");
            return result;
        }

        final int targetLap = (lapIndex == SensorsRecordIF.LAP_ALL) ? 0 : lapIndex;


        /** 取得件数 **/
        int[] lap_record_count = new int[1];
        LoggerFile targetFile = mLoggerFiles.get(idx);
        targetFile.getLapRecord(targetLap).prepareSensorsRecord(mRecordCount);

        // Argument order differs from the time-based native call: maxCount and distanceStep come
        // before the records array.
        result = GetSensorsDistanceRecordData(targetFile.getFileName(),
                targetFile.getFileType(), targetLap, mRecordCount,
                distanceStep,
                targetFile.getRecords(targetLap),
                lap_record_count);
        if (result == RET_NORMAL) {
            int recordCount = Math.min(lap_record_count[0], RECORD_SIZE_MAX);
            targetFile.setDispCount(recordCount, lapIndex);
            targetFile.setParseType(LoggerFile.ParseType.DISTANCE);
        }
        return result;
    }

    public int loadLapTimeRecordData(int idx, boolean isSplit) {
        if (mLoggerFiles.size() <= idx) {
            Log.e(TAG, "指定のファイルインデックスが不正です。{ fileIndex: \""+ idx +"\" }");
            return RET_ERROR;
        }

        // The static overload does its own prepare and reads the lap times for every lap.
        return loadLapTimeRecordData(mLoggerFiles.get(idx), isSplit);
    }

    public int loadSensorsRecordLine(int idx) {
        if (mLoggerFiles.size() <= idx) {
            Log.e(TAG, "指定のファイルインデックスが不正です。{ fileIndex: \""+ idx +"\" }");
            return RET_ERROR;
        }

        // The static overload stores the line data only when the native call succeeds.
        return loadSensorsRecordLine(mLoggerFiles.get(idx));
    }

    /**
     * ログファイルの分割を行う。
     * @param filePathIn
     * @param filePathOut 出力フォルダ
     * @return 分割処理の結果コード
     */
    public int splitLogFile(String filePathIn, String filePathOut, StringBuilder buf){
        // Output reaches the caller only when a non-null builder is passed; a null one is replaced
        // by a local builder that is discarded.
        if (buf == null) {
            buf = new StringBuilder();
        } else {
            buf.setLength(0);
        }

        int result = SplitLogFile(filePathIn, filePathOut, buf);
        Log.d(TAG, "result: " + result);
        return result;
    }

    /**
     * 指定ラップの時間と順位を取得します。
     * @param position
     * @return [0]に時間、[1]に順位
     */
    public String[] getLapCountList(int position,int fileIndex) {
        SimpleDateFormat sdata = new SimpleDateFormat();
        // Requires lap-time records to be loaded; position is a lap index here, not a record
        // index.
        SensorsLapTimeRecord lapTime = mLoggerFiles.get(fileIndex).getLapTimeRecord(position);
        Date cDate = new Date(lapTime.mTime);
        boolean isTrg = mLoggerFiles.get(fileIndex).getFileType() == FILE_TYPE_TRG;
        // For example, 754321 ms in a CCT file gives "12:34.321", while 3723000 ms in a TRG file
        // gives "01:02:03".
        sdata.applyPattern(this.getTimeFormat(lapTime.mTime, isTrg));
        sdata.setTimeZone(TimeZone.getTimeZone("GMT"));

        return new String[]{sdata.format(cDate), String.valueOf(lapTime.mRank)};
    }

    /***************************************************************************
     *
     * ログファイル破損リカバリーメソッド
     *
     **************************************************************************/
    /**
     * ログファイルを復旧するための一時ファイルパスを取得します。<br /><br />
     *
     * ※使用後、一時ファイルの削除は呼び出し側で行ってください。
     *
     * @return テンポラリファイルパスの文字列
     */
    protected static String GetRecoveryTemporaryPath() {
        // A random UUID keeps each name unique per call; only the path is built here, and no file
        // is created.
        File tempFile = new File(JNISupport.getTemporaryDirectoryPath(), "RecoveryFile_" + UUID.randomUUID().toString());
        return tempFile.getPath();
    }

    /**
     * ログファイルを破損判定します。<br /><br />
     * 復旧ファイルは出力せず、破損の判定のみ行います。
     *
     * @param filePath ログファイルパス
     * @return 破損ありの場合は`true`(@see #RET_DAMAGE_RECOVERY)、破損なしの場合は`false`を返す。
     */
    public boolean JudgeDamageLogFile(String filePath) {
        // A null output path with recovery off asks the native side for a judgement only.
        int result = DamageRecoveryLogFile(filePath, null, false);
        if (result < 0) {
            Log.e(TAG, "ログファイルの破損判定に失敗しました。 " + filePath + "(" + result + ")");
        }
        // Negative errors and the timestamp-recovery code both produce false.
        return (result == RET_DAMAGE_RECOVERY) ? true : false;
    }

    /**
     * ログファイルを復旧します。<br /><br />
     *
     * @param filePath ログファイルパス
     * @param buf 復旧データ一時ファイルパス(テンポラリファイル)を受け取るバッファ
     * @return 結果
     */
    public static int DamageRecoveryLogFile(String filePath, StringBuilder buf) {

        if (buf == null) {
            buf = new StringBuilder();
        } else {
            buf.setLength(0);
        }
        // The temporary path is written to buf before the native call, so the caller knows where
        // the output lands.
        buf.append(GetRecoveryTemporaryPath());

        // Calls the three-argument native overload with recovery enabled, writing to that
        // temporary path.
        int result = DamageRecoveryLogFile(filePath, buf.toString(), true);
        if (result < 0) {
            Log.e(TAG, "ログファイルの破損データ救済に失敗しました。 " + filePath + "(" + result + ")");
        }
        return result;
    }

    /**
     * ログレコードの時刻軸を一時ファイルへ復旧を行います。<br /><br />
     *
     * タイムスタンプの時刻エラーを復旧します。
     *
     * @param filePath ログファイルパス
     * @param buf 復旧データ一時ファイルパス(テンポラリファイル)を受け取るバッファ
     * @return 結果
     */
    public static int TimeStampRecoveryLogFile(String filePath, StringBuilder buf) {
        if (buf == null) {
            buf = new StringBuilder();
        } else {
            buf.setLength(0);
        }
        // The caller reads the recovered file's location from buf after this returns.
        buf.append(GetRecoveryTemporaryPath());

        int result = TimeStampRecoveryLogFile(filePath, buf.toString());
        if (result < 0) {
            Log.e(TAG, "ログファイルの非測位データ救済に失敗しました。 " + filePath + "(" + result + ")");
        }
        return result;
    }

    /***************************************************************************
     *
     * 非公開 ログファイル処理メソッド群
     *
     **************************************************************************/

    /**
     * 時間ラベル用のフォーマット定義を取得します。
     * @param time 時間[msec]
     * @param isTrg TRGファイルかどうか
     * @return 日時フォーマット文字列
     */
    private String getTimeFormat(long time, boolean isTrg) {
        // 3600000 ms is one hour. Shorter CCT times need no hour field, while TRG times and longer
        // times use hours, since mm alone would drop them.
        if ( (time < 3600000) && !isTrg)
            return "mm:ss.SSS";
        else
            return "HH:mm:ss";
    }

    /****
     *
     * 全解析共通Prepare
     *
     ****/
    public static int prepare(LoggerFile loggerFile) {
        // An empty or missing name fails before any native call is made.
        if (loggerFile.getFileName() == null || loggerFile.getFileName().isEmpty()) {
            return RET_ERROR;
        }

        // Laps
        int result;
        // A positive cached lap count skips the native call, so the lap count is fetched at most
        // once until it is reset.
        if (loggerFile.getTotalLap() > 0) {
            return RET_NORMAL;
        }

        // 0 means no laps, and a positive value is the lap count.
        result = GetTotalLap(loggerFile.getFileName()); //ラップ数取得
        // RET_NORMAL equals 0 here, so this branch catches a log with no laps.
        if (result == RET_NORMAL) { // ラップが0
            result = 1; // 0ラップのログは許容するため強制的に1ラップ扱いにします
            loggerFile.setBroken(true); // ラップがないため破損扱いにする
        }

        // 事前に初期化
        loggerFile.init();

        // ログファイルの保持
        loggerFile.setTotalLap(result);

        // A negative native result is stored and returned as is, so the next call queries the
        // native side again.
        return result;
    }

    /****
     *
     * LapTimeRecord 読み込み処理
     *
     ****/
    public static int loadLapTimeRecordData(LoggerFile targetFile, boolean isSplit) {
        int result = prepare(targetFile);
        if (result < 0) {
            Log.e(TAG, "ログファイルのPrepareに失敗しました。");
            return result;
        }

        /** ラップ数 **/
        final int total_lap_count = targetFile.getTotalLap();
        // After prepare, 0 laps can only be accepted for a file marked broken, which is then read
        // as a single lap.
        if (total_lap_count == 0) {
            if (!targetFile.isBroken()) {
                Log.wtf(TAG, "ラップがありません。{ fileName: \"" + targetFile.getFileName() + "\"}");
                return RET_ERROR;
            }
            result = 1;
        } else {
            result = total_lap_count;
        }

        /** ラップタイムデータ領域の用意 **/
        SensorsLapTimeRecord[] lapTimeRecordArray
                = new SensorsLapTimeRecord[result];
        for (int lap = 0; lap < result; lap++) {
            lapTimeRecordArray[lap] = new SensorsLapTimeRecord();
        }

        /** 取得するラップ数 **/
        int[] lap_record_count = new int[1];
        // Going in, this carries the lap count the array was sized for.
        lap_record_count[0] = result;

        /** データ取得 **/
        result = GetLapTimeRecordData(targetFile.getFileName(), //ファイル名
                lap_record_count, // ユーザ指定ラップ数
                lapTimeRecordArray,// ラップタイムデータ
                isSplit);//ログファイル分割ありならTRUE

        // The array is stored whatever the native result was, so callers must check the return
        // code.
        targetFile.setLapTimeRecords(lapTimeRecordArray);

        return result;
    }

    /****
     *
     * RecordLine 読み込み処理
     *
     ****/
    public static int loadSensorsRecordLine(LoggerFile targetFile) {
        int result = prepare(targetFile);
        if (result < 0) {
            Log.e(TAG, "ログファイルのPrepareに失敗しました。");
            return result;
        }

        /** 取得するライン数（レコード数） **/
        int[] lap_record_count = new int[1];
        // Exactly one line record is requested, matching the one-element array below.
        lap_record_count[0] = 1;

        /** ラインデータ **/
        SensorsRecordLine[] recordLine = new SensorsRecordLine[1];
        recordLine[0] = new SensorsRecordLine();

        /** データ取得 **/
        result = GetRecordLineData(targetFile.getFileName(), // ファイル名
                lap_record_count, // ユーザ指定ラップ数
                recordLine);// ラインデータ

        // The previous line data is kept if the native read fails.
        if (result == RET_NORMAL) {
            targetFile.setRecordLine(recordLine[0]);
        }

        return result;
    }

    public static String getLapTimeLabelText(long time) {
        Date cDate = new Date(time);
        SimpleDateFormat sdata = new SimpleDateFormat();
        sdata.applyPattern(getLapTimeLabelFormat());
        // HH is hour of day, so durations of 24 hours or more wrap; 90000000 ms prints
        // 01:00:00.000.
        sdata.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdata.format(cDate);
    }

    /**
     * ラップタイムラベルの日時フォーマットを取得します。<br />
     *
     * @return 日時フォーマット文字列
     */
    private static String getLapTimeLabelFormat() {
        // Shared pattern for getChartLabelText and getLapTimeLabelText.
        return "HH:mm:ss.SSS";
    }

    public static boolean checkRecordLineIsEffective(SensorsRecordLine recordLine) {
        // Effective only when none of the four start and end coordinates equals the 9999 marker
        // exactly.
        return !(recordLine.mStartLat == SensorsRecordIF.LAT_DEFAULT || recordLine.mStartLon == SensorsRecordIF.LON_DEFAULT
                || recordLine.mEndLat == SensorsRecordIF.LAT_DEFAULT || recordLine.mEndLon == SensorsRecordIF.LON_DEFAULT);
    }
    
    /***************************************************************************
     * 
     * JNI定義
     * 
     **************************************************************************/

    private native int GetSensorsRecordData(String fileName,
            int fileType, int lap,
            SensorsRecord[] records,       // データ配列
            int maxCount,
            int[] dispCount,
            LoggerFile.AINInfo ainInfo
    );

    /****
     *
     * GetSensorsDistanceRecordData
     *
     * 指定ファイルのログを距離で読み込みます。
     *
     ****/
    private native int GetSensorsDistanceRecordData(String fileName,
                                                    //0--CCT 1--TRG
                                                    int fileType,
                                                    //
                                                    int lap,
                                                    //最大件数
                                                    int maxCount,
                                                    //渡す前のポイント
                                                    float distanceStep,
                                                    // データ配列
                                                    SensorsRecord[] records,
                                                    int[] dispCount
    );


    /**
     * dispCount[0] carries the lap count in, and the records array must already hold that many
     * objects.
     */
    private static native int GetLapTimeRecordData(String fileName,
            int[] dispCount,
            SensorsLapTimeRecord[] lapTimeRecords,
            boolean isSplit);

    /**
     * Fills recordLines[0] in place and returns RET_NORMAL on success.
     */
    private static native int GetRecordLineData(String fileName,
            int[] dispCount,
            SensorsRecordLine[] recordLines);

    /**
     * prepare reads 0 as a log with no laps and a positive value as the lap count.
     */
    private static native int GetTotalLap(String fileName);

    public native String GetEncryptSecretKey();

    /**
     * An instance method, unlike the other file readers; the directory receives the output and buf
     * is passed as a plain Object.
     */
    private native int SplitLogFile(String fileName, String directory, Object buf);

    /***************************************************************************
     *
     * 非公開 ログファイル破損リカバリーメソッド群
     *
     **************************************************************************/

    /**
     * 破損したログファイルを復旧またはは解析できるかどうか精密検査します。
     * @param fileNameIn
     * @return
     */
    private static native int DamageRecoveryLogFile(String fileNameIn, String fileNameOut, boolean isRecovery);

    /**
     * 非測位データを復元します。
     * @param fileNameIn
     * @return
     */
    private static native int TimeStampRecoveryLogFile(String fileNameIn, String fileNameOut);


}
