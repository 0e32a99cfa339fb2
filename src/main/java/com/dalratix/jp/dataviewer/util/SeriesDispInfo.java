/*
 * Keeps one display record per logged sensor series and turns raw record values and axis limits
 * into formatted text. getDispInfo builds a shared static table of 24 records once, choosing
 * tablet or phone chart bands. The static helpers index that table by display number, so
 * getDispInfo must run before them. A value goes through getFactorValue (divide by the factor,
 * subtract the offset), then through the SettingData unit conversions, then through one shared
 * DecimalFormat set to the series pattern. getValYRange caches each series' axis range and loads
 * analog calibration, so it runs before conversion; clearValYRange drops those caches.
 */
package com.dalratix.jp.dataviewer.util;

import com.dalratix.jp.dataviewer.SensorsRecord;
import com.dalratix.jp.dataviewer.YecColorDef;
import com.dalratix.jp.dataviewer.model.SettingData;

import java.text.DecimalFormat;

import org.achartengine.util.CompareGraphDispInfo;

/** センサ系列毎の表示情報のクラス */
public class SeriesDispInfo {
    /**
     * Axis limits in raw logged units. Each bound is the physical value shifted by the offset and
     * multiplied by the factor, which is the inverse of getFactorValue, so converting a bound back
     * gives the physical limit again.
     */
    public class YRange {
        public double Ymin;
        public double Ymax;
        /**
         * Holds the scaled midpoint of the range rather than a step width;
         * setSensorMinStepMaxValue shows it as the middle axis label.
         */
        public double Ystep;

        public YRange(double min, double max, double factor, double offset) {
            // The midpoint of the physical range is taken before scaling, so it lands halfway
            // between the scaled bounds; for min 0 and max 20000 it is 10000.
            double centerValue = min + (max - min) / 2.0;
            // Example for Engine RPM (factor 2.56, offset 0, range 0..20000): Ymin = 0, Ymax =
            // 51200, Ystep = 25600. For Lean Angle (factor 100, offset 90, range 0..60): Ymin =
            // 9000, Ymax = 15000, Ystep = 12000.
            this.Ymin = (min + offset) * factor;
            this.Ymax = (max + offset) * factor;
            this.Ystep = (centerValue + offset) * factor;
        }
    }

    // 基本系列数
    public static final int BASIC_SERIES_NUM = 18;

    //! グラフの表示Y軸
    private static final int BASIC_SENSOR_DSIP_AREA_MAX = 550;
    /**
     * Top of the basic area on phones; phone table entries pass SENSOR_DISPY_MAX as their max
     * instead, so this value only feeds the phone flag band rows.
     */
    private static final int BASIC_SENSOR_DSIP_AREA_MAX_PHONE = 450;
    /**
     * Bottom of the chart band for every non-flag series in both tables.
     */
    private static final int BASIC_SENSOR_DSIP_AREA_MIN = 0;
    /**
     * Upper end of the display Y scale; the highest flag band of either layout stays below it (682
     * on tablets, 672 on phones).
     */
    public static final int SENSOR_DISPY_MAX = 700;
    public static final int SENSOR_DISPY_MARGIN = 3;

    // 系列数
    public static final int SERIES_NUM = BASIC_SERIES_NUM + 6;

    /**
     * Display sequence numbers; each equals the position of its series in the array built by
     * getDispInfo, so the static helpers use them directly as array indices and switch cases.
     */
    public static final int SENSOR_SQN_FABS   = 0;
    public static final int SENSOR_SQN_RABS   = 1;
    public static final int SENSOR_SQN_FSPEED = 2;
    public static final int SENSOR_SQN_RSPEED = 3;
    public static final int SENSOR_SQN_RPM    = 4;
    public static final int SENSOR_SQN_FPRESS = 5;
    public static final int SENSOR_SQN_RPRESS = 6;
    public static final int SENSOR_SQN_LEAN   = 7;
    public static final int SENSOR_SQN_PITCH  = 8;
    public static final int SENSOR_SQN_ACCX   = 9;
    public static final int SENSOR_SQN_ACCY   = 10;
    public static final int SENSOR_SQN_FUEL   = 11;
    public static final int SENSOR_SQN_WT     = 12;
    public static final int SENSOR_SQN_INTT   = 13;
    public static final int SENSOR_SQN_APS    = 14;
    public static final int SENSOR_SQN_TPS    = 15;
    public static final int SENSOR_SQN_GEAR   = 16;
    public static final int SENSOR_SQN_TCS    = 17;
    public static final int SENSOR_SQN_SCS    = 18;
    public static final int SENSOR_SQN_LIF    = 19;
    public static final int SENSOR_SQN_LAUNCH = 20;
    public static final int SENSOR_SQN_AIN1   = 21;
    public static final int SENSOR_SQN_AIN2   = 22;
    /**
     * The last display number, 23, is one less than SERIES_NUM, which is the length of both
     * tables.
     */
    public static final int SENSOR_SQN_GPSSPEED   = 23;
    /**
     * Filled by the constructor as each table entry is built: the index is the zero-based list
     * number and the value is the display number. Engine RPM has list number 1, so slot 0 holds 4.
     * The array stays zero-filled until getDispInfo first runs.
     */
    public static int[] listSeq2DispSeqArray = new int[SERIES_NUM];                         // リスト用連番→表示用連番変換テーブル
    private static final int SETTING_SENSOR_DISP_SHIFT = 8;
    private static final int SETTING_SENSOR_DISP_SHIFT_PHONE = 13;
    private static final int SETTING_SENSOR_DISP_SEP = 22;
    private static final int SETTING_SENSOR_DISP_SEP_PHONE = 37;
    /**
     * Tablet flag bands stacked above the 0..550 basic area: row i spans 550 + 8 + 22*i up to 550
     * + 22*(i+1), so row 0 is 558..572 and row 5 is 668..682. Each row leaves an 8-unit gap below
     * a 14-unit band.
     */
    private static final int[][] SETTING_SENSOR_DISP_MIN_MAX = new int[][]{ {BASIC_SENSOR_DSIP_AREA_MAX + SETTING_SENSOR_DISP_SHIFT, BASIC_SENSOR_DSIP_AREA_MAX + SETTING_SENSOR_DISP_SEP}, {BASIC_SENSOR_DSIP_AREA_MAX + SETTING_SENSOR_DISP_SHIFT + SETTING_SENSOR_DISP_SEP, BASIC_SENSOR_DSIP_AREA_MAX + SETTING_SENSOR_DISP_SEP * 2}, {BASIC_SENSOR_DSIP_AREA_MAX + SETTING_SENSOR_DISP_SHIFT + SETTING_SENSOR_DISP_SEP * 2, BASIC_SENSOR_DSIP_AREA_MAX + SETTING_SENSOR_DISP_SEP * 3}, {BASIC_SENSOR_DSIP_AREA_MAX + SETTING_SENSOR_DISP_SHIFT + SETTING_SENSOR_DISP_SEP * 3, BASIC_SENSOR_DSIP_AREA_MAX + SETTING_SENSOR_DISP_SEP * 4}, {BASIC_SENSOR_DSIP_AREA_MAX + SETTING_SENSOR_DISP_SHIFT + SETTING_SENSOR_DISP_SEP * 4, BASIC_SENSOR_DSIP_AREA_MAX + SETTING_SENSOR_DISP_SEP * 5} , {BASIC_SENSOR_DSIP_AREA_MAX + SETTING_SENSOR_DISP_SHIFT + SETTING_SENSOR_DISP_SEP * 5, BASIC_SENSOR_DSIP_AREA_MAX + SETTING_SENSOR_DISP_SEP * 6}};
    /**
     * Phone counterpart: row i spans 450 + 13 + 37*i up to 450 + 37*(i+1), so row 0 is 463..487
     * and row 5 is 648..672.
     */
    private static final int[][] SETTING_SENSOR_DISP_MIN_MAX_PHONE = new int[][]{ {BASIC_SENSOR_DSIP_AREA_MAX_PHONE + SETTING_SENSOR_DISP_SHIFT_PHONE, BASIC_SENSOR_DSIP_AREA_MAX_PHONE + SETTING_SENSOR_DISP_SEP_PHONE}, {BASIC_SENSOR_DSIP_AREA_MAX_PHONE + SETTING_SENSOR_DISP_SHIFT_PHONE + SETTING_SENSOR_DISP_SEP_PHONE, BASIC_SENSOR_DSIP_AREA_MAX_PHONE + SETTING_SENSOR_DISP_SEP_PHONE * 2}, {BASIC_SENSOR_DSIP_AREA_MAX_PHONE + SETTING_SENSOR_DISP_SHIFT_PHONE + SETTING_SENSOR_DISP_SEP_PHONE * 2, BASIC_SENSOR_DSIP_AREA_MAX_PHONE + SETTING_SENSOR_DISP_SEP_PHONE * 3}, {BASIC_SENSOR_DSIP_AREA_MAX_PHONE + SETTING_SENSOR_DISP_SHIFT_PHONE + SETTING_SENSOR_DISP_SEP_PHONE * 3, BASIC_SENSOR_DSIP_AREA_MAX_PHONE + SETTING_SENSOR_DISP_SEP_PHONE * 4}, {BASIC_SENSOR_DSIP_AREA_MAX_PHONE + SETTING_SENSOR_DISP_SHIFT_PHONE + SETTING_SENSOR_DISP_SEP_PHONE * 4, BASIC_SENSOR_DSIP_AREA_MAX_PHONE + SETTING_SENSOR_DISP_SEP_PHONE * 5} , {BASIC_SENSOR_DSIP_AREA_MAX_PHONE + SETTING_SENSOR_DISP_SHIFT_PHONE + SETTING_SENSOR_DISP_SEP_PHONE * 5, BASIC_SENSOR_DSIP_AREA_MAX_PHONE + SETTING_SENSOR_DISP_SEP_PHONE * 6}};
    /**
     * Row count of both band tables. Row 0 goes to R-ABS, 1 to F-ABS, 2 to LAUNCH FLAG, 3 to LIF,
     * 4 to SCS and 5 to TCS.
     */
    public static final int SETTING_SERIES_NUM = 6;

