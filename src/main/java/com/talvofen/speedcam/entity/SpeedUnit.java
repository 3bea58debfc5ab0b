/*
 * Ties a speed unit to its unit label string resource and to the list of SpeedLimit choices shown
 * for that unit.
 */
package com.talvofen.speedcam.entity;

import com.talvofen.speedcam.light.R;

public enum SpeedUnit {
    METRIC(R.string.unit_km_h),
    IMPERIAL(R.string.unit_mph);

    /**
     * Android string resource id for the unit label, taken from R at construction.
     */
    private final int mResIdUnit;

    SpeedUnit(int resIdUnit) {
        this.mResIdUnit = resIdUnit;
    }


    /**
     * Builds a fresh array on each call, so callers may change it without touching other callers.
     * Both lists start with NO_SELECTED and LIMIT_UNKNOWN and then ascend. METRIC steps by 10 from
     * 10 to 160, giving 18 entries. IMPERIAL steps by 5 from 10 to 100, giving 21 entries, so
     * LIMIT_110 and above never appear for IMPERIAL and LIMIT_15, 25 and so on never appear for
     * METRIC.
     */
    public SpeedLimit[] getSpeedLimits() {
        SpeedLimit[] limits;
        switch (this) {
            case METRIC:
                limits = new SpeedLimit[]{
                        SpeedLimit.NO_SELECTED,
                        SpeedLimit.LIMIT_UNKNOWN,
                        SpeedLimit.LIMIT_10,
                        SpeedLimit.LIMIT_20,
                        SpeedLimit.LIMIT_30,
                        SpeedLimit.LIMIT_40,
                        SpeedLimit.LIMIT_50,
                        SpeedLimit.LIMIT_60,
                        SpeedLimit.LIMIT_70,
                        SpeedLimit.LIMIT_80,
                        SpeedLimit.LIMIT_90,
                        SpeedLimit.LIMIT_100,
                        SpeedLimit.LIMIT_110,
                        SpeedLimit.LIMIT_120,
                        SpeedLimit.LIMIT_130,
                        SpeedLimit.LIMIT_140,
                        SpeedLimit.LIMIT_150,
                        SpeedLimit.LIMIT_160
                };
                break;
            case IMPERIAL:
            // Grouping default with IMPERIAL gives limits a value on every path, which the
            // compiler requires before the return.
            default:
                limits = new SpeedLimit[]{
                        SpeedLimit.NO_SELECTED,
                        SpeedLimit.LIMIT_UNKNOWN,
                        SpeedLimit.LIMIT_10,
                        SpeedLimit.LIMIT_15,
                        SpeedLimit.LIMIT_20,
                        SpeedLimit.LIMIT_25,
                        SpeedLimit.LIMIT_30,
                        SpeedLimit.LIMIT_35,
                        SpeedLimit.LIMIT_40,
                        SpeedLimit.LIMIT_45,
                        SpeedLimit.LIMIT_50,
                        SpeedLimit.LIMIT_55,
                        SpeedLimit.LIMIT_60,
                        SpeedLimit.LIMIT_65,
                        SpeedLimit.LIMIT_70,
                        SpeedLimit.LIMIT_75,
                        SpeedLimit.LIMIT_80,
                        SpeedLimit.LIMIT_85,
                        SpeedLimit.LIMIT_90,
                        SpeedLimit.LIMIT_95,
                        SpeedLimit.LIMIT_100
                };
                break;
        }
        return limits;
    }

    public int getResIdUnit() {
        return mResIdUnit;
    }
}
