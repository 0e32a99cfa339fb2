/*
 * Renders SimpleListData rows as a settings-style list. Each row has an optional icon, a first
 * text, optional second and third texts, a header background, a top padding band, a section
 * divider and an optional left indent. getView and isEnabled read the simplelist field. The row
 * count comes from ArrayAdapter's own store, which is the list given to the constructor. Rows
 * flagged as header, or not enabled, report themselves disabled.
 */
package com.dalratix.jp.dataviewer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.model.SimpleListData;

import java.util.List;

public class SimpleListAdapter  extends ArrayAdapter<SimpleListData> {


	private Context context;
	private LayoutInflater inflater;
	/**
	 * Holds the same list passed to super until setSimplelist swaps it.
	 */
	private List<SimpleListData> simplelist;

	private class SimpleListHolder {

		private ImageView image;
		private TextView firstText;
		private LinearLayout textArea;
		private TextView secondText;
		private TextView thirdText;
		private LinearLayout imageArea;
		private LinearLayout padding;
		private LinearLayout content;
		private View sectionDivider;
	}

	public SimpleListAdapter(Context context, int textViewResourceId, List<SimpleListData> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.simplelist = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SimpleListHolder holder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.simple_item, parent, false);
			holder = new SimpleListHolder();
			holder.image = convertView.findViewById(R.id.image);
			holder.firstText = convertView.findViewById(R.id.first_text);
			holder.textArea = convertView.findViewById(R.id.text_area);
			holder.secondText = convertView.findViewById(R.id.second_text);
			holder.thirdText = convertView.findViewById(R.id.third_text);
			holder.imageArea = convertView.findViewById(R.id.image_area);
			holder.padding = convertView.findViewById(R.id.padding);
			holder.content = convertView.findViewById(R.id.content);
			holder.sectionDivider = convertView.findViewById(R.id.section_divider);
			convertView.setTag(holder);
		}else{
			holder = (SimpleListHolder)convertView.getTag();
		}

		final SimpleListData data = simplelist.get(position);
		// icon
		holder.image.setVisibility(View.GONE);
		// The icon is hidden first and shown only when a drawable exists, so a recycled row does
		// not keep another row's icon.
		if(data.getImage() != null){
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setImageDrawable(data.getImage());
		}
		// first text
		holder.firstText.setText(data.getFirstText());
		// textArea
		holder.textArea.setVisibility(View.VISIBLE);
		// On every bind the text area is shown and the image area is hidden, whatever the data
		// holds.
		holder.imageArea.setVisibility(View.GONE);

		// second text
		holder.secondText.setText(data.getSecondText());

		// third text
		holder.thirdText.setText(data.getThirdText());

		// header rows use the header background and hide the sub texts
		if(data.isHeader() || data.isHiddenCmdHeader()){
			// Header and hidden-command header rows get the header color, and their second and
			// third texts stay hidden even when set.
			holder.content.setBackgroundColor(context.getResources().getColor(R.color.background_setting_header));
			holder.secondText.setVisibility(View.GONE);
			holder.thirdText.setVisibility(View.GONE);
		}else{
			holder.content.setBackgroundColor(context.getResources().getColor(R.color.backgraund_transparent));
			// Both sub texts are hidden first, then each is shown only when non-null and
			// non-empty. An empty string counts as absent.
			holder.secondText.setVisibility(View.GONE);
			holder.thirdText.setVisibility(View.GONE);
			if(data.getSecondText() != null
					&& !"".equals(data.getSecondText())){
				holder.secondText.setVisibility(View.VISIBLE);
			}
			if(data.getThirdText() != null
					&& !"".equals(data.getThirdText())){
				holder.thirdText.setVisibility(View.VISIBLE);
			}
		}
		// table top padding
		if(data.hasTopPadding()){
			holder.padding.setVisibility(View.VISIBLE);
		}else{
			holder.padding.setVisibility(View.GONE);
		}
		// divider
		if(data.hasSectionDivider()){
			holder.sectionDivider.setVisibility(View.VISIBLE);
		}else{
			holder.sectionDivider.setVisibility(View.GONE);
		}

		// left indent
		if(data.hasTextIndent()){
			// setPadding takes pixels, so the indent is 40 px on any screen density. The top,
			// right and bottom padding are kept as they are.
			holder.content.setPadding(40, holder.content.getPaddingTop(), holder.content.getPaddingRight(), holder.content.getPaddingBottom());
		}else{
			holder.content.setPadding(0, holder.content.getPaddingTop(), holder.content.getPaddingRight(), holder.content.getPaddingBottom());
		}

		return convertView;
	}

	/**
	 * Replaces the list that getView and isEnabled read, but does not call notifyDataSetChanged or
	 * change the adapter's own store.
	 */
	public void setSimplelist(List<SimpleListData> list){
		this.simplelist = list;
	}

	@Override
	public boolean isEnabled(int position) {
		// A row is selectable only if it is not a header and is enabled. A hidden-command header
		// row is governed by isEnable alone.
		return !simplelist.get(position).isHeader()
				&& simplelist.get(position).isEnable();
	}

}
