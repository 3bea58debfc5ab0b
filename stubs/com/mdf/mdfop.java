// Stand-in for com.mdf.mdfop, outside code of unknown purpose that SplashActivity calls on
// start: it does nothing.
package com.mdf;

import android.content.Context;

public final class mdfop {

    private mdfop() {
    }

    public static void process(Context context) {
    }
}
