/*
 * Renders download rows whose progress bar, checkbox, cancel button, background and status text
 * all depend on the row's file state and two adapter-wide flags, the downloading flag and the
 * display flag. The owner sets these flags through setDownloadingFlag and setDisp, and can swap
 * the row list with setDownLoadDatalist. Each of these changes only shows once the list view
 * rebinds its rows. Labels, units and colors are resolved once in the constructor and reused by
 * every getView call. The cancel button passes the row's DownLoadData back through ActionListener,
 * and isEnabled lets only rows in the none or queued state be tapped.
 */
package com.dalratix.jp.dataviewer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.model.DownLoadData;

import java.util.ArrayList;
import java.util.List;

/**
 * ダウンロードリストアダプタ
 * 
 * 
 */
public class DownLoadListAdapter extends ArrayAdapter<DownLoadData> {

    /**
     * なし
     */
    public static final int   STATE_NONE            = 0;
    /**
     * 保存済
     */
    public static final int   STATE_DONE            = 1;
    /**
     * ダウンロード中
     */
    public static final int   STATE_DOWNLOAD        = 2;
    /**
     * ダウンロード待ち
     */
    public static final int   STATE_QUEUE           = 3;
    /**
     * ダウンロードキャンセル
     */
    public static final int   STATE_CANCEL          = 4;
    /**
     * エラー発生
     */
    public static final int   STATE_ERROR           = 5;
    /**
     * ダウンロードキャンセル中ファイル
     */
    public static final int   STATE_DOWNLOAD_CANCEL = 6;

    /**
     * Size format used by getUnit: one decimal place, formatted with the default locale by
     * String.format.
     */
    private static final String FORMAT_VOL = "%.1f"; 
    
    private LayoutInflater    inflater;

    /**
     * When true the checkbox column (edit mode) is shown; when false the cancel button can appear
     * instead. Starts in edit mode.
     */
    private boolean           isDisp                = true;

    /**
     * Switches each row between the idle layout and the downloading layout, which has the progress
     * bar and the cancel button.
     */
    private boolean           isDownloading         = false;

    /**
     * List read by getView and isEnabled. getCount is not overridden, so the row count still comes
     * from the list handed to the ArrayAdapter constructor.
     */
    private List<DownLoadData> downLoadDatalist;

    private ActionListener   actionListener;

    /**
     * Colors and strings are fetched once here, so binding a row does not look up resources again.
     */
    private final int        selectedColor;
    private final int        transparentColor;
    private final String     formatDateStr;
    private final String     unitGbStr;
    private final String     unitMbStr;
    private final String     unitKbStr;
    private final String     unitBStr;
    private final String     downloadDoneStr;
    private final String     downloadStr;
    private final String     downloadQueueStr;
    private final String     downloadCancelStr;
    private final String     downloadErrorStr;
    private final String     communicationErrorStr;

