/*
 * Lists folders and recorded log files under a default directory, groups the files into sections
 * by day, and filters them by a category the user picks. createListData reads the directory on a
 * worker thread and builds a folder section and then dated file sections. It posts the result to
 * the UI thread, and the window ignores touches while this runs. Tapping a folder opens it;
 * tapping a file opens MainActivity (after recovery) or CompareActivity; a long press offers
 * properties, share, Google Drive share and delete. Launched with a "folder" extra, the screen
 * becomes a folder picker that can create a folder and return a path. The fields folder,
 * backFolder, list, fullPath, selectPos and mSelectSectionPos are shared between the listeners,
 * the dialog callbacks and the worker thread, and updateFolder keeps the back handler in step with
 * folder.
 */
package com.dalratix.jp.dataviewer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.dalratix.jp.dataviewer.adapter.FileListAdapter;
import com.dalratix.jp.dataviewer.adapter.SectionListAdapter;
import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.db.HistoryDBAdapter;
import com.dalratix.jp.dataviewer.db.MasterDBAdapter;
import com.dalratix.jp.dataviewer.db.SelectedLapDBAdapter;
import com.dalratix.jp.dataviewer.dialog.AlertDialogFragment;
import com.dalratix.jp.dataviewer.jni.JNISupport;
import com.dalratix.jp.dataviewer.listener.DialogListener;
import com.dalratix.jp.dataviewer.model.FileListData;
import com.dalratix.jp.dataviewer.model.SectionListData;
import com.dalratix.jp.dataviewer.model.SettingData;
import com.dalratix.jp.dataviewer.model.UpdateManager;
import com.dalratix.jp.dataviewer.util.CipherFileIo;
import com.dalratix.jp.dataviewer.util.CreateFileList;
import com.dalratix.jp.dataviewer.util.SdFileIo;
import com.dalratix.jp.dataviewer.util.Utility;
import com.dalratix.jp.dataviewer.view.CustomSegmentControl;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * ファイル一覧画面Activity
 */
public class DataListViewActivity extends BaseActivity {
    /* Menu/Dialog */
    private static final int MENU_FOLDER_UP = 0;          /* フォルダ(上フォルダ)移動ボタン */
    /**
     * Menu item IDs are matched in onOptionsItemSelected; MENU_ID_DOWNLOAD and MENU_ID_OPTION come
     * from the base class and fall through to super there.
     */
    private static final int MENU_ADD_FOLDER = 1;         /* フォルダ作成ボタン */
    private static final int MENU_DONE = 4;               /* フォルダ選択ボタン */
    public static final int MENU_IMPORT_SHARE_FILE = 6;
    /**
     * Dialog IDs live in their own space, compared against getShowDialogId(), so sharing the value
     * 1 with MENU_ADD_FOLDER does not clash.
     */
    private static final int DIALOG_FILE_MENU = 1;
    /**
     * Key under which onSaveInstanceState stores the current folder; onCreate reads it back only
     * if the path is still a directory.
     */
    private static final String BUNDLE_KEY_SELECTED_FOLDER = "BUNDLE_KEY_SELECTED_FOLDER";

    /* フォルダ呼び出し時 */
    private boolean isFolderOnly = false;				//フォルダ階層を呼び出し時のフラグ(フォルダ作成専用)

    /* リスト制御 */
    private SectionListAdapter mSectionListAdapter;
    private ListView mSectionListView;

    /**
     * Raw folder and file entries from CreateFileList. Each refresh replaces the list on the
     * worker thread, and createFolderSection, folderWithLogs and createFileSection then read it.
     */
    private List<FileListData> list = new ArrayList<>();  /* ファイル一覧 */
    private TextView folderNm;		                    /* フォルダー名 */

    /**
     * Shared SensorsRecordIF instance, used to check damaged logs, recover them and load a street
     * log before MainActivity is opened.
     */
    private SensorsRecordIF mSensorsRecordIF;

    /**
     * Root directory from JNISupport. Back and the up button use it to decide when to stop going
     * up.
     */
    private String initFolder;
    /**
     * Current directory. It changes only through updateFolder so the back callback's enabled state
     * stays in step.
     */
    private String folder;                              /* フォルダーパス */
    /**
     * Holds the current folder when it is below initFolder and "" at the root. The parent is found
     * by cutting at the last "/", e.g. "/r/a/b" gives "/r/a".
     */
    private String backFolder;			                /* 上フォルダ */
    /**
     * Index of the chosen file inside its section's content list; the delete branch of
     * onPositiveClick uses it together with mSelectSectionPos.
     */
    private int selectPos;

    /**
     * Section index recorded on long press so that a later delete confirmation can find the same
     * entry.
     */
    private int mSelectSectionPos; // 選択されたセクションのポジション

    private Context mApplicationContext;

    private MasterDBAdapter mMasterDBAdapter = null;
    private HistoryDBAdapter mHistoryDBAdapter = null;
    private SelectedLapDBAdapter mSelectedLapDBAdapter = null;

    /**
     * Path of the file last tapped or long-pressed. Menu actions, Drive sharing and its retries in
     * onActivityResult use it, and a tap on a street log may replace it with the recovered file's
     * name.
     */
    private String fullPath = null;

    /**
     * Created in onCreate with a callback that turns error messages into toasts or an account or
     * authorization request.
     */
    private CipherFileIo mCipherFileIo = null;

    /**
     * Request codes told apart in onActivityResult; the first two continue a Drive share and the
     * third finishes a document import.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1;
    private static final int REQUEST_AUTHORIZATION = 2;
    private static final int REQUEST_IMPORT = 3;

    /**
     * Created on the first Drive share in setupDriveService and reused on later shares.
     */
    private GoogleAccountCredential mCredential = null;
    /**
     * Built once an account name is known, either in setupDriveService or after the account picker
     * returns.
     */
    private Drive mDriveService = null;

    /**
     * Filter applied in createFileSection; the segment control changes it and starts a rebuild.
     */
    private Category mCurrentCategory;

    /**
     * Shown while createListData works and hidden again on the UI thread when it is done.
     */
    private ProgressBar mProgressBar;

    private static final int MENU_ALLSELECT = 3;                /* フォルダ全て選択ボタン */
    private static final int MENU_SELECT = 2;		            /* ファイル複数選択ボタン */

