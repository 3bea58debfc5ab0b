// Stand-in for FirebaseUI's sign-in screens (see AuthUI): the user enters a name and an e-mail,
// which become FirebaseAuth's current user; the screen then finishes with RESULT_OK. Leaving it
// finishes with RESULT_CANCELED and no data. With smart lock on, the fields start with the last
// user signed in here.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;

public class LocalSignInActivity extends Activity {

    static final String EXTRA_PROVIDERS = "providers";
    static final String EXTRA_SMART_LOCK = "smart_lock";
    static final String EXTRA_LOGO = "logo";
    static final String EXTRA_TOS_URL = "tos_url";
    static final String EXTRA_PRIVACY_URL = "privacy_url";

    private static final String SMART_LOCK_PREFS = "firebase_ui_smart_lock_stub";

    private EditText mName;
    private EditText mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        int logo = intent.getIntExtra(EXTRA_LOGO, 0);
        if (logo != 0) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logo);
            layout.addView(logoView, new LinearLayout.LayoutParams(padding * 6, padding * 6));
        }

        ArrayList<String> providers = intent.getStringArrayListExtra(EXTRA_PROVIDERS);
        TextView title = new TextView(this);
        title.setText("Sign in" + (providers == null || providers.isEmpty() ? "" : " (" + TextUtils.join(", ", providers) + ")"));
        layout.addView(title);

        mName = new EditText(this);
        mName.setHint("Name");
        mName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        layout.addView(mName);

        mEmail = new EditText(this);
        mEmail.setHint("E-mail");
        mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(mEmail);

        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn());
        layout.addView(signIn);

        String tosUrl = intent.getStringExtra(EXTRA_TOS_URL);
        String privacyUrl = intent.getStringExtra(EXTRA_PRIVACY_URL);
        if (tosUrl != null || privacyUrl != null) {
            TextView terms = new TextView(this);
            terms.setText("Terms of service: " + tosUrl + "\nPrivacy policy: " + privacyUrl);
            Linkify.addLinks(terms, Linkify.WEB_URLS);
            layout.addView(terms);
        }

        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_SMART_LOCK, false)) {
            SharedPreferences prefs = getSharedPreferences(SMART_LOCK_PREFS, MODE_PRIVATE);
            mName.setText(prefs.getString("name", ""));
            mEmail.setText(prefs.getString("email", ""));
        }
        setContentView(layout);
    }

    private void signIn() {
        String name = mName.getText().toString().trim();
        String email = mEmail.getText().toString().trim();
        // Any well-formed address signs in, because no password is asked for or checked, unlike
        // FirebaseUI's e-mail flow.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError("Enter an e-mail address");
            return;
        }
        FirebaseUser user = FirebaseAuth.getInstance().signIn(name.isEmpty() ? null : name, email);
        if (getIntent().getBooleanExtra(EXTRA_SMART_LOCK, false)) {
            getSharedPreferences(SMART_LOCK_PREFS, MODE_PRIVATE).edit()
                    .putString("name", name)
                    .putString("email", user.getEmail())
                    .apply();
        }
        // The result carries only a uid extra, not the IdpResponse that FirebaseUI puts in its
        // result intent.
        setResult(RESULT_OK, new Intent().putExtra("uid", user.getUid()));
        finish();
    }
}
