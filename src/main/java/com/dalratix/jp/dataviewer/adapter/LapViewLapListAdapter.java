package com.dalratix.jp.dataviewer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.model.LapViewLapInfo;

import java.util.List;
import java.util.Locale;

/**
 * Suppresses the warning for inflating with a null root, which getView does on purpose.
 */
@SuppressLint("InflateParams")
public class LapViewLapListAdapter extends ArrayAdapter<LapViewLapInfo> {
    private LayoutInflater inflater;

    private class ViewHolder {
        ImageView imageViewFavoriteMark;
        ImageView imageViewLapRank;
        TextView textViewLapNumber;
        TextView textViewLapTime;
    }

    public LapViewLapListAdapter(final Context context, final List<LapViewLapInfo> list) {
        super(context ,0, list);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            // With no root, the layout_* attributes on the row's top element are not applied. The
            // file adapter also measures these rows on their own.
            convertView = inflater.inflate(R.layout.listitem_lapview_lap, null);

            viewHolder = new ViewHolder();
            viewHolder.imageViewFavoriteMark = convertView.findViewById(R.id.imageViewFavoriteMark);
            viewHolder.imageViewLapRank = convertView.findViewById(R.id.imageViewLapRank);
            viewHolder.textViewLapNumber = convertView.findViewById(R.id.textViewLapNumber);
            viewHolder.textViewLapTime = convertView.findViewById(R.id.textViewLapTime);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final LapViewLapInfo item = getItem(position);

        if (item != null) {
            // The lap number is the position plus one, right-aligned in three characters. Position
            // 0 shows "  1" and position 11 shows " 12".
            viewHolder.textViewLapNumber.setText(String.format(Locale.US, "%1$3d", (position + 1)));
            viewHolder.textViewLapTime.setText(item.getLapTime());

            final int imageResourceId = getRankImageResourceId(item.getRank());
            // A resource id of 0 means this rank has no icon, so the icon is hidden rather than
            // left over from a recycled row.
            if (imageResourceId == 0) {
                viewHolder.imageViewLapRank.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.imageViewLapRank.setVisibility(View.VISIBLE);
                viewHolder.imageViewLapRank.setImageResource(imageResourceId);
            }

            if (item.getFavoriteFlg()) {
                viewHolder.imageViewFavoriteMark.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imageViewFavoriteMark.setVisibility(View.INVISIBLE);
            }

        }

        return convertView;
    }

    /**
     * Only ranks 1 to 3 have an icon. Any other rank, including 0 or a negative one, returns 0.
     */
    private int getRankImageResourceId(int rank) {
        switch (rank) {
            case 1:
                return R.drawable.icon_lap_1;
            case 2:
                return R.drawable.icon_lap_2;
            case 3:
                return R.drawable.icon_lap_3;
            default:
                return 0;
        }
    }
}
