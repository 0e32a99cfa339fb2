/*
 * Shows one row per sensor, with its name and value drawn in the sensor's own text color. A
 * selected sensor gets a fixed dark gray background, while other sensors use their own background
 * color. Rows come from the list held by ArrayAdapter.
 */
package com.dalratix.jp.dataviewer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.model.SensorData;

import java.util.List;

/**
 * グラフの各部の値リストを表示するアダプタ
 * 
 * 
 */
public class GraphDataListAdapter extends ArrayAdapter<SensorData> {

    private LayoutInflater inflater;

    private List<SensorData> dataList;

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param objects データリスト
     */
    public GraphDataListAdapter(Context context, List<SensorData> objects) {
        super(context, 0, objects);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dataList = objects;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.cell_graph_list, null);
        }
        SensorData itemMap = this.getItem(position);

        TextView dataName = row.findViewById(R.id.dataName);
        TextView dataValue = row.findViewById(R.id.dataValue);

        // 背景色
        int backColor = 0xFF444444;
        if (!itemMap.isSelected()) {
            // The sensor's stored color is converted with Integer.valueOf and applied as an ARGB
            // int.
            backColor = Integer.valueOf(itemMap.getSensorBackColor());
        }

        dataName.setText(itemMap.getSensorName());
        // Name and value share the same text and background colors, so the row reads as one
        // colored band.
        dataName.setTextColor(Integer.valueOf(itemMap.getSensorTextColor()));
        dataName.setBackgroundColor(backColor);

        dataValue.setText(itemMap.getSensorValue());
        dataValue.setTextColor(Integer.valueOf(itemMap.getSensorTextColor()));
        dataValue.setBackgroundColor(backColor);

        return row;
    }
}
