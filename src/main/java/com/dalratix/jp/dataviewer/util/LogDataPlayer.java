/*
 * Replays a recorded lap by moving the shared current position forward one point every 100 ms
 * until the lap's last displayed point, where the timer stops itself. Each tick runs on a daemon
 * Timer thread but only posts the update to mHandler, so SensorsRecordIF is changed on the
 * handler's thread. start is ignored while a timer exists, stop cancels it, and rewind posts a
 * jump to position 0 without stopping playback.
 */
package com.dalratix.jp.dataviewer.util;

import android.os.Handler;

import com.dalratix.jp.dataviewer.SensorsRecordIF;

import java.util.Timer;
import java.util.TimerTask;

//ログデータの再生
public class LogDataPlayer {

    private Timer mTimer = null;

    // TimerTaskから直接UIを操作することが出来ない為、Handlerを適用
    private Handler mHandler = new Handler();

    // 再生速度
    private static int PERIOD_MILLI_SECONDS = 100;

    private SensorsRecordIF mSensorsRecordIF;

    private int targetFileIdx;
    private int targetLapIdx;

    public LogDataPlayer(SensorsRecordIF sensorsRecordIF, int fileIdx, int lapIdx) {
        mSensorsRecordIF = sensorsRecordIF;
        targetFileIdx = fileIdx;
        targetLapIdx = lapIdx;
    }

    /**
     * Each posted step reads these fields anew, so a change reaches a running playback from the
     * next tick.
     */
    public void setLapInfo(int targetFileIdx, int targetLapIdx) {
        this.targetFileIdx = targetFileIdx;
        this.targetLapIdx = targetLapIdx;
    }

    public void start() {
        if (mTimer == null) {
            mTimer = new Timer(true);
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            int nextPosition = mSensorsRecordIF.getCurrentPosition() + 1;
                            if (nextPosition < mSensorsRecordIF.getDispCount(targetFileIdx, targetLapIdx)) {
                                mSensorsRecordIF.setCurrentPositionFromAutoTrace(nextPosition, targetFileIdx, targetLapIdx);

                            } else {
                                // Past the end the position is clamped to the last index, count
                                // minus one, before the timer is cancelled.
                                mSensorsRecordIF.setCurrentPositionFromAutoTrace(mSensorsRecordIF.getDispCount(targetFileIdx, targetLapIdx) - 1, targetFileIdx, targetLapIdx);
                                // 最後まで再生されたので、タイマーを停止する
                                timerCancel();
                            }
                        }
                    });
                }
            }, PERIOD_MILLI_SECONDS, PERIOD_MILLI_SECONDS);

        }
    }

    public void stop() {
        timerCancel();
    }

    public void rewind() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSensorsRecordIF.setCurrentPositionFromAutoTrace(0, targetFileIdx, targetLapIdx);
            }
        });
    }

    //マップ再生用タイマー停止
    private void timerCancel() {
        // Setting mTimer back to null is what lets a later start create a new timer.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }
}
