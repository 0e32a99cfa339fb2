/*
 * Shows a date picker for EditDataPropertyActivity and passes the chosen date back to it through
 * setDateText. The picker starts at the date given to setDate, or at today when no year has been
 * set. The chosen values stay in the fields, so a reopened instance starts at the last chosen
 * date. onCreateDialog casts the host, so it must be an EditDataPropertyActivity.
 */
package com.dalratix.jp.dataviewer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.dalratix.jp.dataviewer.EditDataPropertyActivity;
import com.dalratix.jp.dataviewer.R;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment implements DatePicker.OnDateChangedListener{
	private DatePicker datePicker;
	private Calendar calendar;
	private EditDataPropertyActivity mActivity;
	private int currentYear = 0;
	private int currentMonth = 0;
	private int currentDay = 0;


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mActivity = (EditDataPropertyActivity)getActivity();
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_date_picker, null);
		// A year of 0 means neither setDate nor an earlier Set press supplied a date, so today is
		// used.
		if(currentYear==0){
		checkCurrentDate();
		}
		datePicker = dialogView.findViewById(R.id.datePicker);
		// currentMonth is 0-based, as DatePicker expects.
		datePicker.init(currentYear, currentMonth, currentDay, this);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mActivity.getString(R.string.lbl_date_picker_dialog));
		builder.setView(dialogView);
		builder.setPositiveButton(mActivity.getString(R.string.btn_set), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				currentYear = datePicker.getYear();
				currentMonth = datePicker.getMonth();
				currentDay = datePicker.getDayOfMonth();
				calendar = Calendar.getInstance();
				// Calendar.getInstance keeps the current time of day; only year, month and day are
				// replaced before the Date goes to the activity.
				calendar.set(currentYear,currentMonth,currentDay);
				mActivity.setDateText(calendar.getTime());				
			}
		});
		// A null listener makes this button just close the dialog, leaving the stored date
		// unchanged.
		builder.setNegativeButton(mActivity.getString(R.string.btn_cancel), null);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	private void checkCurrentDate(){
		calendar = Calendar.getInstance();
		currentYear = calendar.get(Calendar.YEAR);
		currentMonth = calendar.get(Calendar.MONTH);
		currentDay = calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		
	}
	
	/**
	 * Splits text of the form Y-M-D at each dash: the first field becomes the year, the second
	 * minus one the 0-based month (e.g. "5" gives 4, and "0" is clamped to 0 rather than -1), and
	 * the text after the second dash the day. Missing fields keep their earlier values, and with
	 * more than two dashes the day is not set. A non-numeric field makes Integer.parseInt throw
	 * NumberFormatException, and null or empty input changes nothing. Must be called before the
	 * dialog is created to take effect.
	 */
	public void setDate(String calenderDate){
		
		if(calenderDate==null || calenderDate.isEmpty()){
			return;
		}
		int count =0;
		int calBeginPos = 0;
		int calEndPos = 0; 
		while( calEndPos < calenderDate.length()) {
			if(calenderDate.charAt(calEndPos) =='-' ) {
				
				int num = Integer.parseInt(calenderDate.substring(calBeginPos, calEndPos));
				if( count == 0) {
					currentYear = num;
				}
				else if( count == 1) {
					this.currentMonth = num-1;
					if(currentMonth < 0)
						currentMonth = 0;
				}
				calBeginPos =calEndPos+1;
				count++;
			}
		
			calEndPos++;
		}
		if( count == 2)
		{
			currentDay = Integer.parseInt(calenderDate.substring(calBeginPos, calEndPos));
		}

	}
}
