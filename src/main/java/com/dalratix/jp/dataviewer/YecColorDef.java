/*
 * Holds a fixed palette of opaque colours for the named data channels. Each value is an int packed
 * by Color.rgb as 0xffRRGGBB.
 */
package com.dalratix.jp.dataviewer;

import static android.graphics.Color.rgb;

public class YecColorDef {
    /**
     * Values are computed once at class load. For example, this one is 0xffffa040.
     */
    public static final int CLR_BB_RPM_01 = rgb(0xff, 0xa0, 0x40);
    public static final int CLR_BB_APS_02 = rgb(0xff, 0xe0, 0x20);
    public static final int CLR_BB_TPS_03 = rgb(0xe0, 0x60, 0x60);
    public static final int CLR_BB_RSPEED_07 = rgb(0xe0, 0xe0, 0xff);
    public static final int CLR_BB_FSPEED_06 = rgb(0x80, 0x80, 0xa0);
    public static final int CLR_BB_GPSSPEED_24 = rgb(0xa0, 0xc0, 0xe0);
    public static final int CLR_BB_GEAR_15 = rgb(0xff, 0x40, 0x20);
    public static final int CLR_BB_LEAN_09 = rgb(0xa0, 0x20, 0xa0);
    public static final int CLR_BB_PITCH_10 = rgb(0xff, 0x40, 0xc0);
    /**
     * Shares its colour with CLR_BB_FABS_16, so these two channels are drawn alike.
     */
    public static final int CLR_BB_RPRESS_14 = rgb(0x60, 0xc0, 0xff);
    public static final int CLR_BB_FPRESS_13 = rgb(0x20, 0x60, 0xff);
    public static final int CLR_BB_WT_04 = rgb(0x40, 0x60, 0xff);
    public static final int CLR_BB_INTT_05 = rgb(0x80, 0xc0, 0xff);
    public static final int CLR_BB_FUEL_08 = rgb(0xc0, 0x60, 0x40);
    public static final int CLR_BB_ACCX_11 = rgb(0xff, 0xff, 0x40);
    public static final int CLR_BB_ACCY_12 = rgb(0x40, 0xa0, 0x60);
    public static final int CLR_BB_AIN1_22 = rgb(0xa0, 0x80, 0xc0);
    public static final int CLR_BB_AIN2_23 = rgb(0x60, 0xe0, 0x20);
    /**
     * The numeric suffixes do not follow declaration order.
     */
    public static final int CLR_BB_FABS_16 = rgb(0x60, 0xc0, 0xff);
    public static final int CLR_BB_RABS_17 = rgb(0xff, 0x20, 0xff);
    public static final int CLR_BB_TCS_18 = rgb(0xff, 0x20, 0x80);
    public static final int CLR_BB_SCS_19 = rgb(0xff, 0xff, 0x20);
    public static final int CLR_BB_LIF_20 = rgb(0x20, 0xff, 0x20);
    public static final int CLR_BB_LANCHMODE_21 = rgb(0xff, 0xff, 0xff);
}
