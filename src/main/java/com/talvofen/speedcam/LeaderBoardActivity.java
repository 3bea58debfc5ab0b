/*
 * Shows the leaderboard in three tabs (own ranking, global top and own country top) and fetches
 * each list through a single loader keyed by mode, offset and page size. onCreate chooses the
 * first tab and page size from intent extras, removes the country tab for users without a country
 * code and starts the first load. After that, tab selection and swipe-to-refresh restart the same
 * loader. When data arrives, the adapter is filled and the list scrolls to centre the signed-in
 * user's row, or scrolls to the top. The tab listener is registered only between onStart and
 * onStop, and avatar loading through Picasso pauses while the list settles after a fling.
 */
package com.talvofen.speedcam;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.talvofen.speedcam.adapter.LeaderBoardAdapter;
import com.talvofen.speedcam.ads.AdPlacement;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.loaders.LeaderBoardLoader;
import com.talvofen.speedcam.util.CountriesUtils;
import com.talvofen.speedcam.util.LandingUtils;
import com.talvofen.speedcam.util.UserPermissions;

import java.text.MessageFormat;
import java.util.List;

import fcm.FcmType;

import com.squareup.picasso.Picasso;

import leaderboard.LeaderBoardResponse;
import leaderboard.LeaderBoardType;

import app.model.User;

/**
 * Acts as its own loader callback, tab listener and refresh listener. All three paths meet in
 * reloadData and onLoadFinished.
 */
