/*
 * Runs the profile screen: it shows the cached user profile, signs the user in or out, lets them
 * pick a country and starts settings syncs. Sign-in is a chain of steps: the sign-in screen
 * returns to onActivityResult, getUserTokenAndSaveIt fetches a fresh Firebase ID token and then
 * the messaging token, and signInUserOnThirdPartyServer sends both to the server on an io thread
 * and stores the returned profile. fillUserInfo is the single place that maps a profile, or null
 * when signed out, onto the cards, menu and toolbar, and it also rebuilds the country spinner.
 * Country changes and the sync button start SyncUserDataService, and a local broadcast receiver
 * reacts when it finishes. The receiver is registered per request and uses the shared mSyncMode
 * field to choose which progress bar to settle. The premium card's visibility comes from two
 * preference flags and is refreshed on resume and after purchases or the ads offer.
 */
package com.talvofen.speedcam;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.talvofen.speedcam.adapter.CountryAdapter;
import com.talvofen.speedcam.ads.AdPlacement;
import com.talvofen.speedcam.inapp.BillingUtils;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.nework.AuthConnection;
import com.talvofen.speedcam.service.SyncUserDataService;
import com.talvofen.speedcam.util.AnalyticsUtils;
import com.talvofen.speedcam.util.AppPreferences;
import com.talvofen.speedcam.util.CacheHelper;
import com.talvofen.speedcam.util.CountriesUtils;
import com.talvofen.speedcam.util.Dialogs;
import com.talvofen.speedcam.util.LandingUtils;
import com.talvofen.speedcam.util.LocationUtils;
import com.talvofen.speedcam.util.PoiUtils;
import com.talvofen.speedcam.util.UserPermissions;

import de.hdodenhof.circleimageview.CircleImageView;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import app.model.CountryList;
import app.model.User;
import com.firebase.ui.auth.AuthUI;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import com.squareup.picasso.Picasso;

import fcm.FcmType;
import leaderboard.LeaderBoardType;

/**
 * Activity behind the profile screen; it keeps the shown profile in mCurrentUser and treats null
 * there as the signed-out state.
 */
public class AuthActivity extends AppCompatActivity {

    private static final String TAG = "AuthActivity";

    /**
     * Request code passed to startActivityForResult in doAuth and matched in onActivityResult; any
     * int works as long as both places use this same constant.
     */
    private static final int RC_SIGN_IN = 1911;

    private Toolbar mToolBar;
    /**
     * Cards whose visibility fillUserInfo switches by whether a user exists, whether the account
     * is disabled and which edit or delete permissions it holds.
     */
    private CardView mGetPremiumCard, mAuthCard, mSettingsCard, mSyncCard, mPermissionsCard, mYouDisabledCard;
    private AppBarLayout mAppBarLayout;
    private TextView mUserName, mUserEmail, mRating;
    private View mRatingBlock, mHelpBt;
    private Button mGetPremiumBt, mContactSupportBt, mSyncMySettingsBt;
    private CircleImageView mAvatar;
    private ImageView mBigAvatar;

    private CheckBox mPermCanDelete, mPermCanEdit;

    private ContentLoadingProgressBar mSyncProgressBar, mSaveCountryProgressBar;

    private View mPermissionDeniedText;

    private ProgressDialog mProgressDialog;

    private Snackbar mHelpSnackBar;

    private Spinner mSpinnerCountries;

    private TextView mBtRatingInCountry;

    private CountryAdapter mCountryAdapter;

    private View mBlockCountries;

    /**
     * Profile currently on screen, set only by fillUserInfo; null means signed out, and both
     * handleSyncUserData and showHelpOverLay return early in that case.
     */
    private User mCurrentUser;

    /**
     * Last country code known to the spinner; the selection listener compares against it so that
     * reporting the already-saved country triggers no second save or sync.
     */
    private String mCurrentCountryCode;

    /**
     * Just create object with one field
     */
    static class UserProfileResult {
        /**
         * A Single cannot emit null, so the server profile, which may be null, is wrapped here so
         * that a failed sign-in reaches the success consumer as an empty result.
         */
        public User userProfile;

        public UserProfileResult(User userProfile) {
            this.userProfile = userProfile;
        }
    }

    /**
     * Fades the toolbar title and subtitle in as the app bar collapses; it is attached in onResume
     * and removed in onPause.
     */
    private AppBarLayout.OnOffsetChangedListener mOffsetChangeListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            Log.d(TAG, "onOffsetChanged");
            if (getSupportActionBar() == null) {
                return;
            }
            // Fraction of collapse: offset 0 gives 0.0 (fully transparent text), and offset equal
            // to minus the total scroll range gives 1.0; with a range of 300 and offset -150 this
            // is 0.5.
            float percentage = Math.abs(offset) / (float) appBarLayout.getTotalScrollRange();