    // 固定値
    static public final double TEMPERATURE_OFFSET = 30.0;                                 // オフセットゼロ点
    /**
     * getFactorValue subtracts each offset after dividing by the factor; a raw acceleration of
     * 8000 becomes 8000 / 1000 - 7 = 1.0 g.
     */
    static public final double ACCELERATION_OFFSET = 7.0;                                 // オフセットゼロ点(0.007)
    /**
     * A raw lean of 13500 gives 13500 / 100 - 90 = 45 degrees; a raw 9000 gives 0.
     */
    static public final double LEAN_ANGLE_OFFSET = 90.0;                                  // オフセットゼロ点
    /**
     * A raw pitch of 30000 gives 30000 / 100 - 300 = 0 deg/s.
     */
    static public final double PITCH_RATE_OFFSET = 300.0;                                 // オフセットゼロ点

    // 係数
    static public final double LEAN_ANGLE_FACTOR    = 100.0;                              // 0.01   -> °
    static public final double PITCH_RATE_FACTOR    = 100.0;                              // 0.01   -> °/s
    public static final double ANGLE_FACTOR         = 8.192;                              // [FS デジタルデータ]->[％]
    public static final double WHEEL_SPEED_FACTOR   = 64.0;                               // 128/8192->[km/h]
    /**
     * getFactorValue divides by this value: raw 25600 gives 10000 r/min.
     */
    public static final double ENGINE_SPEED_FACTOR  = 2.56;                               // 65536/25600->[r/min]
    /**
     * A coolant raw value of 176 gives 176 / 1.6 - 30 = 80 before SettingData converts it to the
     * chosen temperature unit.
     */
    public static final double TEMPERATURE_FACTOR   = 1.6;                                // ->[℃]
    public static final double ACCELERATION_FACTOR  = 1000.0;                             // 0.001  -> G
    public static final double BRAKE_PRESS_FACTOR   = 32.0;                               // (3200.0/100.0)
    public static final double TOTAL_FUEL_FACTOR    = 100.0;
    public static final double GPS_SPEED_FACTOR     = 1.852;

    /**
     * Factor 1.0 makes getFactorValue skip the division and offset 0.0 leaves the value as it is,
     * so series using both show their raw values.
     */
    public static final double DUMMY_FACTOR         = 1.0;                                // 1.0    -> []
    public static final double DUMMY_OFFSET         = 0.0;                                // 0.0    -> []

    /**
     * Shared by every series. Each format method re-applies its own pattern before formatting,
     * because the previous call may have left another series' pattern in place.
     */
    private static DecimalFormat mdfDecimal = new DecimalFormat();
    /**
     * Built once by getDispInfo and reused after that. It is null until then, and the static
     * helpers index it directly, so getDispInfo must run first.
     */
    private static SeriesDispInfo[]	dispInfos = null;
    /**
     * Replaced on every getDispInfo call. The conversion methods read it for unit settings and
     * analog calibration.
     */
    private static SettingData settingData = null;
    // メンバ変数
    private int mDispSeqNo;                                             // 表示用連番[0～]
    /**
     * Stored zero-based, because the constructor subtracts one from the 1-based list number it is
     * given.
     */
    private int mListSeqNo;                                             // リスト用連番[0～]
    private String mTitle;
    private String mUnit;
    /**
     * Vertical band on the chart. Basic series span 0..550 on tablets and 0..700 on phones; each
     * flag series gets one row from the band tables.
     */
    private int mDispYmin;
    private int mDispYmax;
    private int mColor;                                                 // 表示色
    /**
     * Line style name from the table ("Cubic" or "SquareWaveLine"), handed out only through
     * getmType.
     */
    private String mType;
    /**
     * Every table entry passes false.
     */
    private boolean mFillOut;
    /**
     * DecimalFormat pattern used by patternFormat; patternCapacityFormat uses it as a base and may
     * lengthen it.
     */
    private String mDispFormat;
    /**
     * Raw-to-physical divisor for getFactorValue. For the two analog inputs, getValYRange
     * overwrites it with the reciprocal of the configured factor.
     */
    private double mFactor;
    /**
     * Subtracted by getFactorValue. For the analog inputs, getValYRange overwrites it with the
     * negated configured offset.
     */
    private double mOffset;
    /**
     * Cache for getValYRange; null means the range has not been computed yet or was cleared by
     * clearValYRange.
     */
    private YRange mYRange = null;