public class LeaderBoardActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<LeaderBoardResponse>,
        TabLayout.OnTabSelectedListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = LeaderBoardActivity.class.getSimpleName();

    /**
     * EXTRA_MODE is used both as an intent extra and as the loader-argument key. EXTRA_OFFSET and
     * EXTRA_PORTION are only loader-argument keys.
     */
    public static final String EXTRA_MODE = "extra_mode";
    private static final String EXTRA_OFFSET = "extra_from";
    private static final String EXTRA_PORTION = "extra_portion";
    public static final String EXTRA_WITHOUT_CASHE = "extra_without_cashe";
    public static final String EXTRA_FCM_TYPE = "extra_fcm_type";

    /**
     * Clears any existing instance above in the task. On Lollipop and later, a scene transition
     * animation is passed as start options.
     */
    public static void start(Activity activity) {
        final Intent intent = new Intent(activity, LeaderBoardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle());
        } else {
            activity.startActivity(intent);
        }
    }

    private static final String STATE_OFFSET = "state_offset";
    private static final String STATE_PORTION = "state_portion";

    /**
     * Every loader callback ignores loaders with any other id.
     */
    private static final int LOADER_ID = 2;

    private RecyclerView mRecyclerView;
    private LeaderBoardAdapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private TabLayout mTabLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LeaderBoardType mCurrentLBType = LeaderBoardType.MY_TOP;
    /**
     * Assigned only from saved state, so on a fresh start it stays 0 and each load begins at the
     * first entry.
     */
    private int mCurrentOffset;
    /**
     * Page size sent to the loader: 10 for tab 0, otherwise 50, unless an FCM type forces 50, 100,
     * 500 or 1000.
     */
    private int mCurrentPortion;
    /**
     * Limits the country hint toast to once per activity instance.
     */
    private boolean mAlreadyShowToast;
    private Picasso mPicasso;
    private Button mSignInButton;
    private CardView mAuthenticationCard;
    private User mCurrentUser;
    /**
     * Read once from the intent and passed to every loader this activity creates.
     */
    private boolean withoutCache;
    private FcmType mFcmType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mAuthenticationCard = (CardView) findViewById(R.id.card_auth);
        mSignInButton = (Button) findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthActivity.start(LeaderBoardActivity.this);
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        mAdapter = new LeaderBoardAdapter(this, this);
        mRecyclerView.setAdapter(mAdapter);

        // Same Picasso instance that the scroll listener pauses and resumes by the adapter's tag.
        mPicasso = Picasso.with(this);
        mRecyclerView.addOnScrollListener(mScrollListener);

        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);



        mTabLayout = (TabLayout) findViewById(R.id.tabLayout);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.orange,
                R.color.green_button_over,
                R.color.red_button_normal);
        // A pull gesture reloads the current mode with the current offset and page size.
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // read stored state
        if (savedInstanceState != null) {
            // Only the offset survives restoration. The portion is reassigned after this block.
            mCurrentOffset = savedInstanceState.getInt(STATE_OFFSET);
            mCurrentPortion = savedInstanceState.getInt(STATE_PORTION);
            Log.d(TAG, "onCreate savedInstanceState is not NULL mCurrentOffset: " + mCurrentOffset + ", mCurrentPortion: " + mCurrentPortion);
        }

        // The first load uses tab 0's size (10) unless the given mode selects another tab or an
        // FCM type below overrides it.
        mCurrentPortion = convertTabIndexToPortion(0); // default


        mCurrentUser = UserPermissions.getLoggedUser(this);
        // handle when user not exist or he has empty country code data.
        if (mCurrentUser == null || TextUtils.isEmpty(mCurrentUser.getCountryCode())) {
            Log.d(TAG, "onCreate case remove tab index 2");
            // Index 2 is the country tab. Once it is removed, selectTabByIndex(2) finds no tab,
            // and convertTabIndexToMode can no longer be reached with index 2.
            mTabLayout.removeTabAt(2);
        }

        if (getIntent() != null) {
            if (getIntent().hasExtra(EXTRA_WITHOUT_CASHE)) {
                withoutCache = getIntent().getBooleanExtra(EXTRA_WITHOUT_CASHE, false);
            }
            if (getIntent().hasExtra(EXTRA_MODE)) {
                mCurrentLBType = (LeaderBoardType) getIntent().getSerializableExtra(EXTRA_MODE);
                selectTabByLbType(mCurrentLBType);
                // The tab listener is added only in onStart, so the selected tab's size is set here.
                mCurrentPortion = convertTabIndexToPortion(mTabLayout.getSelectedTabPosition());
            }
            if (getIntent().hasExtra(EXTRA_FCM_TYPE)) {
                mFcmType = (FcmType) getIntent().getSerializableExtra(EXTRA_FCM_TYPE);
                // Example: RATED_TO_TOP_100 replaces the tab's 50 with 100. A null or unlisted
                // type keeps the size from the tab.
                mCurrentPortion = alignPortion(mCurrentPortion);
            }
        }

        Log.d(TAG, "onCreate mCurrentLBType: " + mCurrentLBType);
        Log.d(TAG, "onCreate withoutCache: " + withoutCache);
        Log.d(TAG, "onCreate mCurrentPortion: " + mCurrentPortion);

        reloadData();
        LandingUtils.tryToInitBannerAds(LeaderBoardActivity.this, AdPlacement.LEADER_BOARD_PAGE);
    }

    /**
     * Maps each pair of global and country FCM types to the same page size. Any type not listed
     * falls through and returns the given portion unchanged.
     */
    private int alignPortion(int portion) {
        Log.d(TAG, "alignPortion portion: " + portion);

        if (mFcmType == null) {
            return portion;
        }

        switch (mFcmType) {
            case RATED_TO_TOP_50:
            case RATED_TO_COUNTRIES_50_TOP:
                return 50;
            case RATED_TO_TOP_100:
            case RATED_TO_COUNTRIES_100_TOP:
                return 100;
            case RATED_TO_TOP_500:
            case RATED_TO_COUNTRIES_500_TOP:
                return 500;
            case RATED_TO_TOP_1000:
            case RATED_TO_COUNTRIES_1000_TOP:
                return 1000;
        }

        return portion;
    }

    /**
     * restartLoader drops any running loader with this id and builds a new one through
     * onCreateLoader from these arguments. forceLoad then starts the fetch right away.
     */
    private void reloadData() {
        Log.d(TAG, "reloadData mode: " + mCurrentLBType + ", offset: " + mCurrentOffset + ", portion:" + mCurrentPortion);

        Bundle args = new Bundle();
        args.putSerializable(EXTRA_MODE, mCurrentLBType);
        args.putInt(EXTRA_OFFSET, mCurrentOffset);
        args.putInt(EXTRA_PORTION, mCurrentPortion);

        getSupportLoaderManager().restartLoader(LOADER_ID, args, LeaderBoardActivity.this).forceLoad();
    }

    @Override
    public Loader<LeaderBoardResponse> onCreateLoader(int id, Bundle args) {
        if (id != LOADER_ID)
            return null;

        Log.d(TAG, "onCreateLoader");
        // The refresh spinner is switched on here and off in onLoadFinished.
        mSwipeRefreshLayout.setRefreshing(true);

        LeaderBoardType mode = (LeaderBoardType) args.getSerializable(EXTRA_MODE);
        int from = args.getInt(EXTRA_OFFSET);
        int portion = args.getInt(EXTRA_PORTION);

        Log.d(TAG, "onCreateLoader mode: " + mode + " from: " + from + ", portion: " + portion + ", withoutCache: " + withoutCache);

        return new LeaderBoardLoader(getApplicationContext(), mode, from, portion, withoutCache);
    }

    @Override
    public void onLoadFinished(Loader<LeaderBoardResponse> loader, LeaderBoardResponse data) {
        if (loader.getId() != LOADER_ID)
            return;

        Log.d(TAG, "onLoadFinished");

        mSwipeRefreshLayout.setRefreshing(false);

        // Runs before the null check, so the sign-in card for MY_TOP still appears when no data
        // arrives.
        manageTabFilter();

        if (data != null) {
            mAdapter.load(data.list, mCurrentLBType);
            int myProfilePos = findMyProfilePos(data.list);

            // Example: for the user's row at index 7, the scroller brings row 7 to the middle of
            // the list. With no match, it scrolls back to row 0.
            RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(mRecyclerView.getContext());
            if (myProfilePos > -1) {
                Log.d(TAG, "onLoadFinished myProfilePos: " + myProfilePos);
                smoothScroller.setTargetPosition(myProfilePos);
                mLinearLayoutManager.startSmoothScroll(smoothScroller);
            } else {
                smoothScroller.setTargetPosition(0);
                mLinearLayoutManager.startSmoothScroll(smoothScroller);
            }
        } else {
            Log.d(TAG, "onLoadFinished data is NULL. Exit");
            // A null response empties the list instead of leaving the previous tab's rows.
            mAdapter.clear();
        }
    }

    /**
     * Ignores snapPreference and always lines up the centre of the target view with the centre of
     * the list.
     */
    private static class CenterSmoothScroller extends LinearSmoothScroller {
        CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            int viewHeight = viewEnd - viewStart;
            int containerHeight = boxEnd - boxStart;
            int containerCenter = containerHeight / 2 + boxStart;
            int viewCenter = viewStart + viewHeight / 2;
            // Example: box 0..1000 and view 1200..1300 give container centre 500, view centre 1250
            // and a result of -750, which moves the view up by 750.
            return containerCenter - viewCenter;
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Removed here because it was added once in onCreate.
        mRecyclerView.removeOnScrollListener(mScrollListener);
        super.onDestroy();
    }

    /**
     * Returns the index of the first entry equal to the signed-in user under User.equals. It
     * returns -1 when the list or the user is null, or when nothing matches.
     */
    private synchronized int findMyProfilePos(List<User> list) {
        if (list == null || mCurrentUser == null)
            return -1;

        int pos = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(mCurrentUser)) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    @Override
    public void onLoaderReset(Loader<LeaderBoardResponse> loader) {
        Log.d(TAG, "onLoaderReset");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added only here, so tab.select() calls made in onCreate do not trigger onTabSelected or
        // an extra load.
        mTabLayout.addOnTabSelectedListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mTabLayout.removeOnTabSelectedListener(this);
    }

    /**
     * Only MY_TOP without a user hides the list. Only TOP shows the list again. MY_COUNTRY_TOP
     * only adds the hint toast, and no case changes visibility for MY_TOP with a user.
     */
    private void manageTabFilter()
    {
        Log.d(TAG, "manageTabFilter");

        switch (mCurrentLBType)
        {
            case MY_TOP:
                Log.d(TAG, "manageTabFilter MY_TOP");

                if (mCurrentUser == null)
                {
                    showNeedAuthorizeMode();
                }
                break;
            case TOP:
                Log.d(TAG, "manageTabFilter TOP");

                mRecyclerView.setVisibility(View.VISIBLE);
                mAuthenticationCard.setVisibility(View.GONE);
                break;
            case MY_COUNTRY_TOP:
                Log.d(TAG, "manageTabFilter MY_COUNTRY_TOP");
                if (mCurrentUser != null && !TextUtils.isEmpty(mCurrentUser.getCountryCode())) {
                    String countryName = CountriesUtils.getLocalizedCountryNameForCode(mCurrentUser.getCountryCode());
                    // The localized country name is passed as argument 0 of the hint's message
                    // pattern.
                    String message = MessageFormat.format(getString(R.string.top_users_in_my_country_hint), countryName);
                    if (!mAlreadyShowToast)
                    {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        mAlreadyShowToast = true;
                    }
                }
                break;
        }
    }

    private void showNeedAuthorizeMode()
    {
        Log.d(TAG, "showNeedAuthorizeMode");

        mRecyclerView.setVisibility(View.GONE);
        mAuthenticationCard.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Log.d(TAG, "onTabSelected tab: " + tab.getPosition());
        // The mode and page size change together before the reload, so the loader arguments match
        // the new tab.
        mCurrentLBType = convertTabIndexToMode(tab.getPosition());
        mCurrentPortion = convertTabIndexToPortion(tab.getPosition());
        manageTabFilter();
        reloadData();
    }

    /**
     * Example: tab 0 gives 10 and tab 1 gives 50. Any other index also gives 50.
     */
    private int convertTabIndexToPortion(int tabIndex) {
        switch (tabIndex) {
            case 0: return 10;
            case 1: return 50;
            case 2: return 50;
            default:
                return 50;
        }
    }

    /**
     * Any index outside 0..2 falls back to the global TOP list.
     */
    private LeaderBoardType convertTabIndexToMode(int tabIndex)
    {
        switch (tabIndex)
        {
            case 0: return LeaderBoardType.MY_TOP;
            case 1: return LeaderBoardType.TOP;
            case 2: return LeaderBoardType.MY_COUNTRY_TOP;
            default:
                return LeaderBoardType.TOP;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        Log.d(TAG, "onTabSelected tab: " + tab.getPosition());
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "mSwipeRefreshLayout onRefresh mCurrentLBType: " + mCurrentLBType);
        reloadData();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        Log.d(TAG, "onTabReselected tab: " + tab.getPosition());
    }

    /**
     * A null type, or any type other than the three listed, leaves the tab selection as it is.
     */
    private void selectTabByLbType(LeaderBoardType leaderBoardType) {
        Log.d(TAG, "selectTabByLbType: " + leaderBoardType);
        if (leaderBoardType == null)
            return;

        switch (leaderBoardType) {
            case MY_TOP:
                selectTabByIndex(0);
                break;
            case TOP:
                selectTabByIndex(1);
                break;
            case MY_COUNTRY_TOP:
                selectTabByIndex(2);
                break;
        }
    }

    private void selectTabByIndex(int index) {
        if (mTabLayout == null)
            return;

        TabLayout.Tab tab = mTabLayout.getTabAt(index);
        if (tab != null)
            tab.select();

    }

    /**
     * A null mode is stored as TOP, so EXTRA_MODE is always present. The FCM type is only added
     * when it is non-null, so onCreate's hasExtra check skips alignPortion otherwise.
     */
    public static Intent makeIntent(Context context, boolean withoutCache, LeaderBoardType leaderBoardType, FcmType fcmType) {
        Intent intent = new Intent(context, LeaderBoardActivity.class);

        intent.putExtra(EXTRA_WITHOUT_CASHE, withoutCache);
        intent.putExtra(EXTRA_MODE, leaderBoardType != null ? leaderBoardType : LeaderBoardType.TOP);
        if (fcmType != null) {
            intent.putExtra(EXTRA_FCM_TYPE, fcmType);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    /**
     * Image loading runs while the list is idle or being dragged and pauses while it settles after
     * a fling.
     */
    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING)
                mPicasso.resumeTag(LeaderBoardAdapter.PICASSO_TAG);
            else
                mPicasso.pauseTag(LeaderBoardAdapter.PICASSO_TAG);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };
}
