/*
 * Shows each TermsOfUseTextListData entry's main text as one list row. A row inflates
 * terms_of_use_row_text only when no recycled view is given. Its TextView is cached in a holder
 * stored as the view tag, so later binds only set the text.
 */
package com.dalratix.jp.dataviewer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.model.TermsOfUseTextListData;

import java.util.List;

public class TermsOfUseTextListAdapter extends ArrayAdapter<TermsOfUseTextListData> {
    private LayoutInflater mInflater;
    private List<TermsOfUseTextListData> mTextList;

    public TermsOfUseTextListAdapter(Context context, int layout, List<TermsOfUseTextListData> list) {
        super(context, layout, list);
        this.mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mTextList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TermsOfUseTextListHolder holder;
        // A recycled row already carries its holder in the tag, so only new rows pay for inflation
        // and view lookup.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.terms_of_use_row_text, parent, false);
            holder = new TermsOfUseTextListHolder();
            holder.tvMainText = convertView.findViewById(R.id.mainTextView);
            convertView.setTag(holder);
        } else {
            holder = (TermsOfUseTextListHolder) convertView.getTag();
        }
        TermsOfUseTextListData c = mTextList.get(position);
        holder.tvMainText.setText(c.getMainText());
        return convertView;
    }

    /**
     * Swaps the list that getView reads by position.
     */
    public void setEulalist(List<TermsOfUseTextListData> list) {
        this.mTextList = list;
    }

    private class TermsOfUseTextListHolder {
        private TextView tvMainText;
    }
}
