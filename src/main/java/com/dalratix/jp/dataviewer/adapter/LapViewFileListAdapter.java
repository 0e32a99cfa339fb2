/*
 * Builds one list row per recorded file, showing its favorite mark, file icon, name, user, time
 * stamp, size, repaired note, record-line coordinates and a nested list of that file's laps. Each
 * row view owns a LapViewLapListAdapter. It is created once when the row is inflated and refilled
 * on every bind. The nested list's height is then fixed to the sum of its rows, so all laps show
 * without inner scrolling. A tap on a lap reports the file's path and the lap's index through
 * Listener. The id and the updated flag are only stored for callers.
 */
package com.dalratix.jp.dataviewer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.SensorsRecordLine;
import com.dalratix.jp.dataviewer.model.LapViewFileInfo;
import com.dalratix.jp.dataviewer.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LapViewFileListAdapter extends ArrayAdapter<LapViewFileInfo> {
	private static final String FORMAT_VOL = "%.1f";
	private Context context;
	private LayoutInflater inflater;
	private Listener mListener;
	/**
	 * Set once in the constructor and only handed back by getId.
	 */
	private final int mId;
	/**
	 * Only read and written through setUpdatedFlg and getUpdatedFlg; getView never consults it.
	 */
	private boolean updatedFlg = false;

	/**
	 * Caches the row's view lookups, and also the nested lap adapter, so a recycled row reuses
	 * both instead of searching or allocating again.
	 */
	private class ViewHolder {
		TextView textViewRepairedMessage;
		ImageView imageViewFavoriteMark;
		ImageView imageViewFileIcon;
		TextView textViewFileName;
		TextView textViewUserName;
		TextView textViewFileTimeStamp;
		TextView textViewFileSize;
		TextView textViewRecordLineStartLat;
		TextView textViewRecordLineStartLon;
		TextView textViewRecordLineEndLat;
		TextView textViewRecordLineEndLon;
		ListView listViewLaps;

		LapViewLapListAdapter adapterLaps;
	}

	public LapViewFileListAdapter(final Context context, final int resourceId, List<LapViewFileInfo> list,
			Listener listener, int id) {
		super(context, resourceId, list);

		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.mListener = listener;
		this.mId = id;
	}

	/**
	 * overridden method.
	 *
	 * @param position    position
	 * @param convertView Old view to reuse, if possible. Note: You should check that this view is non-null and of an appropriate type before using. If it is not possible to convert this view to display the correct data, this method can create a new view.
	 * @param parent      The parent that this view will eventually be attached to
	 * @return A View corresponding to the data at the specified position.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final ViewHolder viewHolder;
		// A null convertView means a fresh row, which is inflated and tagged with a new holder. A
		// recycled row carries its holder in the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.listitem_lapview_file, parent, false);
			viewHolder.imageViewFavoriteMark = convertView.findViewById(R.id.imageViewFavoriteMark);
			viewHolder.imageViewFileIcon = convertView.findViewById(R.id.imageViewFileIcon);
			viewHolder.textViewFileName = convertView.findViewById(R.id.textViewFileName);
			viewHolder.textViewUserName = convertView.findViewById(R.id.textViewUserName);
			viewHolder.textViewFileTimeStamp = convertView.findViewById(R.id.textViewFileTimeStamp);
			viewHolder.textViewFileSize = convertView.findViewById(R.id.textViewFileSize);
			viewHolder.textViewRepairedMessage = convertView.findViewById(R.id.textViewRepairedMessage);
			viewHolder.textViewRecordLineStartLat = convertView.findViewById(R.id.textViewRecordLineStartLat);
			viewHolder.textViewRecordLineStartLon = convertView.findViewById(R.id.textViewRecordLineStartLon);
			viewHolder.textViewRecordLineEndLat = convertView.findViewById(R.id.textViewRecordLineEndLat);
			viewHolder.textViewRecordLineEndLon = convertView.findViewById(R.id.textViewRecordLineEndLon);
			viewHolder.listViewLaps = convertView.findViewById(R.id.listViewLaps);

			// Starts empty; the laps are loaded further down on each bind, so one adapter serves
			// whatever file the row later shows.
			viewHolder.adapterLaps = new LapViewLapListAdapter(context, new ArrayList<>());
			viewHolder.listViewLaps.setAdapter(viewHolder.adapterLaps);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final LapViewFileInfo item = getItem(position);

		if (item != null) {

			if (item.getFavoriteFlg()) {
				viewHolder.imageViewFavoriteMark.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the mark's space, so rows line up whether or
				// not they are favorites.
				viewHolder.imageViewFavoriteMark.setVisibility(View.INVISIBLE);
			}

			// Cleared first so a recycled row whose icon type is neither value shows no icon
			// rather than the previous file's icon.
			viewHolder.imageViewFileIcon.setImageDrawable(null);
			if ("CSRT".equals(item.getFileData().getIconType())) {
				viewHolder.imageViewFileIcon.setImageResource(R.drawable.icon_file_trg);
			} else if ("CTRK".equals(item.getFileData().getIconType())) {
				viewHolder.imageViewFileIcon.setImageResource(R.drawable.icon_file_cct);
			}

			viewHolder.textViewFileName.setText(item.getFileData().getFileName());
			viewHolder.textViewUserName.setText(item.getFileData().getUserName());
			viewHolder.textViewFileTimeStamp.setText(item.getFileData().getTimeZoneOffsetFileStamp());
			// The first two entries of the returned list are joined as entry 0 followed by entry 1
			// to form the size text.
			final List<String> unitList = Utility.getUnit(context, item.getFileData().getFileVolume(), FORMAT_VOL);
			viewHolder.textViewFileSize.setText(unitList.get(0) + unitList.get(1));
			if (item.getRepairedFlg()) {
				viewHolder.textViewRepairedMessage.setVisibility(View.VISIBLE);
			} else {
				viewHolder.textViewRepairedMessage.setVisibility(View.INVISIBLE);
			}

			final SensorsRecordLine recordLine = item.getRecordLine();
			if (recordLine != null) {
				// Locale.US keeps a dot as the decimal separator on any device; %f prints six
				// decimals, so 35.5 becomes "35.500000".
				viewHolder.textViewRecordLineStartLat.setText(String.format(Locale.US, "%f", recordLine.mStartLat));
				viewHolder.textViewRecordLineStartLon.setText(String.format(Locale.US, "%f", recordLine.mStartLon));
				viewHolder.textViewRecordLineEndLat.setText(String.format(Locale.US, "%f", recordLine.mEndLat));
				viewHolder.textViewRecordLineEndLon.setText(String.format(Locale.US, "%f", recordLine.mEndLon));
			} else {
				// Blanked so a recycled row does not keep the coordinates of the file it showed
				// before.
				viewHolder.textViewRecordLineStartLat.setText("");
				viewHolder.textViewRecordLineStartLon.setText("");
				viewHolder.textViewRecordLineEndLat.setText("");
				viewHolder.textViewRecordLineEndLon.setText("");
			}

			// Clear before addAll, or a recycled row would append this file's laps to the previous
			// file's laps.
			viewHolder.adapterLaps.clear();
			viewHolder.adapterLaps.addAll(item.getLapDataList());

			// Size the nested lap list to the total height of its rows so it shows without scrolling
			int totalHeight = viewHolder.listViewLaps.getPaddingTop() + viewHolder.listViewLaps.getPaddingBottom();
			for (int i = 0; i < viewHolder.adapterLaps.getCount(); i++) {
				// Each lap row is built fresh (null convertView) and measured with 0 specs, which
				// are UNSPECIFIED in both dimensions, giving its natural height.
				final View listItem = viewHolder.adapterLaps.getView(i, null, viewHolder.listViewLaps);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			// Dividers sit only between rows, so n rows need n-1 dividers. For example, 3 rows
			// with a 2px divider add 4px, and no rows add none.
			totalHeight += viewHolder.listViewLaps.getDividerHeight() * Math.max(viewHolder.adapterLaps.getCount() - 1, 0);
			final ViewGroup.LayoutParams layoutParams = viewHolder.listViewLaps.getLayoutParams();
			// The existing params are changed and set back, which requests a new layout at the
			// computed height.
			layoutParams.height = totalHeight;
			viewHolder.listViewLaps.setLayoutParams(layoutParams);
			viewHolder.listViewLaps.invalidateViews();

			// Re-set on every bind so the click uses this binding's item. The position passed in
			// here is the lap's index in the nested list, not the file row's position.
			viewHolder.listViewLaps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String path = item.getFileData().getPath();
					// With no listener the tap does nothing.
					if (mListener != null) mListener.onLapSelected(path, position);
				}
			});
		}

		return convertView;
	}

	public int getId() {
		return mId;
	}

	public void setUpdatedFlg(boolean flg) {
		updatedFlg = flg;
	}

	public boolean getUpdatedFlg() {
		return updatedFlg;
	}

	/**
	 * Receives the tapped lap as the file path plus the lap's zero-based index within that file.
	 */
	public interface Listener {
		void onLapSelected(String path, int lapIndex);
	}
}
