package com.dalratix.jp.dataviewer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.model.FileListData;
import com.dalratix.jp.dataviewer.model.LapViewSelectedLapInfo;
import com.dalratix.jp.dataviewer.util.Utility;

import java.util.List;
import java.util.Locale;

/**
 * Lists the laps chosen for comparison. A tap on the row and a tap on its remove button are both
 * passed to the parent ListView as item clicks. The id passed as the item id (R.id.textViewFileName
 * for the row, R.id.delete_button for the remove button) tells the two apart.
 */
public class LapViewSelectedLapListAdapter extends ArrayAdapter<LapViewSelectedLapInfo> {
    private static final String FORMAT_VOL = "%.1f";
    private LayoutInflater inflater;
    /**
     * This is the same list given to super, and rows read from it directly by position.
     */
    private List<LapViewSelectedLapInfo> dataList;
    private Context context;

    private class ViewHolder {
        private RadioButton radioButton;
        private ImageView imageViewfileIcon;
        private TextView textViewFileName;
        private TextView textViewUserName;
        private TextView textViewFileTimeStamp;
        private TextView textViewFileSize;
        private TextView textViewLapNumber;
        private TextView textViewLapTime;
        private ImageButton  imageButtonRemove;
    }

    public LapViewSelectedLapListAdapter(Context context, int textViewResourceId, List<LapViewSelectedLapInfo> list) {
        super(context, textViewResourceId, list);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dataList = list;
    }

    /**
     * overridden method.
     *
     * @param position Position of the item whose data we want within the adapter's data set.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null and of an appropriate type before using. If it is not possible to convert this view to display the correct data, this method can create a new view.
     * @param parent The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_lapview_selectedlap, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.radioButton = convertView.findViewById(R.id.radioButton);
            viewHolder.imageViewfileIcon = convertView.findViewById(R.id.imageViewFileIcon);
            viewHolder.textViewFileName = convertView.findViewById(R.id.textViewFileName);
            viewHolder.textViewUserName = convertView.findViewById(R.id.textViewUserName);
            viewHolder.textViewFileTimeStamp = convertView.findViewById(R.id.textViewFileTime);
            viewHolder.textViewFileSize = convertView.findViewById(R.id.textViewFileSize);
            viewHolder.textViewLapNumber = convertView.findViewById(R.id.textViewLapNumber);
            viewHolder.textViewLapTime = convertView.findViewById(R.id.textViewLapTime);
            viewHolder.imageButtonRemove = convertView.findViewById(R.id.imageButtonRemoveSelectedLap);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Set again on every bind so the captured position matches the item shown now. The parent
        // must be a ListView, or the cast fails.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ListView) parent).performItemClick(view, position, R.id.textViewFileName);
            }
        });

        final LapViewSelectedLapInfo info = dataList.get(position);

        // RadioButton
        viewHolder.radioButton.setVisibility(View.INVISIBLE);
        if (info.getRadioButtonVisibility()) {
            viewHolder.radioButton.setVisibility(View.VISIBLE);
            viewHolder.radioButton.setChecked(info.getCheckFlg());
        }

        // file data
        final FileListData fileData = info.getFileData();
        if (fileData != null) {
            // Clear the icon first so an unknown icon type leaves no stale image.
            viewHolder.imageViewfileIcon.setImageDrawable(null);
            if ("CSRT".equals(fileData.getIconType())) {
                viewHolder.imageViewfileIcon.setImageResource(R.drawable.icon_file_trg);
            } else if ("CTRK".equals(fileData.getIconType())) {
                viewHolder.imageViewfileIcon.setImageResource(R.drawable.icon_file_cct);
            }

            viewHolder.textViewFileName.setText(Utility.getShortText(fileData.getFileName(), true));
            // A null or empty user name shows the localized unknown label, shortened the same way
            // as real names.
            if (fileData.getUserName() == null || "".equals(fileData.getUserName())) {
                viewHolder.textViewUserName.setText(Utility.getShortText(context.getString(R.string.lbl_unknown), true));
            } else {
                viewHolder.textViewUserName.setText(Utility.getShortText(fileData.getUserName(), true));
            }
            String fileStamp = fileData.getTimeZoneOffsetFileStamp();
            viewHolder.textViewFileTimeStamp.setText(fileStamp);
            final List<String> unitList = Utility.getUnit(context, fileData.getFileVolume(), FORMAT_VOL);
            viewHolder.textViewFileSize.setText(unitList.get(0) + unitList.get(1));
        }

        // lap data
        viewHolder.textViewLapNumber.setText(String.format(Locale.US, "%d", (info.getLapIndex() + 1)));
        // Unchecked laps show their time in parentheses, e.g. "(X)" for a lap time X.
        if (info.getCheckFlg()) {
            viewHolder.textViewLapTime.setText(info.getLapTime());
        } else {
            viewHolder.textViewLapTime.setText("(" + info.getLapTime() + ")");
        }

        // The delete id tells the ListView listener to treat this as a removal.
        viewHolder.imageButtonRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ListView) parent).performItemClick(view, position, R.id.delete_button);
            }
        });

        return convertView;
    }
}
