package com.dalratix.jp.dataviewer;

import com.dalratix.jp.dataviewer.jni.JNISupport;

import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.zip.ZipInputStream;

/**
 * Writes small logs in the raw log format of libSensorsRecordIF (see src/main/jni/SensorsRecordIF.c).
 */
public class TestLogs {

    /** The start/finish line: across the bottom edge of the square at its middle. */
    public static final String LINE = "34.9995,139.0005,35.0005,139.0005";
    public static final long START = 1700000000000L;

    /** A record; time null leaves the time empty. */
    public static String record(Long time, double lat, double lon) {
        return String.format(Locale.US, "%s,%.4f,%.4f,54.0,25600,410,420,1778,1795,12000,30500,64,320,184,104,75,7300,6800,3,1,0,0,0,1,0,2.50,,"
                + "0102030405060708,,1112131415161718,2122232425262728\n", time == null ? "" : time.toString(), lat, lon);
    }

    /**
     * Laps around a 0.001 degree square whose bottom edge crosses LINE at a record: one record
     * before the line, then five records a lap, stepMs[l] apart in lap l, then the closing record
     * on the line. Lap l therefore takes 5 * stepMs[l] ms.
     */
    public static String circuit(String type, boolean timed, long... stepMs) {
        double[][] corners = {{35.0, 139.0005}, {35.0, 139.001}, {35.001, 139.001}, {35.001, 139.0}, {35.0, 139.0}};
        StringBuilder log = new StringBuilder(type + "," + LINE + "\n");
        long time = START;
        log.append(record(timed ? time : null, 35.0, 139.0));
        time += 100;
        for (long step : stepMs) {
            for (double[] corner : corners) {
                log.append(record(timed ? time : null, corner[0], corner[1]));
                time += step;
            }
        }
        return log.append(record(timed ? time : null, 35.0, 139.0005)).toString();
    }

    /**
     * A street log with no start/finish line: count records 100 ms apart heading north, the engine
     * speed rising 1000 r/min (raw 2560) a record from 1000 r/min, with all four CAN frames.
     */
    public static String street(int count) {
        StringBuilder log = new StringBuilder("TRG,9999,9999,9999,9999\n");
        for (int i = 0; i < count; i++) {
            log.append(record(START + 100L * i, 35.0 + 0.0001 * i, 139.0).replace(",25600,", "," + 2560 * (i + 1) + ",")
                    .replace(",,1112", ",3132333435363738,1112"));
        }
        return log.toString();
    }

    /** Stores a raw log as the app does: "HEAD", 8 bytes, the size, the raw log, the attributes. */
    public static File store(File dir, String name, String raw) throws IOException {
        return store(dir, name, raw, null);
    }

    /** Stores a raw log whose attributes also hold its (UTC) date, "yyyy-MM-dd HH:mm:ss". */
    public static File store(File dir, String name, String raw, String date) throws IOException {
        byte[] data = raw.getBytes(StandardCharsets.US_ASCII);
        dir.mkdirs();
        File file = new File(dir, name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("HEAD");
            out.writeLong(0);
            out.writeLong(data.length);
            out.write(data);
            out.writeBytes("{\"Attribute\":[{\"Key\":\"Name\",\"Value\":\"" + name + "\"}"
                    + (date == null ? "" : ",{\"Key\":\"Date\",\"Value\":\"" + date + "\"}") + "]}");
        }
        return file;
    }

    /** The sample log as the app unpacks it into the log folder: the first entry of Sample.zip. */
    public static File sample() throws IOException {
        try (ZipInputStream zip = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("Sample.zip"))) {
            File sample = new File(JNISupport.getDefaultDirectoryPath(), zip.getNextEntry().getName());
            Files.copy(zip, sample.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return sample;
        }
    }
}