    /**
     * Package-private, so only code in this package can create records. It also writes the
     * list-to-display mapping, so list numbers must be 1..24 and distinct; an out-of-range number
     * throws on the array write, and a repeated one overwrites an earlier mapping.
     */
    SeriesDispInfo(int dispSeqNo, int listSeqNo, String title, String unit,
                       int dispYmin, int dispYmax, int color, String type,
                       boolean fillout, String dispFormat, double factor,
                       double offset) {
        mDispSeqNo = dispSeqNo;
        mListSeqNo = listSeqNo - 1;
        mTitle = title;
        mUnit = unit;
        mDispYmin = dispYmin;
        mDispYmax = dispYmax;
        mColor = color;
        mType = type;
        mFillOut = fillout;
        mDispFormat = dispFormat;
        mFactor = factor;
        mOffset = offset;
        // Both tables use the same list numbers 1..24 once each, so building either table fills
        // every slot 0..23 exactly once.
        listSeq2DispSeqArray[mListSeqNo] = mDispSeqNo;
    }

    /**
     * Stores the given settings and returns the cached table. isTablet matters only on the first
     * call, because later calls keep whichever table was built first.
     */
    public static SeriesDispInfo[] getDispInfo(SettingData sensorSetting, boolean isTablet) {
        settingData = sensorSetting;
        if (dispInfos == null) {
            // 表示情報テーブル
            if (isTablet) {
                // Tablet table: basic series share 0..550 and the six flag series sit in rows of
                // SETTING_SENSOR_DISP_MIN_MAX above that area. Entries must stay in SENSOR_SQN
                // order, because array position serves as the display number.
                dispInfos = new SeriesDispInfo[]{
                        new SeriesDispInfo(SENSOR_SQN_FABS,   23, "F-ABS",                          "",     SETTING_SENSOR_DISP_MIN_MAX[1][0], SETTING_SENSOR_DISP_MIN_MAX[1][1], YecColorDef.CLR_BB_FABS_16,        "SquareWaveLine",   false,  "#",     DUMMY_FACTOR,           DUMMY_OFFSET), //0 squarewaveline デジタル値（0 or 1）
                        new SeriesDispInfo(SENSOR_SQN_RABS,   24, "R-ABS",                          "",     SETTING_SENSOR_DISP_MIN_MAX[0][0], SETTING_SENSOR_DISP_MIN_MAX[0][1], YecColorDef.CLR_BB_RABS_17,        "SquareWaveLine",   false,  "#",     DUMMY_FACTOR,           DUMMY_OFFSET), //1 squarewaveline デジタル値（0 or 1）
                        new SeriesDispInfo(SENSOR_SQN_FSPEED,  5, "Front Wheel Speed",              "",     BASIC_SENSOR_DSIP_AREA_MIN, BASIC_SENSOR_DSIP_AREA_MAX, YecColorDef.CLR_BB_FSPEED_06,     "Cubic",            false,  "###",   WHEEL_SPEED_FACTOR,     DUMMY_OFFSET), //FW速度     //2
                        new SeriesDispInfo(SENSOR_SQN_RSPEED,  4, "Rear Wheel Speed",              "",      BASIC_SENSOR_DSIP_AREA_MIN, BASIC_SENSOR_DSIP_AREA_MAX, YecColorDef.CLR_BB_RSPEED_07,     "Cubic",            false,  "###",   WHEEL_SPEED_FACTOR,     DUMMY_OFFSET), //RW速度     //3
                        new SeriesDispInfo(SENSOR_SQN_RPM,     1, "Engine RPM",                    "r/min",BASIC_SENSOR_DSIP_AREA_MIN, BASIC_SENSOR_DSIP_AREA_MAX, YecColorDef.CLR_BB_RPM_01,        "Cubic",            false,  "#####", ENGINE_SPEED_FACTOR,    DUMMY_OFFSET), //エンジン回転数　//4
                        new SeriesDispInfo(SENSOR_SQN_FPRESS, 11, "Front Wheel Brake Fluid Pressure","bar",  BASIC_SENSOR_DSIP_AREA_MIN, BASIC_SENSOR_DSIP_AREA_MAX, YecColorDef.CLR_BB_FPRESS_13,      "Cubic",            false,  "###",   BRAKE_PRESS_FACTOR,     DUMMY_OFFSET), //F Brake液圧 //5 0～3200 -> 0～100.0
                        new SeriesDispInfo(SENSOR_SQN_RPRESS, 10, "Rear Wheel Brake Fluid Pressure","bar",  BASIC_SENSOR_DSIP_AREA_MIN, BASIC_SENSOR_DSIP_AREA_MAX, YecColorDef.CLR_BB_RPRESS_14,      "Cubic",            false,  "###",   BRAKE_PRESS_FACTOR,     DUMMY_OFFSET), //R Brake液圧 //6 0～3200 -> 0～100.0
                        new SeriesDispInfo(SENSOR_SQN_LEAN,    8, "Lean Angle",                     "°",   BASIC_SENSOR_DSIP_AREA_MIN, BASIC_SENSOR_DSIP_AREA_MAX, YecColorDef.CLR_BB_LEAN_09,       "Cubic",            false,   "##",   LEAN_ANGLE_FACTOR,      LEAN_ANGLE_OFFSET), // バンク角   // 7
                        new SeriesDispInfo(SENSOR_SQN_PITCH,   9, "Pitch Rate",                     "°/s",  BASIC_SENSOR_DSIP_AREA_MIN, BASIC_SENSOR_DSIP_AREA_MAX, YecColorDef.CLR_BB_PITCH_10,       "Cubic",            false,  "###",   PITCH_RATE_FACTOR,      PITCH_RATE_OFFSET), // ピッチレート   // 8
                        new SeriesDispInfo(SENSOR_SQN_ACCX,   15, "Acceleration X",                 "g",    BASIC_SENSOR_DSIP_AREA_MIN, BASIC_SENSOR_DSIP_AREA_MAX, YecColorDef.CLR_BB_ACCX_11,         "Cubic",            false, "0.0",   ACCELERATION_FACTOR,    ACCELERATION_OFFSET), // 9
                        new SeriesDispInfo(SENSOR_SQN_ACCY,   16, "Acceleration Y",                 "g",    BASIC_SENSOR_DSIP_AREA_MIN, BASIC_SENSOR_DSIP_AREA_MAX, YecColorDef.CLR_BB_ACCY_12,         "Cubic",            false, "0.0",   ACCELERATION_FACTOR,    ACCELERATION_OFFSET), // 10 0.001->g
                        new SeriesDispInfo(SENSOR_SQN_FUEL,   14, "Total Fuel Flow Rate Value",     "cc",   BASIC_SENSOR_DSIP_AREA_MIN, BASIC_SENSOR_DSIP_AREA_MAX, YecColorDef.CLR_BB_FUEL_08,         "Cubic",            false, "##0.00",TOTAL_FUEL_FACTOR,      DUMMY_OFFSET), // 燃料噴射量 // 11
                        new SeriesDispInfo(SENSOR_SQN_WT,     12, "Coolant Temperature",            "℃",   BASIC_SENSOR_DSIP_AREA_MIN, BASIC_SENSOR_DSIP_AREA_MAX, YecColorDef.CLR_BB_WT_04,           "Cubic",            false, "###",   TEMPERATURE_FACTOR,     TEMPERATURE_OFFSET), // 水温      // 12
                        new SeriesDispInfo(SENSOR_SQN_INTT,   13, "Intake Air Temperature",         "℃",   BASIC_SENSOR_DSIP_AREA_MIN, BASIC_SENSOR_DSIP_AREA_MAX, YecColorDef.CLR_BB_INTT_05,         "Cubic",            false, "###",   TEMPERATURE_FACTOR,     TEMPERATURE_OFFSET), // 吸気温   // 13
                        new SeriesDispInfo(SENSOR_SQN_APS,     2, "Acceleration Position Sensor",   "％",   BASIC_SENSOR_DSIP_AREA_MIN, BASIC_SENSOR_DSIP_AREA_MAX, YecColorDef.CLR_BB_APS_02,         "Cubic",            false,"###",    ANGLE_FACTOR,           DUMMY_OFFSET), // アクセル角度 // 14
                        new SeriesDispInfo(SENSOR_SQN_TPS,     3, "Throttle Position Sensor",       "％",   BASIC_SENSOR_DSIP_AREA_MIN, BASIC_SENSOR_DSIP_AREA_MAX, YecColorDef.CLR_BB_TPS_03,         "Cubic",            false,"###",    ANGLE_FACTOR,           DUMMY_OFFSET), // TH開度    // 15
                        new SeriesDispInfo(SENSOR_SQN_GEAR,    7, "Gear Position",               "",         BASIC_SENSOR_DSIP_AREA_MIN, BASIC_SENSOR_DSIP_AREA_MAX, YecColorDef.CLR_BB_GEAR_15,        "SquareWaveLine",   false,"#",   DUMMY_FACTOR,           DUMMY_OFFSET), // 16
                        new SeriesDispInfo(SENSOR_SQN_TCS,    19, "TCS EXE",                     "",     SETTING_SENSOR_DISP_MIN_MAX[5][0], SETTING_SENSOR_DISP_MIN_MAX[5][1], YecColorDef.CLR_BB_TCS_18,          "SquareWaveLine",   false,"##",     DUMMY_FACTOR,           DUMMY_OFFSET), //TCS作動状態　// 17
                        new SeriesDispInfo(SENSOR_SQN_SCS,    20, "SCS EXE",                     "",     SETTING_SENSOR_DISP_MIN_MAX[4][0], SETTING_SENSOR_DISP_MIN_MAX[4][1], YecColorDef.CLR_BB_SCS_19,          "SquareWaveLine",   false,"#",       DUMMY_FACTOR,           DUMMY_OFFSET), //SCS作動状態　// 18
                        new SeriesDispInfo(SENSOR_SQN_LIF,    21, "LIF EXE",                     "",     SETTING_SENSOR_DISP_MIN_MAX[3][0], SETTING_SENSOR_DISP_MIN_MAX[3][1], YecColorDef.CLR_BB_LIF_20,          "SquareWaveLine",   false,"#",       DUMMY_FACTOR,           DUMMY_OFFSET), //LIF作動状態　// 19
                        new SeriesDispInfo(SENSOR_SQN_LAUNCH, 22, "LAUNCH FLAG",                 "",     SETTING_SENSOR_DISP_MIN_MAX[2][0], SETTING_SENSOR_DISP_MIN_MAX[2][1],YecColorDef.CLR_BB_LANCHMODE_21,  "SquareWaveLine",   false,"#",       DUMMY_FACTOR,           DUMMY_OFFSET), //LAUNCH状態　// 20
                        new SeriesDispInfo(SENSOR_SQN_AIN1,   17, "AIN-1",                         "",     BASIC_SENSOR_DSIP_AREA_MIN, BASIC_SENSOR_DSIP_AREA_MAX, YecColorDef.CLR_BB_AIN1_22,         "Cubic",            false,"0.00",   DUMMY_FACTOR,           DUMMY_OFFSET), // ユーザ定義  // 21
                        new SeriesDispInfo(SENSOR_SQN_AIN2,   18, "AIN-2",                         "",     BASIC_SENSOR_DSIP_AREA_MIN, BASIC_SENSOR_DSIP_AREA_MAX, YecColorDef.CLR_BB_AIN2_23,         "Cubic",            false,"0.00",   DUMMY_FACTOR,           DUMMY_OFFSET), // ユーザ定義  // 22
                        new SeriesDispInfo(SENSOR_SQN_GPSSPEED,6, "GPS Speed",               "",   BASIC_SENSOR_DSIP_AREA_MIN, BASIC_SENSOR_DSIP_AREA_MAX, YecColorDef.CLR_BB_GPSSPEED_24,      "Cubic",            false,"###",   GPS_SPEED_FACTOR,     DUMMY_OFFSET)  //GPSSpeed // 23
                };
            }
            else {
                // Phone table: the same entries in the same order, but basic series span 0..700
                // and flag series use the phone band rows.
                dispInfos = new SeriesDispInfo[]{
                        new SeriesDispInfo(SENSOR_SQN_FABS,   23, "F-ABS",                          "",     SETTING_SENSOR_DISP_MIN_MAX_PHONE[1][0], SETTING_SENSOR_DISP_MIN_MAX_PHONE[1][1], YecColorDef.CLR_BB_FABS_16,        "SquareWaveLine",   false,  "#",     DUMMY_FACTOR,           DUMMY_OFFSET), //0 squarewaveline デジタル値（0 or 1）
                        new SeriesDispInfo(SENSOR_SQN_RABS,   24, "R-ABS",                          "",     SETTING_SENSOR_DISP_MIN_MAX_PHONE[0][0], SETTING_SENSOR_DISP_MIN_MAX_PHONE[0][1], YecColorDef.CLR_BB_RABS_17,        "SquareWaveLine",   false,  "#",     DUMMY_FACTOR,           DUMMY_OFFSET), //1 squarewaveline デジタル値（0 or 1）
                        new SeriesDispInfo(SENSOR_SQN_FSPEED,  5, "Front Wheel Speed",              "",     BASIC_SENSOR_DSIP_AREA_MIN, SENSOR_DISPY_MAX, YecColorDef.CLR_BB_FSPEED_06,     "Cubic",            false,  "###",   WHEEL_SPEED_FACTOR,     DUMMY_OFFSET), //FW速度     //2
                        new SeriesDispInfo(SENSOR_SQN_RSPEED,  4, "Rear Wheel Speed",              "",      BASIC_SENSOR_DSIP_AREA_MIN, SENSOR_DISPY_MAX, YecColorDef.CLR_BB_RSPEED_07,     "Cubic",            false,  "###",   WHEEL_SPEED_FACTOR,     DUMMY_OFFSET), //RW速度     //3
                        new SeriesDispInfo(SENSOR_SQN_RPM,     1, "Engine RPM",                    "r/min",BASIC_SENSOR_DSIP_AREA_MIN, SENSOR_DISPY_MAX, YecColorDef.CLR_BB_RPM_01,        "Cubic",            false,  "#####", ENGINE_SPEED_FACTOR,    DUMMY_OFFSET), //エンジン回転数　//4
                        new SeriesDispInfo(SENSOR_SQN_FPRESS, 11, "Front Wheel Brake Fluid Pressure","bar",  BASIC_SENSOR_DSIP_AREA_MIN, SENSOR_DISPY_MAX, YecColorDef.CLR_BB_FPRESS_13,      "Cubic",            false,  "###",   BRAKE_PRESS_FACTOR,     DUMMY_OFFSET), //F Brake液圧 //5 0～3200 -> 0～100.0
                        new SeriesDispInfo(SENSOR_SQN_RPRESS, 10, "Rear Wheel Brake Fluid Pressure","bar",  BASIC_SENSOR_DSIP_AREA_MIN, SENSOR_DISPY_MAX, YecColorDef.CLR_BB_RPRESS_14,      "Cubic",            false,  "###",   BRAKE_PRESS_FACTOR,     DUMMY_OFFSET), //R Brake液圧 //6 0～3200 -> 0～100.0
                        new SeriesDispInfo(SENSOR_SQN_LEAN,    8, "Lean Angle",                     "°",   BASIC_SENSOR_DSIP_AREA_MIN, SENSOR_DISPY_MAX, YecColorDef.CLR_BB_LEAN_09,       "Cubic",            false,   "##",   LEAN_ANGLE_FACTOR,      LEAN_ANGLE_OFFSET), // バンク角   // 7
                        new SeriesDispInfo(SENSOR_SQN_PITCH,   9, "Pitch Rate",                    "°/s",  BASIC_SENSOR_DSIP_AREA_MIN, SENSOR_DISPY_MAX, YecColorDef.CLR_BB_PITCH_10,       "Cubic",            false,  "###",   PITCH_RATE_FACTOR,      PITCH_RATE_OFFSET), // ピッチレート   // 8
                        new SeriesDispInfo(SENSOR_SQN_ACCX,   15, "Acceleration X",                 "g",    BASIC_SENSOR_DSIP_AREA_MIN, SENSOR_DISPY_MAX, YecColorDef.CLR_BB_ACCX_11,         "Cubic",            false, "0.0",   ACCELERATION_FACTOR,    ACCELERATION_OFFSET), // 9
                        new SeriesDispInfo(SENSOR_SQN_ACCY,   16, "Acceleration Y",                 "g",    BASIC_SENSOR_DSIP_AREA_MIN, SENSOR_DISPY_MAX, YecColorDef.CLR_BB_ACCY_12,         "Cubic",            false, "0.0",   ACCELERATION_FACTOR,    ACCELERATION_OFFSET), // 10 0.001->g
                        new SeriesDispInfo(SENSOR_SQN_FUEL,   14, "Total Fuel Flow Rate Value",     "cc",   BASIC_SENSOR_DSIP_AREA_MIN, SENSOR_DISPY_MAX, YecColorDef.CLR_BB_FUEL_08,         "Cubic",            false, "##0.00",TOTAL_FUEL_FACTOR,      DUMMY_OFFSET), // 燃料噴射量 // 11
                        new SeriesDispInfo(SENSOR_SQN_WT,     12, "Coolant Temperature",            "℃",   BASIC_SENSOR_DSIP_AREA_MIN, SENSOR_DISPY_MAX, YecColorDef.CLR_BB_WT_04,           "Cubic",            false, "###",   TEMPERATURE_FACTOR,     TEMPERATURE_OFFSET), // 水温      // 12
                        new SeriesDispInfo(SENSOR_SQN_INTT,   13, "Intake Air Temperature",         "℃",   BASIC_SENSOR_DSIP_AREA_MIN, SENSOR_DISPY_MAX, YecColorDef.CLR_BB_INTT_05,         "Cubic",            false, "###",   TEMPERATURE_FACTOR,     TEMPERATURE_OFFSET), // 吸気温   // 13
                        new SeriesDispInfo(SENSOR_SQN_APS,     2, "Acceleration Position Sensor",   "％",   BASIC_SENSOR_DSIP_AREA_MIN, SENSOR_DISPY_MAX, YecColorDef.CLR_BB_APS_02,         "Cubic",            false,"###",    ANGLE_FACTOR,           DUMMY_OFFSET), // アクセル角度 // 14
                        new SeriesDispInfo(SENSOR_SQN_TPS,     3, "Throttle Position Sensor",       "％",   BASIC_SENSOR_DSIP_AREA_MIN, SENSOR_DISPY_MAX, YecColorDef.CLR_BB_TPS_03,         "Cubic",            false,"###",    ANGLE_FACTOR,           DUMMY_OFFSET), // TH開度    // 15
                        new SeriesDispInfo(SENSOR_SQN_GEAR,    7, "Gear Position",               "",         BASIC_SENSOR_DSIP_AREA_MIN, SENSOR_DISPY_MAX, YecColorDef.CLR_BB_GEAR_15,        "SquareWaveLine",   false,"#",   DUMMY_FACTOR,           DUMMY_OFFSET), // 16
                        new SeriesDispInfo(SENSOR_SQN_TCS,    19, "TCS EXE",                     "",     SETTING_SENSOR_DISP_MIN_MAX_PHONE[5][0], SETTING_SENSOR_DISP_MIN_MAX_PHONE[5][1], YecColorDef.CLR_BB_TCS_18,          "SquareWaveLine",   false,"##",     DUMMY_FACTOR,           DUMMY_OFFSET), //TCS作動状態　// 17
                        new SeriesDispInfo(SENSOR_SQN_SCS,    20, "SCS EXE",                     "",     SETTING_SENSOR_DISP_MIN_MAX_PHONE[4][0], SETTING_SENSOR_DISP_MIN_MAX_PHONE[4][1], YecColorDef.CLR_BB_SCS_19,          "SquareWaveLine",   false,"#",       DUMMY_FACTOR,           DUMMY_OFFSET), //SCS作動状態　// 18
                        new SeriesDispInfo(SENSOR_SQN_LIF,    21, "LIF EXE",                     "",     SETTING_SENSOR_DISP_MIN_MAX_PHONE[3][0], SETTING_SENSOR_DISP_MIN_MAX_PHONE[3][1], YecColorDef.CLR_BB_LIF_20,          "SquareWaveLine",   false,"#",       DUMMY_FACTOR,           DUMMY_OFFSET), //LIF作動状態　// 19
                        new SeriesDispInfo(SENSOR_SQN_LAUNCH, 22, "LAUNCH FLAG",                 "",     SETTING_SENSOR_DISP_MIN_MAX_PHONE[2][0], SETTING_SENSOR_DISP_MIN_MAX_PHONE[2][1],YecColorDef.CLR_BB_LANCHMODE_21,  "SquareWaveLine",   false,"#",       DUMMY_FACTOR,           DUMMY_OFFSET), //LAUNCH状態　// 20
                        new SeriesDispInfo(SENSOR_SQN_AIN1,   17, "AIN-1",                         "",     BASIC_SENSOR_DSIP_AREA_MIN, SENSOR_DISPY_MAX, YecColorDef.CLR_BB_AIN1_22,         "Cubic",            false,"0.00",   DUMMY_FACTOR,           DUMMY_OFFSET), // ユーザ定義  // 21
                        new SeriesDispInfo(SENSOR_SQN_AIN2,   18, "AIN-2",                         "",     BASIC_SENSOR_DSIP_AREA_MIN, SENSOR_DISPY_MAX, YecColorDef.CLR_BB_AIN2_23,         "Cubic",            false,"0.00",   DUMMY_FACTOR,           DUMMY_OFFSET), // ユーザ定義  // 22
                        new SeriesDispInfo(SENSOR_SQN_GPSSPEED,6,  "GPS Speed",               "",   BASIC_SENSOR_DSIP_AREA_MIN, SENSOR_DISPY_MAX, YecColorDef.CLR_BB_GPSSPEED_24,      "Cubic",            false,"###",   GPS_SPEED_FACTOR,     DUMMY_OFFSET)  //GPSSpeed // 23
                };
            }
            mdfDecimal.applyPattern("pattern");
        }
        return dispInfos;
    }