            mToolBar.setTitleTextColor(adjustAlpha(percentage));
            mToolBar.setSubtitleTextColor(adjustAlpha(percentage));
        }
    };

    /**
     * Just some Handler to simplify post to UI thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Change alpha of color. It can be used for smooth transition between two colors
     *
     * @param proportion 0.0 to 1.0
     * @return new color
     */
    public int adjustAlpha(float proportion) {

        // Keeps the RGB of white and scales only its alpha; for proportion 0.5 and an alpha of 255
        // this gives round(127.5) = 128.
        int color = ContextCompat.getColor(getApplicationContext(), R.color.white);
        int alpha = Math.round(Color.alpha(color) * proportion);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Start activity
     *
     * @param fromActivity from which we are starting
     */
    public static void start(Activity fromActivity) {
        // CLEAR_TOP reuses an existing instance in the task and finishes the activities above it
        // instead of stacking a second profile screen.
        Intent starter = new Intent(fromActivity, AuthActivity.class);
        starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Scene transition options exist only from Lollipop on; older devices get a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fromActivity.startActivity(starter,
                    ActivityOptions
                            .makeSceneTransitionAnimation(fromActivity)
                            .toBundle());
        } else {
            fromActivity.startActivity(starter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auth);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.profile_page_title);
        }

        // Views must be looked up before loadUserData, because fillUserInfo writes into them
        // straight away.
        initViews();

        loadUserData();

        LandingUtils.tryToInitBannerAds(this, AdPlacement.AUTH_PAGE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Premium state is rechecked on every resume, so a purchase or promo change made elsewhere
        // shows up when the user returns.
        mAppBarLayout.addOnOffsetChangedListener(mOffsetChangeListener);
        managePremiumBlock();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_activity_auth, menu);
        // The log-out item is shown only for a logged-in user; fillUserInfo calls
        // supportInvalidateOptionsMenu so that this runs again after sign-in or sign-out.
        menu.findItem(R.id.action_log_out).setVisible(UserPermissions.isUserLoggedIn(getApplicationContext()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
            case R.id.action_log_out: {
                signOut();
                return true;
            }

            case android.R.id.home: {
                onBackPressed();
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        mAppBarLayout.removeOnOffsetChangedListener(mOffsetChangeListener);
        // The sync receiver is registered only in handleSyncUserData; LocalBroadcastManager
        // ignores unregistering a receiver that is not registered, so this is harmless when no
        // sync was started.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mOnSyncSettingsFinishReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Disposing cancels the pending server sign-in subscription, so its consumer cannot touch
        // views after the activity is gone.
        disposables.dispose();
        super.onDestroy();
    }

    private void loadUserData() {
        Log.d(TAG, "loadUserData");
        // Reads the cached profile; when there is none, fillUserInfo is not called and the views
        // keep the state the layout gives them.
        User user = AppPreferences.getUserProfile(this);
        if (user != null) {
            Log.d(TAG, "loadUserData case userProfile is not null");
            fillUserInfo(user);
        } else {
            Log.d(TAG, "loadUserData case userProfile is NULL");
        }
    }

    private void initViews() {
        Log.d(TAG, "initViews");
        mAppBarLayout = findViewById(R.id.app_bar);
        mToolBar = findViewById(R.id.toolbar);

        mGetPremiumCard = findViewById(R.id.card_get_premium);
        mAuthCard = findViewById(R.id.card_auth);
        mPermissionsCard = findViewById(R.id.card_permissions);
        mSettingsCard = findViewById(R.id.card_settings);
        mSyncCard = findViewById(R.id.card_sync);
        mYouDisabledCard = findViewById(R.id.card_user_id_disabled);

        mContactSupportBt = findViewById(R.id.contact_support_bt);
        mContactSupportBt.setOnClickListener(mButtonClickListener);
        mUserName = findViewById(R.id.user_name);
        mUserEmail = findViewById(R.id.user_email);
        mAvatar = findViewById(R.id.avatar);
        // The avatar and the rating block both lead to the general leaderboard.
        mAvatar.setOnClickListener(view -> goToLeaderBoardActivity());

        mGetPremiumBt = findViewById(R.id.get_premium_bt);
        mGetPremiumBt.setOnClickListener(mButtonClickListener);

        Button signInButton = findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(mButtonClickListener);

        mRating = findViewById(R.id.user_rating);

        mRatingBlock = findViewById(R.id.rating_block);
        mRatingBlock.setOnClickListener(view -> goToLeaderBoardActivity());

        mPermCanEdit = findViewById(R.id.permission_allow_edit);
        mPermCanDelete = findViewById(R.id.permission_allow_delete);

        mSyncProgressBar = findViewById(R.id.sync_progress);
        mSyncMySettingsBt = findViewById(R.id.sync_my_settings);
        // Starts a settings sync; the receiver later disables this button once the result comes
        // back.
        mSyncMySettingsBt.setOnClickListener(view -> {
            Log.d(TAG, "mSyncMySettingsBt on clicked");
            handleSyncUserData(SyncUserDataService.SyncMode.SYNC_USER_SETTINGS);
        });

        mPermissionDeniedText = findViewById(R.id.permission_denied_text);

        mHelpBt = findViewById(R.id.help_bt);
        mHelpBt.setOnClickListener(mButtonClickListener);


        mSpinnerCountries = findViewById(R.id.countryList);
        mSaveCountryProgressBar = findViewById(R.id.save_countries_progress);
        mBlockCountries = findViewById(R.id.block_countries);
        mBtRatingInCountry = findViewById(R.id.bt_rating_in_country);
        // Opens the leaderboard filtered to the user's country; fillUserCountry and the sync
        // receiver show it only when the profile has a country code.
        mBtRatingInCountry.setOnClickListener(view -> {
            Log.d(TAG, "mBtRatingInCountry onClick go to my country leaderboard");
            startActivity(LeaderBoardActivity.makeIntent(this, true, LeaderBoardType.MY_COUNTRY_TOP, FcmType.RATED_TO_COUNTRIES_100_TOP));
        });
    }

    /**
     * One listener shared by four buttons, dispatched on view id; ids that match no case do
     * nothing.
     */
    private View.OnClickListener mButtonClickListener = view -> {

        switch (view.getId()) {
            case R.id.get_premium_bt: {
                Log.d(TAG, "onClicked get_premium_bt");
                getPremiumFlow();
                break;
            }

            case R.id.contact_support_bt: {
                Log.d(TAG, "onClicked contact_support_bt");
                LocationUtils.sendEmail(this, getString(R.string.email_subject_disabled_account));
                break;
            }

            case R.id.sign_in_button: {
                Log.d(TAG, "onClicked sign_in_button");
                doAuth();
                break;
            }

            case R.id.help_bt: {
                Log.d(TAG, "onClicked help_bt");
                showHelpOverLay();
                break;
            }
        }
    };

    private void doAuth() {
        Log.d(TAG, "doAuth");
        // Google, email and phone sign-in are offered; the sign-in screen returns through
        // onActivityResult with RC_SIGN_IN.
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.GoogleBuilder().build(),
                new AuthUI.IdpConfig.EmailBuilder().build(),
                new AuthUI.IdpConfig.PhoneBuilder().build());

        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .setIsSmartLockEnabled(true)
                        .setLogo(R.drawable.radar512)
                        .setTosAndPrivacyPolicyUrls("https://app.example/terms.html", "https://app.example/privacy.html")
                        .build(),
                RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestCode: " + requestCode);
        if (requestCode == RC_SIGN_IN) {
            Log.d(TAG, "onActivityResult is RC_SIGN_IN");

            // Used only to build an error code on the failure paths; success reads the signed-in
            // user from FirebaseAuth instead of from this result.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (resultCode == RESULT_OK) {
                // Successfully signed in
                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

                if (firebaseUser != null) {
                    Log.d(TAG, "onAuthStateChanged: User is signed in userId: " + firebaseUser.getUid());
                    // The dialog stays up until either the success consumer in
                    // signInUserOnThirdPartyServer or handleAuthFailed hides it.
                    showProgressDialog();
                    getUserTokenAndSaveIt(firebaseUser);
                } else {
                    Log.d(TAG, "onAuthStateChanged: User is not signed in");
                    showGoogleAuthError(result);
                }
            } else {
                Log.d(TAG, "onActivityResult result is not OK");
                showGoogleAuthError(result);
            }

        }
    }

    /**
     * Only reports the error while the activity is alive; the error code is the status code of the
     * sign-in result as text.
     */
    private void showGoogleAuthError(GoogleSignInResult result) {
        if (!isFinishing()) {
            // A screen left without a result intent gives no sign-in result: it is a cancel.
            handleAuthFailed(String.valueOf(result == null ? CommonStatusCodes.CANCELED
                    : result.getStatus().getStatusCode()), true);
        }
    }

    /**
     * Signs out and shows the sign-in error.
     *
     * @param fromGoogle true if error related to Google settings. Or just set to false.
     */
    private void handleAuthFailed(String errorCode, boolean fromGoogle) {
        // Signing out first resets the stored profile and flags left behind by a partial sign-in;
        // the toast is posted through mHandler so it is shown on the UI thread, e.g. "…\n (Error
        // Code: 1000)" when fromGoogle is false.
        Log.d(TAG, "handleAuthFailed");
        signOut();
        hideProgressDialog();
        mHandler.post(() -> Toast.makeText(AuthActivity.this,
                getString(R.string.can_not_sign_in_with_google_account) +  (fromGoogle ? " \n Google Error Code: " + errorCode: " \n (Error Code: " + errorCode + ")"),
                Toast.LENGTH_LONG)
                .show());
    }

    /**
     * Preferences and the leaderboard cache are cleared right away, while the UI reset waits for
     * the asynchronous sign-out to succeed; any exception is only logged, so callers such as
     * handleAuthFailed carry on.
     */
    private void signOut() {
        Log.d(TAG, "signOut");
        try {
            // it will need to invalidate all settings next time
            AppPreferences.setNeedInvalidateAllSetting(getApplicationContext(), true);
            AppPreferences.setPromoCodeAdsActivated(getApplicationContext(), false);
            AppPreferences.saveUserProfile(getApplicationContext(), null);
            AuthUI.getInstance()
                    .signOut(this)
                    .addOnSuccessListener(aVoid -> {
                        Log.d(TAG, "signOut onSuccess");
                        FirebaseAuth.getInstance().signOut();
                        // The UI update is posted to the main thread and skipped when the activity
                        // is finishing; fillUserInfo(null) shows the sign-in card again and
                        // refreshes the menu.
                        mHandler.post(() -> {
                            if (!isFinishing()) {
                                // update our UI here
                                fillUserInfo(null);
                                LandingUtils.tryToInitBannerAds(this, AdPlacement.AUTH_PAGE);
                                managePremiumBlock();
                            }
                        });
                    });
            // clear cache
            CacheHelper.LbCacheHolder.getLbCache().invalidateAll();
        } catch (Exception e) {
            Log.e(TAG, "signOut error", e);
        }
    }

    /**
     * Binds a profile, or null for the signed-out state, to every profile view, then always
     * refreshes the country block, the options menu and the toolbar subtitle in that order.
     */
    private void fillUserInfo(User user) {
        Log.d(TAG, "fillUserInfo user is " + (user == null ? " NULL " : "OK"));
        mCurrentUser = user;

        // block rating and some parameters
        mRatingBlock.setVisibility(user == null ? View.GONE : View.VISIBLE);

        if (user != null) {
            Log.d(TAG, "fillUserInfo user.countryCode is " + user.getCountryCode());
            // A rating of null or below -1 hides both permission checkboxes and shows the denied
            // text; for example -2 is denied, while -1 with canEditPois true shows the edit
            // checkbox.
            if (user.rating == null || user.rating < -1) {
                mPermCanDelete.setVisibility(View.GONE);
                mPermCanEdit.setVisibility(View.GONE);
                mPermissionDeniedText.setVisibility(View.VISIBLE);
            } else {
                mPermCanDelete.setVisibility(user.canDeletePois == null || !user.canDeletePois ? View.GONE : View.VISIBLE);
                mPermCanEdit.setVisibility(user.canEditPois == null || !user.canEditPois ? View.GONE : View.VISIBLE);
                mPermissionDeniedText.setVisibility(View.GONE);
            }
            mRating.setText(String.valueOf(user.rating));
            // The color bucket comes from getRatingColor, so a rating of 25, for example, is drawn
            // in the 10–30 color.
            mRating.setTextColor(ContextCompat.getColor(this, getRatingColor(user)));

            mUserName.setText(user.displayedName);
            mUserEmail.setText(user.email);

            mAuthCard.setVisibility(View.GONE); // not present (hide)

            // The permissions card needs an account that is not disabled and at least one of the
            // two permission flags set to true; a null flag counts as false.
            mPermissionsCard.setVisibility((!user.disabled && (user.canDeletePois != null && user.canDeletePois || user.canEditPois != null && user.canEditPois)) ? View.VISIBLE : View.GONE);
            mSettingsCard.setVisibility(user.disabled ? View.GONE : View.VISIBLE);
            mSyncCard.setVisibility(user.disabled ? View.GONE : View.VISIBLE);

            Picasso
                    .with(getApplicationContext())
                    .load(user.photoUrl)
                    .placeholder(R.drawable.unknown_user)
                    .into(mAvatar);

            // A disabled account hides the settings and sync cards above and shows only this card,
            // which carries the contact-support button.
            mYouDisabledCard.setVisibility(!user.disabled ? View.GONE : View.VISIBLE);
        } else {
            mUserName.setText(R.string.unknown_user);
            mUserEmail.setText("");
            mRating.setText("");

            mAvatar.setImageResource(R.drawable.unknown_user);

            mSettingsCard.setVisibility(View.GONE);
            mSyncCard.setVisibility(View.GONE);
            mAuthCard.setVisibility(View.VISIBLE); // present (show)
            mPermissionsCard.setVisibility(View.GONE);
            mYouDisabledCard.setVisibility(View.GONE);

            // The rating help is about a user who is no longer shown, so an open help snackbar is
            // closed on sign-out.
            if (mHelpSnackBar != null) {
                mHelpSnackBar.dismiss();
            }
        }

        // fillUserCountry reads mCurrentUser, so it must run after the assignment at the top of
        // this method.
        fillUserCountry();

        supportInvalidateOptionsMenu();
        manageToolbarContent();
    }

    /**
     * Builds a new adapter and listener on each call; the listener uses the same local
     * countriesList as the adapter, so a spinner position indexes the right country.
     */
    private void fillUserCountry() {
        Log.d(TAG, "fillUserCountry");
        if (mCurrentUser != null && mSpinnerCountries != null) {
            mBlockCountries.setVisibility(View.VISIBLE);
            mCountryAdapter = new CountryAdapter(getApplicationContext());
            List<CountryList.Country> countriesList = CountriesUtils.getLocalizedCountries(getApplicationContext());
            mCountryAdapter.loadData(countriesList);
            mSpinnerCountries.setAdapter(mCountryAdapter);

            // set current country from user profile
            Log.d(TAG, "fillUserCountry mCurrentUser.getCountryCode() is : " + mCurrentUser.getCountryCode());
            if (!TextUtils.isEmpty(mCurrentUser.getCountryCode())) {
                // mCurrentCountryCode is set before setSelection, so when the spinner later
                // reports this selection the listener sees an equal code and does not save it
                // again.
                mCurrentCountryCode = mCurrentUser.getCountryCode();
                int index = CountriesUtils.findIndexOfCountryInList(mCurrentUser.getCountryCode(), countriesList);
                mSpinnerCountries.setSelection(index);
                mBtRatingInCountry.setVisibility(View.VISIBLE);
            } else {
                mBtRatingInCountry.setVisibility(View.GONE);
            }

            // add listener
            mSpinnerCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    Log.d(TAG, "fillUserCountry onItemSelected id:" + id + ", pos: " + pos);
                    String countryCodeSelected = countriesList.get(pos).countryCode;
                    Log.d(TAG, "fillUserCountry getSelectedItem: " + countryCodeSelected);
                    // Saves only for a position other than the first entry, with a non-empty code
                    // that differs from the current one; for example, a stored "DE" reported at
                    // load is skipped, while choosing "FR" saves the profile and starts an
                    // UPDATE_USER sync.
                    if (pos > 0 && !TextUtils.isEmpty(countryCodeSelected) && !countryCodeSelected.equals(mCurrentCountryCode)) {
                        mCurrentCountryCode = countryCodeSelected;
                        // show progress bar indeed user country
                        Log.d(TAG, "fillUserCountry saving data... countryCodeSelected: " + countryCodeSelected);
                        mSaveCountryProgressBar.setVisibility(View.VISIBLE);
                        mBtRatingInCountry.setVisibility(View.GONE);
                        mCurrentUser.setCountryCode(countryCodeSelected);

                        // The locally stored profile gets the new code before the sync request
                        // goes out.
                        AppPreferences.saveUserProfile(getApplicationContext(), mCurrentUser);

                        // send sync data request
                        handleSyncUserData(SyncUserDataService.SyncMode.UPDATE_USER);
                    } else {
                        Log.d(TAG, "fillUserCountry case 2");
                        mSaveCountryProgressBar.setVisibility(View.GONE);
                    }

                    // A country entry without a code leaves nothing to rank by, so the country
                    // leaderboard button is hidden.
                    if (TextUtils.isEmpty(countryCodeSelected)) {
                        mBtRatingInCountry.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });
        } else {
            Log.d(TAG, "fillUserCountry case 2");
            mBlockCountries.setVisibility(View.GONE);
            mBtRatingInCountry.setVisibility(View.GONE);
        }
    }

    /**
     * Manage toolbar title
     */
    private void manageToolbarContent() {
        Log.d(TAG, "manageToolbarContent");
        if (getSupportActionBar() != null) {
            // The subtitle mirrors the name text, which reads as the unknown-user string when
            // signed out.
            getSupportActionBar().setSubtitle(mUserName.getText());
        }
    }

    private void goToLeaderBoardActivity() {
        Log.d(TAG, "goToLeaderBoardActivity");
        LeaderBoardActivity.start(this);
    }

    /**
     * Maps a rating to a color bucket whose upper bounds are inclusive: null or negative, 0–10,
     * 11–30, 31–100, 101–300, then above 300; for example 10 falls in the 0–10 bucket and 301 in
     * the highest.
     */
    private int getRatingColor(User user) {
        if (user == null || user.rating == null) {
            return R.color.rating_negative;
        }
        if (user.rating < 0) {
            return R.color.rating_negative;
        }
        if (user.rating <= 10) {
            return R.color.rating_0_10;
        }
        if (user.rating <= 30) {
            return R.color.rating_10_30;
        }
        if (user.rating <= 100) {
            return R.color.rating_30_100;
        }
        if (user.rating <= 300) {
            return R.color.rating_100_300;
        }

        return R.color.rating_highest;
    }

    /**
     * Show ProgressDialog
     */
    private void showProgressDialog() {
        Log.d(TAG, "showProgressDialog");
        // Prevents stacking a second dialog while one is still visible; a dismissed dialog is
        // simply replaced.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            Log.d(TAG, "showProgressDialog already showed.Exit");
            return;
        }

        // Indeterminate and cancelable; cancelling it runs onBackPressed, and any exception from
        // that is swallowed.
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.sign_in_in_progress),
                true, true);
        mProgressDialog.getWindow().setGravity(Gravity.BOTTOM);

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Log.d(TAG, "mProgressDialog onCancel");
                try {
                    onBackPressed();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Hide ProgressDialog
     */
    private void hideProgressDialog() {
        // The dialog is dismissed but the field is kept; showProgressDialog relies on isShowing
        // rather than null to decide whether to create a new one.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Getting user token and save it.
     */
    private void getUserTokenAndSaveIt(FirebaseUser firebaseUser) {
        // Forces a refresh of the ID token, then fetches and stores the messaging token, and only
        // then calls the server. The error codes name the failing step: "1000" for an unsuccessful
        // token or messaging-token task, "1001" for the failure listener, and "1002" (in
        // signInUserOnThirdPartyServer) for a null server profile.
        Log.d(TAG, "getUserTokenAndSaveIt");
        firebaseUser.getIdToken(true)
                .addOnCompleteListener(task -> {
                    Log.d(TAG, "user.getToken onComplete " + task.isSuccessful());
                    if (task.isSuccessful()) {
                        Log.d(TAG, "user.getToken case task.isSuccessful = TRUE");
                        // Get token of firebase user. This token is used in third party server
                        String userToken = task.getResult() == null ? null : task
                                .getResult()
                                .getToken();
                        // The server sign-in starts only after the device token is fetched
                        // successfully and stored, so the profile sent below carries that token; a
                        // failed fetch ends the sign-in with its error.
                        FirebaseMessaging
                                .getInstance()
                                .getToken()
                                .addOnCompleteListener(taskFcm -> {
                                    if (taskFcm.isSuccessful()) {
                                        String deviceToken = taskFcm.getResult();
                                        Log.d(TAG, "onComplete fcm is " + deviceToken);
                                        AppPreferences.setFcm(getApplicationContext(), deviceToken);
                                        signInUserOnThirdPartyServer(firebaseUser, userToken);
                                    } else {
                                        Log.e(TAG, "getToken fcm failed", taskFcm.getException());
                                        handleAuthFailed("1000", false);
                                    }
                                });

                    } else {
                        Log.d(TAG, "user.getToken case task.isSuccessful = FALSE");
                        handleAuthFailed("1000", false);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "getUserTokenAndSaveIt onFailure", e);
                        handleAuthFailed("1001", false);
                    }
                });
    }

    /**
     * Holds the server sign-in subscription so that onDestroy can cancel it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();


    /**
     * Sign in with third party server
     */
    private void signInUserOnThirdPartyServer(FirebaseUser firebaseUser, String userToken) {
        // The callable runs on an io thread because authUser is a blocking network call; it builds
        // the request profile, stores whatever the server returns and applies server settings, and
        // the consumer then runs on the main thread.
        Log.d(TAG, "signInUserOnThirdPartyServer");
        disposables.add(
                Single
                        .fromCallable(new Callable<UserProfileResult>() {
                            @Override
                            public UserProfileResult call() throws Exception {
                                // The raw offset ignores daylight saving; the hour value is
                                // truncated, so UTC+5:30 (19800000 ms) gives 5 and UTC-3:30 gives
                                // -3.
                                int rawOffset = TimeZone.getDefault().getRawOffset();
                                int offset = (int) TimeUnit.HOURS.convert(TimeZone.getDefault().getRawOffset(), TimeUnit.MILLISECONDS);
                                Log.d(TAG, "signInUserOnThirdPartyServer run() with timeZoneOffsetHours: " + offset);
                                User user = new User(
                                        firebaseUser.getUid(),
                                        firebaseUser.getDisplayName(),
                                        firebaseUser.getEmail(),
                                        firebaseUser.getPhotoUrl() == null ? null : firebaseUser.getPhotoUrl().toString(),
                                        userToken,
                                        AppPreferences.getAdsId(AuthActivity.this),
                                        AppPreferences.getFcm(AuthActivity.this),
                                        rawOffset,
                                        offset,
                                        PoiUtils.getAppVersion(getApplicationContext()));

                                User userFromServer = new AuthConnection().authUser(user, AuthActivity.this, false);

                                Log.d(TAG, "signInUserOnThirdPartyServer userFromServer: " + userFromServer);

                                // We set anyway to save user profile.
                                AppPreferences.saveUserProfile(getApplicationContext(), userFromServer);
                                // The login time is recorded on success and on failure alike, just
                                // like the profile above.
                                AppPreferences.setLastTimeWhenUserLoggedIn(getApplicationContext(), System.currentTimeMillis());

                                if (userFromServer != null) {
                                    Log.d(TAG, "signInUserOnThirdPartyServer saving prefs of user");
                                    try {
                                        // Settings are applied only when the server sends them;
                                        // the toast is sent to the UI thread because this code
                                        // runs on the io thread.
                                        if (userFromServer.userSettings != null) {
                                            AppPreferences.applyUserProfileSettings(getApplicationContext(), userFromServer);
                                            // inform current device
                                            if (!isFinishing()) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(AuthActivity.this, R.string.setting_are_applied_for_this_user, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }
                                        // now we need to invalidate all other settings
                                        AppPreferences.setNeedInvalidateAllSetting(getApplicationContext(), true);
                                    } catch (Exception e) {
                                        Log.e(TAG, "error performing applyUserProfileSettings()", e);
                                    }
                                }

                                return new UserProfileResult(userFromServer);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(userProfileResult -> {
                            // The dialog is hidden first on both branches, so neither success nor
                            // failure leaves it on screen.
                            hideProgressDialog();

                            if (userProfileResult.userProfile != null) {
                                Log.d(TAG, "signInUserOnThirdPartyServer runOnUiThread case 1");
                                fillUserInfo(userProfileResult.userProfile);
                                // The rating animation plays at once, and the ads offer follows
                                // 1500 ms later; the finishing check covers the activity closing
                                // during that delay.
                                animateRating();
                                // do all UI staff after delay
                                mHandler.postDelayed(() -> {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    checkOnRatingForDisableAds(userProfileResult.userProfile);
                                }, 1500);
                            } else {
                                Log.d(TAG, "signInUserOnThirdPartyServer runOnUiThread case 2");
                                // we store null anyway in error case
                                handleAuthFailed("1002", false);
                            }
                        })
        );
    }

    /**
     * Check if rating enough for additional task. Show some dialogs with it.
     */
    private void checkOnRatingForDisableAds(User userProfile) {
        // Offers to disable ads once the rating reaches 20; for example 19 shows nothing and 20
        // shows the dialog. Agreeing sets the promo flag, hides banners and calls
        // managePremiumBlock, which then hides the premium card.
        if (isFinishing()) {
            return;
        }
        if (userProfile == null || userProfile.rating == null) {
            return;
        }
        if (userProfile.rating >= 20) {
            Dialogs.showWannaDisableAds(
                    this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The analytics event is sent only when a dialog instance is passed,
                            // but the promo flag below is set in either case.
                            if (dialog != null) {
                                dialog.dismiss();
                                AnalyticsUtils.sendEvent(AuthActivity.this,
                                        "default_category",
                                        AnalyticsUtils.AnalyticsEvent.USER_AGREED_TO_DISABLE_ADS);
                            }
                            AppPreferences.setPromoCodeAdsActivated(getApplicationContext(), true);
                            LandingUtils.tryToHideBannerAds(AuthActivity.this);
                            managePremiumBlock();
                        }
                    },
                    (dialog, which) -> {
                        if (dialog != null) {
                            dialog.dismiss();
                            AnalyticsUtils.sendEvent(this,
                                    "default_category",
                                    AnalyticsUtils.AnalyticsEvent.USER_DISAGREED_TO_DISABLE_ADS);
                        }
                    });
        }
    }

    private void showHelpOverLay() {
        // our logic here is to show message anyway even we need to highlight some info for some specific user
        if (mCurrentUser == null || mCurrentUser.rating == null) {
            return;
        }

        String ratingHelpMsg = getString(R.string.help_rating_exlpanation);

        if (mCurrentUser.rating < 0) {
            ratingHelpMsg += "\n";
            ratingHelpMsg += getString(R.string.help_rating_exlpanation_bad_rating);
        }

        // LENGTH_INDEFINITE keeps the help on screen until OK is pressed or fillUserInfo(null)
        // dismisses it.
        mHelpSnackBar = Snackbar.make(findViewById(R.id.root_view), ratingHelpMsg, Snackbar.LENGTH_INDEFINITE);
        TextView tv = mHelpSnackBar
                .getView()
                .findViewById(R.id.snackbar_text);
        // The snackbar text is allowed up to 15 lines, with an ellipsis after that, so the long
        // explanation is not cut to the default few lines.
        tv.setMaxLines(15);
        tv.setEllipsize(TextUtils.TruncateAt.END);

        mHelpSnackBar
                .setAction(getString(R.string.button_ok),
                        view -> {
                            mHelpSnackBar.dismiss();
                        });

        mHelpSnackBar.show();
    }

    private void getPremiumFlow() {
        // Starts a purchase; success, already-owned and restore-finished each refresh the premium
        // card, while failure paths only toast. Every callback is skipped once the activity is
        // finishing.
        Log.d(TAG, "getPremiumFlow");
        new BillingUtils(this, new BillingUtils.PurchaseListener() {
            @Override
            public void onPaidSuccess() {
                Log.d(TAG, "inappAction onPaidSuccess");
                if (!isFinishing()) {
                    Toast.makeText(AuthActivity.this, R.string.ads_successfully_disabled, Toast.LENGTH_LONG).show();
                    managePremiumBlock();
                }
            }

            @Override
            public void onPaidFailed() {
                Log.d(TAG, "inappAction onPaidFailed");
                if (!isFinishing()) {
                    Toast.makeText(AuthActivity.this, R.string.inapp_ads_disabling_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onPaidSuccessAlreadyOwned() {
                Log.d(TAG, "inappAction onPaidSuccessAlreadyOwned");
                if (!isFinishing()) {
                    Toast.makeText(AuthActivity.this, R.string.ads_successfully_disabled, Toast.LENGTH_LONG).show();
                    managePremiumBlock();
                }
            }

            @Override
            public void onPurchasingRestoringError() {
                if (!isFinishing()) {
                    Toast.makeText(AuthActivity.this, R.string.inapp_purchase_restoring_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onPurchasingRestoringFinishing(boolean restoringAppliedSuccessfully) {
                Log.d(TAG, "onPurchasingRestoringFinishing restored " + restoringAppliedSuccessfully);
                if (!isFinishing()) {
                    Toast.makeText(AuthActivity.this,
                            restoringAppliedSuccessfully ? R.string.ads_successfully_restored : R.string.inapp_purchase_restoring_no_items,
                            Toast.LENGTH_LONG)
                            .show();
                    // hide button about premium
                    managePremiumBlock();
                    managePremiumBlock();
                }
            }
        }).doJob(BillingUtils.JobType.MAKE_PAYMENT);
    }

    /**
     * The card is shown unless ads were disabled by purchase or the promo flag is set; it depends
     * only on these two flags and not on whether anyone is signed in.
     */
    private void managePremiumBlock() {
        // neither ads disabled nor promo code activated - show block, otherwise hide it
        Log.d(TAG, "managePremiumBlock");
        boolean isUserLoggedInButNotUnlockedPremiumFunctionality =
                (!(AppPreferences.isAdsWasDisabledByInAppPurchasing(getApplicationContext())
                        || AppPreferences.isPromoCodeAdsActivated(getApplicationContext())));

        Log.d(TAG, "managePremiumBlock premiumAllowed " + isUserLoggedInButNotUnlockedPremiumFunctionality);

        mGetPremiumCard.setVisibility(isUserLoggedInButNotUnlockedPremiumFunctionality ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles only the sync-finished action and only after some mode was requested; the posted
     * runnable reads mSyncMode when it runs, so it acts on the most recently requested mode.
     */
    private BroadcastReceiver mOnSyncSettingsFinishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");
            if (isFinishing()) {
                return;
            }
            Log.d(TAG, "onReceive action: " + intent.getAction());
            // A missing result extra counts as failure.
            final boolean syncResult = intent.getBooleanExtra(SyncUserDataService.EXTRA_RESULT_IS_SUCCESS, false);

            if (SyncUserDataService.ACTION_SYNC_FINISHED.equals(intent.getAction())) {

                if (mSyncMode == null) {
                    Log.d(TAG, "onReceive return mSyncMode = NULL");
                    return;
                }

                Log.d(TAG, "onReceive mSyncMode: " + mSyncMode);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        switch (mSyncMode) {
                            case SYNC_USER_SETTINGS: {
                                mSyncProgressBar.setVisibility(View.GONE);

                                // show result
                                mSyncMySettingsBt.setText(syncResult ? R.string.sync_my_profile_success : R.string.sync_my_profile_error);
                                mSyncMySettingsBt.setTextColor(ContextCompat.getColor(AuthActivity.this,
                                        syncResult ? R.color.success_sync_color : R.color.error_sync_color));

                                // block button
                                mSyncMySettingsBt.setOnClickListener(null);
                                mSyncMySettingsBt.setFocusable(false);
                                mSyncMySettingsBt.setClickable(false);
                                break;
                            }
                            case UPDATE_USER: {
                                mSaveCountryProgressBar.setVisibility(View.GONE);
                                // need to show button
                                if (mCurrentUser != null && !TextUtils.isEmpty(mCurrentUser.getCountryCode())) {
                                    mBtRatingInCountry.setVisibility(View.VISIBLE);
                                }
                                break;
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Last sync mode requested; handleSyncUserData sets it before starting the service, and the
     * receiver reads it to pick which progress UI to settle.
     */
    private SyncUserDataService.SyncMode mSyncMode;

    /**
     * Start sync data
     * @param mode type of sync mode
     */
    private void handleSyncUserData(SyncUserDataService.SyncMode mode) {
        Log.d(TAG, "handleSyncUserData mode: " + mode);
        // No user means nothing to sync, so no progress UI is shown and no service is started.
        if (mCurrentUser == null) {
            return;
        }
        // Unregistering first means repeated taps do not register the receiver twice, which would
        // deliver each finish broadcast twice.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mOnSyncSettingsFinishReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mOnSyncSettingsFinishReceiver, new IntentFilter(SyncUserDataService.ACTION_SYNC_FINISHED));
        mSyncMode = mode;
        switch (mode) {
            case SYNC_USER_SETTINGS: {
                // show progress bar
                mSyncProgressBar.setVisibility(View.VISIBLE);
                break;
            }
            case UPDATE_USER: {
                mSaveCountryProgressBar.setVisibility(View.VISIBLE);
                mBtRatingInCountry.setVisibility(View.GONE);
                break;
            }
        }
        // The service starts only after the receiver and mSyncMode are in place, so its finish
        // broadcast cannot arrive before they are ready.
        SyncUserDataService.start(getApplicationContext(), mode);
    }

    private void animateRating() {
        // A null check guards against being called before initViews has assigned the rating view.
        if (mRating == null) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.zoom_in_and_rotate);
        mRating.startAnimation(animation);
    }

}
