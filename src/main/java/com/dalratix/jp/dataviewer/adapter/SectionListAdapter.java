package com.dalratix.jp.dataviewer.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.model.SectionListData;
import com.dalratix.jp.dataviewer.view.SectionGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Each row is one section: an optional header and a grid of file items with its own
 * FileListAdapter.
 */
public class SectionListAdapter extends ArrayAdapter<SectionListData> {
	private LayoutInflater mInflater;
	private List<SectionListData> mSectionList;
	private AdapterView.OnItemClickListener mClickGridViewListener;
	private AdapterView.OnItemLongClickListener mLongClickGridViewListener;

	private class ViewHolder {
		LinearLayout sectionHeaderLayout;
		TextView sectionHeaderText;
		SectionGridView gridView;

		FileListAdapter gridListAdapter;
	}

	public SectionListAdapter(Context context, int id, List<SectionListData> objects
			, AdapterView.OnItemClickListener clickGridListener, AdapterView.OnItemLongClickListener longClickGridListener) {
		// The resource id is 0 because getView inflates its own layout.
		super(context, 0, objects);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSectionList = objects;
		mClickGridViewListener = clickGridListener;
		mLongClickGridViewListener = longClickGridListener;
	}

	/**
	 * overridden method.
	 *
	 * @param position Position of the item whose data we want within the adapter's data set.
	 * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null and of an appropriate type before using. If it is not possible to convert this view to display the correct data, this method can create a new view.
	 * @param parent The parent that this view will eventually be attached to
	 * @return A View corresponding to the data at the specified position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.section_gridlist_row, parent, false);
			viewHolder.sectionHeaderLayout = convertView.findViewById(R.id.section_header_layout);
			viewHolder.sectionHeaderText = convertView.findViewById(R.id.section_header_text);
			viewHolder.gridView = convertView.findViewById(R.id.section_gridview);
			// The grid listeners are attached once, when the row is created, and every section
			// shares them.
			viewHolder.gridView.setOnItemClickListener(mClickGridViewListener);
			viewHolder.gridView.setOnItemLongClickListener(mLongClickGridViewListener);
			// The inflated view's context is cast to Activity, so this adapter must be used inside
			// an Activity.
			viewHolder.gridListAdapter = new FileListAdapter((Activity) convertView.getContext(), 0, new ArrayList<>());
			viewHolder.gridView.setAdapter(viewHolder.gridListAdapter);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final SectionListData data = mSectionList.get(position);
		if (data.isShowSectionHeader()) {
			viewHolder.sectionHeaderLayout.setVisibility(View.VISIBLE);
			viewHolder.sectionHeaderText.setText(data.getSectionHeaderText());
		} else {
			viewHolder.sectionHeaderLayout.setVisibility(View.GONE);
		}

		// The grid content is replaced on every bind. The same list is also passed through
		// setFileList.
		viewHolder.gridListAdapter.clear();
		viewHolder.gridListAdapter.addAll(data.getSectionContentList());
		viewHolder.gridListAdapter.setFileList(data.getSectionContentList());
		viewHolder.gridView.invalidateViews();

		return convertView;
	}

	/**
	 * The rows are those of mSectionList, which getView reads, whatever the adapter's own store
	 * holds.
	 */
	@Override
	public int getCount() {
		return mSectionList.size();
	}

	@Override
	public SectionListData getItem(int position) {
		return mSectionList.get(position);
	}

	/**
	 * Sets the section list, adds it to the adapter and notifies the change.
	 * @param list the list as dataset.
	 */
	public void setSectionList(List<SectionListData> list) {
		// getView and the row count read mSectionList; addAll also appends the sections to the
		// adapter's own store, which no row is read from.
		mSectionList = list;
		addAll(list);
		notifyDataSetChanged();
	}

	public List<SectionListData> getSectionList() {
		return mSectionList;
	}

	public void removeSection(int position) {
		// This removes the section without notifying the view. The caller must call
		// notifyDataSetChanged.
		mSectionList.remove(position);
	}

}