    /**
     * Converts a raw logged value to physical units by dividing by the factor and then subtracting
     * the offset; for Coolant Temperature, 176 / 1.6 - 30 = 80. The analog inputs store a
     * reciprocal factor and a negated offset, so for them this works out to raw * factor + offset:
     * raw 3 with factor 2 and offset 1 gives 7.
     */
    protected double getFactorValue(double orgValue) {
        // 係数が1.0以外のときのみ係数で割る
        if (mFactor != 1.0) {
            orgValue = orgValue / mFactor;
        }
        return orgValue - mOffset;
    }

    /**
     * リスト連番から表示用連番を求める
     * @param listSeqNo リスト連番
     * @return 表示用連番
     */
    public static int getDispSeqFromListSeqNo(int listSeqNo) {
        // Looks up the table the constructor filled. The argument is zero-based, like mListSeqNo,
        // so 0 returns 4 (Engine RPM).
        Integer dispSeqNo;
        if(null != dispInfos) {
            dispSeqNo = listSeq2DispSeqArray[listSeqNo];
        } else {
            dispSeqNo = null;
        }
        return dispSeqNo;
    }

    public int getmDispSeqNo() {
        return mDispSeqNo;
    }

    public int getmListSeqNo() {
        return mListSeqNo;
    }

    public String getmTitle() {
        return mTitle;
    }
    public String getmUnit() {
        return mUnit;
    }

