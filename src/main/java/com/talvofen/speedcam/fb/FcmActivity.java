/*
 * Shows a push message's title and text, read from the extras the messaging service copies into
 * its launch intent, with a close button and an optional button that opens InitialActivity. The
 * go-to-app button is hidden when the intent carries EXTRA_FROM_FOREGROUND set to true.
 */
package com.talvofen.speedcam.fb;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talvofen.speedcam.InitialActivity;
import com.talvofen.speedcam.light.R;

/**
 * Displays data from FCM
 */
public class FcmActivity extends AppCompatActivity {
    /**
     * Boolean extra key; MyFirebaseMessagingService.showInfoMessage always sets it to true.
     */
    public static final String EXTRA_FROM_FOREGROUND = "extra_from_foreground";
    private static final String TAG = FcmActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fcm);

        // Empty defaults leave both text views blank when the intent has no extras.
        String aTitle = "";
        String aMessage = "";

        if (getIntent() != null && getIntent().getExtras() != null) {
            Log.d(TAG, "has extras");
            // Keys match the push data entries that showInfoMessage copies one by one into the
            // intent.
            aTitle = (String) getIntent().getExtras().get("fcm_title");
            aMessage = (String) getIntent().getExtras().get("fcm_message");
        }
        ((TextView) findViewById(R.id.title)).setText(aTitle);
        ((TextView) findViewById(R.id.message)).setText(aMessage);

        findViewById(R.id.bt_close).setOnClickListener(mButtonClickListener);

        // Hide the "go to app" button when shown while the app is in the foreground
        Button btGoToApp = findViewById(R.id.bt_goToApp);
        // With the flag true, the button is hidden and gets no listener; otherwise it is wired to
        // the shared listener.
        if (getIntent() != null && getIntent()
                .getBooleanExtra(EXTRA_FROM_FOREGROUND, false)) {
            btGoToApp.setVisibility(View.GONE);
        } else {
            btGoToApp.setOnClickListener(mButtonClickListener);
        }
    }

    /**
     * Shared by both buttons and dispatched on view id: close just finishes, and go-to-app starts
     * InitialActivity and then finishes this screen.
     */
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case (R.id.bt_close): {
                    finish();
                    break;
                }
                case (R.id.bt_goToApp): {
                    startActivity(new Intent(FcmActivity.this, InitialActivity.class));
                    finish();
                    break;
                }
            }
        }
    };
}
