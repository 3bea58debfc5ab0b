/*
 * Blinks the torch of the first camera that reports a flash. getInstance builds one shared
 * controller, which picks that camera once. blink() restarts a series of on/off toggles, and
 * stopBlink() cancels the series and turns the torch off. Both post their work to a main-looper
 * Handler, so the toggle count, the torch state and the scheduled runnable are only touched on the
 * main thread, and calls take effect in the order they were made.
 */
package flashlight;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Blinks the camera's torch to warn of a hazard (API 23+).
 */
@TargetApi(Build.VERSION_CODES.M)
public class FlashLightController {
    private static final String TAG = "FlashLightController";
    /**
     * Gap between toggles: ten toggles at 200 ms end with the final off about 2 s after blink()
     * starts.
     */
    private static final long BLINK_PERIOD_MS = 200;
    // on and off toggles of one blink series
    private static final int BLINK_TOGGLES = 10;

    private static FlashLightController sInstance;

    private final CameraManager mCameraManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null when no camera has a flash or the lookup throws, and setTorch then does nothing.
     */
    private String mCameraId;
    /**
     * Only set after setTorchMode succeeds, so after a failed call the next toggle tries the same
     * state again.
     */
    private boolean mTorchOn;
    private int mTogglesLeft;

    private final Runnable mToggleRunnable = new Runnable() {
        @Override
        public void run() {
            // The decrement happens after the test: with 10 left, each of the first ten runs flips
            // the torch and reschedules. The eleventh run sees 0, forces the torch off, stops
            // rescheduling and leaves the count at -1.
            if (mTogglesLeft-- > 0) {
                setTorch(!mTorchOn);
                mHandler.postDelayed(this, BLINK_PERIOD_MS);
            } else {
                setTorch(false);
            }
        }
    };

    private FlashLightController(Context context) {
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : mCameraManager.getCameraIdList()) {
                // The characteristic may be null, so Boolean.TRUE.equals treats null as no flash.
                Boolean hasFlash = mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(hasFlash)) {
                    mCameraId = id;
                    break;
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            Log.e(TAG, "no camera with flash", e);
        }
    }

    public static synchronized FlashLightController getInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context, so the singleton does not hold on to the caller's
            // activity.
            sInstance = new FlashLightController(context.getApplicationContext());
        }
        return sInstance;
    }

    public void blink() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Drops any pending toggle before resetting the count, so a blink during a running
                // series restarts it instead of starting a second chain.
                mHandler.removeCallbacks(mToggleRunnable);
                mTogglesLeft = BLINK_TOGGLES;
                // The first toggle runs at once, not after a delay.
                mToggleRunnable.run();
            }
        });
    }

    public void stopBlink() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cancels the chain first, so a pending toggle cannot turn the torch back on after
                // this.
                mHandler.removeCallbacks(mToggleRunnable);
                setTorch(false);
            }
        });
    }

    private void setTorch(boolean on) {
        if (mCameraId == null) {
            return;
        }
        try {
            mCameraManager.setTorchMode(mCameraId, on);
            mTorchOn = on;
        } catch (CameraAccessException | RuntimeException e) {
            Log.e(TAG, "setTorch error", e);
        }
    }
}
