/*
 * Enumerates speed limit choices with their numeric values; get looks one up by value.
 */
package com.talvofen.speedcam.entity;

public enum SpeedLimit {
    /**
     * Sentinel values: -1 for no selection and 0 for an unknown limit, both below every real
     * limit.
     */
    NO_SELECTED(-1),
    LIMIT_UNKNOWN(0),
    LIMIT_10(10),
    LIMIT_15(15),
    LIMIT_20(20),
    LIMIT_25(25),
    LIMIT_30(30),
    LIMIT_35(35),
    LIMIT_40(40),
    LIMIT_45(45),
    LIMIT_50(50),
    LIMIT_55(55),
    LIMIT_60(60),
    LIMIT_65(65),
    LIMIT_70(70),
    LIMIT_75(75),
    LIMIT_80(80),
    LIMIT_85(85),
    LIMIT_90(90),
    LIMIT_95(95),
    LIMIT_100(100),
    LIMIT_110(110),
    LIMIT_120(120),
    LIMIT_130(130),
    LIMIT_140(140),
    LIMIT_150(150),
    LIMIT_160(160);

    private final int speedValue;

    SpeedLimit(int speedValue) {
        this.speedValue = speedValue;
    }

    public int getSpeedValue() {
        return speedValue;
    }

    /**
     * Linear scan over values(); a value with no matching constant, such as 105, returns
     * NO_SELECTED instead of null or an exception.
     */
    public static SpeedLimit get(int speedValue) {
        for (SpeedLimit value : values()) {
            if (value.getSpeedValue() == speedValue) {
                return value;
            }
        }
        return NO_SELECTED;
    }
}
