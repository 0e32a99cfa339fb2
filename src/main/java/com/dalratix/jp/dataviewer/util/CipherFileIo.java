/*
 * Moves the app's record files between local storage, other apps and Google Drive, encrypting and
 * decompressing as needed. sendFile copies a file into a fresh temporary directory and offers it
 * to other apps. shareGoogleDrive gzips and encrypts a copy there, uploads it into a root-level
 * Drive folder, opens it to anyone with the link and shares that link as text. moveFromUris copies
 * incoming content URIs into a temporary directory and deletes the sources; importFiles then finds
 * record files, decrypts or copies them into the Share directory and deletes the originals.
 * mTempPath/mTempName, mProgressDialog and the cancel flag mProgressBreak are shared by all of
 * these, so one instance serves one operation at a time.
 */
package com.dalratix.jp.dataviewer.util;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;
import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.SensorsRecordIF;
import com.dalratix.jp.dataviewer.jni.JNISupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化ファイル処理クラス
 */
public class CipherFileIo {
    
    /**
     * MIME type given to the encrypted file when it is uploaded to Drive.
     */
    public static final String MIME_TYPE = "application/x-cct";
    public static final String GOOGLE_DRIVE_FOLDER_NAME = "Y-TRAC";
    public static final String GOOGLE_DRIVE_FOLDER_MIME = "application/vnd.google-apps.folder";
    /**
     * Extensions of compressed, encrypted files; getDecryptPath maps CTRZ to CTRK and CSRZ to
     * CSRT.
     */
    public static final String ENCRYPT_EXT_TRG = "CSRZ";
    public static final String ENCRYPT_EXT_CCT = "CTRZ";
    /**
     * Buffer size of the copy, encrypt and decrypt loops: 102400 bytes, so a 250000-byte file is
     * read in three chunks.
     */
    public static final int BLOCK_SIZE = 1024*100;

    private static String TAG = CipherFileIo.class.getSimpleName();

    /**
     * Used for dialogs, content resolver access, the FileProvider URI and starting share
     * activities.
     */
    protected Context mContext;
    /**
     * Temporary directory made by createFilePath and removed by DeleteTempDir; each new
     * createFilePath call replaces it.
     */
    protected String mTempPath  = null;
    protected String mTempName  = null;
    /**
     * Each operation creates a new dialog and stores it here, so callbacks posted later refer to
     * the newest one.
     */
    protected ProgressDialog mProgressDialog = null;
    protected Handler mHandler = null;
    /**
     * Set by the dialog's cancel handler on the UI thread and polled by the copy loops on worker
     * threads to stop early.
     */
    protected boolean mProgressBreak = false;

    /**
     * @param callback
     *            ドキュメントサービスから応答を受け取るメソッド
     */
    public CipherFileIo(final Context context, final Handler.Callback callback) {
        // Worker threads reach the UI through this handler, and shareGoogleDrive sends its
        // failures to the caller's callback as a Message whose obj is the exception.
        mContext = context;
        // new Handler(callback) binds to the constructing thread's Looper, so every post below
        // runs on that thread.
        mHandler = new Handler(callback);
    }
    /**
     * ファイルの一時作成
     */
    private void createFilePath(String rootDir, String filename)
    {
        // Makes a new directory named by a random UUID under rootDir and, when filename has an
        // extension, sets mTempName to that name inside it.
        L.i("createFilePath(" + rootDir + ", " + filename + ")");

        // Clearing both first means DeleteTempDir never acts on a path left over from an earlier
        // call.
        mTempPath = null;
        mTempName = null;
        // A random UUID keeps concurrent or repeated operations from sharing a temporary
        // directory.
        String uuid = UUID.randomUUID().toString();
        String pathName = String.format("%s%s%s", rootDir, File.separator, uuid);
        File f = new File(pathName);
        f.mkdir();
        mTempPath = f.getPath();
        Log.i(TAG, "    random name = " + mTempPath);
        
        // The directory is made even when this returns early: "" gives -1 and ".hidden" gives 0,
        // so mTempPath is set but mTempName stays null.
        int dotPos = filename.lastIndexOf(".");
        if (dotPos <= 0) {
            return;
        }
        StringBuilder fileNameSb = new StringBuilder();
        // For example "run.CTRK" becomes <rootDir>/<uuid>/run.CTRK.
        fileNameSb.append(String.format(Locale.US, "%s%s%s", mTempPath, File.separator, filename));
        L.i("    result = " + fileNameSb.toString());

        mTempName = fileNameSb.toString();
    }
    /**
     * 一時ディレクトリ削除
     */
    private void DeleteTempDir() {

        // Removes the temporary file, then each entry of the temporary directory, then the
        // directory itself; SecurityException is ignored at each step.
        L.i("DeleteTempDir() " + mTempPath + ", " + mTempName);
        // mTempName is null when createFilePath got a name without an extension, and that case is
        // skipped.
        if (mTempName != null) {
            File cacheFile = new File(mTempName);
            try {
                if (cacheFile.exists() == true)
                    cacheFile.delete();
            } catch (SecurityException e) { /* do nothing */
            }
        }
        // The directory is emptied first because File.delete only removes an empty directory.
        if (mTempPath != null) {
            File cacheDir = new File(mTempPath);
            try {
                if (cacheDir.exists() == true) {
                    // list() returns null when the path cannot be read, and then the directory is
                    // left as it is.
                    String[] files = cacheDir.list();
                    if (files != null) {
                        if (files.length > 0) {
                            for (String name : files) {
                                File f = new File(cacheDir.getPath() + File.separator + name);
                                if (f.exists() == true)
                                    f.delete();
                            }
                        }
                        // Runs even when the directory was already empty.
                        cacheDir.delete();
                    }
                }
            } catch (SecurityException e) { /* do nothing */
            }
        }
    }

