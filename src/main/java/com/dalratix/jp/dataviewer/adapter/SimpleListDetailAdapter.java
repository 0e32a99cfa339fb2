/*
 * Draws each SimpleListData entry as one list row, either as an image-only row or as a text row
 * with a first line and up to two more lines. Rows are recycled: a new row inflates simple_item
 * once and stores its looked-up views in a holder kept as the view tag. Every bind resets the
 * visibility of the parts it may change. Header entries get a gray background and are reported as
 * disabled, so they cannot be clicked.
 */
package com.dalratix.jp.dataviewer.adapter;

import android.annotation.SuppressLint;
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

public class SimpleListDetailAdapter extends ArrayAdapter<SimpleListData> {
	private LayoutInflater inflater;
	/**
	 * getView and isEnabled read rows from this reference by position, and setSimplelist swaps it
	 * for a new list.
	 */
	private List<SimpleListData> simplelist;
	private Context context;

	public SimpleListDetailAdapter(Context context, int layout, List<SimpleListData> simplelist) {
		super(context, layout, simplelist);
		this.context = context;
		this.inflater = (LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.simplelist = simplelist;
	}

	 @SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SimpleListHolder holder;
		// Only a freshly inflated row looks up its seven views. A recycled row reuses the holder
		// from its tag and still shows the previous row's state, which is why each visibility
		// below is set on every bind.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.simple_item, parent, false);
			holder = new SimpleListHolder();
			holder.image = convertView.findViewById(R.id.image);
			holder.firstText = convertView.findViewById(R.id.first_text);
			holder.textArea = convertView.findViewById(R.id.text_area);
			holder.secondText = convertView.findViewById(R.id.second_text);
			holder.thirdText = convertView.findViewById(R.id.third_text);
			holder.imageArea = convertView.findViewById(R.id.image_area);
			holder.image2 = convertView.findViewById(R.id.image2);
			convertView.setTag(holder);
		} else {
			holder = (SimpleListHolder) convertView.getTag();
		}


		SimpleListData s = simplelist.get(position);
		// Hidden first and shown only when the id is not -1, so a recycled row never keeps an
		// earlier row's left image.
		holder.image.setVisibility(View.GONE);
		if (s.getImageLeftId() != -1) {
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setBackgroundResource(s.getImageLeftId());
		}
		holder.firstText.setText(s.getFirstText());
		// A non-null drawable makes this an image row: the text area is hidden and the drawable
		// fills the image area. Otherwise the text area is shown and the image area hidden.
		if (s.getImage() != null) {
			convertView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			holder.textArea.setVisibility(View.GONE);
			holder.imageArea.setVisibility(View.VISIBLE);
			holder.image2.setImageDrawable(s.getImage());
		} else {
			holder.textArea.setVisibility(View.VISIBLE);
			holder.imageArea.setVisibility(View.GONE);
			holder.secondText.setText(s.getSecondText());
			holder.thirdText.setText(s.getThirdText());
			// Header rows hide the second and third lines even when they hold text.
			if (s.isHeader()) {
				convertView.setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));
				holder.secondText.setVisibility(View.GONE);
				holder.thirdText.setVisibility(View.GONE);
			} else {
				convertView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
				// Both lines start hidden and each is shown only when its text is neither null nor
				// empty. For example, a second text of "" leaves that line gone while a non-empty
				// third text is still shown.
				holder.secondText.setVisibility(View.GONE);
				holder.thirdText.setVisibility(View.GONE);
				if (s.getSecondText() != null && !"".equals(s.getSecondText())) {
					holder.secondText.setVisibility(View.VISIBLE);
				}
				if (s.getThirdText() != null && !"".equals(s.getThirdText())) {
					holder.thirdText.setVisibility(View.VISIBLE);
				}
			}
		}

		return convertView;
	}

	public void setSimplelist(List<SimpleListData> simplelist) {
		this.simplelist = simplelist;
	}

	@Override
	public boolean isEnabled(int position) {
		if (simplelist.get(position).isHeader()){
			return false;
		}
		return true;
	}

	/**
	 * Caches the views of one inflated row so findViewById runs once per row instead of on every
	 * bind.
	 */
	private class SimpleListHolder {
		private ImageView image;
		private TextView firstText;
		private LinearLayout textArea;
		private TextView secondText;
		private TextView thirdText;
		private LinearLayout imageArea;
		private ImageView image2;
	}

}