    public int getmDispYmin() {
        return mDispYmin;
    }

    public int getmDispYmax() {
        return mDispYmax;
    }

    /**
     * Makes every series recompute its axis range on its next getValYRange call, and makes AIN-1
     * and AIN-2 reload their factor and offset. Call it after unit or calibration settings change.
     * The table must already be built.
     */
    public static void clearValYRange() {
        for (SeriesDispInfo info: dispInfos) {
            info.mYRange = null;
        }
    }
    /**
     * Computes the physical axis range once per series and caches it as a YRange in raw units.
     */
    public YRange getValYRange() {
        if ( mYRange == null) {
            // Every display number has a case below; a number without one would keep the 0..0
            // range.
            double yRangeMin = 0.0, yRangeMax = 0.0;
            switch(mDispSeqNo) {
                case SENSOR_SQN_APS:
                case SENSOR_SQN_TPS:
                    yRangeMin = 0.0;
                    yRangeMax = 84.96;
                    break;
                case SENSOR_SQN_GEAR:
                    yRangeMin = 0.0;
                    yRangeMax = 6.0;
                    break;
                case SENSOR_SQN_FSPEED:
                case SENSOR_SQN_RSPEED:
                case SENSOR_SQN_GPSSPEED:
                    yRangeMin = 0.0;
                    // 速度単位 0:km/h
                    yRangeMax = settingData.getUnitSpeed() == 0 ? 83.33333333333333 : 89.4094505789262;
                    break;
                case SENSOR_SQN_RPM:
                    yRangeMin = 0.0;
                    yRangeMax = 20000.0;
                    break;
                case SENSOR_SQN_WT:
                    // 温度単位 0:℃
                    if (settingData.getUnitTemp() == 0) {
                        yRangeMin = 0.0;
                        yRangeMax = 120.0;
                    } else {
                        yRangeMin = -17.77777777777778;
                        yRangeMax = 115.55555555555556;
                    }
                    break;
                case SENSOR_SQN_INTT:
                    if (settingData.getUnitTemp() == 0) {
                        yRangeMin = 0.0;
                        yRangeMax = 50.0;
                    } else {
                        yRangeMin = -17.77777777777778;
                        yRangeMax = 48.88888888888889;
                    }
                    break;
                case SENSOR_SQN_FUEL:
                    yRangeMin = 0.0;
                    // 容量単位 0:L
                    yRangeMax = settingData.getUnitCapacity() == 0 ? 2000.0 : 2271.0068130204395;
                    break;
                case SENSOR_SQN_RPRESS:
                case SENSOR_SQN_FPRESS:
                    yRangeMin = 0.0;
                    yRangeMax = 30.0;
                    break;
                case SENSOR_SQN_ACCX:
                case SENSOR_SQN_ACCY:
                    // 3000 / 1000 gives -3.0..3.0 g, which YRange turns into raw 4000..10000 using
                    // the 7.0 offset.
                    yRangeMin = -3000.0 / ACCELERATION_FACTOR;
                    yRangeMax = 3000.0 / ACCELERATION_FACTOR;
                    break;
                case SENSOR_SQN_LEAN:
                    yRangeMin = 0.0;
                    // 6000 / 100 gives 0..60 degrees.
                    yRangeMax = 6000.0 / LEAN_ANGLE_FACTOR;
                    break;
                case SENSOR_SQN_PITCH:
                    // 9000 / 100 gives -90..90 deg/s; with offset 300 the raw bounds become
                    // 21000..39000.
                    yRangeMin = -9000.0 / PITCH_RATE_FACTOR;
                    yRangeMax = 9000.0 / PITCH_RATE_FACTOR;
                    break;
                case SENSOR_SQN_LIF:
                case SENSOR_SQN_LAUNCH:
                case SENSOR_SQN_SCS:
                case SENSOR_SQN_TCS:
                case SENSOR_SQN_RABS:
                case SENSOR_SQN_FABS:
                    // Flag series use -1..1, so the values 0 and 1 fall inside the range and the
                    // midpoint label is 0.
                    yRangeMax = 1.0;
                    yRangeMin = -1.0;
                    break;
                case SENSOR_SQN_AIN1:
                    // Loads channel 0 calibration from the settings into this record as a
                    // reciprocal factor and a negated offset, so getFactorValue gives raw * factor
                    // + offset. These fields are set only here, which is why getSensorValue calls
                    // getValYRange before converting.
                    mFactor = 1.0 / settingData.getAinFactor(0);
                    mOffset = -settingData.getAinOffset(0);
                    yRangeMin = settingData.getAinMinYAxis(0);
                    yRangeMax = settingData.getAinMaxYAxis(0);
                    break;
                case SENSOR_SQN_AIN2:
                    // Same as AIN-1, using channel index 1.
                    mFactor = 1.0 / settingData.getAinFactor(1);
                    mOffset = -settingData.getAinOffset(1);
                    yRangeMin = settingData.getAinMinYAxis(1);
                    yRangeMax = settingData.getAinMaxYAxis(1);
                    break;

            }

            // Built with the factor and offset in force at this moment, including the analog
            // values just loaded.
            mYRange = new YRange(yRangeMin, yRangeMax, mFactor, mOffset);
        }
        return mYRange;
    }

