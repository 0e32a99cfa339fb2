/*
 * Binds file and folder rows: a favorite mark, a shortened name, an owner name, a timestamp (plus
 * size for files) and a type icon. When a file carries no owner name, the owner is found by
 * matching its ssid against the user list held by the application object. The adapter reads its
 * own fileList for getView, getCount and getItem, so setFileList followed by a notify call changes
 * what is shown.
 */
package com.dalratix.jp.dataviewer.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.model.FileListData;
import com.dalratix.jp.dataviewer.model.UserData;
import com.dalratix.jp.dataviewer.util.Utility;

import java.util.List;

/**
 * ファイルリストアダプタ
 * 
 * 
 */
public class FileListAdapter extends ArrayAdapter<FileListData> {
   
    private static final String FORMAT_VOL = "%.1f"; 
    
    /**
     * Kept as an Activity because getView casts its Application to AppApplication to reach the
     * user list.
     */
    private Activity        context;
    private LayoutInflater  inflater;
    private List<FileListData> fileList;

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param textViewResourceId Viewリソース
     * @param objects 取得リスト
     */
    public FileListAdapter(Activity context, int textViewResourceId, List<FileListData> objects) {
        super(context, textViewResourceId, objects);

        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fileList = objects;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        FileListHolder holder = null;
        if (row == null) {
            row = inflater.inflate(R.layout.filelist_row, parent, false);

            holder = new FileListHolder();
            
            //お気に入りマーク
            holder.imageViewFavoriteMark = row.findViewById(R.id.imageViewFavoriteMark);
            holder.fileName = row.findViewById(R.id.file_name);
            holder.userName = row.findViewById(R.id.user_name);
            holder.fileStamp = row.findViewById(R.id.file_stamp);
            holder.fileIcon = row.findViewById(R.id.file_icon);
            row.setTag(holder);
        } else {
            holder = (FileListHolder) row.getTag();
        }
        FileListData data = fileList.get(position);

        // INVISIBLE rather than GONE keeps space for the mark, so names stay aligned whether or
        // not a row is a favorite.
        if(data.getFavoriteFlg()){
            holder.imageViewFavoriteMark.setVisibility(View.VISIBLE);
        }else{
            holder.imageViewFavoriteMark.setVisibility(View.INVISIBLE);
        }
        // ファイル名
        holder.fileName.setText(Utility.getShortText(data.getFileName(), true));
        //ユーザ名表示
        AppApplication appApplication = (AppApplication)context.getApplication();
        List<UserData> userList = appApplication.getUserData();      
            // The owner name is chosen in three steps. A non-empty name on the row wins.
            // Otherwise, for files, the first user whose ssid equals the row's ssid is used,
            // falling back to the unknown label. Folders hide the field entirely.
            if (data.getUserName() != null && !"".equals(data.getUserName())) {
                holder.userName.setText(Utility.getShortText(data.getUserName(), true));
                holder.userName.setVisibility(View.VISIBLE);
            }else if(data.isFolder() == false){
                String name = context.getString(R.string.lbl_unknown);
                for(int i = 0; i < userList.size(); i++){
                    if(userList.get(i).getSsid().equals(data.getSsid())){
                        name = userList.get(i).getName();
                        break;
                   }
                }
                holder.userName.setText(Utility.getShortText(name, true));
                holder.userName.setVisibility(View.VISIBLE);
            } else {
                holder.userName.setVisibility(View.GONE);
            }

        // Files get their size appended after the timestamp. Utility.getUnit is read as number at
        // index 0 and unit at index 1.
        if (data.isFolder()){
            // ファイルタイムスタンプ
            holder.fileStamp.setText(data.getTimeZoneOffsetFileStamp());
        } else {
            // ファイルタイムスタンプ,ファイルサイズ
            String timeDate = data.getTimeZoneOffsetFileStamp();
            List<String> unitList = Utility.getUnit(context, data.getFileVolume(), FORMAT_VOL);
            //ファイル日時
            String source = timeDate + "      " + unitList.get(0) + unitList.get(1);
            holder.fileStamp.setText(source);
        }

        if (data.isFolder()) {
            // フォルダ
            // ファイルタイムスタンプ
            holder.fileStamp.setText(data.getTimeZoneOffsetFileStamp());

            holder.fileIcon.setBackgroundResource(R.drawable.ic_folder);
        } else {
            // ファイル
            if ("CSRT".equals(data.getIconType())) {
                holder.fileIcon.setBackgroundResource(R.drawable.icon_file_trg);
            } else {
                holder.fileIcon.setBackgroundResource(R.drawable.icon_file_cct);
            }
        }

        // 背景を透明色にセット
        row.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        
        return row;
    }

    /**
     * The rows are those of the list that getView reads, also after setFileList has replaced it.
     */
    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public FileListData getItem(int position) {
        // Reads the adapter's own list so that it stays consistent with getCount after
        // setFileList.
        return fileList.get(position);
    }

    /**
     * ファイルリスト設定
     * 
     * @param fileList ファイルリスト
     */
    public void setFileList(List<FileListData> fileList) {
        // Replaces the list read by getView and getCount, and does not notify the adapter.
        this.fileList = fileList;
    }

    /**
     * FileListHolder
     * 
     * 
     */
    private class FileListHolder {
        
        private ImageView imageViewFavoriteMark; 
        private TextView fileName;
        private TextView userName;
        private TextView fileStamp;
        private ImageView fileIcon;
        @SuppressWarnings("unused")
        private ImageView gauge;
        @SuppressWarnings("unused")
        private ImageView gaugeBar;
        @SuppressWarnings("unused")
        private FrameLayout frmGage;
    }
}
