/*
 * Checks the shared SensorsRecordIF instance against logs that TestLogs writes into a temporary
 * folder. Most tests open a log through the helper below, which repeats the list screen's call
 * order, and then read lap tables, per-record values and distance-resampled records from the slot
 * the helper filled. The other tests cover splitting one log on another's line, repairing damaged
 * logs, rebuilding missing timestamps from a file name, and the return codes for missing, empty
 * and malformed input. Every read depends on state left by earlier calls on the same instance, so
 * each test opens or loads a log before querying it.
 */
package com.dalratix.jp.dataviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalratix.jp.dataviewer.jni.JNISupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SensorsRecordIFTest {

    /**
     * JUnit gives each test a fresh directory and removes it afterwards, so fixed names such as
     * "a.CTRK" in different tests never collide.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final SensorsRecordIF sensors = SensorsRecordIF.getInstance();

    /** Opens a log as DataListViewActivity does. */
    private int open(String path, int recordCount) {
        // The count passed here is the record limit: the thinned sample and the distance load that
        // returns RET_READSIZE_OVER both follow from opening with 100.
        sensors.init(recordCount);
        sensors.setFileName(path, 0);
        // Only the lap-load code is returned, so callers compare it with 0 or a RET_ value; the
        // results of the line load and lap selection are not checked here.
        int result = sensors.loadLapTimeRecordData(0, false);
        sensors.loadSensorsRecordLine(0);
        // The trailing 0 here and in the setup calls above is the same slot index that the tests
        // later pass to getTotalLap, getLapCountList and the other getters.
        sensors.setSelectedLaps(new int[]{0}, 0);
        return result;
    }

    @Test
    public void storedLogLoadsByTimeAndByDistance() throws Exception {
        // The three lap arguments produce three laps, which the assertions below read back as lap
        // times of 15, 10 and 20 seconds.
        File log = TestLogs.store(folder.getRoot(), "a.CTRK", TestLogs.circuit("CCT", true, 3000, 2000, 4000));

        assertEquals(0, open(log.getPath(), 72000));
        assertEquals(3, sensors.getTotalLap(0));
        // Each entry pairs a lap's time text with its rank by time. The 10.000 lap ranks "1", the
        // 15.000 lap "2" and the 20.000 lap "3", whatever their order in the log.
        assertArrayEquals(new String[]{"00:15.000", "2"}, sensors.getLapCountList(0, 0));
        assertArrayEquals(new String[]{"00:10.000", "1"}, sensors.getLapCountList(1, 0));
        assertArrayEquals(new String[]{"00:20.000", "3"}, sensors.getLapCountList(2, 0));
        assertTrue(SensorsRecordIF.checkRecordLineIsEffective(sensors.getRecordLine(0)));
        // The end longitude of the start/finish line comes from the line stored in the log header.
        assertEquals(139.0005, sensors.getRecordLine(0).mEndLon, 1e-9);

        sensors.setCurrentLap(1, 0);
        assertEquals(0, sensors.loadSensorsRecordData(0));
        // After lap 1 is selected, only that lap's five records are loaded, and the display count
        // reports them.
        assertEquals(5, sensors.getDispCount(0));
        // a position one past the lap's last record is held on that record
        sensors.setCurrentPosition(5);
        // With five records the valid positions are 0 to 4, so a request for 5 is clamped to 4.
        assertEquals(4, sensors.getCurrentPosition());
        SensorsRecord record = sensors.getRecordData(1, 0, 1);
        // The expected time is START, plus the 100 ms before lap 0 begins, plus lap 0's 15000 ms,
        // plus the second record's offset within lap 1.
        assertEquals(TestLogs.START + 100 + 15000 + 2000, record.mTime);
        assertEquals(139.001f, record.mLon, 0f);
        assertEquals(25600, record.mRPM);
        assertEquals(3, record.mGEAR);
        assertTrue(record.mFABS);
        assertFalse(record.mRABS);
        // AIN1 comes back as text with two decimals. AIN2 is empty, and getAINInfo marks it
        // invalid.
        assertEquals("2.50", record.mAIN1);
        assertEquals("", record.mAIN2);
        // The 0x226 CAN payload keeps its eight bytes, while the absent 0x227 frame stays null
        // rather than becoming an empty array.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, record.mCAN0226);
        assertEquals(null, record.mCAN0227);
        assertTrue(sensors.getAINInfo().mAIN1Valid);
        assertFalse(sensors.getAINInfo().mAIN2Valid);
        assertEquals("00:00:08.000", sensors.getChartLabelText(5));
        assertEquals(LoggerFile.ParseType.TIMEStAMP, sensors.getParseType(0));

        // 45.6 m east, 111.2 m north, 91.1 m west and 111.2 m south: one record a metre.
        assertEquals(0, sensors.loadSensorsDistanceRecordData(0, 1, 1.0f));
        // The four legs add up to 45.6 + 111.2 + 91.1 + 111.2 = 359.1 m, so one record per metre,
        // counting the starting point, gives 360 records.
        assertEquals(360, sensors.getDispCount(0, 1));
        // Record 100 falls on the 111.2 m northward leg, where the latitude reads 35.001.
        assertEquals(35.001f, sensors.getRecordData(100, 0, 1).mLat, 0f);
        // Loading by distance switches the slot's parse type from TIMEStAMP to DISTANCE.
        assertEquals(LoggerFile.ParseType.DISTANCE, sensors.getParseType(0));
    }

    @Test
    public void sampleLoadsThinnedAndItsTypeComesFromTheContent() throws Exception {
        assertEquals(0, open(TestLogs.sample().getPath(), 100));
        assertEquals(3, sensors.getTotalLap(0));
        // Lap 1 of the bundled sample lasts 30720 ms.
        assertEquals(30720, sensors.getLapTime(0, 1));
        assertEquals("1", sensors.getLapCountList(1, 0)[1]);
        assertEquals(0, sensors.loadSensorsRecordData(0, 0));
        // 318 records a lap, every fourth kept.
        assertEquals(80, sensors.getDispCount(0, 0));
        // Adjacent kept records lie 400 ms apart, four source records of 100 ms each.
        assertEquals(400, sensors.getRecordData(1, 0, 0).mTime - sensors.getRecordData(0, 0, 0).mTime);
        // The lap is about 750 m long, more than 100 one-metre steps.
        assertEquals(SensorsRecordIF.RET_READSIZE_OVER, sensors.loadSensorsDistanceRecordData(0, 0, 1.0f));

        // The name "RecoveryFile_1" has no extension, so a type of FILE_TYPE_TRG can only come
        // from the "TRG" header inside the file.
        LoggerFile recovered = new LoggerFile();
        recovered.setFileName(TestLogs.store(folder.getRoot(), "RecoveryFile_1", TestLogs.circuit("TRG", true, 100)).getPath());
        assertEquals(SensorsRecordIF.FILE_TYPE_TRG, recovered.getFileType());
    }

    @Test
    public void splitCutsTheOtherLogOnTheMasterLine() throws Exception {
        File master = TestLogs.store(folder.getRoot(), "m.CTRK", TestLogs.circuit("CCT", true, 100, 100));
        // The same track logged with no line of its own.
        File other = TestLogs.store(folder.getRoot(), "o.CTRK",
                TestLogs.circuit("CCT", true, 200, 300, 100).replace(TestLogs.LINE, "9999,9999,9999,9999"));
        LoggerFile otherFile = new LoggerFile();
        otherFile.setFileName(other.getPath());
        // Loading still returns 0 here. The coordinates are rejected only by
        // checkRecordLineIsEffective.
        assertEquals(0, SensorsRecordIF.loadSensorsRecordLine(otherFile));
        assertFalse(SensorsRecordIF.checkRecordLineIsEffective(otherFile.getRecordLine()));

        StringBuilder name = new StringBuilder();
        // The split log is written to the temporary directory under a fixed base name, and its
        // path comes back through the StringBuilder.
        assertEquals(0, sensors.splitLogFile(master.getPath(), other.getPath(), name));
        assertEquals(new File(JNISupport.getTemporaryDirectoryPath(), JNISupport.getSplittedFileBaseName()).getPath(),
                name.toString());
        LoggerFile split = new LoggerFile();
        split.setFileName(name.toString());
        // The split log is loaded through the static LoggerFile form, with the same flag value
        // true used in the damaged-log and rebuild checks.
        assertEquals(0, SensorsRecordIF.loadLapTimeRecordData(split, true));
        assertEquals(3, split.getTotalLap());
        // Cut on the master's line, the second log's laps come out with these times and numbers:
        // lap 1 lasts 1500 ms and lap 2 carries number 3.
        assertEquals(1500, split.getLapTimeRecord(1).mTime);
        assertEquals(3, split.getLapTimeRecord(2).mNo);

        // Replacing "139.0" with "139.1" moves the track about 0.1° of longitude away, so it never
        // crosses the master line.
        File far = TestLogs.store(folder.getRoot(), "f.CTRK", TestLogs.circuit("CCT", true, 100).replace("139.0", "139.1"));
        assertEquals(SensorsRecordIF.RET_LAPSPLIT_FAILED, sensors.splitLogFile(master.getPath(), far.getPath(), name));
        // The builder still holds the earlier split path, so an empty string shows that the failed
        // split clears it.
        assertEquals("", name.toString());
    }

    @Test
    public void damagedLogIsJudgedAndRepaired() throws Exception {
        String raw = TestLogs.circuit("CCT", true, 100, 100);
        File intact = TestLogs.store(folder.getRoot(), "i.CTRK", raw);
        StringBuilder repaired = new StringBuilder();
        // An intact log is judged undamaged, and recovery returns 0 without creating the file
        // named in the builder.
        assertFalse(sensors.JudgeDamageLogFile(intact.getPath()));
        assertEquals(0, SensorsRecordIF.DamageRecoveryLogFile(intact.getPath(), repaired));
        assertFalse(new File(repaired.toString()).exists());

        // A record that does not parse, and a last record cut short.
        File damaged = TestLogs.store(folder.getRoot(), "d.CTRK", raw.replaceFirst("\n", "\n1,2,x\n") + "1700000099000,35.0");
        assertTrue(sensors.JudgeDamageLogFile(damaged.getPath()));
        assertEquals(SensorsRecordIF.RET_DAMAGE_RECOVERY, SensorsRecordIF.DamageRecoveryLogFile(damaged.getPath(), repaired));
        // The repaired file matches the original text byte for byte, so both the unparsable record
        // and the truncated tail were dropped. Decoding as US-ASCII is enough because the logs are
        // plain digits and commas.
        assertEquals(raw, new String(Files.readAllBytes(new File(repaired.toString()).toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void clockNeverSetLogGetsItsTimeFromTheFileName() throws Exception {
        // Passing false gives records whose clock was never set. The file name carries the date
        // and time that recovery uses instead.
        File log = TestLogs.store(folder.getRoot(), "20000101_091500.CSRT", TestLogs.circuit("TRG", false, 100, 100));
        assertEquals(SensorsRecordIF.RET_TIMESTAMP_ERROR, open(log.getPath(), 72000));
        // Loading records reports the same timestamp error as the lap load.
        assertEquals(SensorsRecordIF.RET_TIMESTAMP_ERROR, sensors.loadSensorsRecordData(0, 0));

        StringBuilder recovered = new StringBuilder();
        // Recovery writes a new log and returns its path through the builder. The test then opens
        // that path in place of the original.
        assertEquals(SensorsRecordIF.RET_TIME_STAMP_RECOVERY, SensorsRecordIF.TimeStampRecoveryLogFile(log.getPath(), recovered));
        assertEquals(0, open(recovered.toString(), 72000));
        assertEquals(2, sensors.getTotalLap(0));
        // Lap 1 lasts 500 ms.
        assertEquals(500, sensors.getLapTime(0, 1));
        assertEquals(0, sensors.loadSensorsRecordData(0, 0));
        // 2000-01-01 09:15:00 UTC, then a record every 100 ms; lap 0 starts at the second record.
        assertEquals(946718100000L + 100, sensors.getRecordData(0, 0, 0).mTime);

        File timed = TestLogs.store(folder.getRoot(), "20000101_091600.CSRT", TestLogs.circuit("TRG", true, 100));
        // A log whose records already carry times needs no rebuild, and the call returns 0.
        assertEquals(0, SensorsRecordIF.TimeStampRecoveryLogFile(timed.getPath(), recovered));
    }

    @Test
    public void missingEmptyAndOddLogs() throws Exception {
        File root = folder.getRoot();
        // A missing file and a file with no log header both give RET_ERROR.
        assertEquals(SensorsRecordIF.RET_ERROR, open(new File(root, "missing.CTRK").getPath(), 72000));
        assertEquals(SensorsRecordIF.RET_ERROR, open(TestLogs.store(root, "n.CTRK", "not a log\n").getPath(), 72000));
        // A header and line with no records give RET_EMPTY rather than an error.
        assertEquals(SensorsRecordIF.RET_EMPTY, open(TestLogs.store(root, "e.CTRK", "CCT," + TestLogs.LINE + "\n").getPath(), 72000));
        // One record's time is replaced with a fixed value, and the loader answers
        // RET_TIMESTAMP_ERROR.
        String back = TestLogs.circuit("CCT", true, 100, 100).replace(String.valueOf(TestLogs.START + 200), "1600000000000");
        assertEquals(SensorsRecordIF.RET_TIMESTAMP_ERROR, open(TestLogs.store(root, "b.CTRK", back).getPath(), 72000));

        // Crossing the line once: no laps, so the whole record stands as one lap.
        assertEquals(0, open(TestLogs.store(root, "o.CSRT", TestLogs.circuit("TRG", true)).getPath(), 72000));
        assertEquals(1, sensors.getTotalLap(0));
        // The single lap covers the whole 100 ms recording, and it holds the two records checked
        // below.
        assertEquals(100, sensors.getLapTime(0, 0));
        assertEquals(0, sensors.loadSensorsRecordData(0, 0));
        assertEquals(2, sensors.getDispCount(0, 0));

        // An old "DM" log wrapped into the stored form.
        assertEquals(0, open(TestLogs.store(root, "dm.CTRK", "DM\n" + TestLogs.circuit("CCT", true, 100)).getPath(), 72000));
        // A "DM" first line is accepted, and the log behind it loads as one lap.
        assertEquals(1, sensors.getTotalLap(0));
    }
}