    public int getmColor(){return mColor;}

    public String getmType() {return mType;}

    public boolean ismFillOut(){return mFillOut;}

    /**
     * The overloads share the per-series pattern; the static type of the argument decides which
     * one runs. DecimalFormat rounds half-even by default, so under "###" 12.5 shows as 12 and
     * 13.5 as 14.
     */
    protected String patternFormat(byte orgValue) {
        mdfDecimal.applyPattern(mDispFormat);
        return mdfDecimal.format(orgValue);
    }

    protected String patternFormat(float orgValue) {
        mdfDecimal.applyPattern(mDispFormat);
        return mdfDecimal.format(orgValue);
    }

    protected String patternFormat(double orgValue) {
        mdfDecimal.applyPattern(mDispFormat);
        return mdfDecimal.format(orgValue);
    }

    /**
     * Ignores the series pattern.
     */
    protected String patternFormat(boolean orgValue) {
        // 0 or 1
        return orgValue ? "1" : "0";
    }

    protected String patternCapacityFormat(double orgValue) {
        // 容量単位が1のとき小数点指定に0追加
        StringBuilder sb = new StringBuilder(mDispFormat);         // 表示パターンを指定する変数
        if (settingData.getUnitCapacity() == 1) {
            sb.append("000");
        }
        mdfDecimal.applyPattern(sb.toString());

        return mdfDecimal.format(settingData.getCapacityValue(orgValue));
    }


