/*
 * Shows a splash layout and, after a delay, opens either the terms screen or CipherActivity,
 * passing on the launch intent's data and type, then finishes. The delay defaults to 2000 ms
 * unless overridden by the PARAM_WAIT_TIME extra. It is posted in onResume and cancelled in
 * onPause. The dialog callbacks store the tracking choice and also move on to the next screen.
 */
package com.dalratix.jp.dataviewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.dialog.AlertDialogFragment;
import com.dalratix.jp.dataviewer.listener.DialogListener;
import com.dalratix.jp.dataviewer.model.SettingData;

import java.util.List;

public class SplashActivity extends FragmentActivity implements DialogListener
{
	private static String TAG = "SplashActivity";
	public static String PARAM_WAIT_TIME = "PARAM_WAIT_TIME";

	private static final long WAIT_TIME = 2000;

	private Handler handler;
	private final Runnable screenTransitionRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			startNextActivity();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// AlertDialogFragmentが復元されてくる場合は、消しておく
		FragmentManager manager = getSupportFragmentManager();
		// Dialog fragments restored after recreation are removed before the layout is set, each in
		// its own transaction.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			if (fragment instanceof AlertDialogFragment) {
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.remove(fragment);
				transaction.commit();
			}
		}

		setContentView(R.layout.splash_activity);

		Intent intent = getIntent();
		Log.i(TAG, "onCreate() " + intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.SPLASH, TreasureEvent.Event.START);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Intent intent = getIntent();
		// The delay is re-read and re-posted on every resume, so returning to the screen restarts
		// the full wait.
		long waitTime = intent.getLongExtra(PARAM_WAIT_TIME, WAIT_TIME);

		handler = new Handler(getMainLooper());
		handler.postDelayed(screenTransitionRunnable, waitTime);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Cancelling here stops the transition from firing while the activity is paused.
		handler.removeCallbacks(screenTransitionRunnable);
	}


	//region DialogListener callbacks

	@Override
	public void onPositiveClick(int position, String textB) {
		setPermitUserTracking(true);
		startNextActivity();
	}

	@Override
	public void onNegativeClick() {
		setPermitUserTracking(false);
		startNextActivity();
	}

	//endregion

	private void startNextActivity() {

		SettingData settingData = ((AppApplication) getApplication()).getSettingData();
		Class nextClass = TermsOfUseActivity.class;
		Intent intent = getIntent();
		// CipherActivity is chosen only when the terms were agreed and the last agreed EULA
		// version is 0; any other case goes to TermsOfUseActivity.
		if (settingData.isAgreedTermsOfUse() && (settingData.getLastAgreedEulaVersion() == 0)) {
			nextClass = CipherActivity.class;
		}

		Intent nextIntent = new Intent(getApplication(), nextClass);
		nextIntent.setDataAndType(intent.getData(), intent.getType());
		startActivity(nextIntent);
		// finish takes the splash off the back stack, so Back does not return to it.
		finish();
	}

	private void setPermitUserTracking(boolean isPermit) {
		// Uses the same preferences file and key as the settings screen, so both screens share the
		// tracking choice.
		SharedPreferences preference = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(getString(R.string.permit_user_tracking_key), isPermit);
		editor.commit();

		AppApplication app = (AppApplication)getApplication();
		SettingData settingData = app.getSettingData();
		settingData.setPermitUserTracking(isPermit);
		app.setSettingData(settingData);

		// Event collection is re-evaluated only after both the stored preference and the in-memory
		// settings hold the new value.
		app.resetTreasureEventEnable();
	}
}
