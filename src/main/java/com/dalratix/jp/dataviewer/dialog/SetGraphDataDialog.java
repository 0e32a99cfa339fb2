/*
 * Shows the graph sections passed in the "graphSectionList" argument as a multiple-choice list,
 * then saves which ones the graph should show. Items start checked from the selection held on
 * AppApplication, or all of the first SeriesDispInfo.SERIES_NUM items when none is held. On OK, at
 * least one of the first BASIC_SERIES_NUM positions must be checked. If one is, the selection is
 * stored on the application, MainActivity persists it, and the GraphViewFragment named by the
 * "tag" argument rebuilds its graphs. The host activity must be a MainActivity.
 */
package com.dalratix.jp.dataviewer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.dalratix.jp.dataviewer.GraphViewFragment;
import com.dalratix.jp.dataviewer.MainActivity;
import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.util.SeriesDispInfo;

import java.util.ArrayList;

public class SetGraphDataDialog extends DialogFragment implements AdapterView.OnItemClickListener {

	private ListView graphDataListView;
	/**
	 * Holds the stored selection while the list is filled. On OK it is replaced by the list view's
	 * checked positions.
	 */
	private SparseBooleanArray checkedItemPositions = null;
	private String tag = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	View dialogView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_data_set_list, null);
    	// Fragment tag of the GraphViewFragment that is told to rebuild after OK.
    	tag = getArguments().getString("tag");
    	ArrayList<String> graphSectionList = getArguments().getStringArrayList("graphSectionList");
		graphDataListView = dialogView.findViewById(R.id.listview_dataset);
		graphDataListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, graphSectionList));
		graphDataListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		graphDataListView.setOnItemClickListener(this);
		AppApplication app = (AppApplication)getActivity().getApplication();
		// Keys are list positions. A stored false value is applied as unchecked, so earlier
		// deselections carry over.
		checkedItemPositions = app.getShowGraphItem();
		if (checkedItemPositions != null) {
			for (int i = 0; i < checkedItemPositions.size(); i++) {
				int key = checkedItemPositions.keyAt(i);
				boolean value = checkedItemPositions.get(key);
				graphDataListView.setItemChecked(key, value);
			}
		} else {
			// 未設定時は全項目を選択状態にする
			for (int i = 0; i < SeriesDispInfo.SERIES_NUM; i++) {
				graphDataListView.setItemChecked(i, true);
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getActivity().getResources().getString(R.string.lbl_select_show_graph_data));
		builder.setView(dialogView);
		builder.setPositiveButton(getActivity().getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// In CHOICE_MODE_MULTIPLE the array can hold false entries for items that were
				// unchecked, so the loop below tests each value as well as its key.
				checkedItemPositions = graphDataListView.getCheckedItemPositions();
				// 先頭18項目のうち選択されている数を数える
				int viewCount = 0;
				for (int i = 0; i < checkedItemPositions.size(); i++) {
					int key = checkedItemPositions.keyAt(i);
					boolean value = checkedItemPositions.get(key);
					// Only the leading basic series count. For example, a selection made up only
					// of positions at or above BASIC_SERIES_NUM gives viewCount 0 and is rejected.
					if (value && key < SeriesDispInfo.BASIC_SERIES_NUM) {
						viewCount++;
					}
				}
				if (viewCount == 0) {
					// Returning here leaves both the application and the stored selection
					// unchanged.
					showErrorDialog();
					return;
				}
				
				AppApplication appApp = (AppApplication)getActivity().getApplication();
				appApp.setShowGraphItem(checkedItemPositions);
				((MainActivity)getActivity()).saveShowGraphItem();
				// Looked up by the tag from the arguments. The fragment must still be attached
				// under that tag when OK is pressed.
				GraphViewFragment fg = (GraphViewFragment)getActivity().getSupportFragmentManager().findFragmentByTag(tag);
				fg.createGraphList();
	        }
		});
		builder.setNegativeButton(getActivity().getResources().getString(R.string.btn_cancel), null);
		AlertDialog dlg = builder.create();
		// A touch outside the dialog does not close it, so only the two buttons decide the
		// outcome.
		dlg.setCanceledOnTouchOutside(false);
		return dlg;
    }
    
    private void showErrorDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getActivity().getResources().getString(R.string.lbl_error_no_data_selected));
		builder.setMessage(getActivity().getResources().getString(R.string.msg_error_no_data_selected));
		builder.setPositiveButton(getActivity().getResources().getString(R.string.btn_ok), null);
		AlertDialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
    }

	/**
	 * Empty on purpose: in multiple-choice mode the ListView toggles the check itself, and the
	 * result is read only when OK is pressed.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

}
