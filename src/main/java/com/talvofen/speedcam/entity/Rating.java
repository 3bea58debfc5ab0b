/*
 * Maps each rating to a signed integer: +1, -1 or 0.
 */
package com.talvofen.speedcam.entity;

public enum Rating {
    LIKE(1), DISLIKE(-1), NO_RATED(0);

    private final int mValue;

    Rating(int value) {
        mValue = value;
    }

    public int getRatingValue() {
        return mValue;
    }

    /**
     * Null and 0 give NO_RATED and 1 gives LIKE; any other value, such as 5 or -3, falls through
     * to DISLIKE.
     */
    public static Rating fromValue(Integer value) {
        return value == null || value == 0 ? NO_RATED : value == 1 ? LIKE : DISLIKE;
    }

}