    /**
     * Cipher setup process exec
     */
    public static Cipher setupEncrypt(int mode)
    {
        // Builds the AES cipher used both for encrypting uploads and for decrypting imports;
        // decryption works only when the same key and IV are used as for encryption.
        String secretKey = SensorsRecordIF.getInstance().GetEncryptSecretKey();
        // The same fixed IV is passed in both modes, so DECRYPT_MODE can reverse output made with
        // ENCRYPT_MODE.
        byte[] iv = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
        // CFB8 is a stream mode with no padding, so the ciphertext has the same length as its
        // input and streams of any length can be wrapped.
        String cmd = "AES/CFB8/NoPadding";

        Cipher result = null;
        // 暗号化
        try {
            // getBytes uses the platform default charset, and AES accepts only 16-, 24- or 32-byte
            // keys; any other length throws InvalidKeyException.
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getBytes(), "AES");
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher encrypter = Cipher.getInstance(cmd);
            encrypter.init(mode, secretKeySpec, ivSpec);

            result = encrypter;
        } catch (NoSuchAlgorithmException e) {
            Log.i(TAG, "NoSuchAlgorithmException !!!");
        } catch (NoSuchPaddingException e) {
            Log.i(TAG, "NoSuchPaddingException !!!");
        } catch (InvalidKeyException e) {
            Log.i(TAG, "InvalidKeyException !!!");
        } catch (InvalidAlgorithmParameterException e) {
            Log.i(TAG, "InvalidAlgorithmParameterException !!!");
        }

