/*
 * Draws transfer option rows. Each row shows a title and may also show a second line, a radio
 * button and top padding, with header rows colored differently. As the list scrolls, recycled row
 * views are reused through a holder kept as the view tag. Each bind sets every optional part's
 * visibility from the item, so nothing carries over from the previous row. isEnabled makes only
 * non-header items marked as enabled clickable.
 */
package com.dalratix.jp.dataviewer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.model.TransferCCUOptionListData;

import java.util.List;

public class TransferCCUOptionListAdapter extends ArrayAdapter<TransferCCUOptionListData> {
	private LayoutInflater inflater;
	private List<TransferCCUOptionListData> itemList;
	private Context context;

	public TransferCCUOptionListAdapter(Context context, int layout, List<TransferCCUOptionListData> itemList) {
		super(context, layout, itemList);
		this.context = context;
		this.inflater = (LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.itemList = itemList;
	}

	 @SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TransferCCUOptionListHolder holder;
		// Views are looked up once per inflated row; recycled rows reuse the holder stored with
		// setTag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.transfer_ccu_option_item, parent, false);
			holder = new TransferCCUOptionListHolder();
			holder.firstText = convertView.findViewById(R.id.first_text);
			holder.secondText = convertView.findViewById(R.id.second_text);
			holder.radioButton = convertView.findViewById(R.id.radio_button);
			holder.padding = convertView.findViewById(R.id.padding);
			holder.content = convertView.findViewById(R.id.content);
			convertView.setTag(holder);
		} else {
			holder = (TransferCCUOptionListHolder) convertView.getTag();
		}


		TransferCCUOptionListData item = itemList.get(position);
		holder.firstText.setText(item.getFirstText());
		// Headers get the header background and always hide the second line, whatever it holds.
		if (item.isHeader()) {
			holder.content.setBackgroundColor(context.getResources().getColor(R.color.background_setting_header));
			holder.secondText.setVisibility(View.GONE);
		} else {
			holder.content.setBackgroundColor(context.getResources().getColor(R.color.backgraund_transparent));
			// A null or empty second text hides the line. Its text is only set when it is shown.
			if (item.getSecondText() != null && !"".equals(item.getSecondText())) {
				holder.secondText.setVisibility(View.VISIBLE);
				holder.secondText.setText(item.getSecondText());
			} else {
				holder.secondText.setVisibility(View.GONE);
			}
		}

		// The checked state is copied from the item on every bind, so a recycled row never keeps a
		// previous row's check mark.
		if (item.hasRadioButton()) {
			holder.radioButton.setVisibility(View.VISIBLE);
			holder.radioButton.setChecked(item.isRadioButtonChecked());
		} else {
			holder.radioButton.setVisibility(View.GONE);
		}

		// Toggles the spacer above the row content according to the item.
		if (item.hasTopPadding()) {
			holder.padding.setVisibility(View.VISIBLE);
		} else {
			holder.padding.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Both conditions must hold. For example, a header whose isEnable is true is still
		// disabled, and so is a normal item whose isEnable is false.
		return !itemList.get(position).isHeader() && itemList.get(position).isEnable();
	}

	private class TransferCCUOptionListHolder {
		private TextView firstText;
		private TextView secondText;
		private RadioButton radioButton;
		private LinearLayout padding;
		private LinearLayout content;
	}

}
