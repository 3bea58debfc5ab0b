/*
 * Settings screen. onCreate sets up a toolbar whose up arrow acts as Back, then puts a framework
 * PreferenceFragment, filled from the preferences XML resource, into the fragment container.
 */
package com.talvofen.speedcam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.util.PoiUtils;

public class SettingsActivity extends AppCompatActivity {

    public static final String KEY_AUTOSTART = "key_autostart";
    public static final String KEY_GET_PUSH_NOTIFICATIONS = "key_get_push_notifications";

    private static final String TAG = "SettingsActivity";
    private Toolbar mToolbar;

    /**
     * The intent carries no new-task flag, so callers pass an Activity context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        PoiUtils.checkVectorDrawablesCompat();
        setContentView(R.layout.activity_settings);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        if (mToolbar != null) {
            mToolbar.setTitle(R.string.extended_settings);
        }

        // Must come before getSupportActionBar, which returns the toolbar-backed action bar that
        // shows the up arrow.
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow goes through onBackPressed, so it closes the screen the same way
                // the Back key does.
                onBackPressed();
            }
        });

        // replace rather than add. onCreate runs again after recreation, and add would stack a
        // second settings fragment. The platform fragment manager is used because
        // PreferenceFragment is a framework fragment, not an androidx one.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new SettingsFragment())
                .commit();
    }

    /**
     * Static, so the system can recreate it through its no-argument constructor when it restores
     * state.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