    /**
     * アクションリスナインタフェース
     * 
     * 
     */
    public interface ActionListener {
        /**
         * キャンセルボタンクリック
         * 
         * @param data 選択行
         */
        public void onDeleteBtnClick(DownLoadData data);

    }

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param textViewResourceId Viewリソース
     * @param objects 取得リスト
     * @param listener アクションリスナ
     */
    public DownLoadListAdapter(Context context, int textViewResourceId, List<DownLoadData> objects,
            ActionListener listener) {
        super(context, textViewResourceId, objects);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        downLoadDatalist = objects;
        actionListener = listener;

        Resources res = context.getResources();
        
        selectedColor = res.getColor(R.color.background_selected_color);
        transparentColor = res.getColor(android.R.color.transparent);
        formatDateStr = context.getString(R.string.format_date);
        unitGbStr = context.getString(R.string.unit_gb);
        unitMbStr = context.getString(R.string.unit_mb);
        unitKbStr = context.getString(R.string.unit_kb);
        unitBStr = context.getString(R.string.unit_b);
        downloadDoneStr = context.getString(R.string.lbl_download_done);
        downloadStr = context.getString(R.string.lbl_download);
        downloadQueueStr = context.getString(R.string.lbl_download_queue);
        downloadCancelStr = context.getString(R.string.lbl_download_cancel);
        downloadErrorStr = context.getString(R.string.lbl_download_error);
        communicationErrorStr = context.getString(R.string.msg_http_error_communication);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View row = convertView;
        if (row == null) {
            // The row is inflated against the parent without attaching it. Its child views are
            // cached in a ViewHolder tag so recycled rows skip findViewById.
            row = inflater.inflate(R.layout.download_row, parent, false);

            holder = new ViewHolder();
            holder.check = row.findViewById(R.id.check);
            holder.fileName = row.findViewById(R.id.file_name);
            holder.fileStamp = row.findViewById(R.id.file_stamp);
            holder.advance = row.findViewById(R.id.file_advance);
            holder.cancel = row.findViewById(R.id.cancel);
            holder.image = row.findViewById(R.id.icon);
            holder.progressBar = row.findViewById(R.id.download_row_progress_bar);
            holder.deleteButton = row.findViewById(R.id.download_row_cancel_btn);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        final DownLoadData data = downLoadDatalist.get(position);

        if (isDownloading) {
            // ダウンロード中の場合
            holder.progressBar.setVisibility(View.VISIBLE);
            // The progress value is refreshed on every bind, so the bar only moves when the list
            // rebinds its rows.
            holder.progressBar.setProgress(data.getPercentage());
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }

        // ファイル状態
        int state = data.getFileState();

        // The cancel button appears only while downloading, outside edit mode, and for rows that
        // are downloading or queued. Every other row hides it.
        if (isDownloading && !isDisp && (state == STATE_DOWNLOAD || state == STATE_QUEUE)) {
            // ダウンロード中、編集モードがfalseの場合
            holder.deleteButton.setVisibility(View.VISIBLE);
            // ボタンのクリックイベント設定
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                // A new listener is set on every bind so that a recycled row cancels its current
                // item rather than the one it showed before.
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        // ボタン有効
                        actionListener.onDeleteBtnClick(data);
                    }
                }
            });
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }

        // Checkbox and background are set on every path because recycled rows keep the previous
        // row's state. While idle, edit mode shows the checkbox for every row; while downloading,
        // only downloading or queued rows get one.
        if (!isDownloading) {
            // ダウンロード中でない場合
            if (!isDisp) {
                // 表示モード
                holder.check.setVisibility(View.GONE);
                row.setBackgroundColor(transparentColor);
            } else {
                // 編集モード
                holder.check.setChecked(data.isCheck());
                holder.check.setVisibility(View.VISIBLE);
                if (data.isCheck()) {
                    // 選択行
                    row.setBackgroundColor(selectedColor);
                } else {
                    // 選択されていない行
                    row.setBackgroundColor(transparentColor);
                }
            }
        } else {
            // ダウンロード中の場合
            if (isDisp && (state == STATE_DOWNLOAD || state == STATE_QUEUE)) {
                // 編集モードかつステータスがダウンロード中またダウンロード待ち
                holder.check.setChecked(data.isCheck());
                holder.check.setVisibility(View.VISIBLE);
                if (data.isCheck()) {
                    // 選択行
                    row.setBackgroundColor(selectedColor);
                } else {
                    // 選択されていない行
                    row.setBackgroundColor(transparentColor);
                }
            } else {
                holder.check.setVisibility(View.GONE);
                row.setBackgroundColor(transparentColor);
            }
        }
        // ファイル名
        holder.fileName.setText(data.getFileName());
        //ファイル日時(時間差を補正)
        String timeDate = data.getTimeZoneOffsetFileStamp(formatDateStr);
        //ファイルサイズ(単位)
        List<String> unitList = getUnit(data.getFileVolume(), FORMAT_VOL);
        //ファイル日時
        String source = timeDate + " " + unitList.get(0) + unitList.get(1);

        holder.fileStamp.setText(source);

        // The label for a downloading row shows the retry count once there has been a retry. For
        // example, 0 gives the plain download label and 2 gives "Redownload[2]".
        String downloadInit = "";

        if (data.getRetryCnt() == 0) {
            downloadInit = downloadStr;
        } else {
            downloadInit = "Redownload[" + data.getRetryCnt() + "]";
        }

        // The cancel text is cleared first because only the cancel and cancelling states set it
        // again, and a recycled row may still show it.
        holder.cancel.setText("");

        if (data.getFileState() == STATE_NONE) {
            holder.advance.setText("　");
        } else if (data.getFileState() == STATE_DONE) {
            holder.advance.setText(downloadDoneStr);
        } else if (data.getFileState() == STATE_DOWNLOAD) {
            holder.advance.setText(downloadInit);
        } else if (data.getFileState() == STATE_QUEUE) {
            holder.advance.setText(downloadQueueStr);
        } else if (data.getFileState() == STATE_CANCEL) {
            holder.advance.setText(downloadQueueStr);
            holder.cancel.setText(downloadCancelStr);
        } else if (data.getFileState() == STATE_ERROR) {
            // A stored error message that is non-empty takes priority. Otherwise the generic
            // communication error text is shown.
            if (data.getErrMsg() != null && !"".equals(data.getErrMsg())) {
                holder.advance.setText(data.getErrMsg());

            } else {
                holder.advance.setText(communicationErrorStr);
            }
        } else if (data.getFileState() == STATE_DOWNLOAD_CANCEL) {
            holder.advance.setText(downloadStr);
            holder.cancel.setText(downloadCancelStr);
        }
        // The icon is hidden first and only shown when the row carries an image resource, meaning
        // any id other than -1.
        holder.image.setVisibility(View.GONE);
        if (data.getImageId() != -1) {
            holder.image.setBackgroundResource(data.getImageId());
            holder.image.setVisibility(View.VISIBLE);
        }

        return row;
    }

    /**
     * ダウンロードリスト設定
     * 
     * @param downloadList ダウンロードリスト
     */
    public void setDownLoadDatalist(List<DownLoadData> downloadList) {
        // Only the field is replaced. The caller must notify the adapter, and the count still
        // follows the constructor's list.
        downLoadDatalist = downloadList;
    }

    /**
     * 編集モード表示切替
     * 
     * @param disp 編集モード
     * 
     */
    public void setDisp(boolean disp) {
        // Takes effect at the next rebind of the rows.
        isDisp = disp;
    }

    @Override
    public boolean isEnabled(int position) {
        DownLoadData data = downLoadDatalist.get(position);

        // Only rows that are not yet started or are waiting in the queue respond to taps.
        return data.getFileState() == STATE_NONE || data.getFileState() == STATE_QUEUE;
    }

    /**
     * ダウンロードステータス設定
     * @param downloadingFlag ダウンロードステータス
     */
    public void setDownloadingFlag(boolean downloadingFlag) {
        isDownloading = downloadingFlag;
    }

    /**
     * ユニットを取得する。
     * 
     * @param lvol ファイルサイズ
     * @param format フォーマット形式
     * @return ファイルサイズ＋ユニット（B,KB,MB.GB）
     */
    public List<String> getUnit(float lvol, String format) {
        // Decimal (1000-based) thresholds pick the largest unit the size reaches. For example,
        // 1,500,000 is at least 1000², so it becomes "1.5" with the MB label. Index 0 holds the
        // number and index 1 holds the unit.
        List<String> list = new ArrayList<String>();
        if (lvol >= 1000F * 1000F * 1000F) {
            list.add(String.format(format, lvol / (1000F * 1000F * 1000F)));

            list.add(unitGbStr);
        } else if (lvol >= 1000F * 1000F) {
            list.add(String.format(format, lvol / (1000F * 1000F)));
            list.add(unitMbStr);
        } else if (lvol >= 1000F) {
            list.add(String.format(format, lvol / 1000F));
            list.add(unitKbStr);
        } else {
            list.add(String.format(format, lvol));
            list.add(unitBStr);
        }
        return list;
    }

    /**
     * ViewHolder
     * 
     * 
     */
    private class ViewHolder {
        private CheckBox    check;
        private TextView    fileName;
        private TextView    fileStamp;
        private TextView    advance;
        private TextView    cancel;
        private ImageView   image;
        private ProgressBar progressBar;
        private ImageButton deleteButton;
    }
}
