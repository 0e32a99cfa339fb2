/*
 * Shows a single-choice list of three weather labels for EditDataPropertyActivity, pre-checking
 * the row whose index the activity reports. Tapping a row sends its index and label back to the
 * activity and closes the dialog, while the cancel button only closes it.
 */
package com.dalratix.jp.dataviewer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.dalratix.jp.dataviewer.EditDataPropertyActivity;
import com.dalratix.jp.dataviewer.R;

public class SelectWeatherDialog extends DialogFragment implements AdapterView.OnItemClickListener{

	/**
	 * Kept so onItemClick can close the dialog this fragment built.
	 */
	private AlertDialog dialog;
	private EditDataPropertyActivity mActivity;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mActivity = (EditDataPropertyActivity)getActivity();
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_select_wheather, null);
		createWheaterList(dialogView);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mActivity.getString(R.string.lbl_select_weather_dialog));
		builder.setView(dialogView);
		builder.setNegativeButton(getActivity().getResources().getString(R.string.btn_cancel), null);
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ListView list = (ListView) parent;
		// The item is the label shown.
		String item = (String) list.getItemAtPosition(position);
		// The index is stored alongside the label, and createWheaterList reads it back to check
		// the same row the next time the dialog opens.
		mActivity.setWeatherListCurId(position);
		mActivity.setWeather(item);
		dialog.dismiss();
	}

	private void createWheaterList(View dialogView){
		
		ListView lv = dialogView.findViewById(R.id.weatherListView);  
		// Array order sets the indices (0 sunny, 1 cloudy, 2 rain), so the stored index checks a
		// row only when it is 0 to 2.
		lv.setAdapter(new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_list_item_single_choice,
				new String[] {
					mActivity.getString(R.string.lbl_weather_sunny),
					mActivity.getString(R.string.lbl_weather_cloudy),
					mActivity.getString(R.string.lbl_weather_rain),
				}
				));
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemChecked(mActivity.getWeatherListCurId(), true);
		lv.setOnItemClickListener(this);	
	}
}
