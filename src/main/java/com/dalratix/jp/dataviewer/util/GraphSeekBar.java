/*
 * A seek bar tied to one file and lap of the shared SensorsRecordIF, whose thumb is reshaped into
 * a span marking the part of the graph on display. The constructors leave it disabled and unbound.
 * initSeekBar binds it, sets the range and installs a listener that forwards user drags to
 * SensorsRecordIF and redraws. updateSeekBar reads the current position back and recomputes the
 * thumb bounds from XYDataManager's ratios, so a position changed elsewhere shows only after it is
 * called.
 */
package com.dalratix.jp.dataviewer.util;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.dalratix.jp.dataviewer.SensorsRecordIF;

import org.achartengine.util.XYDataManager;

public class GraphSeekBar extends AppCompatSeekBar {

    private static final int INDICATOR_MIN_WIDTH = 4;

    private SensorsRecordIF mSensorsRecordIF;

    /**
     * -1 marks no bound lap, so the first initSeekBar call with real indices passes the change
     * check.
     */
    private int targetFileIdx;
    private int targetLapIdx;

    public GraphSeekBar(Context context) {
        super(context);
        mSensorsRecordIF = SensorsRecordIF.getInstance();
        targetFileIdx = -1;
        targetLapIdx = -1;
        setEnabled(false);
    }

    public GraphSeekBar(Context context, int targetFileIdx, int targetLapIdx) {
        super(context);
        mSensorsRecordIF = SensorsRecordIF.getInstance();
        // Unbound at first, as in the other constructors, then bound to the given lap, so its max
        // and listener are set.
        this.targetFileIdx = -1;
        this.targetLapIdx = -1;
        setEnabled(false);
        initSeekBar(targetFileIdx, targetLapIdx);
    }

    public GraphSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSensorsRecordIF = SensorsRecordIF.getInstance();
        targetFileIdx = -1;
        targetLapIdx = -1;
        setEnabled(false);
    }

    public void initSeekBar(int fileIdx, int lapIdx) {
        // Rebinding to the same lap is skipped, so repeated calls neither reset the range nor
        // replace the listener.
        if (targetFileIdx != fileIdx || targetLapIdx != lapIdx) {
            this.targetFileIdx = fileIdx;
            this.targetLapIdx = lapIdx;
            setMax(mSensorsRecordIF.getDispCount(targetFileIdx, targetLapIdx) - 1);
            this.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    // updateSeekBar's own setProgress also reaches this callback; forwarding only
                    // user changes keeps that from writing the position back.
                    if (fromUser) {
                        mSensorsRecordIF.setCurrentPositionFromSeekBar(progress);
                        updateSeekBar();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekbar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekbar) {
                }
            });

            updateSeekBar();
        }
    }

    public void updateSeekBar() {
        setProgress(mSensorsRecordIF.getCurrentPosition());
        Rect rDraw = getThumb().getBounds();
        int width = getWidth();
        float halfWidth = width * XYDataManager.getInstance().getDisplayRatio();
        // Example: width 1000, display ratio 0.2, arrow ratio 0.5 and progress 50 of 100 give
        // halfWidth 200, scrollPos 500, arrowWidth 100 and drawP 100, so the span runs from 400 to
        // 600.
        float scrollPos = ((float) getProgress() / (float) getMax()) * width;
        float arrowWidth = halfWidth * XYDataManager.getInstance().getArrowDisplayRatio();
        float drawN = scrollPos - arrowWidth;
        // Near the left edge the left part is cut to end at 0 and drawP grows by the same amount:
        // scrollPos 30 turns arrowWidth 100 into 30 and drawP into 170.
        if (drawN < 0) {
            arrowWidth += drawN;
        }
        float drawP = halfWidth - arrowWidth;
        // 右端からはみ出す分を左側へ移す
        float over = scrollPos + drawP - (float) width;
        if (over > 0) {
            drawP -= over;
            arrowWidth += over;
        }
        int left = (int) (scrollPos - arrowWidth);
        int right = (int) (scrollPos + drawP);
        // A span under 4 pixels is widened to the right, then shifted left if that pushes it past
        // the right edge.
        if (right < left + INDICATOR_MIN_WIDTH) {
            right = left + INDICATOR_MIN_WIDTH;

            if (right > width) {
                int diff = right - width;
                left -= diff;
                right -= diff;
            }
        }
        getThumb().setBounds(left, rDraw.top, right, rDraw.bottom);
    }

    @Override
    public Drawable getThumb() {
        return super.getThumb();
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
    }

}