    /**
     * Formats one field of a record for the series at the given display number. Each case reads
     * that series' field, applies getFactorValue where the series has a factor, then applies the
     * SettingData conversion for speed, temperature, throttle or capacity. Flag and gear fields
     * are formatted as stored. An index outside 0..23 fails at the array access.
     */
    public static String getSensorValue(int sensorSeqNo, SensorsRecord seRecord) {
        SeriesDispInfo info = dispInfos[sensorSeqNo];
        // AINの係数・オフセットを設定値から反映させる
        info.getValYRange();

        String retVal = null;
        switch (sensorSeqNo) {
            case SENSOR_SQN_FABS:
                retVal = info.patternFormat(seRecord.mFABS);
                break;
            case SENSOR_SQN_RABS:
                retVal = info.patternFormat(seRecord.mRABS);
                break;
            case SENSOR_SQN_FSPEED:
                // The speed unit conversion comes after the factor: raw 6400 / 64 = 100 before
                // getSpeedValue.
                retVal = info.patternFormat(settingData.getSpeedValue(info.getFactorValue(seRecord.mFSPEED)));
                break;
            case SENSOR_SQN_RSPEED:
                retVal = info.patternFormat(settingData.getSpeedValue(info.getFactorValue(seRecord.mRSPEED)));
                break;
            case SENSOR_SQN_RPM:
                retVal = info.patternFormat(info.getFactorValue(seRecord.mRPM));
                break;
            case SENSOR_SQN_FPRESS:
                retVal = info.patternFormat(info.getFactorValue(seRecord.mFPRESS));
                break;
            case SENSOR_SQN_RPRESS:
                retVal = info.patternFormat(info.getFactorValue(seRecord.mRPRESS));
                break;
            case SENSOR_SQN_LEAN:
                retVal = info.patternFormat(info.getFactorValue(seRecord.mLEAN));
                break;
            case SENSOR_SQN_PITCH:
                retVal = info.patternFormat(info.getFactorValue(seRecord.mPITCH));
                break;
            case SENSOR_SQN_ACCX:
                retVal = info.patternFormat(info.getFactorValue(seRecord.mACCX));
                break;
            case SENSOR_SQN_ACCY:
                retVal = info.patternFormat(info.getFactorValue(seRecord.mACCY));
                break;
            case SENSOR_SQN_FUEL:
                // Fuel goes through patternCapacityFormat instead of patternFormat, because that
                // method also applies the capacity unit conversion.
                retVal = info.patternCapacityFormat(info.getFactorValue(seRecord.mFUEL));
                break;
            case SENSOR_SQN_WT:
                retVal = info.patternFormat(settingData.getTemperatureValue(info.getFactorValue(seRecord.mWT)));
                break;
            case SENSOR_SQN_INTT:
                retVal = info.patternFormat(settingData.getTemperatureValue(info.getFactorValue(seRecord.mINTT)));
                break;
            case SENSOR_SQN_APS:
                retVal = info.patternFormat(settingData.getThrottleValue(info.getFactorValue(seRecord.mAPS)));
                break;
            case SENSOR_SQN_TPS:
                retVal = info.patternFormat(settingData.getThrottleValue(info.getFactorValue(seRecord.mTPS)));
                break;
            case SENSOR_SQN_GEAR:
                retVal = info.patternFormat(seRecord.mGEAR);
                break;
            case SENSOR_SQN_TCS:
                retVal = info.patternFormat(seRecord.mTCS);
                break;
            case SENSOR_SQN_SCS:
                retVal = info.patternFormat(seRecord.mSCS);
                break;
            case SENSOR_SQN_LIF:
                retVal = info.patternFormat(seRecord.mLIF);
                break;
            case SENSOR_SQN_LAUNCH:
                retVal = info.patternFormat(seRecord.mLAUNCH);
                break;
            case SENSOR_SQN_AIN1:
                // Analog fields are text. Empty text counts as 0.0, which after calibration
                // becomes the configured offset.
                retVal = info.patternFormat(info.getFactorValue(info.getAnalogRecordValue(seRecord.mAIN1)));
                break;
            case SENSOR_SQN_AIN2:
                retVal = info.patternFormat(info.getFactorValue(info.getAnalogRecordValue(seRecord.mAIN2)));
                break;
            case SENSOR_SQN_GPSSPEED:
                // GPS speed is divided by 1.852 before the same speed conversion the wheel speeds
                // use.
                retVal = info.patternFormat(settingData.getSpeedValue(info.getFactorValue(seRecord.mGpsSpeedKnot)));
                break;
        }

        return retVal;
    }


    /**
     * アナログデータの文字列を数値に変換
     * ※データがなければ0.0を返す
     * @param record アナログデータの文字列
     * @return アナログデータの値
     */
    public double getAnalogRecordValue(String record) {
        // Empty text returns 0.0. Any other text must parse as a double or Double.valueOf throws
        // NumberFormatException, and a null record throws NullPointerException at equals.
        double value;
        if (!(record.equals(""))) {
            value = Double.valueOf(record).doubleValue();
        } else {
            value = 0.0;
        }
        return value;
    }