        // Null when any setup step failed; each exception is only logged.
        return result;
    }

    /**
     * 保存先ディレクトリ取得
     *
     * @return ディレクトリ名
     */
    public static String getStoreDirectory() {
        // Returns <default directory>/Share, creating it if needed; decrypted and copied imports
        // are written here.
        StringBuilder dirPath = new StringBuilder(JNISupport.getDefaultDirectoryPath());
        dirPath.append(String.format("%s%s", File.separator, "Share"));
        File dir = new File(dirPath.toString());
        // mkdir makes only the last level, so this relies on the default directory already
        // existing.
        if (dir.exists() == false) {
            dir.mkdir();
        }
        Log.i(TAG, "getStoreDirectory result = " + dirPath.toString());
        return dirPath.toString();
    }

    /**
     * デクリプトして出力するファイルパス取得
     *
     * @return ファイルパス
     */
    public static String getDecryptPath(String inFilePath) {

        // Turns an encrypted file name into the name of its decrypted form, keeping the base name.
        Log.i(TAG, "getDecryptPath(" + inFilePath + ")");
        // "x.ctrz" becomes "x.CTRK" and "x.CSRZ" becomes "x.CSRT"; no dot, a leading dot or any
        // other extension gives null.
        int pos = inFilePath.lastIndexOf(".");
        if (pos <= 0) {
            return null;
        }

        StringBuilder pathSb = new StringBuilder();
        // The dot is kept, so only the extension is replaced.
        pathSb.append(inFilePath.substring(0, pos + 1)); // 基本ファイル名

        String ext = inFilePath.substring(pos + 1);
        // Matching ignores case, but the new extension is always written in upper case.
        if (ENCRYPT_EXT_CCT.equalsIgnoreCase(ext)) {
            pathSb.append("CTRK");
        } else if (ENCRYPT_EXT_TRG.equalsIgnoreCase(ext)) {
            pathSb.append("CSRT");
        } else {
            return null;
        }
        Log.i(TAG, "    extention = " + ext);
        Log.i(TAG, "    result    = " + pathSb.toString());

        return pathSb.toString();
    }
    /**
     * Waiting Progress Dialogを表示してファイルを送信する
     */
    public void sendFile(final String uri) {
        // Copies the file unchanged into a new temporary directory on a worker thread and shows
        // copy progress, then offers the copy through an ACTION_SEND chooser.
        L.i("sendFile(" + uri + ")");

        File f  = new File(uri);

        // The copy keeps the source's file name, so the receiving app sees the original name.
        createFilePath(JNISupport.getTemporaryDirectoryPath(), f.getName());
        final String outPath = mTempName;
        // Returns quietly when the name has no extension, since createFilePath then leaves
        // mTempName null.
        if (outPath == null)
            return ;

        // Reset before the dialog is shown so a cancel from an earlier operation does not stop
        // this one.
        mProgressBreak = false;

        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back and outside taps cannot dismiss the dialog; cancelling is done only through the
        // negative button, whose di.cancel() fires the listener that sets mProgressBreak.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                mProgressBreak = true;
            }
        });
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, mContext.getString(R.string.menu_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.cancel();
                    }
                });
        // Progress counts bytes, so the maximum is the file length.
        mProgressDialog.setMax((int) f.length());
        mProgressDialog.setTitle(f.getName());
        mProgressDialog.show();

        // The copy runs off the calling thread so the dialog stays responsive.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try (FileInputStream inFile = new FileInputStream(f);
                     FileOutputStream outFile = new FileOutputStream(outPath)) {
                    byte[] readData = new byte[BLOCK_SIZE];
                    int length = 0;
                    long total = 0;

                    // The flag is checked before each write, so at most one more chunk is read
                    // after a cancel.
                    while ((length = inFile.read(readData)) != -1) {
                        if (mProgressBreak == true) {
                            break;
                        }
                        outFile.write(readData, 0, length);

                        total += length;
                        mProgressDialog.setProgress((int) total);
                    }
                    outFile.flush();
                    outFile.close();
                    inFile.close();

                    // Dismissed before the cancel check so the dialog closes on both paths.
                    mProgressDialog.dismiss();

                    // Throwing here sends a cancel to the catch below, which removes the partial
                    // copy.
                    if (mProgressBreak == true) {
                        throw new CancellationException();
                    }
                    // The temporary copy is not removed on success, since the shared URI points to
                    // it.
                    Intent intent = new Intent();

                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                            mContext,
                            "com.dalratix.jp.dataviewer.fileprovider",
                            new File(outPath) ));
                    // A wildcard type lets any app that accepts shared streams appear in the
                    // chooser.
                    intent.setType("*/*");

                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "ActivityNotFoundException !!!");
                    }

                } catch (IOException e) {
                    // The Toast is posted through mHandler because this runs on the worker thread.
                    Log.e(TAG, "IOException !!!");
                    mProgressDialog.dismiss();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext,
                                    mContext.getString(R.string.msg_io_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (CancellationException e) {
                    Log.i(TAG, "CancellationException !!!");

                    // Removes the partial copy and its directory.
                    DeleteTempDir();
                }
            }

        });

        thread.start();
    }
    /**
     * Waiting Progress Dialogを表示してファイルを送信する
     */
    public void shareGoogleDrive(final String uri, final Drive driveService) {
        // Makes a gzip-compressed, encrypted copy, uploads it to Drive into a folder at the root,
        // makes it readable by anyone and shares its web link as text, all on a worker thread.
        Log.i(TAG, "sendFile(" + uri + ")");

        File f  = new File(uri);

        // mTempName here is a temporary path that keeps the original name, and the upload uses
        // that name as its title.
        createFilePath(JNISupport.getTemporaryDirectoryPath(), f.getName());
        final String outPath = mTempName;

        mProgressBreak = false;

        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // As in sendFile, only the Cancel button can cancel this dialog.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                mProgressBreak = true;
            }
        });
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, mContext.getString(R.string.menu_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.cancel();
                    }
                });
        mProgressDialog.setMax((int) f.length());
        mProgressDialog.setTitle(f.getName());
        mProgressDialog.show();

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    final FileInputStream inFile = new FileInputStream(f);
                    // Bytes written go through gzip first and are then encrypted, so the file
                    // holds encrypted compressed data; DecryptFile undoes this in reverse order.
                    final GZIPOutputStream gzipOutputStream
                        = new GZIPOutputStream(
                                new CipherOutputStream(
                                        new FileOutputStream(outPath),
                                        setupEncrypt(Cipher.ENCRYPT_MODE))
                                );
                    byte[] readData = new byte[BLOCK_SIZE];
                    int length = 0;
                    long total = 0;

                    while ((length = inFile.read(readData)) != -1) {
                        if (mProgressBreak == true) {
                            break;
                        }
                        gzipOutputStream.write(readData, 0, length);

                        total += length;
                        mProgressDialog.setProgress((int) total);
                    }
                    // Closing the gzip stream writes its trailer and closes the cipher and file
                    // streams beneath it; the upload below reads the file and needs it complete.
                    gzipOutputStream.flush();
                    gzipOutputStream.close();
                    inFile.close();

                    if (mProgressBreak == true) {
                        throw new CancellationException();
                    }

                    // The Drive calls give no byte progress, so the dialog switches to an
                    // indeterminate display.
                    mProgressDialog.setIndeterminate(true);
                    mProgressDialog.setProgressNumberFormat(null);
                    mProgressDialog.setProgressPercentFormat(null);

                    // Y-TRAC ディレクトリが存在するか検索
                    Drive.Files.List request = driveService.files().list();
                    // Lists every non-trashed file in the account; folders are picked out by MIME
                    // type below.
                    request.setQ("trashed=false");
                    String folderID = null;
                    // Loops over result pages, checking the cancel flag before each request and
                    // each item.
                    do {
                        if (mProgressBreak == true) {
                            throw new CancellationException();
                        }
                        FileList flist = request.execute();
                        for (com.google.api.services.drive.model.File file : flist.getItems()) {
                            if (mProgressBreak == true) {
                                throw new CancellationException();
                            }
                            // A match needs the folder MIME type, the exact folder name and a
                            // parent at the root; if several match, the last one seen wins.
                            if (GOOGLE_DRIVE_FOLDER_MIME.equals(file.getMimeType())) {
                                if (GOOGLE_DRIVE_FOLDER_NAME.equals(file.getTitle())) {
                                    boolean toroot = false;
                                    // Stops at the first parent reported as root; a folder with no
                                    // parents stays unmatched.
                                    for (ParentReference pref : file.getParents()) {
                                        toroot = pref.getIsRoot();
                                        if (toroot == true)
                                            break;
                                    }
                                    if (toroot == true) {
                                        folderID = file.getId();
                                        Log.i(TAG, "!!! SELECT Id !!! = " + folderID);
                                    }
                                }
                            }
                        }
                        // A null or empty next-page token means the last page has been read.
                        request.setPageToken(flist.getNextPageToken());

                        if (request.getPageToken() != null && request.getPageToken().length() > 0)
                            continue;
                        break;
                    } while (true);

                    // When no matching folder exists one is created; no parent is set on it.
                    if (folderID == null) {
                        if (mProgressBreak == true) {
                            throw new CancellationException();
                        }
                        // create folder
                        com.google.api.services.drive.model.File gdfile
                            = new com.google.api.services.drive.model.File();
                        gdfile.setTitle(GOOGLE_DRIVE_FOLDER_NAME);
                        gdfile.setMimeType(GOOGLE_DRIVE_FOLDER_MIME);
                        // folderID comes from the server's reply, which carries the new folder's
                        // id.
                        gdfile = driveService.files().insert(gdfile).execute();
                        folderID = gdfile.getId();
                    }

                    // Checked again because the folder search or creation may have taken time.
                    if (mProgressBreak == true) {
                        throw new CancellationException();
                    }

                    // アップロード処理

                    // ファイルを作成
                    InputStreamContent mediaContent
                        = new InputStreamContent(MIME_TYPE,
                                new FileInputStream(outPath));

                    // Metadata: the temporary file's name as title, MIME_TYPE, and the found or
                    // new folder as its only parent.
                    com.google.api.services.drive.model.File body
                            = new com.google.api.services.drive.model.File();
                    body.setTitle(new File(outPath).getName());
                    body.setMimeType(MIME_TYPE);
                    List<ParentReference> parentsList = new ArrayList<ParentReference>();
                    parentsList.add(new ParentReference().setId(folderID));
                    body.setParents(parentsList);

                    // アップロードする
                    com.google.api.services.drive.model.File gfile
                        = driveService.files().insert(body, mediaContent).execute();

                    if (mProgressBreak == true) {
                        throw new CancellationException();
                    }

                    // ファイルの共有設定
                    Permission permission = new Permission();
                    permission.setValue("");
                    // Adds a reader permission of type anyone, so the web content link shared
                    // below opens without an account.
                    permission.setType("anyone");
                    permission.setRole("reader");
                    // The permission is attached by the uploaded file's id from the insert reply.
                    driveService.permissions().insert(gfile.getId(), permission).execute();

                    Log.i(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                    Log.i(TAG, "    getTitle            " + gfile.getTitle());
                    Log.i(TAG, "    getOriginalFilename " + gfile.getOriginalFilename());
                    Log.i(TAG, "    getFileExtension    " + gfile.getFileExtension());
                    Log.i(TAG, "    getDownloadUrl      " + gfile.getDownloadUrl());
                    Log.i(TAG, "    getWebContentLink   " + gfile.getWebContentLink());
                    Log.i(TAG, "    getWebViewLink      " + gfile.getWebViewLink());
                    Log.i(TAG, "    getMimeType         " + gfile.getMimeType());
                    Log.i(TAG, "    getFileSize         " + gfile.getFileSize());
                    Log.i(TAG, "    getCreatedDate      " + gfile.getCreatedDate().toStringRfc3339());
                    Log.i(TAG, "    getId               " + gfile.getId());
                    Log.i(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");

                    // The temporary encrypted copy is not removed on this success path.
                    mProgressDialog.dismiss();

                    Intent intent = new Intent();

                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_SUBJECT, gfile.getTitle());
                    // Only the link and title are shared, not the file, which is why the type is
                    // plain text.
                    intent.putExtra(Intent.EXTRA_TEXT, gfile.getWebContentLink());
                    intent.setType("text/plain");

                    // テキストで共有する
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "ActivityNotFoundException !!!");
                    }

                } catch (CancellationException e) {
                    // A cancel at any checkpoint ends here: the dialog closes and the temporary
                    // copy is removed.
                    Log.i(TAG, "CancellationException !!!");
                    mProgressDialog.dismiss();
                    DeleteTempDir();
                } catch (Exception e) {
                    // Any other failure, Drive or IO, also removes the temporary copy and is
                    // reported to the caller.
                    Log.e(TAG, "Exception !!! " + e.getClass().getSimpleName());
                    mProgressDialog.dismiss();
                    DeleteTempDir();
                    // The exception travels as msg.obj to the Handler.Callback given to the
                    // constructor.
                    Message msg = new Message();
                    msg.obj = e;
                    mHandler.sendMessage(msg);
                }
            }

        });

        thread.start();
    }

    /**
     * ファイルURIから移動(削除)を行う
     *
     * @param uris
     */
    public int moveFromUris(ArrayList<Uri> uris) {

        // Returns an error count; null or empty input returns 0 and does no work.
        if ((uris == null) || (uris.size() == 0)) {
            return 0;
        }

        // The dialog is posted to mHandler's thread; the copy loop below runs on the calling
        // thread, so the dialog appears during the loop only when these are different threads.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // ダイアログの設定s
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setTitle("Import and delete shared files");
                mProgressDialog.setMessage("Searching files…");
                mProgressDialog.show();
            }
        });
        int countErr = 0;
        // An empty name only creates a fresh temporary directory, leaving mTempName null;
        // importFiles searches that directory on Android R and later.
        createFilePath(JNISupport.getTemporaryDirectoryPath(), "");
        File tempDirFile = new File(mTempPath);
        for (Uri u : uris) {
            try {
                File f = new File(u.getPath());
                String fname = f.getName();
                // The test is case-sensitive and needs the extension after the first character
                // anywhere in the name, so "a.CTRK.bak" matches and "a.ctrk" does not.
                if (   (fname.lastIndexOf("CTRK") > 0)
                    || (fname.lastIndexOf("CSRT") > 0)
                    || (fname.lastIndexOf("CTRZ") > 0)
                    || (fname.lastIndexOf("CSRZ") > 0))
                {
                    // The copy keeps the name the URI path ends with.
                    File dest = new File(tempDirFile, fname);
                    // Both ends go through the content resolver, the output by a file URI into the
                    // temporary directory.
                    try (InputStream in = mContext.getContentResolver().openInputStream(u);
                         OutputStream out = mContext.getContentResolver().openOutputStream(Uri.fromFile(dest))) {

                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        //終了処理
                        out.flush();
                    }

                    try {
                        // The source is deleted only after its copy has been written and flushed.
                        DocumentsContract.deleteDocument(mContext.getContentResolver(), u);
                    } catch (SecurityException e) {
                        // なにもしない
                    } catch (Exception e) {
                        // A SecurityException on delete leaves the copy counted as a success,
                        // while any other delete failure counts as an error even though the copy
                        // exists.
                        countErr++;
                    }
                } else {
                    // A name that does not match counts as an error; with three URIs, one of them
                    // a ".txt", the result is 1.
                    countErr++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                countErr++;
            }
        }
        // When every URI failed nothing was copied, so the temporary directory is removed;
        // otherwise it is kept for importFiles.
        if (countErr == uris.size()) {
            DeleteTempDir();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
            }
        });
        // The number of URIs that were not fully handled; zero means every one was copied and
        // deleted or its delete was refused.
        return countErr;
    }

    /**
     * Waiting Progress Dialogを表示してファイルをインポートする
     */
    public String[] importFiles() {

        // Searches for record files, decrypts compressed ones and copies plain ones into the Share
        // directory, and returns their new paths; it runs its work on the calling thread and shows
        // dialogs through mHandler.
        mProgressBreak = false;

        // The search dialog is posted so it is created on mHandler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // ダイアログの設定s
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setTitle("Import and delete shared files");
                mProgressDialog.setMessage("Searching files…");
                mProgressDialog.show();
            }
        });
        // Below Android R the search walks external storage; from R on it covers only mTempPath,
        // so moveFromUris must have run first on the same instance.
        L.d("import files search start");
        // **ここでファイルを探索**
        final File[] files = getAllImportTargetFiles();
        L.d("import files search finish");

        // Files are split by extension, ignoring case; any other extension is dropped.
        final List<File> raw_files_list = new ArrayList<>();
        final List<File> compressed_files_list = new ArrayList<>();
        for (final File f: files) {
            // A name without a dot gives -1, so the whole name is tested; a file named just "CTRK"
            // counts as raw.
            final int dotPos = f.getName().lastIndexOf(".");
            final String ext = f.getName().substring(dotPos + 1);
            if (   ("CTRK".equalsIgnoreCase(ext))
                || ("CSRT".equalsIgnoreCase(ext)) ) {
                raw_files_list.add(f);
            } else if (   ("CTRZ".equalsIgnoreCase(ext))
                || ("CSRZ".equalsIgnoreCase(ext)) ) {
                compressed_files_list.add(f);
            }
        }
        final File[] raw_files = raw_files_list.toArray(new File[raw_files_list.size()]);
        final File[] compressed_files = compressed_files_list.toArray(new File[compressed_files_list.size()]);
        // The result array holds compressed files first, then raw ones.
        final int all_files_length = compressed_files.length + raw_files.length;


        // The search dialog closes before either the early return or the progress dialog below.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
            }
        });

        // **ファイルが元々無い場合更新できない**
        L.d("import files count: " + all_files_length);
        // An empty array, never null, when nothing was found.
        if (all_files_length == 0)
            return new String[0];

        // An entry stays null when its helper returned null, so callers must skip nulls.
        final String[] result = new String[all_files_length];

        // ダイアログの設定
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // This dialog, unlike the upload ones, can also be cancelled with back; either way
                // mProgressBreak is set.
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        mProgressBreak = true;
                    }
                });
                mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, mContext.getString(R.string.menu_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                di.cancel();
                            }
                        });
                // Progress here counts files, not bytes.
                mProgressDialog.setMax(all_files_length);
                mProgressDialog.setTitle("Import and delete shared files");
                mProgressDialog.setMessage("FileName: ");
                mProgressDialog.show();
            }
        });

        try {
            // Compressed files fill indexes 0 to n-1 and advance progress from 1 to n.
            for (int i = 0; i < compressed_files.length; i++) {
                final File file = compressed_files[i];
                Uri u = Uri.fromFile(file);
                L.d("import files compressed: " + file.getAbsolutePath());

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setMessage("FileName: " + file.getName());
                    }
                });
                // The decrypted name ends in CTRK or CSRT and is written to the Share directory.
                String decryptedFileName = DecryptFile(u);

                // A null from DecryptFile (not a file URI or an unknown extension) leaves this
                // slot null.
                if (decryptedFileName != null) {
                    result[i] = decryptedFileName;
                }
                final int num = i + 1;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setProgress(num);
                    }
                });
            }
            // Raw files go after the compressed ones: with 2 compressed and 3 raw files the array
            // length is 5 and raw index 0 lands at offset 2 with progress 3.
            for (int i = 0; i < raw_files.length; i++) {
                final File file = raw_files[i];
                Uri u = Uri.fromFile(file);
                // offset keeps the raw results from overwriting the compressed ones.
                final  int offset = compressed_files.length + i;
                L.d("import files raw: " + file.getAbsolutePath());

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setMessage("FileName: " + file.getName());
                    }
                });
                // A raw file is copied byte for byte under its own name.
                String copyFileName = CopyFile(u);

                if (copyFileName != null) {
                    result[offset] = copyFileName;
                }

                final int num = offset + 1;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setProgress(num);
                    }
                });
            }
        } catch (IOException e) {
            L.e("IOException " + e.getMessage());
            // An IO failure ends the remaining imports and is treated like a cancel, so the
            // sources are kept.
            mProgressBreak = true;
        }
        // The originals are deleted only when every import finished without cancel or IO error.
        if (mProgressBreak != true) {
            // **エラーが起きていない場合ファイルの削除**
            deleteFiles(raw_files);
            deleteFiles(compressed_files);
        }
        // Removes the temporary directory made by moveFromUris, whose files have now been
        // imported.
        DeleteTempDir();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
            }
        });
        // Entries for files not reached after an IO failure stay null.
        return result;
    }

    /**
     * Finds every CTRK, CSRT, CTRZ and CSRZ file for importFiles, with search conditions set by
     * Android version.
     */
    private File[] getAllImportTargetFiles() {
        String basePath;
        SdFileIo.SearchCondition rawCondition;
        SdFileIo.SearchCondition compressedCondition;
        // Below Android R the search starts at external storage and passes the temporary and
        // default directories in each condition's path list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Compressed files get only the temporary directory in their path list, raw files both
            // directories.
            basePath = Environment.getExternalStorageDirectory().getPath();
            rawCondition = new SdFileIo.SearchCondition(
                    new String[]{"CTRK", "CSRT"},
                    new String[]{
                            JNISupport.getTemporaryDirectoryPath(),
                            JNISupport.getDefaultDirectoryPath()
                    }
            );
            compressedCondition = new SdFileIo.SearchCondition(
                    new String[]{"CTRZ", "CSRZ"},
                    new String[]{JNISupport.getTemporaryDirectoryPath()}
            );
        } else {
            // Build.VERSION_CODES.R 以上の場合、一時ディレクトリ配下のみを検索するので
            // 除外パスは指定しない
            basePath = mTempPath;
            // From R on both conditions get empty path lists, since the search base is the
            // temporary directory alone.
            rawCondition = new SdFileIo.SearchCondition(
                    new String[]{"CTRK", "CSRT"},
                    new String[]{}
            );
            compressedCondition = new SdFileIo.SearchCondition(
                    new String[]{"CTRZ", "CSRZ"},
                    new String[]{}
            );
        }
        // Searches files only, with the final flag set to true.
        return (new SdFileIo()).listFiles(
                basePath,
                new SdFileIo.SearchCondition[]{
                        rawCondition,
                        compressedCondition,
                },
                SdFileIo.TYPE_FILE,
                true);
    }

    /**
     * Deletes the files on a separate thread and does not wait, so importFiles returns before they
     * are gone; each delete's result is ignored.
     */
    private void deleteFiles(final File[] files) {
        final Thread deleteThread = new Thread(new Runnable() {
            public void run() {
                for (File f: files) {
                    f.delete();
                }
            }
        });
        deleteThread.start();
    }

    /**
     * Decrypts and gunzips one compressed file into the Share directory and returns the output
     * path, or null when the URI is not a file URI or the extension is unknown.
     */
    private String DecryptFile(Uri uri) throws IOException {

        L.i("DecryptFile(" + uri.getPath() + ")");
        L.i("       Scheme = " + uri.getScheme());
        L.i("       uri    = " + uri.toString());
        L.i("       Host   = " + uri.getHost());

        String resultPath = null;

        // Other URI schemes are not handled and give null.
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            // Only the file name is mapped, so "/x/run.ctrz" becomes "run.CTRK" in the Share
            // directory.
            String baseName = getDecryptPath(file.getName());
            String baseDir = getStoreDirectory();
            // Unknown extension: nothing is written.
            if (baseName == null) {
                return resultPath;
            }

            // An existing file with the same name in the Share directory is overwritten.
            resultPath = baseDir + String.format("%s%s", File.separator, baseName);
            L.i("       Name   = " + baseName);
            L.i("       File   = " + resultPath);

            // The file stream is a resource of its own, so that it is closed also when a corrupt
            // file fails already in the decompressor's constructor.
            try (FileInputStream cipherFile = new FileInputStream(file);
                 GZIPInputStream inFile = new GZIPInputStream(
                                            new CipherInputStream(
                                                    cipherFile,
                                                    setupEncrypt(Cipher.DECRYPT_MODE)
                                                )
                                            );
                 FileOutputStream outFile = new FileOutputStream(resultPath)) {

                int length = 0;
                byte[] readData = new byte[BLOCK_SIZE];

                // Reads decompressed bytes, which passed through decryption before gunzip,
                // reversing shareGoogleDrive's write order.
                while ((length = inFile.read(readData)) != -1) {
                    if (mProgressBreak == true) {
                        break;
                    }
                    outFile.write(readData, 0, length);
                }
                outFile.flush();
            }
        }

        // After a cancel the partial output is deleted, but its path is still returned.
        if (mProgressBreak) {
            if (resultPath != null) {
                File cacheFile = new File(resultPath);
                try {
                    if (cacheFile.exists() == true)
                        cacheFile.delete();
                } catch (SecurityException e) {
                    L.e("SecurityException" + e.getMessage());
                }
            }
        }

        return resultPath;
    }

    /**
     * Copies one raw file into the Share directory under its own name and returns the new path, or
     * null for a non-file URI.
     */
    private String CopyFile(Uri uri) throws IOException {
        L.i("ImportFile(" + uri.getPath() + ")");
        L.i("       Scheme = " + uri.getScheme());
        L.i("       uri    = " + uri.toString());
        L.i("       Host   = " + uri.getHost());

        String resultPath = null;

        // Other URI schemes are skipped and give null.
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            String baseDir = getStoreDirectory();
            // The name is kept unchanged, so a same-named file in the Share directory is
            // overwritten.
            String baseName = file.getName();

            resultPath = baseDir + String.format("%s%s", File.separator, baseName);
            L.i("       Name   = " + file.getName());
            L.i("       File   = " + resultPath);

            try (FileInputStream inFile = new FileInputStream(file);
                 FileOutputStream outFile = new FileOutputStream(resultPath)) {

                int length = 0;
                byte[] readData = new byte[BLOCK_SIZE];

                while ((length = inFile.read(readData)) != -1) {
                    if (mProgressBreak == true) {
                        break;
                    }
                    outFile.write(readData, 0, length);
                }
                outFile.flush();
            }
        }

        // A cancel deletes the partly written copy, as in DecryptFile.
        if (mProgressBreak == true) {
            if (resultPath != null) {
                File cacheFile = new File(resultPath);
                try {
                    if (cacheFile.exists() == true)
                        cacheFile.delete();
                } catch (SecurityException e) {
                    L.e("SecurityException" + e.getMessage());
                }
            }
        }

        // Returned even when the copy was deleted after a cancel.
        return resultPath;
    }
}
