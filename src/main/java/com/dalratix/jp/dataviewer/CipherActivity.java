/*
 * Gates the app's start: on every start the screen checks the storage and location permissions and
 * either asks for them or shows a confirm or error dialog. Once they are granted, it runs a
 * one-off setup on a background thread; when they are refused, it moves on to the list. The setup
 * extracts a bundled sample log, rebuilds favorites for an old database, runs the CCUConfig
 * import, moves files and stored database paths out of the legacy directory and imports files,
 * each step gated by the Android version. The launching intent, which may carry the imported path
 * names, is then retargeted to DataListViewActivity and this screen finishes. Background steps
 * show their progress dialogs through mHandler and share mProgressDialog.
 */
package com.dalratix.jp.dataviewer;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.db.HistoryDBAdapter;
import com.dalratix.jp.dataviewer.db.MasterDBAdapter;
import com.dalratix.jp.dataviewer.db.SelectedLapDBAdapter;
import com.dalratix.jp.dataviewer.dialog.AlertDialogFragment;
import com.dalratix.jp.dataviewer.jni.JNISupport;
import com.dalratix.jp.dataviewer.listener.DialogListener;
import com.dalratix.jp.dataviewer.model.FileListData;
import com.dalratix.jp.dataviewer.model.SettingData;
import com.dalratix.jp.dataviewer.util.AutoLapDataManager;
import com.dalratix.jp.dataviewer.util.CipherFileIo;
import com.dalratix.jp.dataviewer.util.CreateFileList;
import com.dalratix.jp.dataviewer.util.L;
import com.dalratix.jp.dataviewer.util.SdFileIo;
import com.dalratix.jp.dataviewer.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CipherActivity extends FragmentActivity {

    private static String TAG = CipherActivity.class.getSimpleName();

    /** AlertDialog（許諾確認）のフラグメントタグ */
    private static final String FRAGMENT_TAG_DIALOG_PERMISSION_CONFIRM = "permission_confirm";
    /** AlertDialog（許諾エラー）のフラグメントタグ */
    private static final String FRAGMENT_TAG_DIALOG_PERMISSION_ERROR = "permission_error";
    /** 位置情報(GPS)・SDカードアクセスの許可要求時のリクエストコード */
    private static final int PERMISSION_REQUEST_CODE = 0;

    /**
     * Created anew on the UI thread by each setup step that shows progress, and dismissed by a
     * later post from the same step; since the posts run in order, each dismiss reaches the dialog
     * that step created.
     */
    private ProgressDialog mProgressDialog = null;          // このアクティビティ独自のメッセージ出力Dialog
    /**
     * Made in onCreate on the main thread, so the no-argument constructor binds it to the main
     * looper and runnables posted from the setup thread run on the UI thread in the order they
     * were posted.
     */
    private Handler mHandler = null;
    private boolean mProgressBreak = false;
    /**
     * Asset name of the zip whose first entry createSampleFile copies into the default directory.
     */
    private static final String SAMPLE_FILE_NAME = "Sample.zip";

    /**
     * Built in onCreate, before onStart can lead to initialize, and used only by importFiles.
     */
    private CipherFileIo mCipherFileIo = null;

    /** Set when initialize starts the setup thread, so that a later start runs no second one. */
    private boolean mInitializeStarted = false;

    public static final String PARA_PATH_NAME = "path_name";
    /**
     * Intent extra key under which importFiles stores the imported path names; screenTransition
     * forwards that same intent to DataListViewActivity.
     */
    public static final String PARA_PATH_NAMES = "path_names";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 中途半端にAlertDialogFragmentが残っていた場合削除
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Fragments restored after the activity is recreated can include a half-shown permission
        // dialog; removing every AlertDialogFragment here lets checkPermission in onStart show
        // fresh ones with their listeners set.
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof AlertDialogFragment) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }
        }

        setContentView(R.layout.cipher_activity);

        mHandler = new Handler();

        mCipherFileIo = new CipherFileIo(this, null);

        L.i("onCreate() " + this.getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including the return from the app settings screen opened by the
        // error dialog. A permission granted there leads straight into initialize, which starts
        // the setup once only.
        checkPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the code sent by requestPermissions is handled; any other request code passes
        // through the switch untouched.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:

                // 要求した結果、許可されなかったパーミッションがあるか否か
                boolean isRejected = false;

                // One denied entry is enough; for example, results {GRANTED, DENIED} set
                // isRejected and skip the initialize branch.
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        isRejected = true;
                        break;
                    }
                }

                // An empty results array, which the system delivers when the request is
                // interrupted, counts as a refusal even though the loop found nothing denied. When
                // refused but a rationale can still be shown, the list opens without any setup;
                // only when no rationale is left does the error dialog appear.
                if (grantResults.length > 0 && !isRejected) {
                    // パーミッションを全て取得できたので初期化を行う
                    initialize();

                } else if (shouldShowRequestPermissionRationale()) {
                    // 許可されなかった場合、何も処理を行わず記録一覧を表示する
                    screenTransition(CipherActivity.this.getIntent());

                } else {
                    // ユーザがパーミッション確認ダイアログにて明示的に許可しなかった場合
                    FragmentManager fm = getSupportFragmentManager();

                    // 以前のエラーダイアログが存在する場合は削除する
                    Fragment alertDialog = fm.findFragmentByTag(FRAGMENT_TAG_DIALOG_PERMISSION_ERROR);
                    // Removes an earlier error dialog so that it is not left stacked under the new
                    // one.
                    if (alertDialog != null) {
                        fm.beginTransaction().remove(alertDialog).commit();
                    }

                    // 設定メッセージ
                    String title   = getString(R.string.permission_dialog_error_title);
                    String message = getString(R.string.permission_dialog_error_message);
                    alertDialog = AlertDialogFragment.newDialog(
                            title,
                            message,
                            getString(R.string.permission_dialog_error_button_positive),
                            getString(R.string.permission_dialog_error_button_negative));
                    ((AlertDialogFragment) alertDialog).setCancelable(false);
                    ((AlertDialogFragment) alertDialog).setDialogListener(new DialogListener() {
                        @Override
                        public void onPositiveClick(int requestCode, String inputName) {
                            // 端末の設定画面を立ち上げる
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                Toast.makeText(CipherActivity.this,
                                        getString(R.string.permission_toast_prompt_setting_change_under_api33),
                                        Toast.LENGTH_SHORT).show();

                            } else {
                                Toast.makeText(CipherActivity.this,
                                        getString(R.string.permission_toast_prompt_setting_change),
                                        Toast.LENGTH_SHORT).show();
                            }

                            // Opens this app's details page in the system settings; the activity
                            // is not finished, so the user comes back to this screen.
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package",
                                    CipherActivity.this.getPackageName(), null));
                            CipherActivity.this.startActivity(intent);
                        }

                        @Override
                        public void onNegativeClick() {
                            // 何も処理を行わず記録一覧を表示する
                            screenTransition(CipherActivity.this.getIntent());
                        }
                    });

                    // エラーダイアログを表示する
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(alertDialog, FRAGMENT_TAG_DIALOG_PERMISSION_ERROR);
                    // commitAllowingStateLoss does not throw when the activity's state is already
                    // saved, which a plain commit would do after onSaveInstanceState.
                    transaction.commitAllowingStateLoss();
                }
                break;
        }
    }

    /**
     * 位置情報機能(GPS)および外部ストレージへのアクセスの許諾が行われているかを確認する
     */
    private void checkPermission() {
        // Setup needs both checks to pass; if either fails, the rationale check chooses between
        // the confirm dialog and a direct request.
        boolean isGranted = Utility.storagePermissionIsGranted(this) && Utility.locationPermissionIsGranted(this);

        if (isGranted) {
            // 許可済みのため、初期化処理を続行する
            initialize();

        } else if (shouldShowRequestPermissionRationale()) {
            // ユーザがパーミッション確認ダイアログにて明示的に拒否したことが判定された
            FragmentManager fm = getSupportFragmentManager();

            // 以前の確認ダイアログが存在する場合は削除する
            Fragment alertDialog = fm.findFragmentByTag(FRAGMENT_TAG_DIALOG_PERMISSION_CONFIRM);
            if (alertDialog != null) {
                fm.beginTransaction().remove(alertDialog).commit();
            }

            // 注意メッセージ
            String message;
            // The confirm text differs below API 33, where storage access is also asked for.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                message = getResources().getString(R.string.permission_dialog_confirm_message_under_api33);
            } else {
                message = getResources().getString(R.string.permission_dialog_confirm_message);
            }

            // The confirm dialog gets no negative button text; its positive click leads to
            // requestPermissions, whose result comes back in onRequestPermissionsResult.
            alertDialog = AlertDialogFragment.newDialog(
                    getResources().getString(R.string.permission_dialog_confirm_title),
                    message,
                    getResources().getString(R.string.permission_dialog_confirm_button_positive),
                    null);
            ((AlertDialogFragment) alertDialog).setCancelable(false);
            ((AlertDialogFragment) alertDialog).setDialogListener(new DialogListener() {
                @Override
                public void onPositiveClick(int requestCode, String inputName) {
                    // パーミッションを要求する
                    requestPermissions();
                }

                @Override
                public void onNegativeClick() {}
            });

            // 確認ダイアログを表示する
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(alertDialog, FRAGMENT_TAG_DIALOG_PERMISSION_CONFIRM);
            transaction.commitAllowingStateLoss();

        } else {
            // 許諾を取り直すことが可能のため、パーミッションを要求する
            requestPermissions();
        }
    }

    /**
     * パーミッションを要求する
     */
    private void requestPermissions() {
        // Lists only permissions not yet granted, so a repeat request asks just for what is
        // missing; for example, on API 34 with coarse location granted and fine location not, the
        // array holds only ACCESS_FINE_LOCATION.
        List<String> permissionList = new ArrayList<>();

        // API33未満の場合は外部ストレージへのアクセスの許可を取ることを要求する
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                       != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // 位置情報へのアクセス(fine)の許可を取ることを要求する
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // 位置情報へのアクセス(coarse)の許可を取ることを要求する
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // 配列に変換する
        String[] permissions = permissionList.toArray(new String[0]);
        // 許諾要求を実施する
        ActivityCompat.requestPermissions(CipherActivity.this, permissions, PERMISSION_REQUEST_CODE);
    }

    /**
     * 初期化処理
     */
    private void initialize() {
        // The steps do file and database work, so they run off the UI thread and post their
        // dialogs through mHandler. Favorites are updated before dataMigration because they are
        // read and added under the old paths, which the DB migration then rewrites.
        // screenTransition is always last. A return to this screen while the setup runs starts
        // no second setup beside it; for the same reason the manifest keeps this screen, and so
        // its setup, when the device turns.
        if (mInitializeStarted) {
            return;
        }
        // Set on the UI thread before the thread starts, so a second call from onStart or from the
        // permission result returns at the check above.
        mInitializeStarted = true;
        // The thread is not stored anywhere; its run returns after screenTransition, which
        // finishes the activity.
        Thread setupThread = new Thread(new Runnable() {
            public void run() {
                // The activity's own launching intent; importFiles adds the imported paths to this
                // object, and screenTransition retargets and forwards it.
                Intent intent = CipherActivity.this.getIntent();

                // サンプルファイルを作成する
                createSampleFile();

                // createSampleFile always runs first. Worked cases: API 28 runs favorites, the
                // CCUConfig import and importFiles, but no migration. API 29 with legacy storage
                // runs favorites, the CCUConfig import, migration and importFiles. API 30 and
                // later run favorites only with legacy storage, plus dataMigration, which returns
                // at once without it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy()) {
                    // データベースのお気に入り情報を更新する
                    updateFavoritesData();
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // CCUConfig取り込み
                    importFilesFromCCUConfig();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // 従来のディレクトリからファイルデータをマイグレーションする
                    dataMigration();
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // ファイル取り込み
                    importFiles(intent);
                }

                // Runs on the setup thread after every step for this version has returned, so the
                // list opens only once the setup work is done.
                screenTransition(intent);
            }
        });
        setupThread.start();
    }

    private void importFiles(Intent intent) {
        // The returned array is stored as it is, null included, under PARA_PATH_NAMES.
        String[] pathNames = mCipherFileIo.importFiles();
        if (intent != null) {
            intent.putExtra(PARA_PATH_NAMES, pathNames);
        }
    }

    // 画面遷移
    private void screenTransition(Intent intent) {
        // 次画面へ
        intent.setClass(getApplication(), DataListViewActivity.class);
        // Only the target class of the caller's intent changes, so its action, data and extras go
        // along to DataListViewActivity; the intent must not be null.
        startActivity(intent);
        // Finishing removes this screen from the back stack, so going back from the list does not
        // return here.
        finish();
    }

    /**
     * この関数は、UIスレッドから呼び出してはならない
     */
    private void importFilesFromCCUConfig() {
        AppApplication application = (AppApplication)getApplication();

        SettingData settingData = application.getSettingData();
        // Skips the whole import, dialog included, once SettingData reports it done.
        if (settingData.isCCUConfigImported()) return;

        // The spinner is shown on the UI thread while the import below runs here on the setup
        // thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = new ProgressDialog(CipherActivity.this);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        mProgressBreak = true;
                    }
                });
                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.menu_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }
                );
                mProgressDialog.setTitle(getString(R.string.msg_importing_title));
                mProgressDialog.setMessage(getString(R.string.msg_importing));
                mProgressDialog.show();
                // The cancel button exists only after show(), so it is fetched then and hidden;
                // together with setCancelable(false), this leaves the user no way to close the
                // dialog.
                Button cancelButton = mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelButton.setEnabled(false);
                cancelButton.setVisibility(Button.GONE);
            }
        });

        // 取り込み処理
        if (AutoLapDataManager.importFilesFromCCUConfig()) {

            // 一度取り込んでいたら二度と取り込まない
            SharedPreferences preference = this.getSharedPreferences(
                    "settings", Context.MODE_PRIVATE);
            // The flag is written to the settings preferences under the key read from
            // lbl_autolap_setting, and also into the in-memory SettingData, so the rest of this
            // process sees it without rereading the preferences; commit() writes synchronously on
            // this background thread.
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean(this.getString(R.string.lbl_autolap_setting), true);
            editor.commit();
            settingData.setCCUConfigImported(true);
            application.setSettingData(settingData);
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted after the show runnable on the same handler, so it dismisses the dialog
                // created above.
                mProgressDialog.dismiss();
            }
        });
    }

    /**
     * この関数は、UIスレッドから呼び出してはならない
     */
    private void updateFavoritesData() {

        // Rebuilds favorites only for an existing masterdata.db last used at version 1; any other
        // case just records the current version. Both paths end in UpdateLastUsedDBVersion.
        if (!getDatabasePath("masterdata.db").exists() ||
                MasterDBAdapter.GetLastUsedDBVersion(this) != 1) {
            // データベースバージョンを格納する
            MasterDBAdapter.UpdateLastUsedDBVersion(this);
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = new ProgressDialog(CipherActivity.this);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        mProgressBreak = true;
                    }
                });
                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.menu_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }
                );
                mProgressDialog.setTitle(getString(R.string.cipher_update_favorite_data_dialog_title));
                mProgressDialog.setMessage(getString(R.string.cipher_update_favorite_data_dialog_message));
                mProgressDialog.show();
                Button cancelButton = mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelButton.setEnabled(false);
                cancelButton.setVisibility(Button.GONE);
            }
        });

        MasterDBAdapter masterDBAdapter = MasterDBAdapter.getInstance(this);

        // Each favorite file is parsed on its own: CreateFileList.getFile gets a one-element
        // array, and only its first result is used; a file giving no result is skipped.
        List<MasterDBAdapter.FileInfo> fileInfoList = masterDBAdapter.getFavoriteFiles();
        if (fileInfoList != null) {
            for (MasterDBAdapter.FileInfo fileInfo : fileInfoList) {

                ArrayList<FileListData> logList = new ArrayList<>();
                List<File> fileList = new ArrayList<>();
                fileList.add(new File(fileInfo.filePath));
                List<FileListData> resultList = CreateFileList.getFile(CipherActivity.this, logList,
                        fileList.toArray(new File[fileList.size()]));
                if (resultList != null && resultList.size() > 0) {

                    FileListData fileListData = resultList.get(0);

                    String path = fileInfo.filePath;

                    // A stamp whose first ten characters read 2000-01-01 selects timestamp
                    // recovery; a null or any other stamp selects damage recovery.
                    boolean useTimeStamp = (fileListData.getTimeZoneOffsetFileStamp() != null &&
                            fileListData.getTimeZoneOffsetFileStamp().substring(0, 10).equals("2000-01-01"));

                    int ret;
                    StringBuilder tempPath = new StringBuilder();
                    if (useTimeStamp) {
                        ret = SensorsRecordIF.TimeStampRecoveryLogFile(path, tempPath);
                    } else {
                        ret = SensorsRecordIF.DamageRecoveryLogFile(path, tempPath);
                    }

                    // 復旧ファイルが作成された場合はそのパスを使う
                    if (ret >= 0) {
                        if ((ret & SensorsRecordIF.RET_DAMAGE_RECOVERY) == SensorsRecordIF.RET_DAMAGE_RECOVERY) {
                            path =  tempPath.toString();
                        } else if ((ret & SensorsRecordIF.RET_TIME_STAMP_RECOVERY) == SensorsRecordIF.RET_TIME_STAMP_RECOVERY) {
                            path = tempPath.toString();
                        }
                    }

                    // Any nonzero ret, negative ones included, is passed on as a recovery file
                    // being present.
                    boolean existRecoveryFile = (ret != 0);
                    // The lap count comes from loading the chosen path, whether recovered or
                    // original.
                    LoggerFile logFile = new LoggerFile();
                    logFile.setFileName(path);
                    SensorsRecordIF.loadLapTimeRecordData(logFile, existRecoveryFile);
                    int totalLap = logFile.getTotalLap();

                    // 全ラップ分お気に入り登録する
                    for (int lapIndex = 0; lapIndex < totalLap; lapIndex++) {
                        masterDBAdapter.addFavorite(fileInfo.filePath, lapIndex, fileInfo.timestampText);
                    }

                    // The recovered copy is needed only for reading laps, so it is deleted
                    // whenever path differs from the original; failures are printed and ignored.
                    if (!path.equals(fileInfo.filePath)) {
                        try {
                            File file = new File(path);
                            if (file.exists()) {
                                file.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Reached only after the show was posted, since the early return above posts nothing.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
            }
        });

        // データベースバージョンを格納する
        MasterDBAdapter.UpdateLastUsedDBVersion(this);
    }

    /**
     * サンプルファイルを作成する
     * フラグを立て一回のみの作成とする
     */
    private void createSampleFile() {

        AppApplication application = (AppApplication)getApplication();

        SettingData settingData = application.getSettingData();
        // The SettingData flag limits extraction to one run; it is set only after a complete pass
        // below.
        if (settingData.isSampleFileCreated()) return;

        try {
            final Resources resources = getResources();
            final AssetManager assetManager = resources.getAssets();

            InputStream is = assetManager.open(SAMPLE_FILE_NAME, AssetManager.ACCESS_STREAMING);
            ZipInputStream zis = new ZipInputStream(is);

            // Zipデータを展開
            {
                // Only the first entry of the zip is extracted; an empty zip extracts nothing yet
                // still sets the flag.
                ZipEntry ze = zis.getNextEntry();
                if (ze != null) {
                    // The entry name, prefixed with a separator, is written into the default
                    // directory and overwrites any file of that name.
                    final int buffSize = 1024;

                    // 展開先のディレクトリを取得する
                    String saveDir = JNISupport.getDefaultDirectoryPath();

                    // 展開するファイル名を取得する
                    String saveFileName = String.format("%s%s", File.separator, ze.getName());

                    // ファイルを展開する
                    FileOutputStream fos = new FileOutputStream(saveDir + saveFileName, false);
                    byte[] buff = new byte[buffSize];
                    // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the
                    // entry.
                    for (int size; (size = zis.read(buff, 0, buffSize)) > -1; ) {
                        fos.write(buff, 0, size);
                    }
                    fos.close();

                    zis.closeEntry();
                }
            }
            zis.close();

            // 一度作成していたら二度と作成しない
            SharedPreferences preference = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // Any exception above skips the flag, so a failed extraction is tried again on the
            // next start; the key is AppApplication.IS_SAMPLE_FILE_CREATED in the settings
            // preferences.
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean(AppApplication.IS_SAMPLE_FILE_CREATED, true);
            editor.commit();
            settingData.setSampleFileCreated(true);
            application.setSettingData(settingData);

        } catch (Exception e) {
            // Exceptions are only printed; the setup carries on with its next step.
            e.printStackTrace();
        }
    }

    private void dataMigration() {
        // 従来の外部ストレージにアクセスできない場合は何もしない
        if (!Environment.isExternalStorageLegacy()) {
            return;
        }

        // Needs legacy storage in effect and an existing legacy directory; otherwise nothing is
        // shown or changed.
        String migrationFrom = JNISupport.getDefaultDirectoryPathLegacy();

        File checkFile = new File(migrationFrom);
        if (!checkFile.exists()) {
            return;
        }

        // This dialog has no cancel button at all and is not cancelable.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = new ProgressDialog(CipherActivity.this);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setTitle(getString(R.string.cipher_migrate_data_dialog_title));
                mProgressDialog.setMessage(getString(R.string.cipher_migrate_data_dialog_message));
                mProgressDialog.show();
            }
        });

        // ファイルデータのマイグレーション
        fileOrDirMigration(migrationFrom, checkFile);

        // データベースのマイグレーション
        dbMigration(migrationFrom);

        // Files are moved before the database paths are rewritten, and the dialog closes after
        // both.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
            }
        });
    }

    private void fileOrDirMigration(String migrationFrom, File checkFile) {

        SdFileIo sdFileIo = new SdFileIo();

        // マイグレーション元の全ファイルの一覧を取得する
        File[] sdFileList = sdFileIo.listFiles(migrationFrom, (String[]) null,
                SdFileIo.TYPE_FILE_OR_DIR, true);

        // Each entry is mapped to the new root by cutting the migrationFrom prefix off its
        // absolute path; for example, migrationFrom /x/old and entry /x/old/run/a.log give the
        // default directory plus /run/a.log.
        ArrayList<File> sdFiles = new ArrayList<>(Arrays.asList(sdFileList));

        // ディレクトリを作成する
        for (File file : sdFiles) {
            // Directories are all created first, so each file move in the next loop finds its
            // parent folder present.
            String path = file.getAbsolutePath();
            String removePath = path.substring(migrationFrom.length());
            String dirPath = JNISupport.getDefaultDirectoryPath() + removePath;
            File dirFile = new File(dirPath);
            if (file.isDirectory()) {
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
            }
        }

        // ファイルを移動する（移動先に既に存在する場合は移動元を削除する）
        boolean allMoved = true;
        for (File file : sdFiles) {
            String path = file.getAbsolutePath();
            String removePath = path.substring(migrationFrom.length());
            String filePath = JNISupport.getDefaultDirectoryPath() + removePath;
            File copyToFile = new File(filePath);
            if (file.isFile()) {
                if (!copyToFile.exists()) {
                    // An existing destination file wins, and the source copy is deleted instead of
                    // moved. A file that cannot be moved, e.g. to another volume, stays where it is.
                    if (!file.renameTo(copyToFile)) {
                        allMoved = false;
                    }
                } else {
                    file.delete();
                }
            }
        }

        // Removes the old tree once every file has been moved. Otherwise the tree is kept, and the
        // next start, which finds it again, tries the files left in it once more.
        if (allMoved) {
            sdFileIo.deleteFileRecursively(migrationFrom);
        }

    }

    /**
     * Each database is migrated on its own and is skipped when its file does not exist.
     */
    private void dbMigration(String migrationFrom) {
        masterDBMigration(migrationFrom);
        historyDBMigration(migrationFrom);
        selectedLapDBMigration(migrationFrom);
    }

    private void masterDBMigration(String migrationFrom) {
        // MasterDBが存在しない場合、なにも行わない
        if (!MasterDBAdapter.dbExists(this)) {
            return;
        }

        MasterDBAdapter dbA = MasterDBAdapter.getInstance(this);

        // 移行元のディレクトリパスを含むもののみ移行する
        List<MasterDBAdapter.Record> waitingRecords = dbA.getAllRecords();
        // Records whose path holds migrationFrom are rewritten; the update is keyed by the old
        // path and lap index, and each row keeps its lap and timestamp.
        if (waitingRecords != null) {
            for (MasterDBAdapter.Record migrateRecord : waitingRecords) {
                String updatedFilePath = replaceRootPath(migrateRecord.filePath, migrationFrom);
                if (updatedFilePath != null) {
                    // ファイルパスの移行元のディレクトリパスを新しいディレクトのパスに置き換え、
                    // DBに上書きする
                    MasterDBAdapter.Record newRecord = new MasterDBAdapter.Record(
                            updatedFilePath, migrateRecord.lapIndex, migrateRecord.timestampText);
                    dbA.update(migrateRecord.filePath, migrateRecord.lapIndex, newRecord);
                }
            }
        }

    }

    private void historyDBMigration(String migrationFrom) {
        // HistoryDBが存在しない場合、なにも行わない
        if (!HistoryDBAdapter.dbExists(this)) {
            return;
        }

        HistoryDBAdapter dbA = HistoryDBAdapter.getInstance(this);

        // 移行元のディレクトリパスを含むもののみ移行する
        List<HistoryDBAdapter.Record> waitingRecords = dbA.getAllRecords();
        // History rows are keyed by path alone, so the update takes only the old path and keeps
        // the timestamp.
        if (waitingRecords != null) {
            for (HistoryDBAdapter.Record migrateRecord : waitingRecords) {
                String updatedFilePath = replaceRootPath(migrateRecord.filePath, migrationFrom);
                if (updatedFilePath != null) {
                    // ファイルパスの移行元のディレクトリパスを新しいディレクトのパスに置き換え、
                    // DBに上書きする
                    HistoryDBAdapter.Record newRecord = new HistoryDBAdapter.Record(
                            updatedFilePath, migrateRecord.timestampText);
                    dbA.update(migrateRecord.filePath, newRecord);
                }
            }
        }

    }

    private void selectedLapDBMigration(String migrationFrom) {
        // SelectedLapDBが存在しない場合、なにも行わない
        if (!SelectedLapDBAdapter.dbExists(this)) {
            return;
        }

        SelectedLapDBAdapter dbA = SelectedLapDBAdapter.getInstance(this);

        // 移行元のディレクトリパスを含むもののみ移行する
        List<SelectedLapDBAdapter.Record> waitingRecords = dbA.getAllRecords();
        // Same rewrite as the master database, keyed by the old path and lap index.
        if (waitingRecords != null) {
            for (SelectedLapDBAdapter.Record migrateRecord : waitingRecords) {
                String updatedFilePath = replaceRootPath(migrateRecord.filePath, migrationFrom);
                if (updatedFilePath != null) {
                    // ファイルパスの移行元のディレクトリパスを新しいディレクトのパスに置き換え、
                    // DBに上書きする
                    SelectedLapDBAdapter.Record newRecord = new SelectedLapDBAdapter.Record(
                            updatedFilePath, migrateRecord.lapIndex, migrateRecord.timestampText);
                    dbA.update(migrateRecord.filePath, migrateRecord.lapIndex, newRecord);
                }
            }
        }

    }

    /**
     * newPath is the old root passed in by the migrations; its first occurrence anywhere in
     * filePath is the cut point. For example, filePath /sd/old/run/a.log, newPath /sd/old and
     * default /data/new give /data/new/run/a.log; with newPath /sd/old/ the rest, run/a.log, has
     * no leading separator, so one is inserted.
     */
    private String replaceRootPath(String filePath, String newPath) {
        if (!filePath.contains(newPath)) {
            return null;
        }

        int index = filePath.indexOf(newPath);
        String removePath = filePath.substring(index + newPath.length());
        String defaultPath = JNISupport.getDefaultDirectoryPath();
        String updatedFilePath;
        if (removePath.indexOf(File.separator) == 0) {
            updatedFilePath = defaultPath + removePath;
        } else {
            updatedFilePath = defaultPath + File.separator + removePath;
        }
        return updatedFilePath;
    }

    /**
     * Below API 33 a rationale for any of the three permissions counts; from API 33 only the two
     * location ones do, matching what requestPermissions asks for. In checkPermission, true brings
     * up the confirm dialog; in onRequestPermissionsResult, it opens the list without setup.
     */
    private boolean shouldShowRequestPermissionRationale() {
        // 必要な権限の確認
        boolean permissionToSDCard = ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean permissionToLocFine = ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean permissionToLocCoarse = ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.ACCESS_COARSE_LOCATION);

        boolean shouldShowRequestPermissionRationale;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            shouldShowRequestPermissionRationale =
                    permissionToSDCard | permissionToLocFine | permissionToLocCoarse;
        } else {
            shouldShowRequestPermissionRationale = permissionToLocFine | permissionToLocCoarse;
        }
        return shouldShowRequestPermissionRationale;
    }

}