    /**
     * Fills the chart info's three axis labels for its series: min, midpoint and max. YRange holds
     * the bounds in raw units, so each one goes back through getFactorValue and the unit
     * conversion getSensorValue uses. For Engine RPM, 0, 25600 and 51200 become 0, 10000 and
     * 20000.
     */
    public static void setSensorMinStepMaxValue(CompareGraphDispInfo dispInfo) {
        SeriesDispInfo info = dispInfos[dispInfo.mSensorDispSeqNo];
        YRange yRange = info.getValYRange();

        // Reset first, so the labels stay empty if the display number has no case below.
        dispInfo.mSensorYValMin  = "";
        dispInfo.mSensorYValStep = "";
        dispInfo.mSensorYValMax  = "";

        switch (dispInfo.mSensorDispSeqNo) {
            case SENSOR_SQN_FABS:
            case SENSOR_SQN_RABS:
            case SENSOR_SQN_FPRESS:
            case SENSOR_SQN_RPRESS:
            case SENSOR_SQN_LEAN:
            case SENSOR_SQN_PITCH:
            case SENSOR_SQN_ACCX:
            case SENSOR_SQN_ACCY:
            case SENSOR_SQN_GEAR:
            case SENSOR_SQN_AIN1:
            case SENSOR_SQN_AIN2:
            case SENSOR_SQN_LIF:
            case SENSOR_SQN_LAUNCH:
            case SENSOR_SQN_SCS:
            case SENSOR_SQN_TCS:
            case SENSOR_SQN_RPM:
                // For Lean Angle, 9000, 12000 and 15000 become 0, 30 and 60 under the "##"
                // pattern.
                dispInfo.mSensorYValMin  = info.patternFormat(info.getFactorValue(yRange.Ymin));
                dispInfo.mSensorYValStep = info.patternFormat(info.getFactorValue(yRange.Ystep));
                dispInfo.mSensorYValMax  = info.patternFormat(info.getFactorValue(yRange.Ymax));

                break;

            case SENSOR_SQN_FSPEED:
            case SENSOR_SQN_RSPEED:
            case SENSOR_SQN_GPSSPEED:
                dispInfo.mSensorYValMin  = info.patternFormat(settingData.getSpeedValue(info.getFactorValue(yRange.Ymin)));
                dispInfo.mSensorYValStep = info.patternFormat(settingData.getSpeedValue(info.getFactorValue(yRange.Ystep)));
                dispInfo.mSensorYValMax  = info.patternFormat(settingData.getSpeedValue(info.getFactorValue(yRange.Ymax)));
                break;
            case SENSOR_SQN_FUEL:
                // Fuel labels also go through the capacity unit conversion, and through the longer
                // pattern when the capacity setting is 1.
                dispInfo.mSensorYValMin  = info.patternCapacityFormat(info.getFactorValue(yRange.Ymin));
                dispInfo.mSensorYValStep = info.patternCapacityFormat(info.getFactorValue(yRange.Ystep));
                dispInfo.mSensorYValMax  = info.patternCapacityFormat(info.getFactorValue(yRange.Ymax));
                break;
            case SENSOR_SQN_WT:
            case SENSOR_SQN_INTT:
                // Coolant with temperature setting 0: 48, 144 and 240 become 0, 60 and 120 before
                // getTemperatureValue.
                dispInfo.mSensorYValMin  = info.patternFormat(settingData.getTemperatureValue(info.getFactorValue(yRange.Ymin)));
                dispInfo.mSensorYValStep = info.patternFormat(settingData.getTemperatureValue(info.getFactorValue(yRange.Ystep)));
                dispInfo.mSensorYValMax  = info.patternFormat(settingData.getTemperatureValue(info.getFactorValue(yRange.Ymax)));
                break;
            case SENSOR_SQN_APS:
            case SENSOR_SQN_TPS:
                dispInfo.mSensorYValMin  = info.patternFormat(settingData.getThrottleValue(info.getFactorValue(yRange.Ymin)));
                dispInfo.mSensorYValStep = info.patternFormat(settingData.getThrottleValue(info.getFactorValue(yRange.Ystep)));
                dispInfo.mSensorYValMax  = info.patternFormat(settingData.getThrottleValue(info.getFactorValue(yRange.Ymax)));
                break;
        }
    }
    /**
     * Applies only the series pattern to an already converted value; no factor, offset or unit
     * conversion happens here.
     */
    public static String getSensorFormatValue(int sensorSeqNo, float value) {
        return dispInfos[sensorSeqNo].patternFormat(value);
    }

    /**
     * Title followed by the bracketed unit, as in "Engine RPM (r/min)"; series without a unit get
     * the bare title, as in "F-ABS".
     */
    public static String getSensorName(int sensorSeqNo, String[] unitSpeed, String[] unitTemp, String[] unitCap) {
        String unit = getSensorUnit(sensorSeqNo, unitSpeed, unitTemp, unitCap);
        return dispInfos[sensorSeqNo].mTitle + unit;
    }

    /**
     * Speed, temperature and fuel take their unit text from the caller's arrays, indexed by the
     * current unit setting, so each array needs an entry for every setting value. Other series use
     * the unit stored in the table, and an unknown display number gets no unit.
     */
    private static String getSensorUnit(int sensorSeqNo, String[] unitSpeed, String[] unitTemp, String[] unitCap) {
        String unit;
        switch (sensorSeqNo) {
            case SENSOR_SQN_FSPEED:
            case SENSOR_SQN_RSPEED:
            case SENSOR_SQN_GPSSPEED:
                unit = unitSpeed[settingData.getUnitSpeed()];
                break;
            case SENSOR_SQN_WT:
            case SENSOR_SQN_INTT:
                unit = unitTemp[settingData.getUnitTemp()];
                break;
            case SENSOR_SQN_FUEL:
                unit = unitCap[settingData.getUnitCapacity()];
                break;
            case SENSOR_SQN_FABS:
            case SENSOR_SQN_RABS:
            case SENSOR_SQN_FPRESS:
            case SENSOR_SQN_RPRESS:
            case SENSOR_SQN_LEAN:
            case SENSOR_SQN_PITCH:
            case SENSOR_SQN_ACCX:
            case SENSOR_SQN_ACCY:
            case SENSOR_SQN_GEAR:
            case SENSOR_SQN_AIN1:
            case SENSOR_SQN_AIN2:
            case SENSOR_SQN_LIF:
            case SENSOR_SQN_LAUNCH:
            case SENSOR_SQN_SCS:
            case SENSOR_SQN_TCS:
            case SENSOR_SQN_APS:
            case SENSOR_SQN_TPS:
            case SENSOR_SQN_RPM:
                unit = dispInfos[sensorSeqNo].mUnit;
                break;
            default:
                unit = "";
        }
        // Wraps a non-empty unit as " (unit)"; an empty one stays empty, so no bare brackets
        // appear.
        if(!unit.isEmpty()) {
            unit = String.format(" (%s)", unit);
        }
        return unit;
    }
}
