/*
 * Base activity for screens such as UpdatesActivity. Every subclass that calls super.onCreate
 * first runs PoiUtils.checkVectorDrawablesCompat, before its own setup. Subclasses also get a
 * runtime permission check.
 */
package com.talvofen.speedcam;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.talvofen.speedcam.util.PoiUtils;

public class BaseActionBarActivity extends AppCompatActivity {
    private final String TAG = BaseActionBarActivity.class.getSimpleName();

    /**
     * Returns true only when ContextCompat reports PERMISSION_GRANTED for the given permission
     * name; any other result gives false.
     */
    protected boolean checkPermissions(String permissionName) {
        Log.d(TAG, "checkPermissions");
        int permissionCheck = ContextCompat.checkSelfPermission(this, permissionName);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        PoiUtils.checkVectorDrawablesCompat();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
