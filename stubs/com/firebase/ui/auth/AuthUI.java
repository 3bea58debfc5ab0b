// Stand-in for FirebaseUI Auth (firebase-ui-auth AuthUI): the sign-in intent opens the stand-in's
// own sign-in screen (LocalSignInActivity), where the user enters a name and an e-mail; that user
// becomes FirebaseAuth's current user. signOut clears it.
package com.firebase.ui.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * Clears the current user and returns a task that has already finished; FirebaseUI's signOut
     * also signs out of the identity providers and completes later.
     */
    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static class IdpConfig {

        private final String mProviderId;

        private IdpConfig(String providerId) {
            mProviderId = providerId;
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static class PhoneBuilder {
            public IdpConfig build() {
                return new IdpConfig("phone");
            }
        }
    }

    public class SignInIntentBuilder {

        private final ArrayList<String> mProviders = new ArrayList<>();
        private boolean mSmartLockEnabled = true;
        private int mLogo;
        private String mTosUrl;
        private String mPrivacyPolicyUrl;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            mProviders.clear();
            for (IdpConfig config : providers) {
                mProviders.add(config.mProviderId);
            }
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            mSmartLockEnabled = enabled;
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            mLogo = logo;
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            mTosUrl = tosUrl;
            mPrivacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public Intent build() {
            return new Intent(ActivityThread.currentApplication(), LocalSignInActivity.class)
                    .putStringArrayListExtra(LocalSignInActivity.EXTRA_PROVIDERS, mProviders)
                    .putExtra(LocalSignInActivity.EXTRA_SMART_LOCK, mSmartLockEnabled)
                    .putExtra(LocalSignInActivity.EXTRA_LOGO, mLogo)
                    .putExtra(LocalSignInActivity.EXTRA_TOS_URL, mTosUrl)
                    .putExtra(LocalSignInActivity.EXTRA_PRIVACY_URL, mPrivacyPolicyUrl);
        }
    }
}
