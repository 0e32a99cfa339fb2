/*
 * Shows folder rows from maps, taking the display name from the "name" key and the date from the
 * "date" key. Every row uses the same folder icon.
 */
package com.dalratix.jp.dataviewer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalratix.jp.dataviewer.R;

import java.util.HashMap;
import java.util.List;

/**
 * フォルダリストアダプタ
 * 
 * 
 */
public class FolderListAdapter extends ArrayAdapter<HashMap<String, String>> {

    private LayoutInflater inflater;

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param objects 取得リスト
     */
    public FolderListAdapter(Context context, List<HashMap<String, String>> objects) {
        super(context, 0, objects);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        if (row == null) {
            // Inflated with no parent. No holder is kept, so the three child views are looked up
            // again on every bind.
            row = inflater.inflate(R.layout.cell_folder_list, null);
        }
        // Rows come from ArrayAdapter's own list, the one given to the constructor.
        HashMap<String, String> itemMap = this.getItem(position);

        ImageView folderIcon = row.findViewById(R.id.folderIcon);
        TextView folderName = row.findViewById(R.id.folderName);
        TextView folderDate = row.findViewById(R.id.folderDate);

        folderIcon.setBackgroundResource(R.drawable.ic_folder);

        folderName.setText(itemMap.get("name"));
        folderDate.setText(itemMap.get("date"));

        return row;
    }

}
