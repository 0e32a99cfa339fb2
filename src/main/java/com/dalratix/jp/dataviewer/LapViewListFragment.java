/*
 * Shows a picked logger file, favorite files and recently opened files in three switchable lists,
 * each file with its laps, and records the lap a user taps. update() starts one background thread
 * that fills the categories in a fixed order (selected, favorites, history), marks each one loaded
 * and asks the UI thread to redraw after each stage. Each category keeps its own adapter, loaded
 * flag and scroll offset in CategoryData, and updateView attaches the current category's adapter
 * only once it is loaded. Recovered copies made while loading are tracked in mRecoveredPathMap and
 * deleted in onDestroy.
 */
package com.dalratix.jp.dataviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.dalratix.jp.dataviewer.adapter.LapViewFileListAdapter;
import com.dalratix.jp.dataviewer.db.HistoryDBAdapter;
import com.dalratix.jp.dataviewer.db.MasterDBAdapter;
import com.dalratix.jp.dataviewer.db.SelectedLapDBAdapter;
import com.dalratix.jp.dataviewer.model.FileListData;
import com.dalratix.jp.dataviewer.model.LapViewFileInfo;
import com.dalratix.jp.dataviewer.model.LapViewLapInfo;
import com.dalratix.jp.dataviewer.model.UpdateManager;
import com.dalratix.jp.dataviewer.util.CreateFileList;
import com.dalratix.jp.dataviewer.view.CustomSegmentControl;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives segment changes from the category control and lap taps from the adapters, which are
 * built with this fragment as their listener.
 */