    private static final int DIALOG_ID_DELETE = 2;              /* ファイル削除 */
    private static final int DIALOG_ID_MOVE = 3;                /* 移動 */
    private static final int DIALOG_ID_ADD_FOLDER = 4;          /* フォルダ作成 */
    private static final int DIALOG_ID_IMPORT_INFO = 5;

    /* コンストラクタ */
    public DataListViewActivity() {
        // Uses the SensorsRecordIF singleton, so its state is shared with other screens. The list
        // shows all categories until the user picks another.
        mSensorsRecordIF = SensorsRecordIF.getInstance();
        mApplicationContext = null;
        mCurrentCategory = Category.ALL;
    }

    /**
     * Enabled by updateFolder only while folder differs from initFolder. At the root the callback
     * is disabled, so that branch's finish() runs only if a press arrives while it is still
     * enabled.
     */
    private final OnBackPressedCallback onBackPressedCallback =
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (!folder.equals(initFolder)) {
                        // FLAG_NOT_TOUCHABLE is set only while createListData is loading, so a
                        // back press during a load does nothing.
                        final boolean progress = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
                        if (!progress) {
                            // Off the root, backFolder equals folder, so cutting at its last "/"
                            // yields the parent, e.g. "/r/logs/a" becomes "/r/logs".
                            int index = backFolder.lastIndexOf("/");
                            updateFolder(backFolder.substring(0, index));
                            createListData();
                        }
                    } else {
                        finish();
                    }
                }
            };

    /**
     * アクティビティ初期化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation, if the first restored fragment is an AlertDialogFragment, the back
        // stack is popped.
        final FragmentManager fm = getSupportFragmentManager();
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
	    	Fragment fragment = fragments.get(0);
	        if (fragment instanceof AlertDialogFragment) {
	        	fm.popBackStack();
	        }
        }
        setContentView(R.layout.activity_datalistview);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_call_yrc);
        }

        // updateFolder on the root also disables the back callback, because folder now equals
        // initFolder.
        initFolder = JNISupport.getDefaultDirectoryPath();
        updateFolder(initFolder);

        // Restores the saved folder only when it still exists as a directory; otherwise the screen
        // stays at the root.
        if (savedInstanceState != null) {
            String savedFolder = savedInstanceState.getString(BUNDLE_KEY_SELECTED_FOLDER);
            if (savedFolder != null) {
                File file = new File(savedFolder);
                if (file.isDirectory()) {
                    updateFolder(savedFolder);
                }
            }
        }

        // Both storage and location permission are required. Without them only a toast is shown,
        // the list and progress bar are never set up, onResume skips createListData and
        // onCreateOptionsMenu dims most items.
        if (Utility.storagePermissionIsGranted(this) && Utility.locationPermissionIsGranted(this)) {
            /* 初期状態 */
            isFolderOnly = false;

            // A "folder" string extra switches the screen to folder-picker mode, which lists
            // folders only and offers create and done.
            Bundle extras = this.getIntent().getExtras();
            if (extras != null && extras.getString("folder") != null) {
                // フォルダ選択ボタン押下時
                isFolderOnly = true;
            }

            /* 画面生成 */
            folderNm = findViewById(R.id.folder);	                /* 選択フォルダ名 */
            mSectionListView = findViewById(R.id.fileListView);   /* ファイルリスト */

            // The adapter starts empty and is filled by createListData. The tap and long-press
            // listeners are handed to it here.
            mSectionListAdapter = new SectionListAdapter(this, 0, new ArrayList<>(), this.fileListener(), this.fileLongListener());
            mSectionListView.setAdapter(mSectionListAdapter);

            // Clears the date the list was last shown; createListData sets it again after each
            // build in file mode.
            UpdateManager.getInstance().setListViewDispDate(null);

            mApplicationContext = getApplicationContext();

            /* Masterデータベース準備 */
            mMasterDBAdapter = MasterDBAdapter.getInstance(this);
            mHistoryDBAdapter = HistoryDBAdapter.getInstance(this);
            mSelectedLapDBAdapter = SelectedLapDBAdapter.getInstance(this);

            // Paths passed in under CipherActivity.PARA_PATH_NAMES are checked one by one, with a
            // toast for each damaged log.
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.hasExtra(CipherActivity.PARA_PATH_NAMES)) {
                    String[] pathNames = intent.getStringArrayExtra(CipherActivity.PARA_PATH_NAMES);
                    for (String fileName : pathNames) {
                        if (mSensorsRecordIF.JudgeDamageLogFile(fileName)) {
                            Toast.makeText(this, "damaged file.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            // Error callback for CipherFileIo. Its branches compare the exact class of msg.obj, so
            // a subclass of any listed exception lands in the logging branch.
            mCipherFileIo = new CipherFileIo(this, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.obj.getClass() == GoogleAuthIOException.class) {
                        Toast.makeText(DataListViewActivity.this, DataListViewActivity.this.getString(R.string.msg_drive_error_communication), Toast.LENGTH_LONG).show();
                        // Asks the user to choose an account; onActivityResult with
                        // REQUEST_ACCOUNT_PICKER then rebuilds the Drive client and shares
                        // fullPath again.
                        Intent intent = mCredential.newChooseAccountIntent();
                        startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
                    } else if (msg.obj.getClass() == UserRecoverableAuthIOException.class) {
                        Intent intent = ((UserRecoverableAuthIOException)msg.obj).getIntent();
                        // Lets the user grant access; REQUEST_AUTHORIZATION with RESULT_OK retries
                        // the share with the existing Drive client.
                        startActivityForResult(intent, REQUEST_AUTHORIZATION);
                    } else if (msg.obj.getClass() == IOException.class) {
                        Toast.makeText(DataListViewActivity.this, DataListViewActivity.this.getString(R.string.msg_io_error), Toast.LENGTH_SHORT).show();
                    } else {
                        Log.e("DataListViewActivity", "Exception = " + msg.obj.getClass().getSimpleName());
                    }
                    // Returns false, so the message is not marked as handled.
                    return false;
                }
            });

            // Segment indexes 0 to 4 map to the Category values in order. Any other index keeps
            // the previous category but still rebuilds the list and logs the event.
            CustomSegmentControl segControl = findViewById(R.id.segmentControlCategory);
            segControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    switch (i) {
                        case 0:
                            mCurrentCategory = Category.ALL;    // 全て
                            break;
                        case 1:
                            mCurrentCategory = Category.TRACK;  // サーキット
                            break;
                        case 2:
                            mCurrentCategory = Category.STREET; // 一般路
                            break;
                        case 3:
                            mCurrentCategory = Category.FAVORITE;   // お気に入り
                            break;
                        case 4:
                            mCurrentCategory = Category.NOLOCATION; // 日時未設定
                            break;
                    }
                    createListData();

                    treasureEventSelCategory(mCurrentCategory);
                }
            });

            /* チュートリアルの表示判定 */
            AppApplication application = ((AppApplication) getApplication());
            SettingData settingData = application.getSettingData();
            // On first start the flag is cleared in the "settings" preferences with a synchronous
            // commit and in the in-memory SettingData, so the tutorial opens only once.
            if (settingData.isInitialStartup()) {
                SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
                editor.putBoolean(getString(R.string.tutorial_initial_startup_key), false);
                editor.commit();
                settingData.setInitialStartup(false);
                application.setSettingData(settingData);

                Intent tutorialIntent = new Intent(application, TutorialActivity.class);
                startActivity(tutorialIntent);
            }

            // Sets LIST as the screen name for events logged from this activity.
            setTreasureScreen(TreasureEvent.Screen.LIST);

            // Looked up only here in the permitted branch; createListData uses it.
            mProgressBar = findViewById(R.id.progressBar);

            // The back handler is registered only when permissions are granted.
            getOnBackPressedDispatcher().addCallback(onBackPressedCallback);

        } else {
            // Below API 33 a different notice text is shown about the failed permission.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Toast.makeText(this, getString(R.string.permission_toast_notify_access_failure_under_api33), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.permission_toast_notify_access_failure), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * アクティビティ再開
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Utility.storagePermissionIsGranted(this) && Utility.locationPermissionIsGranted(this)) {
            // Folder-picker mode rebuilds on every resume; file mode rebuilds only when
            // UpdateManager asks for a redisplay.
            if (isFolderOnly || UpdateManager.getInstance().isListviewRedisplay()) {
                createListData();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // With a picked account name the Drive client is built and the pending share of
            // fullPath is retried; cancelling or a missing name does nothing.
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == RESULT_OK && data != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        mCredential.setSelectedAccountName(accountName);
                        mDriveService = getDriveService();
                        mCipherFileIo.shareGoogleDrive(fullPath, mDriveService);
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                // On success the share is retried with the same client; otherwise the user sees a
                // communication error.
                if (resultCode == RESULT_OK) {
                    mCipherFileIo.shareGoogleDrive(fullPath, mDriveService);
                } else {
                    Toast.makeText(this, getString(R.string.msg_drive_error_communication), Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_IMPORT:
                if (resultCode == RESULT_OK) {
                    // Import runs only on API 30 and up, the same versions on which the import
                    // menu item is added.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        importFiles(data);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate if the directory still exists.
        outState.putString(BUNDLE_KEY_SELECTED_FOLDER, folder);
    }

    /**
     * リスト作成(ボタン押下時)
     */
    private void createListData() {
        // Blocks touches on the whole window while loading. The UI-thread step clears the flag,
        // and the back handler checks it to ignore presses.
        mProgressBar.setVisibility(View.VISIBLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Built entirely on the worker thread and handed to the adapter only on the UI
                // thread.
                List<SectionListData> sectionListData = new ArrayList<>();

                /* ファイル一覧取得 */
                if (isFolderOnly) {
                    // フォルダのみ取得
                    list = CreateFileList.getListFolder(DataListViewActivity.this, folder);
                } else {
                    // フォルダとファイル取得
                    list = CreateFileList.getListFolderFile(DataListViewActivity.this, folder);
                }

                /* フォルダ一覧作成 */
                backFolder = "";
                // backFolder stays "" at the root, so the up button and back press have nothing to
                // move to.
                if (!folder.equals(initFolder)) {
                    backFolder = folder;
                }

                // The folder section is added first so it appears above the dated file sections.
                createFolderSection(sectionListData);
                createFileSection(sectionListData);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the adapter contents in one step on the UI thread with the
                        // freshly built sections.
                        mSectionListAdapter.clear();
                        mSectionListAdapter.setSectionList(sectionListData);

                        // Shows the current folder in the header using the form getDisplayPathFrom
                        // returns.
                        String displayPath = getDisplayPathFrom(folder);
                        /* 選択フォルダ名表示 */
                        folderNm.setText(displayPath);

                        // Only a file-mode build records the display date; picker mode leaves it
                        // unset.
                        if (!isFolderOnly) {
                            UpdateManager.getInstance().setListViewDispDate(new Date());
                        }

                        // Hides the spinner and lets touches through again.
                        mProgressBar.setVisibility(View.INVISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                });
            }
        }).start();
    }

    /**
     * リスト作成(フォルダ)
     */
    private void createFolderSection(List<SectionListData> sectionListData) {
        /* フォルダ一覧作成 */
        List<FileListData> folders = new ArrayList<>();
        // Only folder entries are considered; files are left to createFileSection.
        for (int i=0; i<list.size(); i++) {
            if (!list.get(i).isFolder()) {
                continue;
            }

            // In file mode, folders pass through folderWithLogs. In folder-picker mode, every folder
            // is listed.
            if (!isFolderOnly) {
                // folderWithLogs returns the entry itself or null to hide it.
                FileListData folder = folderWithLogs(i);
                if (folder != null) {
                    folders.add(folder);
                }
            } else {
                folders.add(list.get(i));
            }
        }

        // A folder section has no date header (false, null) and is left out when no folder
        // qualifies.
        if (folders.size() > 0) {
            SectionListData section = new SectionListData(false, null, folders);
            sectionListData.add(section);
        }
    }

    /**
     * フォルダか判定
     * @param position
     * @return folder
     */
    private FileListData folderWithLogs(int position) {
        // A folder entry is kept only when its path is exactly the current folder plus "/" plus
        // its name. It must also have some non-folder entry in list whose path lies below it.
        String folder = this.folder + "/" + list.get(position).getFileName();

        // Example: with folder "/r" and an entry named "A", the entry is kept only if its path is
        // exactly "/r/A"; a deeper "/r/x/A" is rejected.
        if (!folder.equals(list.get(position).getPath())) {
            return null;
        }

        for (int i=0; i<list.size(); i++) {
            if (list.get(i).isFolder()) {
                continue;
            }

            // The trailing "/" stops a sibling such as "/r/AB/x.log" from counting as a log inside
            // "/r/A".
            if (list.get(i).getPath().startsWith(folder + "/")) {
                return list.get(position);
            }
        }

        // No file lies under the folder, so it is hidden in file mode.
        return null;
    }

    /**
     * ファイル一覧作成(ファイル)
     */
    private void createFileSection(List<SectionListData> sectionListData) {

        /* ファイル一覧作成 */
        List<FileListData> fileWorkList = new ArrayList<>();
        // Collects the entries of the day now being grouped; it is emptied each time the day
        // changes.
        List<FileListData> files = new ArrayList<>();

        // Folder-picker mode skips this loop, so no file sections are built.
        if (!isFolderOnly) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isFolder()) {
                    continue;
                }

                /** カレントディレクトリにあるファイルだけ取得 */
                int position = list.get(i).getPath().lastIndexOf("/");
                if (position == -1) {
                    continue;
                }
                String folder = list.get(i).getPath().substring(0, position);
                if (this.folder.equals(folder)) {
                    /** ファイル一覧に設定 */
                    fileWorkList.add(list.get(i));
                }
            }
        }

        // Sorting newest first puts files of the same day next to each other, which the single
        // grouping pass below depends on.
        sortNewOrderOfDate(fileWorkList);

        String afterDate = "";

        // cnt is the index of the next entry, used to peek at its day and to detect the last one.
        int workLists = fileWorkList.size();
        int cnt = 0;

        for (int i = 0; i < workLists; i++) {

            FileListData fileData = fileWorkList.get(i);
            boolean isStreetLog = false;
            boolean isFavorite = false;
            boolean isUnKnown = false;

            // The favorite flag comes from MasterDBAdapter and is also stored on the entry for the
            // adapter to show.
            MasterDBAdapter helper = mMasterDBAdapter;
            if (helper != null) {
                isFavorite = helper.isFavorite(fileData.getPath());
                fileData.setFavoriteFlg(isFavorite);
            }

            /* ストリートログ判定 */
            isStreetLog = "CSRT".equals(fileData.getIconType());

            /* 日付取得 */
            afterDate = fileData.getTimeZoneOffsetFileStamp();
            if (afterDate != null) {
                afterDate = afterDate.substring(0, 10);
                if (afterDate.equals("2000-01-01")) {
                    isUnKnown = true;        // 不明
                    afterDate = getString(R.string.tab_unknown);
                }
            } else {
                afterDate = "";
            }

            // カテゴリーフィルター追加
            switch (mCurrentCategory) {
                case ALL:
                    files.add(fileData);
                    break;
                case TRACK:
                    if (!isStreetLog) {
                        files.add(fileData);
                    }
                    break;
                case STREET:
                    if (isStreetLog) {
                        files.add(fileData);
                    }
                    break;
                case FAVORITE:
                    if (isFavorite) {
                        files.add(fileData);
                    }
                    break;
                case NOLOCATION:
                    if (isUnKnown) {
                        files.add(fileData);
                    }
                    break;
            }

            // At the last entry any remaining files form the final section, headed by that entry's
            // day.
            if (++cnt == workLists) {
                // 最後
                if (files.size() > 0) {
                    SectionListData section = new SectionListData(true, afterDate, files);
                    sectionListData.add(section);
                }
                break;
            }

            // The next entry's day is derived in the same way so it can be compared with this one.
            String nextDate = fileWorkList.get(cnt).getTimeZoneOffsetFileStamp();
            if (nextDate != null) {
                nextDate = nextDate.substring(0, 10);
                if (nextDate.equals("2000-01-01")) {
                    nextDate = getString(R.string.tab_unknown);
                }
            } else {
                nextDate = "";
            }

            // 次と日付比較
            if (!afterDate.equals(nextDate)) {
                // 違う
                if (files.size() > 0) {
                    SectionListData section = new SectionListData(true, afterDate, files);
                    sectionListData.add(section);
                }

                // Started afresh even when nothing was added, so files from one day never carry
                // over into the next.
                files = new ArrayList<>();
            }
        }
    }

    /**
     * 日付順にソートする
     * @param fileList
     */
    private void sortNewOrderOfDate(List<FileListData> fileList) {
        // Sorts newest first. A null stamp is treated as "". A stamp that fails to parse counts as
        // older than every date, so logs without a date come last, among themselves in any order.
        Collections.sort(fileList, new Comparator<FileListData>() {
            @Override
            public int compare(FileListData o1, FileListData o2) {
                // Each call parses both stamps with the R.string.format_date pattern in the
                // English locale.
                String dateStr1 = o1.getTimeZoneOffsetFileStamp();
                String dateStr2 = o2.getTimeZoneOffsetFileStamp();

                // A null stamp becomes "", which fails to parse and then sorts like any other
                // unparsable stamp.
                if (dateStr1 == null) {
                    dateStr1 = "";
                }
                if (dateStr2 == null) {
                    dateStr2 = "";
                }

                SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.format_date), Locale.ENGLISH);
                Date date1 = null;
                Date date2 = null;
                try {
                    date1 = sdf.parse(dateStr1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                try {
                    date2 = sdf.parse(dateStr2);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                int result = 0;

                // A later time sorts first, e.g. a stamp on the 2nd comes before one on the 1st;
                // equal times give 0.
                if (date1 != null && date2 != null) {
                    if (date1.getTime() > date2.getTime()) {
                        result = -1;
                    } else if (date1.getTime() < date2.getTime()) {
                        result = 1;
                    } else {
                        result = date1.compareTo(date2);
                    }
                } else if (date1 != null) {
                    result = -1;
                } else if (date2 != null) {
                    result = 1;
                }

                return result;
            }
        });
    }

    /**
     * 各ボタン押下時処理設定
     */

    private AdapterView.OnItemClickListener fileListener() {
        // getPositionForView on the outer list picks the section, and position indexes that
        // section's content list.
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int sectionPos = mSectionListView.getPositionForView(view);
                SectionListData sectionListData = mSectionListAdapter.getSectionList().get(sectionPos);
                List<FileListData> sectionContentList = sectionListData.getSectionContentList();

                // ファイル一覧押下処理
                if (sectionContentList.get(position).isFolder()) {
                	// フォルダ選択時
                    TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.LIST, TreasureEvent.Event.SELECT_DIRECTORY);

                    // 選択したフォルダに変更
                    updateFolder(sectionContentList.get(position).getPath());

                    createListData();
                } else {
                	// ファイル選択時
                    TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.LIST, TreasureEvent.Event.SELECT_FILE);

                    // selectPos is set here as well as on long press.
                    selectPos = position;

                    FileListData fileData = sectionContentList.get(position);

                    fullPath = fileData.getPath();

	                // Keeps the tapped path, because recovery may replace fullPath with a new file
	                // name.
	                String baseFileName = fullPath;
                    // A stamp whose day is 2000-01-01 selects time-stamp recovery; any other
                    // street log goes through damage recovery.
                    boolean isTimeStampRecovery = CheckTimeStampRecovery(fileData);

                    boolean isStreet = "CSRT".equals(fileData.getIconType());
                	if (isStreet) {
                		// The recovery call fills newFileName with the recovered file's path and
                		// returns a result code.
                		int recoveryResult = 0;
                		StringBuilder newFileName = new StringBuilder();
                		// トレースログ
                        if (isTimeStampRecovery) {
                            recoveryResult = mSensorsRecordIF.TimeStampRecoveryLogFile(fullPath, newFileName);
                        }
                        else {
                            recoveryResult = mSensorsRecordIF.DamageRecoveryLogFile(fullPath, newFileName);
                        }
                        // A negative result keeps the original fullPath and only shows a toast.
                        if (recoveryResult < 0) {
                            Toast.makeText(mApplicationContext, "recovery failed.", Toast.LENGTH_SHORT).show();
                        }
                		else {
                    		// Either recovery bit switches fullPath to the recovered file. Damage
                    		// recovery is tested first when both are set.
                    		if ((recoveryResult & SensorsRecordIF.RET_DAMAGE_RECOVERY) == SensorsRecordIF.RET_DAMAGE_RECOVERY) {
                                fullPath = newFileName.toString();
                                Toast.makeText(mApplicationContext, "recovery damaged file.", Toast.LENGTH_SHORT).show();
                    		} else if ((recoveryResult & SensorsRecordIF.RET_TIME_STAMP_RECOVERY) == SensorsRecordIF.RET_TIME_STAMP_RECOVERY) {
                                fullPath = newFileName.toString();
                                Toast.makeText(mApplicationContext, "recovery damaged file.", Toast.LENGTH_SHORT).show();
                            }
                		}
                		// Any nonzero result, negative ones included, makes playback mode 1.
                		int trackLogPlayback = (recoveryResult != 0) ? 1 : 0;

                        // The shared record is reset to the maximum size and then loaded with the
                        // chosen file, its lap times and its first sensor line, and lap 0 is
                        // selected.
                        mSensorsRecordIF.init(SensorsRecordIF.RECORD_SIZE_MAX);
                        mSensorsRecordIF.setFileName(fullPath, 0);
                        mSensorsRecordIF.loadLapTimeRecordData(0, trackLogPlayback == 1);
                        mSensorsRecordIF.loadSensorsRecordLine(0);

                        int[] laps = { 0 };
                        mSensorsRecordIF.setSelectedLaps(laps, 0);

                        Intent intentLog = new Intent(DataListViewActivity.this, MainActivity.class);
						// REORDER_TO_FRONT brings a running MainActivity forward instead of
						// starting another one.
						intentLog.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intentLog.putExtra("path", fullPath);
                        intentLog.putExtra("filename", fileData.getFileName());
                        intentLog.putExtra("filesize", fileData.getFileVolume());
                        intentLog.putExtra("filetimestamp", fileData.getTimeZoneOffsetFileStamp());
	                    intentLog.putExtra("filetype", 1);
                        intentLog.putExtra("selected_lap", 0);
	                    // The recovery result and original path are sent along with the possibly
	                    // replaced path.
	                    intentLog.putExtra("recoveryresult", recoveryResult);
	                    intentLog.putExtra("basefilename", baseFileName);
                        startActivity(intentLog);
                	} else {
                		// 比較ログ
                        Intent intentCompare = new Intent(getApplication(), CompareActivity.class);
                        intentCompare.putExtra("select_file", fullPath);
                        intentCompare.putExtra("filename", fileData.getFileName());
                        intentCompare.putExtra("filesize", fileData.getFileVolume());
                        intentCompare.putExtra("filetimestamp", fileData.getTimeZoneOffsetFileStamp());
                        intentCompare.putExtra("basefilename", baseFileName);
                        intentCompare.putExtra("filetype", isStreet ? 1 : 0);
                        startActivity(intentCompare);
                	}
                }
            }
        };
    }

    /**
     * True only when the stamp exists and its first 10 characters are "2000-01-01"; a null stamp
     * gives false.
     */
    protected boolean CheckTimeStampRecovery(FileListData fileData) {
        if (fileData.getTimeZoneOffsetFileStamp() != null && fileData.getTimeZoneOffsetFileStamp().substring(0, 10).equals("2000-01-01")) {
            return true;
        }
        else {
            return false;
        }
    }

    private AdapterView.OnItemLongClickListener fileLongListener() {
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Records which section the pressed row belongs to, for the delete that may
                // follow.
                mSelectSectionPos = mSectionListView.getPositionForView(view);
                // The adapter of the pressed inner list gives the entry at position.
                FileListAdapter adapter = (FileListAdapter) parent.getAdapter();
                FileListData fileData = adapter.getItem(position);

                // A long press on a folder shows nothing but still returns true, so no tap follows
                // it.
                if (!fileData.isFolder()) {
                	// ファイル選択判定
                    selectPos = position;

                    fullPath = fileData.getPath();

                    boolean timeStampRecovery = CheckTimeStampRecovery(fileData);
                    // The damage warning is only a toast; the file menu still opens.
                    if (timeStampRecovery || mSensorsRecordIF.JudgeDamageLogFile(fullPath)) {
                        Toast.makeText(mApplicationContext, "damaged file.", Toast.LENGTH_SHORT).show();
                    }

                    // The ID is stored first because onPositiveClick decides what to do by
                    // getShowDialogId().
                    setShowDialogId(DIALOG_FILE_MENU);
                    showDialogFragment(getShowDialogId());
                }
                return true;
            }
        };
    }

    /**
     * 各種ダイアログ表示
     */
    protected void showDialogFragment(int id) {
    	// Builds a dialog for the given ID and shows it; any unknown ID shows nothing.
    	AlertDialogFragment fragment = null;

    	// ファイルメニュー
    	if (id == DIALOG_FILE_MENU) {
            // onPositiveClick tells the four choices apart by comparing the chosen text with these
            // same resource strings, so the labels must be unique.
            fragment = AlertDialogFragment.newDialogListNoRadioButton("", new CharSequence[]{getResources().getString(R.string.menu_edit_file_property), getResources().getString(R.string.menu_share), getResources().getString(R.string.menu_drive_share), getResources().getString(R.string.lbl_file_delete)}, getString(R.string.btn_cancel));
            fragment.setDialogListener(this);
        }
        // ファイル削除ボタン
        else if (id == DIALOG_ID_DELETE) {
            // The yes button comes back to onPositiveClick while the stored ID is
            // DIALOG_ID_DELETE.
            fragment = AlertDialogFragment.newDialog(getResources().getString(R.string.lbl_delete_confirm), getResources().getString(R.string.msg_delete_this_file), getString(R.string.btn_yes),
                    getString(R.string.btn_no));
            fragment.setDialogListener(this);
        }
     
        // フォルダ作成
        else if (getShowDialogId() == DIALOG_ID_ADD_FOLDER) {
            fragment = AlertDialogFragment.newDialogText(
            		getString(R.string.menu_folder), "", getString(R.string.btn_ok), getString(R.string.btn_cancel));
            fragment.setDialogListener(this);
        }
        else if (id == DIALOG_ID_IMPORT_INFO) {
            // OK continues to selectImportFiles on API 30 and up.
            fragment = AlertDialogFragment.newDialog(getResources().getString(R.string.msg_import_info_title), getResources().getString(R.string.msg_import_info), getString(R.string.btn_ok),
                    getString(R.string.btn_cancel));
            fragment.setDialogListener(this);
        }

        // ダイアログ表示
        if (fragment != null) {
        	// commitAllowingStateLoss lets the dialog be added after the activity's state was
        	// saved without the commit throwing.
        	FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
        	ft.add(fragment, null);
        	ft.commitAllowingStateLoss();
        }
    }

    /**
     * 各種ダイアログ処理落ち時処理
     */
	@Override
    public void onPositiveClick(int id, String string) {
        // The branch is chosen by the stored dialog ID, not by the id argument.
        super.onPositiveClick(id, string);

        // ログ読込ファイルのメニューダイアログ
        if (getShowDialogId() == DIALOG_FILE_MENU && string != null) {
            // Opens the property editor for the long-pressed file.
            if (string.equals(getResources().getString(R.string.menu_edit_file_property))) {
                TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.LIST, TreasureEvent.Event.FMENU_EDIT_PROPERTY);

                Intent intentAddData = new Intent(getApplication(), EditDataPropertyActivity.class);
                intentAddData.putExtra(EditDataPropertyActivity.PARA_FULL_PATH, fullPath);
                startActivity(intentAddData);
            } else if (string.equals(getResources().getString(R.string.lbl_file_delete))) {
                // Deleting asks for confirmation first; the answer returns here under
                // DIALOG_ID_DELETE.
                setShowDialogId(DIALOG_ID_DELETE);
                showDialogFragment(getShowDialogId());
            } else if (string.equals(getResources().getString(R.string.menu_share))) {
                TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.LIST, TreasureEvent.Event.FMENU_SHARE);

                // Hands the file to CipherFileIo for sending.
                mCipherFileIo.sendFile(fullPath);
            } else if (string.equals(getResources().getString(R.string.menu_drive_share))) {
                // Starts a Drive share, which may first ask for an account or for authorization.
                setupDriveService();
            }
            return;
        }
        // ファイル削除
        else if (getShowDialogId() == DIALOG_ID_DELETE) {
                    // List<SectionListData>
                    List<SectionListData> sectionList = mSectionListAdapter.getSectionList();

                    // Finds the entry through the section and row recorded on the long press.
                    SectionListData sectionListData = sectionList.get(mSelectSectionPos);

                    List<FileListData> mDataList = sectionListData.getSectionContentList();
                    String filePath = mDataList.get(selectPos).getPath();

                    /* ファイル削除 */
                    SdFileIo sdio = new SdFileIo();
                    // After a successful delete, the section is dropped if this was its only
                    // entry; otherwise just the entry is removed.
                    if (sdio.deleteFile(filePath)) {
                        if (mDataList.size() == 1) {
                            mSectionListAdapter.removeSection(mSelectSectionPos);
                        } else {
                            mDataList.remove(selectPos);
                        }

                        // Records that the list changed.
                        UpdateManager.getInstance().setListViewLastUpdDate(new Date());

                        // The path is also removed from favorites, file history and selected-lap
                        // records so that no stale rows stay in those tables.
                        MasterDBAdapter helper = mMasterDBAdapter;
                        if (helper != null)
                            helper.removeFavorite(filePath);

                        HistoryDBAdapter historyHelper = mHistoryDBAdapter;
                        if (historyHelper != null)
                            historyHelper.deleteFileHistory(filePath);

                        SelectedLapDBAdapter selectedLapHelper = mSelectedLapDBAdapter;
                        if (selectedLapHelper != null)
                            selectedLapHelper.deleteLapHistory(filePath);
                    }

                    // 一覧更新
                    List<SectionListData> sectionListData1 = mSectionListAdapter.getSectionList();
                    mSectionListAdapter.clear();
                    mSectionListAdapter.setSectionList(sectionListData1);

                    TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.LIST, TreasureEvent.Event.FMENU_DELETE);
        }
        // フォルダ作成
        else if (getShowDialogId() == DIALOG_ID_ADD_FOLDER) {
            // An empty or missing name creates nothing and leaves the screen open.
            if (string == null || "".equals(string)) {
                return;
            }

            // The new folder goes under the current one, e.g. "/r" and "new" give "/r/new". Its
            // path is returned to the caller, and the screen closes.
            String folderPath = folder + "/" + string;

            SdFileIo sdio = new SdFileIo();
            sdio.createFolder(folderPath);

            /* リスト画面作成 */
            Intent intent = new Intent();
            intent.putExtra("folder", folderPath);
            setResult(RESULT_OK, intent);
            finish();
        }
        else if (getShowDialogId() == DIALOG_ID_IMPORT_INFO) {
            // After the info dialog is confirmed, the document picker opens on API 30 and up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                selectImportFiles();
            }
        }
    }

    /**
     * オプションメニュー
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // フォルダ上移動ボタン
        MenuItem mUpMoveItem = menu.add(0, MENU_FOLDER_UP, 3, getString(R.string.menu_up_folder));
        mUpMoveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mUpMoveItem.setIcon(R.drawable.menu_folderup);

        if (!Utility.storagePermissionIsGranted(this) || !Utility.locationPermissionIsGranted(this)) {
            mUpMoveItem.setEnabled(false);
            // mutate() gives this item its own drawable, so lowering its alpha does not fade other
            // users of the same icon.
            mUpMoveItem.getIcon().mutate().setAlpha(BUTTON_ICON_ALPHA_FALSE);
        }
        
        // Picker mode adds create-folder and done, and leaves out import, download and settings.
        if (isFolderOnly) {
            // フォルダ作成ボタン
            MenuItem mAddFolderItem = menu.add(0, MENU_ADD_FOLDER, 0, getString(R.string.menu_folder));
            mAddFolderItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mAddFolderItem.setIcon(R.drawable.menu_addfolder);
            
            // フォルダ選択ボタン
            MenuItem mDoneItem = menu.add(0, MENU_DONE, 0, getString(R.string.menu_done));
            mDoneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mDoneItem.setIcon(R.drawable.menu_done);
            
            if (!Utility.storagePermissionIsGranted(this) || !Utility.locationPermissionIsGranted(this)) {
                mAddFolderItem.setEnabled(false);
                mAddFolderItem.getIcon().mutate().setAlpha(BUTTON_ICON_ALPHA_FALSE);
                mDoneItem.setEnabled(false);
                mDoneItem.getIcon().mutate().setAlpha(BUTTON_ICON_ALPHA_FALSE);
            }
        } else {

            // インポートはAndroid 11以降のみ表示します
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                MenuItem mImportShareFileItem = menu.add(1, MENU_IMPORT_SHARE_FILE, 4, getResources().getString(R.string.menu_import_share_file));
                mImportShareFileItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mImportShareFileItem.setIcon(R.drawable.import_share_file);

                if (!Utility.storagePermissionIsGranted(this) || !Utility.locationPermissionIsGranted(this)) {
                    mImportShareFileItem.setEnabled(false);
                    mImportShareFileItem.getIcon().mutate().setAlpha(BUTTON_ICON_ALPHA_FALSE);
                }
            }

            MenuItem mDownloadItem = menu.add(1, MENU_ID_DOWNLOAD, 5, getResources().getString(R.string.menu_download));
            mDownloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mDownloadItem.setIcon(R.drawable.menu_download);

            // 設定ボタン
            MenuItem mSettingItem = menu.add(3, MENU_ID_OPTION, 6, getResources().getString(R.string.menu_option_settings));
            mSettingItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mSettingItem.setIcon(R.drawable.menu_option_setting);

            if (!Utility.storagePermissionIsGranted(this) || !Utility.locationPermissionIsGranted(this)) {
                mDownloadItem.setEnabled(false);
                mDownloadItem.getIcon().mutate().setAlpha(BUTTON_ICON_ALPHA_FALSE);
            }
        }
        return true;
    }

    /**
     * オプションメニュー
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int mode;

        mode = item.getItemId();
        
        // At the root backFolder is "", so the up button does nothing. Below it, the list moves to
        // the parent and is rebuilt.
        if (mode == MENU_FOLDER_UP) {
            if (!"".equals(backFolder)) {
                int index = backFolder.lastIndexOf("/");
                updateFolder(backFolder.substring(0, index));
                createListData();
                TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.LIST, TreasureEvent.Event.MENU_MOVE_TOP);
            }
        } 
        else if (mode == MENU_ADD_FOLDER) {
            // フォルダ作成
            setShowDialogId(DIALOG_ID_ADD_FOLDER);
            showDialogFragment(getShowDialogId());
        }
        else if (mode == MENU_DONE) {
            // フォルダ選択ボタンの場合、選択したフォルダを返却
            Intent intent = new Intent();
            intent.putExtra("folder", folder);
            setResult(RESULT_OK, intent);
            finish();
        } 
        else if (mode == android.R.id.home) {
            // The toolbar home button opens the settings app instead of going back.
            callYrcSettingApp();
        }
        else if (mode == MENU_IMPORT_SHARE_FILE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startImportShareFiles();
            }
        } else {
            // Other IDs go to the base class; this method returns true either way.
            super.onOptionsItemSelected(item);
        }

        
        return true;
    }

    /**
     * Dialog制御用
     */
    @Override
    public void changeConnectionDialog(Context context, int type, String titleStr) {

        super.changeConnectionDialog(context, type, titleStr);
    }

    /**
     * Builds a Drive client with the Android HTTP transport and Gson. mCredential signs each
     * request, and MainActivity's package name is the application name.
     */
    private Drive getDriveService() {
        Drive.Builder builder = new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                null
        );
        Drive drive = builder.setHttpRequestInitializer(mCredential)
                .setApplicationName(MainActivity.class.getPackage().getName())
                .build();
        return drive;
    }

    /**
     * On the first call it creates an OAuth2 credential with the Drive scope and picks the first
     * device account of type "com.google". If none exists, it opens the account picker, and
     * onActivityResult finishes the share.
     */
    private void setupDriveService() {
        if (mCredential == null ) {
            mCredential = GoogleAccountCredential.usingOAuth2(this,
                    Arrays.asList("https://www.googleapis.com/auth/drive")
            );

            if (mDriveService == null) {
                AccountManager accountManager = AccountManager.get(this);
                Account[] accounts = accountManager.getAccounts();
                String accountName = null;
                // Accounts of other types are skipped; the first Google account found is used.
                if (accounts.length > 0) {
                    for (Account account : accounts) {
                        if (account.type.equals("com.google")) {
                            accountName = account.name;
                            break;
                        }
                    }
                }

                if (accountName == null) {
                    Intent intent = mCredential.newChooseAccountIntent();
                    startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
                    return;
                }

                mCredential.setSelectedAccountName(accountName);
                mDriveService = getDriveService();
            }
        }

        // Once mCredential exists, later calls only share when a Drive client was built earlier.
        if (mDriveService != null) {
            mCipherFileIo.shareGoogleDrive(fullPath, mDriveService);
        }
    }

    /**
     * Reads the target package and class from resources and checks for a launch intent to see
     * whether the settings app is installed. If it is, the app is started; if not, the user can
     * open its store page.
     */
    private void callYrcSettingApp() {
        final String yrcSettingPackageName = getString(R.string.yrcsetting_package_name);
        final String yrcSettingClassName = getString(R.string.yrcsetting_class_name);

        boolean installed = false;
        try {
            // インストール確認
            PackageManager pm = getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(yrcSettingPackageName);
            // 存在 true／無し false
            installed = intent != null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (installed) {
            // 存在
            try {
                treasureEventYrcInstall(true);

                Intent yrcIntent = new Intent(Intent.ACTION_MAIN);
                yrcIntent.setClassName(yrcSettingPackageName, yrcSettingClassName);
                // NEW_TASK starts the other app in its own task.
                yrcIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                yrcIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(yrcIntent);
            } catch (ActivityNotFoundException e) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setTitle(R.string.msg_yrcsettingtool_warning_title)
                        .setMessage(R.string.msg_yrcsettingtool_warning)
                        .setPositiveButton(R.string.btn_ok, null)
                        .show();
            }
        } else {
            // 未インストール
            AlertDialogFragment fragment = AlertDialogFragment.newDialog(
                    getString(R.string.datalist_yrcsetting_notinstalled_confirmdialog_title),
                    getString(R.string.datalist_yrcsetting_notinstalled_confirmdialog_message),
                    getString(R.string.btn_yes),
                    getString(R.string.btn_no)
            );
            fragment.setDialogListener(new DialogListener() {
                @Override
                public void onPositiveClick(int id, String str) {
                    treasureEventYrcInstall(false);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + yrcSettingPackageName));
                    startActivity(intent);
                }

                @Override
                public void onNegativeClick() {

                }
            });
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(fragment, null);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Logs a settings-app menu event with APP_INSTALL set to "true" when the app is launched and
     * "false" when the store page is offered.
     */
    private void treasureEventYrcInstall(boolean install) {
        Map<String, Object> events = new HashMap<String, Object>();
        events.put(TreasureEvent.KEY_SCREEN, TreasureEvent.Screen.LIST);
        events.put(TreasureEvent.KEY_EVENT, TreasureEvent.Event.MENU_YRC_SETTING);
        events.put(TreasureEvent.Parameter.APP_INSTALL.getValue(), String.valueOf(install));
        TreasureEvent.addEvent(events);
    }

    /**
     * Logs which category was chosen, by its enum name.
     */
    private void treasureEventSelCategory(Category category) {
        Map<String, Object> events = new HashMap<String, Object>();
        events.put(TreasureEvent.KEY_SCREEN, TreasureEvent.Screen.LIST);
        events.put(TreasureEvent.KEY_EVENT, TreasureEvent.Event.SELECT_CATEGORY);
        events.put(TreasureEvent.Parameter.CATEGORY.getValue(), category.name());
        TreasureEvent.addEvent(events);
    }

    /**
     * Filters for createFileSection. TRACK means any log that is not "CSRT", and NOLOCATION means
     * a stamp day of 2000-01-01.
     */
    private enum Category {
        ALL, TRACK, STREET, FAVORITE, NOLOCATION
    }

    /**
     * Shows the import info dialog first; the picker opens only after it is confirmed.
     */
    private void startImportShareFiles() {
        setShowDialogId(DIALOG_ID_IMPORT_INFO);
        showDialogFragment(getShowDialogId());
    }

    /**
     * Opens the system document picker for several openable files of the resource-defined type. On
     * API 26 and up it starts at the URI from device_download_uri, and the result arrives under
     * REQUEST_IMPORT.
     */
    private void selectImportFiles() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(getString(R.string.type_all_file));
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(getString(R.string.device_download_uri)));
        }
        startActivityForResult(intent, REQUEST_IMPORT);
    }

    /**
     * Collects the chosen URIs and moves them on a worker thread, then imports and refreshes the
     * list.
     */
    private void importFiles(Intent data) {
        if (data == null) {
            return;
        }

        ArrayList<Uri> uris = new ArrayList<>();
        // A single choice arrives in getData; several arrive as ClipData items.
        if (data.getData() != null) {
            // Single file
            uris.add(data.getData());
        } else if (data.getClipData() != null) {
            ClipData clip = data.getClipData();
            // Multiple files
            for (int i = 0; i < clip.getItemCount(); ++i) {
                uris.add(clip.getItemAt(i).getUri());
            }
        }

        // Nothing was chosen, so no thread is started.
        if (uris.size() == 0) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // moveFromUris runs on the worker thread and returns how many URIs could not be
                // moved.
                int failedCount = mCipherFileIo.moveFromUris(uris);
                if (failedCount > 0) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Import continues only if at least one file moved, e.g. 1 failure of
                            // 3 continues, 3 of 3 does not. Both cases show the failure dialog
                            // first.
                            boolean continueFlg = failedCount < uris.size();
                            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newDialog(
                                    getString(R.string.msg_import_failed_title),
                                    getString(R.string.msg_import_failed),
                                    getString(R.string.btn_ok),
                                    null
                            );
                            alertDialogFragment.setDialogListener(new DialogListener() {
                                @Override
                                public void onPositiveClick(int id, String str) {
                                    // Importing and refreshing wait until the user confirms the
                                    // failure notice.
                                    if (continueFlg) {
                                        mCipherFileIo.importFiles();
                                        createListData();
                                    }
                                }

                                @Override
                                public void onNegativeClick() {

                                }
                            });
                            FragmentManager fm = getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.add(alertDialogFragment, null);
                            ft.commitAllowingStateLoss();
                        }
                    });
                } else {
                    // With no failures, files are imported on the worker thread and the list is
                    // rebuilt on the UI thread.
                    mCipherFileIo.importFiles();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createListData();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sets the current folder and enables the back callback only off the root. initFolder must be
     * set before the first call.
     */
    private void updateFolder(String folder) {
        this.folder = folder;
        onBackPressedCallback.setEnabled(!folder.equals(initFolder));
    }
}
