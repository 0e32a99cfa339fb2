/*
 * Lists the laps stored in the selected-lap database, prepares their log files on a background
 * thread, and opens a graph screen for one lap or a comparison of two. update() reads the stored
 * entries and drops those whose files are gone. It runs a recovery routine on each file, reads its
 * record line and lap time, and then uses the first two items to decide whether a split is needed
 * and which item may be picked as master. The new adapter is swapped in on the UI thread, together
 * with the guidance text, the progress bar and the Listener callbacks. transitToGraphScreen() then
 * configures SensorsRecordIF from that adapter, mSelectedIndex and mNeedSplit before it starts an
 * activity. Both threads share mLoading, mStop and mLoadThread, and recovered copies collected in
 * mRecoveredPathMap are deleted in onDestroy.
 */
package com.dalratix.jp.dataviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalratix.jp.dataviewer.adapter.LapViewSelectedLapListAdapter;
import com.dalratix.jp.dataviewer.db.SelectedLapDBAdapter;
import com.dalratix.jp.dataviewer.model.FileListData;
import com.dalratix.jp.dataviewer.model.LapViewSelectedLapInfo;
import com.dalratix.jp.dataviewer.util.CreateFileList;
import com.dalratix.jp.dataviewer.util.L;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LapViewSelectedLapFragment extends Fragment implements AdapterView.OnItemClickListener {

    // 以下の数値の単位はメートル
    private static final float LAP_SPLIT_DISTANCE_MAX = 65535.0f;
    /**
     * Start points this close or closer count as the same line, so update() offers no master
     * choice and requests no split.
     */
    private static final float LAP_SPLIT_DISTANCE_MIN = 1.0f;

    private TextView mTextViewGuidance = null;
    private TextView mTextViewGuidanceNotSelected = null;
    private ListView mListViewSelectedLaps = null;
    private ProgressBar mProgressBar = null;
    private LapViewSelectedLapListAdapter mListAdapter = null;
    /**
     * Index of the list item used as master, meaning slot 0 of a comparison. It survives
     * recreation through the saved bundle and falls back to 0 when it no longer fits the loaded
     * list. update() forces it when only one of two items has a record line.
     */
    private int mSelectedIndex = 0;
    /**
     * Stays null if onCreate had no context; every use below checks for null first.
     */
    private SelectedLapDBAdapter mSelectedLapDBAdapter = null;

    private static final String BUNDLE_KEY_SPLIT_LINE_INDEX = "BUNDLE_KEY_SPLIT_LINE_INDEX";

    private LapViewSelectedLapFragment.Listener mListener = null;
    /**
     * Shared record interface that transitToGraphScreen fills with files and laps before a graph
     * activity starts.
     */
    private SensorsRecordIF mSensorsRecordIF = SensorsRecordIF.getInstance();
    /**
     * Set by update() when the first two items have different record lines, or lines whose start
     * points lie more than LAP_SPLIT_DISTANCE_MIN apart. It makes transitToGraphScreen call
     * splitLogFile before loading the second file.
     */
    private boolean mNeedSplit = false;

    /**
     * Guard shared by update() and transitToGraphScreen() so that only one of their threads runs
     * at a time; every return path of both thread bodies clears it.
     */
    private boolean mLoading = false;
    /**
     * Most recent thread started by either method; onDestroy joins it before deleting recovered
     * files.
     */
    private Thread mLoadThread = null;
    /**
     * Set by onDestroy and reset by update() just before its thread starts; the load loop checks
     * it after each item and again before publishing.
     */
    private boolean mStop = false;
    /**
     * Maps an original log path to the recovered copy made for it; only the values, the copies,
     * are deleted in onDestroy.
     */
    private Map<String, String> mRecoveredPathMap = new HashMap<>();

    /**
     * onSelectedLapUpdateFinished is always invoked from a worker thread. Its count is the number
     * of listed items, or 0 when the load ends early with nothing to compare.
     */
    public interface Listener {
        public void onSelectedLapUpdateStarted();
        public void onSelectedLapUpdateFinished(int numSelectedLaps);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the master choice saved by onSaveInstanceState.
            mSelectedIndex = savedInstanceState.getInt(BUNDLE_KEY_SPLIT_LINE_INDEX, 0);
        }

        Context context = getContext();

        if (context != null) {
            // Without a context the DB adapter stays null, and update() then lists nothing.
            mSelectedLapDBAdapter = SelectedLapDBAdapter.getInstance(context);
        }
        mRecoveredPathMap.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lapview_selectedlap, container, false);

        mTextViewGuidance = view.findViewById(R.id.textViewGuidance);
        mTextViewGuidanceNotSelected = view.findViewById(R.id.textViewGuidanceNotSelected);

        // Starts with an empty adapter; update() replaces both this field and the ListView's
        // adapter once a load finishes.
        mListAdapter = new LapViewSelectedLapListAdapter(getContext(), 0, new ArrayList<>());
        mListViewSelectedLaps = view.findViewById(R.id.listViewSelectedLaps);
        mListViewSelectedLaps.setAdapter(mListAdapter);
        mListViewSelectedLaps.setOnItemClickListener(this);

        mProgressBar = view.findViewById(R.id.progressBar);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the master choice across recreation; onCreate reads it back under the same key.
        outState.putInt(BUNDLE_KEY_SPLIT_LINE_INDEX, mSelectedIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Makes a running load thread return at its next mStop check, and waits for it, so it
        // records no more recovered files once those below are deleted.
        mStop = true;
        if (mLoadThread != null) {
            try {
                // A transition thread never checks mStop, so this join waits until that thread has
                // finished completely.
                mLoadThread.join();
            } catch (InterruptedException e) {
                // An interrupted join is only logged, and deletion goes ahead anyway.
                e.printStackTrace();
            }
        }
        // 修復で作成したファイルを明示的に削除
        Iterator<String> iterator = mRecoveredPathMap.keySet().iterator();
        // Deletes only the recovered copies (the map values); the original files named by the keys
        // are left alone.
        while (iterator.hasNext()) {
            String key = iterator.next();
            String fullName = mRecoveredPathMap.get(key);
            if (fullName != null) {
                File file;
                try {
                    file = new File(fullName);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        mRecoveredPathMap.clear();
    }

    // ListView項目クリックでの処理
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The action is chosen by the id argument, not by the clicked view: R.id.textViewFileName
        // picks this item as master, and R.id.delete_button removes the database entry at this
        // position and reloads.
        if (id == R.id.textViewFileName) {
            updateSelection(position);
        } else if (id == R.id.delete_button) {
            if (mSelectedLapDBAdapter != null) {
                mSelectedLapDBAdapter.deleteLapHistory(position);
            }
            TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.LAP,
                    TreasureEvent.Event.CANCEL_SELECT_LAP);
            // Rebuilds the list from the database, so the deleted lap disappears and the split
            // decision is made again.
            update();
        }
    }

    // リスナーの設定
    public void setListener(LapViewSelectedLapFragment.Listener listener) {
        mListener = listener;
    }

    // 選択ラップ一覧の更新
    public void update() {
        // Calls made while a load or transition thread is running are ignored. The flag is set
        // here, before the thread starts, so a second call right after this one is ignored too.
        if (mLoading) { return;}
        mLoading = true;
        // These helpers post to the UI thread, so update() may be called from any thread; while
        // the fragment has no activity they do nothing.
        setProgressVisibilityOnUiThread(true);
        setGuidanceNotSelectedVisibilityOnUiThread(false);
        // A value of 0 clears the guidance text instead of loading a string resource.
        setGuidanceMessageOnUiThread(0); // 最初は非表示。
        notifyUpdateStarted();

        mLoadThread = new Thread(new Runnable() {
            public void run() {
                // Cleared first and decided again below from the first two listed items.
                mNeedSplit = false;

                // データベースから選択されたラップが見つかった場合、リスト項目が一つ以上となる。
                // データベースを調べて、保持されているなら、目印を付けて更新してください。
                LapViewSelectedLapListAdapter listAdapter =
                        new LapViewSelectedLapListAdapter(getContext(), 0, new ArrayList<>());

                List<SelectedLapDBAdapter.LapInfo> lapList = null;
                if (mSelectedLapDBAdapter != null) {
                    // データベースから選択されたラップ情報(既存)を取得
                    lapList = mSelectedLapDBAdapter.getLapHistory();
                    // 既存ファイルか否かを調べ、なければリストから外す
                    Iterator<SelectedLapDBAdapter.LapInfo> iterator = lapList.iterator();
                    //去掉不存在的数据
                    while (iterator.hasNext()) {
                        // Entries whose files are gone are removed from both the list and the
                        // database, so the indexes used below refer only to existing files.
                        SelectedLapDBAdapter.LapInfo lapInfo = iterator.next();
                        File file = new File(lapInfo.filePath);
                        if (!file.exists()) {
                            iterator.remove();
                            mSelectedLapDBAdapter.deleteLapHistory(lapInfo.filePath);
                        }
                    }
                    if (lapList.size() > 0) {
                        int size = lapList.size();

                        // 選択されたラップがあるファイルの情報を読み取り
                        File[] files = new File[size];
                        for (int i = 0; i < size; i++) {
                            SelectedLapDBAdapter.LapInfo lapInfo = lapList.get(i);
                            File file = new File(lapInfo.filePath);
                            files[i] = file;
                        }
                        FragmentActivity activity = getActivity();
                        // With no activity the thread ends without calling the listener or hiding
                        // the progress bar.
                        if (activity == null) {
                            mLoading = false;
                            return;
                        }
                        List<FileListData> list =
                                CreateFileList.getFile(activity, new ArrayList<>(), files);

                        // Item i of list must correspond to lapList.get(i), because lapIndex is
                        // read from lapList by the same index. Without such a list nothing is
                        // listed, and the load ends with 0 reported as the finished count.
                        if (list == null || list.size() != size) {
                            notifyUpdateFinished(0);
                            setProgressVisibilityOnUiThread(false);
                            mLoading = false;
                            return;
                        }

                        for (int i = 0; i < size; i++) {
                            LapViewSelectedLapInfo lapViewSelectedLapInfo =
                                    new LapViewSelectedLapInfo();

                            FileListData data = list.get(i);
                            lapViewSelectedLapInfo.setFileData(data);
                            //masterはチェック
                            if (i == mSelectedIndex) {
                                lapViewSelectedLapInfo.setCheckFlg(true);
                            } else {
                                lapViewSelectedLapInfo.setCheckFlg(false);
                            }
                            //対象ファイル設定
                            String targetPath = data.getPath();

                            //タイムスタンプ由来ファイル名の場合は、修復にあわせてstartStampから2000-01-01の判定
                            boolean isBrokenTimeData = false;
                            // A file-stamp string such as "2000-01-01 09:00:00" selects timestamp
                            // recovery; any other stamp, or none, selects damage recovery.
                            if (data.getTimeZoneOffsetFileStamp() != null && data.getTimeZoneOffsetFileStamp().substring(0, 10).equals("2000-01-01")) {
                                isBrokenTimeData = true;
                            }

                            //修復処理
                            StringBuilder fname = new StringBuilder();
                            int recoveryResult;
                            if (isBrokenTimeData == true) {
                                recoveryResult = SensorsRecordIF.TimeStampRecoveryLogFile(targetPath, fname);
                            } else {
                                recoveryResult = SensorsRecordIF.DamageRecoveryLogFile(targetPath, fname);
                            }

                            // Only a non-negative result with the RET_DAMAGE_RECOVERY or
                            // RET_TIME_STAMP_RECOVERY bit set switches targetPath to the copy; any
                            // other result keeps the original path.
                            if (recoveryResult >= 0) {
                                // 修復ファイルが作成された
                                if ((recoveryResult & SensorsRecordIF.RET_DAMAGE_RECOVERY) == SensorsRecordIF.RET_DAMAGE_RECOVERY) {
                                    // 正常データ
                                    targetPath = fname.toString();
                                } else if ((recoveryResult & SensorsRecordIF.RET_TIME_STAMP_RECOVERY) == SensorsRecordIF.RET_TIME_STAMP_RECOVERY) {
                                    // ファイル名推測データ
                                    targetPath = fname.toString();
                                }
                            }
                            // Any nonzero result, negative ones included, counts as recovered when
                            // lap times are loaded below.
                            boolean recovered = (recoveryResult != 0);
                            if (!targetPath.equals(data.getPath())) {
                                // Records the copy so that onDestroy deletes it.
                                mRecoveredPathMap.put(data.getPath(), targetPath);
                            }

                            lapViewSelectedLapInfo.setTargetPath(targetPath);
                            //修復結果の通知
                            lapViewSelectedLapInfo.setRecoveryResult(recoveryResult);

                            //レコーダーライン検出
                            LoggerFile lFile = new LoggerFile();
                            // The record line is kept only when loading returns 0 and
                            // checkRecordLineIsEffective accepts it; a null line drives the
                            // comparison cases after the loop.
                            lFile.setFileName(targetPath);
                            if (SensorsRecordIF.loadSensorsRecordLine(lFile) == 0) {
                                if (SensorsRecordIF.checkRecordLineIsEffective(lFile.getRecordLine())) {
                                    lapViewSelectedLapInfo.setRecordLine(lFile.getRecordLine());
                                } else {
                                    lapViewSelectedLapInfo.setRecordLine(null);
                                }
                            } else {
                                lapViewSelectedLapInfo.setRecordLine(null);
                            }

                            // Valid only because list and lapList were checked above to have the
                            // same length and order.
                            int lapIndex = lapList.get(i).lapIndex;
                            lapViewSelectedLapInfo.setLapIndex(lapIndex);

                            SensorsRecordIF.loadLapTimeRecordData(lFile, recovered);
                            // A lap is listed only if the file has more than lapIndex laps; for
                            // example, lapIndex 3 needs a total of at least 4. Otherwise that file
                            // and lap entry is deleted from the database and skipped, so the
                            // adapter can end up with fewer items than size.
                            if (lFile.getTotalLap() > lapIndex) {
                                String lapTime =
                                        SensorsRecordIF.getLapTimeLabelText(lFile.getLapTimeRecord(lapIndex).mTime);
                                lapViewSelectedLapInfo.setLapTime(lapTime);
                                listAdapter.add(lapViewSelectedLapInfo);
                            } else {
                                //ファイルは存在するがデータが存在しない
                                mSelectedLapDBAdapter.deleteLapHistory(lapList.get(i).filePath, lapIndex);
                            }
                            // Stops after the current item without publishing, calling the
                            // listener or hiding the progress bar.
                            if (mStop == true) {
                                mLoading = false;
                                return;
                            }
                        }
                    }
                }

                // Counts only the listed items; laps skipped above are not included.
                int size = listAdapter.getCount();

                // For example, a saved index of 1 with only one item left falls back to 0.
                if (mSelectedIndex >= size) {
                    mSelectedIndex = 0;
                }
                // Only items 0 and 1 are compared. When both point to the same target path (two
                // laps of one file), both are checked, their radio buttons are hidden, and no
                // split is requested.
                if (size >= 2) {
                    LapViewSelectedLapInfo info1 = listAdapter.getItem(0);
                    LapViewSelectedLapInfo info2 = listAdapter.getItem(1);
                    SensorsRecordLine record1 = info1.getRecordLine();
                    SensorsRecordLine record2 = info2.getRecordLine();
                    if (info1.getTargetPath().equals(info2.getTargetPath())) {
                        // 同一ファイル
                        setGuidanceMessageOnUiThread(0);
                        info1.setRadioButtonVisibility(false);
                        info2.setRadioButtonVisibility(false);
                        info1.setCheckFlg(true);
                        info2.setCheckFlg(true);
                    } else if ((record1 == null) && (record2 == null)) {
                        notifyUpdateFinished(0);
                        setListAdapterOnUiThread(listAdapter);
                        setProgressVisibilityOnUiThread(false);
                        setGuidanceMessageOnUiThread(R.string.lapview_guidance_can_not_compare);
                        setGuidanceColorOnUiThread(R.color.lapview_error_guidance_text);
                        info1.setRadioButtonVisibility(false);
                        info2.setRadioButtonVisibility(false);
                        info1.setCheckFlg(true);
                        info2.setCheckFlg(true);
                        mLoading = false;
                        return;
                    } else if ((record1 != null) && (record2 != null)) {
                        // 両方ともライン検出されている。2つの地点間の距離が近い場合、比較不要。
                        float[] result = new float[1];
                        // distanceBetween writes the distance in metres to result[0]. A result of
                        // 0.5 means no split and no choice; 120 means a split with both radios
                        // shown; 70000 also shows the too-far toast.
                        Location.distanceBetween(record1.mStartLat, record1.mStartLon,
                                record2.mStartLat, record2.mStartLon, result);
                        L.d(String.format(Locale.US, "distance between record line is %f[m]",
                                result[0]));
                        // 距離がLAP_SPLIT_DISTANCE_MIN以下の場合、比較不要
                        if (result[0] > LAP_SPLIT_DISTANCE_MIN) {
                            // 地点が離れているので、@split請求
                            mNeedSplit = true;
                            setGuidanceMessageOnUiThread(R.string.lapview_guidance_can_select);
                            setGuidanceColorOnUiThread(R.color.text_base_color);
                            info1.setRadioButtonVisibility(true);
                            info2.setRadioButtonVisibility(true);
                            // Keeps the remembered master; only the checked item's radio appears
                            // selected.
                            info1.setCheckFlg(mSelectedIndex == 0);
                            info2.setCheckFlg(mSelectedIndex == 1);
                            if (result[0] > LAP_SPLIT_DISTANCE_MAX) {
                                // @split不可距離
                                showToastOnUiThread(R.string.lapview_toast_distance_is_too_far);
                            }
                        } else {
                            // 近いので、メッセージなし。@split 不要。
                            setGuidanceMessageOnUiThread(0);
                            info1.setRadioButtonVisibility(false);
                            info2.setRadioButtonVisibility(false);
                            info1.setCheckFlg(true);
                            info2.setCheckFlg(true);
                        }
                    } else {
                        // @split 必要
                        mNeedSplit = true;
                        setGuidanceMessageOnUiThread(R.string.lapview_guidance_can_not_select);
                        setGuidanceColorOnUiThread(R.color.text_base_color);
                        if (record1 != null) {
                            // ライン検出されたレコードだけ選択を有効にする。
                            mSelectedIndex = 0;
                            info1.setRadioButtonVisibility(true);
                            info2.setRadioButtonVisibility(false);
                            info1.setCheckFlg(true);
                            info2.setCheckFlg(false);
                        } else {
                            mSelectedIndex = 1;
                            info1.setRadioButtonVisibility(false);
                            info2.setRadioButtonVisibility(true);
                            info1.setCheckFlg(false);
                            info2.setCheckFlg(true);
                        }
                    }
                } else {
                    // With 0 or 1 item there is nothing to compare; a single item is checked and
                    // its radio is hidden.
                    setGuidanceMessageOnUiThread(0);
                    if (size > 0) {
                        listAdapter.getItem(0).setRadioButtonVisibility(false);
                        listAdapter.getItem(0).setCheckFlg(true);
                    }
                }

                // リストが空か否かで保存データ無しのメッセージの表示の有無を更新。
                if (size == 0) {
                    // The not-selected message appears only when nothing could be listed.
                    setGuidanceNotSelectedVisibilityOnUiThread(true);
                } else {
                    setGuidanceNotSelectedVisibilityOnUiThread(false);
                }
                if (mStop == true) {
                    mLoading = false;
                    return;
                }
                // The listener is called first, then the adapter swap and the progress change are
                // posted; mLoading is cleared last, on the worker thread.
                notifyUpdateFinished(size);
                setListAdapterOnUiThread(listAdapter);
                setProgressVisibilityOnUiThread(false);
                mLoading = false;
            }
        });
        mLoadThread.setPriority(Thread.MAX_PRIORITY);
        // Reset here so that a stop requested by an earlier onDestroy does not end this new load.
        mStop = false;
        mLoadThread.start();
    }

    // ラジオボタンでの選択状態更新
    public void updateSelection(int selectedIndex) {

        if (mListAdapter != null) {
            // Only the on-screen adapter counts, so a load still running does not affect the
            // check.
            int size = mListAdapter.getCount();
            // リスト項目数の範囲外の選択は無視する
            if (size > selectedIndex) {
                // The call is ignored for single-item lists, for items whose radio is hidden and
                // for the current master. For example, with two visible radios and master 0,
                // selecting 1 checks item 1, unchecks item 0, refreshes the list and sends
                // SELECT_SPLIT_LINE.
                if (size >= 2 && mListAdapter.getItem(selectedIndex).getRadioButtonVisibility()
                        && (mSelectedIndex != selectedIndex)) {
                    mSelectedIndex = selectedIndex;
                    for (int i = 0; i < size; i++) {
                        LapViewSelectedLapInfo info = mListAdapter.getItem(i);
                        if (i == mSelectedIndex) {
                            info.setCheckFlg(true);
                        } else {
                            info.setCheckFlg(false);
                        }
                    }
                    mListAdapter.notifyDataSetChanged();
                    TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.LAP,
                            TreasureEvent.Event.SELECT_SPLIT_LINE);
                }
            }
        }
    }

    // グラフ分析画面への遷移メソッド
    public void transitToGraphScreen() {
        // Shares the mLoading guard with update(), so no transition starts while a load runs, and
        // the reverse.
        if (mLoading) { return;}
        mLoading = true;
        mLoadThread = new Thread(new Runnable() {
            public void run() {
                notifyUpdateStarted();
                setProgressVisibilityOnUiThread(true);

                // Called on every transition, before any file is set in slot 0 or added in slot 1.
                mSensorsRecordIF.init(72000);

                // Reads the list currently on screen. Two items lead to a comparison and one item
                // to a single graph; any other count launches nothing but still reports to the
                // listener.
                int size = mListAdapter.getCount();
                if (size == 2) {
                    // The master item goes to slot 0 and the other item is taken at 1 -
                    // mSelectedIndex; for example, master 1 puts item 1 in slot 0 and item 0 in
                    // slot 1.
                    LapViewSelectedLapInfo lapViewSelectedLapInfo1
                            = mListAdapter.getItem(mSelectedIndex);
                    LapViewSelectedLapInfo lapViewSelectedLapInfo2
                            = mListAdapter.getItem(1 - mSelectedIndex);
                    String splitLogFile1 = lapViewSelectedLapInfo1.getTargetPath();
                    String splitLogFile2 = lapViewSelectedLapInfo2.getTargetPath();

                    if (mNeedSplit == true) {
                        // call @split
                        StringBuilder fileName = new StringBuilder();
                        // @splitコール
                        int result = mSensorsRecordIF.splitLogFile(splitLogFile1, splitLogFile2, fileName);
                        String splitName = fileName.toString();
                        if (result == -201) {
                            showAlertDialog(R.string.lapview_split_failed_dialog_title,
                                    R.string.msg_compare_split_not_intersecting_error);
                        } else if (splitName.isEmpty() == true) {
                            showAlertDialog(R.string.lapview_split_failed_dialog_title,
                                    R.string.msg_compare_split_no_file_error);
                        } else {
                            LoggerFile lFile = new LoggerFile();
                            lFile.setFileName(splitName);
                            // Checks that the split output still contains the second item's lap,
                            // using that item's recovery flag.
                            SensorsRecordIF.loadLapTimeRecordData(lFile, (lapViewSelectedLapInfo2.getRecoveryResult() != 0));
                            // For example, lapIndex 2 with only 2 laps in the split file fails
                            // here and shows the no-file dialog instead of starting a transition.
                            if (lapViewSelectedLapInfo2.getLapIndex() >= lFile.getTotalLap()) {
                                // 分割後のファイルに対象ラップが存在しない
                                showAlertDialog(R.string.lapview_split_failed_dialog_title,
                                        R.string.msg_compare_split_no_file_error);
                            } else {
                                // 1台目
                                mSensorsRecordIF.setFileName(splitLogFile1, 0);
                                mSensorsRecordIF.loadLapTimeRecordData(0, (lapViewSelectedLapInfo1.getRecoveryResult() != 0));
                                mSensorsRecordIF.loadSensorsRecordLine(0);
                                int[] targetLapID = new int[1];
                                targetLapID[0] = lapViewSelectedLapInfo1.getLapIndex();
                                mSensorsRecordIF.setSelectedLaps(targetLapID, 0);
                                // The master lap is set on slot 0 only.
                                mSensorsRecordIF.setMasterLapID(0, targetLapID[0]);

                                // 2台目
                                mSensorsRecordIF.addFile(splitName);
                                mSensorsRecordIF.loadLapTimeRecordData(1, (lapViewSelectedLapInfo2.getRecoveryResult() != 0));
                                // IF *.logファイルにレコードラインを設定
                                mSensorsRecordIF.loadSensorsRecordLine(1);
                                targetLapID[0] = lapViewSelectedLapInfo2.getLapIndex();
                                mSensorsRecordIF.setSelectedLaps(targetLapID, 1);

                                // 分析画面遷移をトリガーとし、トレジャーデータ送信
                                TreasureEvent.addNonParamsEvent(
                                        TreasureEvent.Screen.LAP, TreasureEvent.Event.MENU_COMP_GRAPH);

                                transitToComparisonGraphActivity();
                            }
                        }
                    } else {
                        // 1台目
                        mSensorsRecordIF.setFileName(splitLogFile1, 0);
                        mSensorsRecordIF.loadLapTimeRecordData(0, (lapViewSelectedLapInfo1.getRecoveryResult() != 0));
                        mSensorsRecordIF.loadSensorsRecordLine(0);
                        int[] targetLapID = new int[1];
                        targetLapID[0] = lapViewSelectedLapInfo1.getLapIndex();
                        mSensorsRecordIF.setSelectedLaps(targetLapID, 0);
                        mSensorsRecordIF.setMasterLapID(0, targetLapID[0]);

                        // 2台目
                        mSensorsRecordIF.addFile(splitLogFile2);
                        mSensorsRecordIF.loadLapTimeRecordData(1, (lapViewSelectedLapInfo2.getRecoveryResult() != 0));
                        // IF *.logファイルにレコードラインを設定
                        mSensorsRecordIF.loadSensorsRecordLine(1);
                        targetLapID[0] = lapViewSelectedLapInfo2.getLapIndex();
                        mSensorsRecordIF.setSelectedLaps(targetLapID, 1);

                        // 分析画面遷移をトリガーとし、トレジャーデータ送信
                        TreasureEvent.addNonParamsEvent(
                                TreasureEvent.Screen.LAP, TreasureEvent.Event.MENU_COMP_GRAPH);
                        transitToComparisonGraphActivity();
                    }
                } else if (size == 1) {
                    // Takes item 0, which update() always checks when it is the only item.
                    LapViewSelectedLapInfo lapViewSelectedLapInfo = mListAdapter.getItem(0);
                    if (lapViewSelectedLapInfo != null) {
                        String fileName = lapViewSelectedLapInfo.getTargetPath();
                        mSensorsRecordIF.setFileName(fileName, 0);
                        mSensorsRecordIF.loadLapTimeRecordData(0, (lapViewSelectedLapInfo.getRecoveryResult() != 0));
                        mSensorsRecordIF.loadSensorsRecordLine(0);
                        int[] targetLapID = new int[1];
                        targetLapID[0] = lapViewSelectedLapInfo.getLapIndex();
                        mSensorsRecordIF.setSelectedLaps(targetLapID, 0);

                        // 分析画面遷移をトリガーとし、トレジャーデータ送信
                        TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.LAP, TreasureEvent.Event.MENU_GRAPH);

                        transitToSingleGraphActivity();
                    }
                }
                // Reached on every branch, dialog failures included; the count reports list size,
                // not success.
                notifyUpdateFinished(size);
                setProgressVisibilityOnUiThread(false);
                mLoading = false;
             }
        });
        mLoadThread.start();
    }

    private void transitToSingleGraphActivity() {
        // The path passed on is the target path, which may be a recovered copy, while basefilename
        // carries the original path from the file data.
        LapViewSelectedLapInfo lapViewSelectedLapInfo = mListAdapter.getItem(0);
        if (lapViewSelectedLapInfo != null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("path", lapViewSelectedLapInfo.getTargetPath());
            intent.putExtra("selected_lap", lapViewSelectedLapInfo.getLapIndex());

            intent.putExtra("filetimestamp", lapViewSelectedLapInfo.getFileData().getTimeZoneOffsetFileStamp());
            intent.putExtra("filename", lapViewSelectedLapInfo.getFileData().getFileName());
            intent.putExtra("filesize", lapViewSelectedLapInfo.getFileData().getFileVolume());

            intent.putExtra("filetype", 0);
            //結果をIntentに追加
            intent.putExtra("recoveryresult", lapViewSelectedLapInfo.getRecoveryResult());
            //もともとのファイル名を追加
            intent.putExtra("basefilename", lapViewSelectedLapInfo.getFileData().getPath());

            // Request code 1 marks the single-lap graph; request code 2 is used for the
            // comparison.
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Called from the transition thread after SensorsRecordIF has been configured.
     */
    private void transitToComparisonGraphActivity() {
        Intent intent = new Intent(getActivity(), CompareGraphActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        String masterPath = "";
        String slavePath = "";
        // File names, not target paths, are passed on; the item at mSelectedIndex becomes the
        // master and the other becomes the slave.
        for (int i = 0; i < 2; ++i) {
            LapViewSelectedLapInfo lapViewSelectedLapInfo = mListAdapter.getItem(i);
            if (lapViewSelectedLapInfo != null) {
                if (i == mSelectedIndex) {
                    masterPath = lapViewSelectedLapInfo.getFileData().getFileName();
                } else {
                    slavePath = lapViewSelectedLapInfo.getFileData().getFileName();
                }
            }
        }

        intent.putExtra("name_master", masterPath);
        intent.putExtra("name_slave", slavePath);

        startActivityForResult(intent, 2);
    }

    private void setProgressVisibilityOnUiThread(final boolean isVisible) {
        // This and the other UI helpers post only while an activity is attached; otherwise the
        // change is dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            });
        }
    }

    private void setGuidanceNotSelectedVisibilityOnUiThread(final boolean isVisible) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mTextViewGuidanceNotSelected != null) {
                        mTextViewGuidanceNotSelected.setVisibility(isVisible ? View.VISIBLE :
                                View.INVISIBLE);
                    }
                }
            });
        }
    }

    private void setGuidanceMessageOnUiThread(final int resIdMessage) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mTextViewGuidance != null) {
                        // 0 means no message, so the text is set empty.
                        if (resIdMessage != 0) {
                            mTextViewGuidance.setText(getString(resIdMessage));
                        } else {
                            mTextViewGuidance.setText("");
                        }
                    }
                }
            });
        }
    }

    private void setGuidanceColorOnUiThread(final int colorResId) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mTextViewGuidance != null) {
                        // Resolves a colour resource id, not a colour value, each time the
                        // runnable runs.
                        mTextViewGuidance.setTextColor(getResources().getColor(colorResId));
                    }
                }
            });
        }
    }

    private void setListAdapterOnUiThread(final ListAdapter listAdapter) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The field and the ListView change together on the UI thread, so
                    // updateSelection and transitToGraphScreen then see the list that is on
                    // screen.
                    mListAdapter = (LapViewSelectedLapListAdapter)listAdapter;
                    if (mListViewSelectedLaps != null) {
                        mListViewSelectedLaps.setAdapter(listAdapter);
                    }
                }
            });
        }
    }

    private void notifyUpdateStarted() {
        // Runs on whichever thread calls it: the caller of update() for the start of a load, and a
        // worker thread otherwise.
        if (mListener != null) {
            mListener.onSelectedLapUpdateStarted();
        }
    }

    private void notifyUpdateFinished(int size) {
        if (mListener != null) {
            mListener.onSelectedLapUpdateFinished(size);
        }
    }

    private void showToastOnUiThread(final int resIdMessage) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uses getActivity() again inside the runnable.
                    Toast.makeText(getActivity(), getString(resIdMessage),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void showAlertDialog(final int resIdTitle, final int resIdMessage) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Has one OK button with no click action, so pressing it only closes the
                    // dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(resIdTitle)).
                            setMessage(getString(resIdMessage)).
                            setPositiveButton("OK", null).
                            show();
                }
            });
        }
    }
}
