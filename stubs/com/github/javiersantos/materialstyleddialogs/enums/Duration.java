// Stand-in for the MaterialStyledDialogs library's Duration (com.github.javiersantos, not
// served): how long the dialog's show animation lasts.
package com.github.javiersantos.materialstyleddialogs.enums;

public enum Duration {
    FAST(250);

    private final long mMillis;

    Duration(long millis) {
        mMillis = millis;
    }

    public long getMillis() {
        return mMillis;
    }
}