public class LapViewListFragment extends Fragment  implements RadioGroup.OnCheckedChangeListener,
                                                              LapViewFileListAdapter.Listener {

    /**
     * Starts on SELECTED, the category that onCheckedChanged maps to index 0.
     */
    private Category          mCurrentCategory = Category.SELECTED;

    /**
     * Indexed by Category ordinal and filled in onCreate, so every category always has an entry
     * once onCreate has run.
     */
    private CategoryData[]    mCategoryDataArray;

    private ListView          mListViewFiles  = null;
    private ProgressBar       mProgressBar    = null;

    private MasterDBAdapter   mMasterDBAdapter   = null;
    private HistoryDBAdapter  mHistoryDBAdapter  = null;
    private SelectedLapDBAdapter mSelectedLapDBAdapter = null;

    /**
     * Path taken from the "basefilename" extra. It is removed from the favorite and history lists,
     * so that file appears only under SELECTED.
     */
    private String mSelectedFilePath = "";

    /**
     * Upper bound on history entries, applied after missing files and the selected file are
     * dropped.
     */
    private static final int HISTORY_MAX = 10;

    private Listener mListener = null;
    /**
     * These flags are written by the loader thread and read by the UI thread, or the other way
     * round; mLoading gates starting a loader.
     */
    private boolean mLoading = false;
    private Thread  mLoadThread = null;
    private boolean mLoadFavoriteFlg = false;
    private boolean mStop = false;
    /**
     * Lap taps are ignored until setSelectable(true) is called.
     */
    private boolean mIsSelectable = false;
    /**
     * Maps an original log path to the path of its recovered copy. Only entries whose path changed
     * are added.
     */
    private Map<String,String> mRecoveredPathMap = new  HashMap<String,String>();
    /**
     * Time the favorites were last read. updateOnlyFavorites compares it with the last favorite
     * update to skip a reload.
     */
    private Date mFavoriteLastReferenceDate = null;

    private enum Category {
        SELECTED,       // 選択
        FAVORITE,       // お気に入り
        HISTORY         // 履歴
    }

    public interface Listener {
        void onSelected();           // ラップ選択
    }

    /**
     * Per-category state: a saved scroll offset, whether loading finished, and the adapter holding
     * that category's files.
     */
    private class CategoryData {
        /**
         * First visible row and its top offset, saved by saveScrollPos and restored by updateView.
         */
        public int                    position = 0;
        public int                    y = 0;
        public Category               category;
        public boolean                loaded;
        public LapViewFileListAdapter listAdapter;

        private CategoryData(Category category) {
            this.category = category;
            this.loaded   = false;

            // Calls getContext() at construction, so instances are only built in onCreate. The
            // category ordinal is passed as the last argument, giving each adapter a different
            // value.
            listAdapter = new LapViewFileListAdapter(getContext(),
                                                     0,
                                                     new ArrayList<LapViewFileInfo>(),
                                                     LapViewListFragment.this,
                                                     this.category.ordinal());
        }
    }

    /**
     * Category data is built first, because the loaders and updateView index into
     * mCategoryDataArray. Without a context the DB adapters stay null and each loader that needs
     * one skips its work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // カテゴリ分のデータを作成
        mCategoryDataArray = new LapViewListFragment.CategoryData[Category.values().length];
        for (Category category : Category.values()) {
            mCategoryDataArray[category.ordinal()] = new LapViewListFragment.CategoryData(category);
        }

        Context context = getContext();
        if (context != null) {
            mHistoryDBAdapter  = HistoryDBAdapter.getInstance(context);
            mMasterDBAdapter   = MasterDBAdapter.getInstance(context);
            mSelectedLapDBAdapter = SelectedLapDBAdapter.getInstance(context);
        }

        Bundle extras = null;
        if (getActivity() != null &&
            getActivity().getIntent() != null) {
            extras = getActivity().getIntent().getExtras();
        }

        if (extras != null) {
            // Bundle.getString returns null when the key is absent, which replaces the empty
            // default.
            mSelectedFilePath = extras.getString("basefilename");
        }

        if (mHistoryDBAdapter != null) {
            // Each creation records the picked file in the file history before any list is loaded.
            mHistoryDBAdapter.addFileHistory(mSelectedFilePath);
        }

        mRecoveredPathMap.clear();

    }

    /**
     * Only wires the views. Loading is started by update(), which needs mListViewFiles, so it must
     * not be called before this method has run.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lapview_list, container, false);

        // セグメントコントロール設定
        CustomSegmentControl segmentControl = view.findViewById(R.id.segmentControlCategory);
        segmentControl.setOnCheckedChangeListener(this);

        // ListView設定
        mListViewFiles = view.findViewById(R.id.listViewFiles);
        mProgressBar = view.findViewById(R.id.progressBar);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the current category's scroll offset so that a later updateView can restore it.
        saveScrollPos();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This makes a running loader thread return at its next check between category stages,
        // and waits for it, so it records no more recovered copies once those below are deleted.
        mStop = true;
        if (mLoadThread != null) {
            try {
                mLoadThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Deletes each recovered copy but never the original files. An exception on one file is
        // logged, and the loop continues with the next one.
        Set set = mRecoveredPathMap.keySet();  // HashMapのkeyの一覧を取得する
        for (Iterator iterator = set.iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            String kyValue = mRecoveredPathMap.get(key);
            if(kyValue!=null) {
                try {
                    File delFile = new File(kyValue);
                    if (delFile.exists()) {
                        delFile.delete();
                    }
                }
                catch(Exception e) {
                e.printStackTrace();
                }
            }
        }
        mRecoveredPathMap.clear();
    }

    /**
     * Saves the outgoing category's scroll offset before switching. An index outside 0 to 2 keeps
     * the current category but still redraws and logs the event.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {

        saveScrollPos();

        switch (i) {
            case 0:
                mCurrentCategory = Category.SELECTED;
                break;
            case 1:
                mCurrentCategory = Category.FAVORITE;
                break;
            case 2:
                mCurrentCategory = Category.HISTORY;
                break;
        }

        updateView();

        // 計測画面 カテゴリ選択
        treasureEventSelCategory(mCurrentCategory);

    }

    /**
     * The listener is told only when addLapHistory returns true; a false result from that call
     * ends the tap silently.
     */
    @Override
    public void onLapSelected(String filePath, int lapNumber) {
        if (mIsSelectable == false) {
            // 選択不可能な場合は何もしない
            return;
        }

        if (mSelectedLapDBAdapter != null &&
            mSelectedLapDBAdapter.addLapHistory(filePath, lapNumber)) {

            if (mListener != null) {
                // 計測画面 ラップ選択
                TreasureEvent.addNonParamsEvent(
                        TreasureEvent.Screen.LAP,
                        TreasureEvent.Event.SELECT_LAP
                );
                mListener.onSelected();
            }
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }


    public void update() {
        // Only one loader runs at a time. A refresh requested while loading is dropped here.
        // Favorites-only requests are handled through mLoadFavoriteFlg instead. The flag is set
        // here, before the loader starts, so a second call right after this one is dropped too.
        if (mLoading == true) {
            return;
        }
        mLoading = true;

        // Detaches the adapter before the adapters are cleared, so the list never shows one while
        // it is being emptied.
        mListViewFiles.setAdapter(null);

        // All three categories are reset, so updateView shows the progress bar until each stage
        // marks its category loaded again.
        for (Category category : Category.values()) {
            mCategoryDataArray[category.ordinal()].listAdapter.clear();
            mCategoryDataArray[category.ordinal()].loaded = false;
        }

        setProgressVisibilityOnUiThread(true);

        // Stages run one after another on this thread. Each stage loads files into its adapter,
        // refreshes favorite flags, sets loaded and then posts a redraw, so the redraw sees the
        // loaded flag.
        mLoadThread = new Thread(new Runnable() {

            @Override
            public void run() {

                loadSelectedFile();
                updateFavoriteStatusOnUiThread(mCategoryDataArray[Category.SELECTED.ordinal()].listAdapter);
                mCategoryDataArray[Category.SELECTED.ordinal()].loaded = true;
                updateViewOnUiThread();

                // mStop is checked only between stages, so a stage already running finishes before
                // the thread returns. mLoading is cleared on every exit path.
                if (mStop == true) {
                    mLoading = false;
                    return;
                }

                loadFavoriteFile();
                updateFavoriteStatusOnUiThread(mCategoryDataArray[Category.FAVORITE.ordinal()].listAdapter);
                mCategoryDataArray[Category.FAVORITE.ordinal()].loaded = true;
                updateViewOnUiThread();

                if (mStop == true) {
                    mLoading = false;
                    return;
                }

                loadHistoryFile();
                updateFavoriteStatusOnUiThread(mCategoryDataArray[Category.HISTORY.ordinal()].listAdapter);
                mCategoryDataArray[Category.HISTORY.ordinal()].loaded = true;
                updateViewOnUiThread();

                if (mStop == true) {
                    mLoading = false;
                    return;
                }

                // お気に入り更新フラグが立っていた場合は更新する
                if (mLoadFavoriteFlg == true) {
                    mCategoryDataArray[Category.FAVORITE.ordinal()].loaded = false;
                    loadFavoriteFile();
                    updateFavoriteStatusOnUiThread(mCategoryDataArray[Category.FAVORITE.ordinal()].listAdapter);
                    mCategoryDataArray[Category.FAVORITE.ordinal()].loaded = true;

                    updateFavoriteStatusOnUiThread(mCategoryDataArray[Category.SELECTED.ordinal()].listAdapter);
                    updateFavoriteStatusOnUiThread(mCategoryDataArray[Category.HISTORY.ordinal()].listAdapter);
                    updateViewOnUiThread();

                    mLoadFavoriteFlg = false;
                }

                mLoading = false;
            }
        });
        mLoadThread.setPriority(Thread.MAX_PRIORITY);
        mLoadThread.start();

    }

    /**
     * Does nothing if no favorite update was ever recorded. It also does nothing if favorites were
     * last read after that update; for example, a read at time 5 against an update at time 3 is
     * skipped.
     */
    public void updateOnlyFavorites() {
        Date lastUpd = UpdateManager.getInstance().getFavoriteLastUpdDate();
        if (lastUpd ==null){
            return;
        }

        if (mFavoriteLastReferenceDate !=null && mFavoriteLastReferenceDate.after(lastUpd)){
            return;
            }

        if (mLoading == false) {
            // お気に入り一覧を読み込む
            mCategoryDataArray[Category.FAVORITE.ordinal()].loaded = false;
            mCategoryDataArray[Category.FAVORITE.ordinal()].listAdapter.clear();
            // Detaches the list only when favorites are on screen; other categories stay visible.
            if (mCurrentCategory == Category.FAVORITE) {
                mListViewFiles.setAdapter(null);
            }

            setProgressVisibilityOnUiThread(true);

            // Set before the thread starts, so an update() call made meanwhile is dropped and a
            // further call to this method only sets mLoadFavoriteFlg.
            mLoading = true;
            mLoadThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    mCategoryDataArray[Category.FAVORITE.ordinal()].loaded = false;

                    loadFavoriteFile();

                    updateFavoriteStatusOnUiThread(mCategoryDataArray[Category.FAVORITE.ordinal()].listAdapter);
                    mCategoryDataArray[Category.FAVORITE.ordinal()].loaded = true;

                    // Selected and history entries can be favorites too, so their flags are
                    // refreshed after the favorite list changes.
                    updateFavoriteStatusOnUiThread(mCategoryDataArray[Category.SELECTED.ordinal()].listAdapter);
                    updateFavoriteStatusOnUiThread(mCategoryDataArray[Category.HISTORY.ordinal()].listAdapter);

                    updateViewOnUiThread();

                    mLoading = false;
                }
            });
            mLoadThread.setPriority(Thread.MAX_PRIORITY);
            mLoadThread.start();
        } else {
            // 読み込み中の場合はフラグを立てる
            mLoadFavoriteFlg = true;
        }
    }

    /**
     * Builds a one-element file array from the picked path. Returns without loading if the
     * fragment is detached.
     */
    private void loadSelectedFile() {

        if ( getActivity()== null) {
            return;
        }

        ArrayList<FileListData>  ld  = new ArrayList<FileListData>();
        List<FileListData>       lp  = CreateFileList.getFile(getActivity(), ld, new File[]{
                             new File(mSelectedFilePath)});
        loadData(lp, mCategoryDataArray[Category.SELECTED.ordinal()]);
    }

    /**
     * Reads favorites from the master DB, drops paths whose files no longer exist (also deleting
     * them from the DB), and removes the picked file. The remaining paths are then turned into
     * list entries.
     */
    private void loadFavoriteFile() {
        if (mMasterDBAdapter != null) {

            List<String> pathList = new ArrayList<>();

            List<MasterDBAdapter.FileInfo> favoriteFiles = mMasterDBAdapter.getFavoriteFiles();
            // Stamped right after the DB read, so updateOnlyFavorites can tell whether a later
            // update is newer than this read.
            mFavoriteLastReferenceDate=new Date();
            if (favoriteFiles != null) {
                for (MasterDBAdapter.FileInfo fi : favoriteFiles) {
                    pathList.add(fi.filePath);
                }
            }

            Iterator<String> iterator = pathList.iterator();
            while (iterator.hasNext()) {
                String path = iterator.next();
                if (!new File(path).exists()) {
                    iterator.remove();
                    mMasterDBAdapter.removeFavorite(path);
                }
            }

            // List.remove(Object) drops only the first matching path.
            pathList.remove(mSelectedFilePath);

            int nArySize = pathList.size();
            File[] pathAry = new File[nArySize];
            for (int i = 0; i < nArySize; i++) {
                pathAry[i] = new File(pathList.get(i));
            }

            // The detachment check comes after the pruning, so missing favorites are removed from
            // the DB even when nothing is shown.
            if ( getActivity()== null) {
                return;
            }
            ArrayList<FileListData>  ld  = new ArrayList<FileListData>();
            List<FileListData>       lp  = CreateFileList.getFile( getActivity(),ld, pathAry);
            loadData(lp, mCategoryDataArray[Category.FAVORITE.ordinal()]);
        }
    }

    /**
     * Same flow as loadFavoriteFile, on the file history: missing files are deleted from the
     * history DB, the picked file is removed, and the rest is capped.
     */
    public void loadHistoryFile() {

        if (mHistoryDBAdapter != null) {

            List<String> pathList = mHistoryDBAdapter.getFileHistory();

            Iterator<String> iterator = pathList.iterator();
            while( iterator.hasNext()) {
                String path = iterator.next();
                if ( !new File(path).exists() ) {
                    iterator.remove();
                    mHistoryDBAdapter.deleteFileHistory(path);
                }
            }

            pathList.remove(mSelectedFilePath);

            if ( pathList.size() > HISTORY_MAX) {
                // Keeps the first entries in the order the DB returned; for example, 14 remaining
                // paths become the first 10.
                pathList = pathList.subList(0, HISTORY_MAX);
            }

            int nArySize = pathList.size();
            File[] pathAry = new File[nArySize];
            for (int i = 0; i < nArySize; i++) {
                pathAry[i] = new File(pathList.get(i));
            }

            if ( getActivity()== null) {
                return;
            }
            ArrayList<FileListData>  ld  = new ArrayList<FileListData>();
            List<FileListData>       lp  = CreateFileList.getFile( getActivity(),ld, pathAry);
            loadData(lp, mCategoryDataArray[Category.HISTORY.ordinal()]);
        }
    }

    /**
     * Turns each file into a list entry. For each file it tries a recovery, loads the record line
     * and laps from the resulting path, and appends the entry to the category's adapter.
     */
    private void loadData(List<FileListData> filePathList, CategoryData categoryData) {
        int fileCount = filePathList.size();

        for (int i = 0; i < fileCount; i++) {
            FileListData  filePath =  filePathList.get(i);

            LapViewFileInfo fileinfo = new LapViewFileInfo();
            fileinfo.setFileData(filePath);
            String pth = filePath.getPath();
            // Chooses the timestamp recovery when the file's stamp starts with the fixed prefix
            // compared here, and the damage recovery otherwise.
            boolean recover = filePath.getTimeZoneOffsetFileStamp() != null && filePath.getTimeZoneOffsetFileStamp().substring(0, 10).equals("2000-01-01");

            // 復旧が可能かどうか確認し、必要があれば復旧する
            StringBuilder newpath = new StringBuilder();
            int errcode = 0;

            if (recover == false) {
                errcode = SensorsRecordIF.DamageRecoveryLogFile(pth, newpath);
            } else {
                errcode = SensorsRecordIF.TimeStampRecoveryLogFile(pth, newpath);
            }

            // The returned path is used when either result bit is set; if both bits are set, the
            // timestamp branch is taken first, with the same outcome.
            if (errcode >= 0) {
                if ((errcode & SensorsRecordIF.RET_TIME_STAMP_RECOVERY) == SensorsRecordIF.RET_TIME_STAMP_RECOVERY) {
                    pth = newpath.toString();
                } else if ((errcode & SensorsRecordIF.RET_DAMAGE_RECOVERY) == SensorsRecordIF.RET_DAMAGE_RECOVERY) {
                    pth = newpath.toString();
                }
            }

            // Any nonzero code, including a negative one, marks the entry as repaired and is
            // passed on to the lap loader.
            boolean bRepair = (errcode != 0);
            
            // Only a changed path is recorded, so onDestroy deletes copies and not original files.
            if(!pth.equals(filePath.getPath())) {
                mRecoveredPathMap.put(filePath.getPath(),pth);
            }

            fileinfo.setRepairedFlg(bRepair);

            // The same LoggerFile is reused below for the laps, so they are read from the
            // recovered path as well.
            LoggerFile lf = new LoggerFile();
            lf.setFileName(pth);
            errcode = SensorsRecordIF.loadSensorsRecordLine(lf);
            if (errcode == 0) {
                // A record line that loads but fails the effectiveness check is stored as null,
                // just like a load failure.
                if (SensorsRecordIF.checkRecordLineIsEffective(lf.getRecordLine()) == true) {
                    fileinfo.setRecordLine(lf.getRecordLine());
                } else {
                    // 無効タイムラインと判定
                    fileinfo.setRecordLine(null);
                }
            } else {
                fileinfo.setRecordLine(null);
            }


            errcode = 0;
            List<LapViewLapInfo> lapDataList = new ArrayList<LapViewLapInfo>();
            // If loading laps fails, the file is still listed with an empty lap list. The error
            // dialog is shown only for the SELECTED category.
            errcode = SensorsRecordIF.loadLapTimeRecordData(lf, bRepair);
            if(errcode == 0) {
                int nLapCnt = lf.getTotalLap();

                for (int nCnt = 0 ; nCnt < nLapCnt ; nCnt++) {
                    LapViewLapInfo lapInfo = new LapViewLapInfo();

                    SensorsLapTimeRecord lap = lf.getLapTimeRecord(nCnt);

                    // Each lap keeps its position as its index, which
                    // updateFavoriteStatusOnUiThread later uses as the lap number for favorite
                    // lookups.
                    String tmp = SensorsRecordIF.getLapTimeLabelText(lap.mTime);
                    lapInfo.setLapTime(tmp);
                    lapInfo.setRank(lap.mRank);
                    lapDataList.add(lapInfo);
                }
            } else {
                if( categoryData.category == Category.SELECTED) {
                    showAlertDialogOnUiThread(R.string.msg_laptime_timestamp_error_title,
                            R.string.msg_laptime_timestamp_error);
                }
            }
            fileinfo.setLapDataList(lapDataList);
            categoryData.listAdapter.add(fileinfo);
        }
    }

    /**
     * Runs on the UI thread. It attaches the current category's adapter once that category is
     * loaded and shows the progress bar otherwise.
     */
    private void updateView() {
        if (mListViewFiles == null) {
            return;
        }

        LapViewFileListAdapter listFileAdapter = (LapViewFileListAdapter) mListViewFiles.getAdapter();
        LapViewFileListAdapter newListAdapter  =  mCategoryDataArray[mCurrentCategory.ordinal()].listAdapter;

        if (mCategoryDataArray[mCurrentCategory.ordinal()].loaded) {

            // Re-attaches only when nothing is attached, the attached adapter reports a different
            // id, or the new adapter has its updated flag set. The flag is cleared after
            // attaching.
            if (listFileAdapter == null
                    || listFileAdapter.getId() != newListAdapter.getId()
                    || newListAdapter.getUpdatedFlg()) {
                mListViewFiles.setAdapter( newListAdapter );
                newListAdapter.setUpdatedFlg(false);
                // Restores the offset that saveScrollPos stored for this category, only when the
                // list is attached, so a later stage does not move a list that the user scrolls.
                mListViewFiles.setSelectionFromTop(mCategoryDataArray[mCurrentCategory.ordinal()].position,
                        mCategoryDataArray[mCurrentCategory.ordinal()].y);
            }
            // GONE here, while setProgressVisibilityOnUiThread hides with INVISIBLE, which keeps
            // the bar's space in the layout.
            mProgressBar.setVisibility(View.GONE);

        } else {
            mListViewFiles.setAdapter(null);
            mProgressBar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Posts the change to the UI thread. It does nothing when the fragment has no activity.
     */
    private void setProgressVisibilityOnUiThread(final boolean isVisible) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Lets the loader thread trigger updateView, which touches views and must run on the UI
     * thread.
     */
    private void updateViewOnUiThread() {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });
    }

    /**
     * Runs on the calling thread. Each file's favorite flag is set from the DB, and each lap is
     * looked up by its list index. A lap whose flag changes sets the adapter's updated flag, so
     * the next updateView re-attaches it.
     */
    private void updateFavoriteStatusOnUiThread(LapViewFileListAdapter adapter) {
        if (mMasterDBAdapter == null) {
            return;
        }

        int entryCount = adapter.getCount();
        for (int index = 0; index < entryCount; index++) {
            LapViewFileInfo fileInfo = adapter.getItem(index);
            if (fileInfo == null) {
                continue;
            }

            // ファイルのお気に入りチェック
            fileInfo.setFavoriteFlg(mMasterDBAdapter.isFavorite(fileInfo.getFileData().getPath()));

            // ラップのお気に入りチェック
            int nLaps = fileInfo.getLapDataList().size();
            for ( int lapNo =0; lapNo < nLaps; lapNo ++) {
                LapViewLapInfo  lapdata = fileInfo.getLapDataList().get(lapNo);
                boolean bNowFlg =   mMasterDBAdapter.isFavorite(fileInfo.getFileData().getPath(),
                                                                lapNo);
                if (lapdata.getFavoriteFlg() != bNowFlg) {
                    lapdata.setFavoriteFlg(bNowFlg);
                    adapter.setUpdatedFlg(true);
                }
            }
            // Refreshed once per entry, which pushes the reference time forward for the check in
            // updateOnlyFavorites.
            mFavoriteLastReferenceDate=new Date();
        }
    }

    /**
     * Controls whether onLapSelected records taps.
     */
    public void setSelectable(boolean enable) {
        mIsSelectable = enable;
    }

    /**
     * The row offset is updated only when the list has visible children; otherwise the previously
     * saved y is kept.
     */
    private void saveScrollPos() {
        if (mListViewFiles == null) {
            return;
        }

        mCategoryDataArray[mCurrentCategory.ordinal()].position = mListViewFiles.getFirstVisiblePosition();
        if(mListViewFiles.getChildCount() > 0) {
            mCategoryDataArray[mCurrentCategory.ordinal()].y = mListViewFiles.getChildAt(0).getTop();
        }
    }

    /**
     * Logs the chosen category by its enum name, for example FAVORITE.
     */
    private void treasureEventSelCategory(Category category) {
        HashMap<String, Object> events = new HashMap<String, Object>();
        events.put("Screen", TreasureEvent.Screen.LAP);
        events.put("Event", TreasureEvent.Event.SELECT_CATEGORY);
        events.put(TreasureEvent.Parameter.CATEGORY.getValue(), category.name());
        TreasureEvent.addEvent(events);
    }

    /**
     * Posts a dialog that cannot be cancelled, so only its OK button dismisses it. It does nothing
     * when the fragment has no activity.
     */
    private void showAlertDialogOnUiThread(final int strResIdDialogTitle, final int strResIdDialogMessage) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setTitle(strResIdDialogTitle)
                        .setMessage(strResIdDialogMessage)
                        .setPositiveButton(R.string.btn_ok, null)
                        .show();
            }
        });
    }
}
