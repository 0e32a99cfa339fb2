/*
 * Lets the user pick hour and minute on a 24-hour TimePicker and seconds on a 0–59 NumberPicker.
 * The owner must call setTime before the dialog is built. setTime parses an "H:M:S" string, or
 * takes the current time when the string is blank. Pressing the set button turns the three values
 * into a Date on today's date and passes it to EditDataPropertyActivity.setTimeText. The three
 * fields are saved into the instance state so that a recreated dialog shows the same time.
 */
package com.dalratix.jp.dataviewer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.dalratix.jp.dataviewer.EditDataPropertyActivity;
import com.dalratix.jp.dataviewer.R;

import java.util.Calendar;

public class TimePickerDialog extends DialogFragment {

	private TimePicker timePicker;
	private NumberPicker numberPicker;
	/**
	 * The cast in onCreateDialog fails unless the host is an EditDataPropertyActivity.
	 */
	private EditDataPropertyActivity mActivity;
	private Calendar calendar;

	// デリゲートorクラスメンバ
	private int currentHour = -1;
	/**
	 * -1 means "not set yet". Only currentHour is tested for it.
	 */
	private int currentMinute = -1;
	private int currentSecond = -1;

	private static final String BUNDLE_KEY_TIME = "BUNDLE_KEY_TIME";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// デリゲートor 個々のタイムピッカーにセットされているオーナーアクティビティを取得
		mActivity = (EditDataPropertyActivity)this.getActivity();

		// A dialog made again, e.g. after the device turned, takes back the time that setTime gave.
		if (savedInstanceState != null) {
			// The order is hour, minute, second, matching the array written in
			// onSaveInstanceState.
			int[] time = savedInstanceState.getIntArray(BUNDLE_KEY_TIME);
			currentHour = time[0];
			currentMinute = time[1];
			currentSecond = time[2];
		}

		View contentView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_time_picker, null);


		// If setTime was never called, currentHour is still -1 and an empty dialog with no pickers
		// or buttons is returned. A dialog made again keeps the time saved with its state.
		if (currentHour != -1) {
			// タイムピッカーのセッティング
			timePicker = contentView.findViewById(R.id.timePicker);
			timePicker.setIs24HourView(true);
			timePicker.setCurrentHour(currentHour);
			timePicker.setCurrentMinute(currentMinute);

			// 秒フィールドもピッカー風で設定するためにナンバーピッカーのセッティング
			numberPicker = contentView.findViewById(R.id.numberPicker);
			numberPicker.setMaxValue(59);
			numberPicker.setMinValue(0);
			// Set after the 0–59 range so that the value falls inside it.
			numberPicker.setValue(currentSecond);
			// NumberPickerはデフォルトではDatePickerのように２桁固定にならないので、カスタムフォーマッタで２桁にする
			numberPicker.setFormatter(new TwoDigitFormatter());
		}
		else {
			return new AlertDialog.Builder(getActivity()).create();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// デリゲートor タイトル、ボタン名はxmlリソースから
		builder.setTitle(mActivity.getString(R.string.lbl_time_picker_dialog));
		builder.setView(contentView);
		builder.setPositiveButton(mActivity.getString(R.string.btn_set), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 各コンポーネントから選択された値を取得
				currentHour = timePicker.getCurrentHour();
				currentMinute = timePicker.getCurrentMinute();
				currentSecond = numberPicker.getValue();

				// int 時分秒からCalendar型に変換
				calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, currentHour);
				calendar.set(Calendar.MINUTE, currentMinute);
				calendar.set(Calendar.SECOND, currentSecond);

				// オーナーアクティビティに値をセット
				mActivity.setTimeText(calendar.getTime());
			}
		});
		builder.setNegativeButton(mActivity.getString(R.string.btn_cancel), null);
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);

		return alertDialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written even when the fields are still -1, so a dialog that was recreated before setTime
		// was called stays empty.
		outState.putIntArray(BUNDLE_KEY_TIME, new int[]{currentHour, currentMinute, currentSecond});
	}

	private class TwoDigitFormatter implements NumberPicker.Formatter {
		@Override
		public String format(int value) {
			// Pads to two digits, for example 5 becomes "05" and 59 stays "59".
			return String.format("%02d", value);
		}
	}


	// デリゲートor 時間指定が無いときには、現在の時刻を使用するプライベートメソッド
	private void checkCurrentTime() {
		// Reads the time in the device's default time zone.
		calendar = Calendar.getInstance();
		// 時は24時間表記で取得
		currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		currentMinute = calendar.get(Calendar.MINUTE);
		currentSecond = calendar.get(Calendar.SECOND);
	}

	// 時刻文字列から現在の時刻を設定する
	public void setTime(String timeStr) {
		// Strings that are null, empty or only spaces fall through to the current time.
		if (timeStr != null && !timeStr.isEmpty() && !"".equals(timeStr.trim())) {
			// timeStrからタイムピッカーの値を設定
			int count = 0;
			int cutIndex = 0;

			// Trace for "12:34:56": the colon at index 2 gives hour 12 (cutIndex 3, count 1), and
			// the colon at index 5 gives minute 34 (cutIndex 6, count 2). A part that is not a
			// number makes Integer.parseInt throw NumberFormatException.
			for (int i = 0; i < timeStr.length(); i++) {
				if (timeStr.charAt(i) == ':') {
					String timeData = timeStr.substring(cutIndex, i);
					int time = Integer.parseInt(timeData);
					if (count == 0) {
						currentHour = time;
					} else if (count == 1) {
						currentMinute = time;
					}
					cutIndex = i + 1;
					count++;
				}
			}
			// Seconds are read only when there are exactly two colons. With "12:34" only the hour
			// is set, and the minute and second keep their earlier values.
			if (count == 2) {
				String seconds = timeStr.substring(cutIndex, timeStr.length());
				currentSecond = Integer.parseInt(seconds);
			}
		} else {
			// 時刻未入力状態だったら現在日時を設定しておく
			checkCurrentTime();
		}
	}

}
