// Stand-in for mma.mdfupdate.upSend, outside code of unknown purpose that SplashActivity calls on
// start: it does nothing.
package mma.mdfupdate;

import android.content.Context;

public final class upSend {

    private upSend() {
    }

    public static void mdfprocess(Context context) {
    }
}
