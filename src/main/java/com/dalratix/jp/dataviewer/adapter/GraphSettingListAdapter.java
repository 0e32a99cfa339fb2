/*
 * Backs the graph settings list: header rows are tinted gray, some rows show a second line, and
 * checkable rows carry a checkbox that writes straight into the row's item. Check states are read
 * back in two ways. getCheckedItemPositions keys them by item id, counting only checkable rows.
 * getViewCheckedItemPositions keys them by position. setGraphSettingList replaces the contents of
 * the shared list in place and then notifies the view.
 */
package com.dalratix.jp.dataviewer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.model.GraphSettingListData;
import com.dalratix.jp.dataviewer.util.SeriesDispInfo;

import java.util.List;

/**
 * グラフ設定画面アダプタ
 * 
 * 
 */
public class GraphSettingListAdapter extends ArrayAdapter<GraphSettingListData> {
    private Context context;
    private LayoutInflater mInflater;
    private List<GraphSettingListData> graphSettingListData;
    private SparseBooleanArray checkedStatusArray;

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param object リスト
     * @param checkstatusarray リストの状態 
     */
    public GraphSettingListAdapter(Context context, List<GraphSettingListData> object
            , SparseBooleanArray checkstatusarray) {
        super(context, 0, object);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        graphSettingListData = object;
        // A copy is taken, so the appends in getCheckedItemPositions never change the caller's
        // array.
        checkedStatusArray = checkstatusarray.clone();
        this.context = context;
        
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GraphSettingViewHolder holder;
        View row = convertView;
        if (row == null) {
            row = mInflater.inflate(R.layout.graph_setting_list_view_item, parent, false);
            holder = new GraphSettingViewHolder();
            holder.firstText = row.findViewById(R.id.firstTextView);
            holder.secondText = row.findViewById(R.id.secondTextView);
            holder.checkBox = row.findViewById(R.id.checkBox);
            row.setTag(holder);
        } else {
            holder = (GraphSettingViewHolder) row.getTag();
        }

        final GraphSettingListData item = graphSettingListData.get(position);

        holder.firstText.setText(item.getFirstText());
        // Colors come from resources, so headers and normal rows are repainted on each bind of a
        // recycled row.
        int backgroundColor = item.isHeader() ? R.color.darker_gray 
                : R.color.backgraund_transparent;
        int checkStatus = item.isCheckedList() ? View.VISIBLE : View.GONE;
         
        int visibility = item.getSecondText() == null 
                ? View.GONE : View.VISIBLE;

        row.setBackgroundColor(context.getResources().getColor(backgroundColor));
        holder.secondText.setVisibility(visibility);
        holder.checkBox.setVisibility(checkStatus);

        if (visibility == View.VISIBLE) {
            holder.secondText.setText(item.getSecondText());
        }

        // The listener is replaced before setChecked. The item that setChecked reaches is
        // therefore this row's own, not the previous occupant's, and it receives the value it
        // already holds.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setChecked(isChecked);
            }
        });

        holder.checkBox.setChecked(item.isChecked());

        return row;
    }

    /**
     * 画面表示
     * 
     * @param listData リスト
     */
    public void setGraphSettingList(List<GraphSettingListData> listData) {
        // Clearing and refilling the same list instance keeps ArrayAdapter's list and this field
        // in step. For that reason listData must not be that same list, because clear would empty
        // it first.
        graphSettingListData.clear();
        graphSettingListData.addAll(listData);

        notifyDataSetChanged();
    }

    /**
     * array checkStatus
     * @return return array checkstatus
     */
    public SparseBooleanArray getCheckedItemPositions() {
        int size = 0;
        int index = 0;
        // チェック対象の項目を18件分取得するまで走査する
        while (size < SeriesDispInfo.BASIC_SERIES_NUM) {
            if (graphSettingListData.get(index).isCheckedList()) {
                checkedStatusArray.append(graphSettingListData.get(index).getId(), graphSettingListData.get(index).isChecked());
                size++;
            }
            index++;
        }
        return checkedStatusArray;
    }

    /**
     * array checkStatus
     * @return return array checkstatus
     */
    public SparseBooleanArray getViewCheckedItemPositions() {
        SparseBooleanArray checkedItemPosition = new SparseBooleanArray();
        int position = 0;
        for (GraphSettingListData data : graphSettingListData) {
            // Stops after position 18, so at most the first nineteen rows are recorded, keyed by
            // position rather than by id, in a fresh array each call.
            if (position > 18) {
                break;
            }
            checkedItemPosition.append(position, data.isChecked());
            position++;
        }

        return checkedItemPosition;
    }

    /**
     * ViewHolder
     * 
     * 
     */
    class GraphSettingViewHolder {
        private TextView firstText;
        private TextView secondText;
        private CheckBox checkBox;
    }
}
