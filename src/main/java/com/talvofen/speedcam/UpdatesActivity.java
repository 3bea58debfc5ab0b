/*
 * Shows the list of country downloads and hands taps on them to a bound DownloadService. In
 * onCreate the server loader runs if CacheHelper allows it, and its result always triggers the
 * database loader, whose list fills UpdatesAdapter; onResume reloads the database as well. onStart
 * binds the service and onStop unbinds it; each connection registers mInstallListener and queues
 * any pending country code. Listener events are posted to the main thread and either reload the
 * database or update one adapter row. mCurrentUpdatedCountryCode is shared state: it is set from
 * saved state, from the intent or by a tap, and it is read by the scroll logic and by the service
 * connection.
 */
package com.talvofen.speedcam;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.talvofen.speedcam.adapter.UpdatesAdapter;
import com.talvofen.speedcam.ads.AdPlacement;
import com.talvofen.speedcam.entity.CountryDownload;
import com.talvofen.speedcam.entity.CountryDownload.DownloadStatus;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.loaders.CountriesDatabaseLoader;
import com.talvofen.speedcam.loaders.CountriesServerLoader;
import com.talvofen.speedcam.service.DownloadService;
import com.talvofen.speedcam.util.CacheHelper;
import com.talvofen.speedcam.util.LandingUtils;
import com.talvofen.speedcam.util.AppPreferences;

import java.util.List;

import util.Pair;

/**
 * The loader callbacks use Object because the two loaders deliver different types: the server
 * loader gives a Boolean and the database loader gives a List of CountryDownload.
 */
public class UpdatesActivity extends BaseActionBarActivity implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<Object> {

    /**
     * Set as the activity result on back or home, so the caller always gets this code when the
     * user leaves that way.
     */
    public static final int ADS_RESULT_CODE = 1;

    private static final String TAG = UpdatesActivity.class.getSimpleName();

    /**
     * The intent extra and the saved-state key both carry the same pending country code.
     */
    private static final String EXTRA_COUNTRY_CODE = "extra_country_code";
    private static final String STATE_COUNTRY_CODE = "state_country_code";

    /**
     * Both onCreateLoader and onLoadFinished use these ids to tell the loaders apart.
     */
    private static final int LOADER_COUNTRIES_SERVER_ID = 1;
    private static final int LOADER_COUNTRIES_FROM_DATABASE_ID = 2;

    /**
     * The pending country code. It is cleared when the user declines the dialog and after
     * onDataNotified scrolls to its row. While it is non-empty, each service connection queues it
     * again.
     */
    private String mCurrentUpdatedCountryCode;

    private DownloadService.LocalBinder mBinder;
    private DownloadService mDownloadService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; taps are ignored while
     * it is false.
     */
    private boolean mServiceBound;

    /**
     * Created in onCreate on the main thread, so runnables posted from mInstallListener touch the
     * views on that thread.
     */
    private Handler mHandler;

    private UpdatesAdapter mAdapter;
    private RecyclerView mRecycleListView;
    private LinearLayoutManager mLinearLayoutManager;
    private FastScroller mFastScroller;

    private ProgressBar mProgressBarCircle;

    private MenuItem searchItem;
    private SearchView searchView;
    private AppCompatCheckBox mUpdateDbAutomatically;

    /**
     * The last status, code and progress string that mInstallListener let through, used to drop
     * repeated events.
     */
    private String mPrevChange;

    /**
     * Taps on null items and on items that are downloading or installing are ignored. If the
     * service is IDLE the country is queued, with one case that asks for confirmation first; if it
     * is BUSY a toast is shown. Nothing happens while the service is unbound.
     */
    private void handleOnItemClicked(final CountryDownload item) {
        Log.d(TAG, "handleOnItemClicked");
        // if status that can be changed by installing proccess. there is no reassonable reason in interact when this posse is not done;
        if (item == null || item.getStatus() == DownloadStatus.DOWNLOADIND || item.getStatus() == DownloadStatus.INSTALLING) {
            Log.d(TAG, "handleOnItemClicked Exit because item  currently has status DOWNLOADIND or INSTALLING");
            return;
        }

        if (mServiceBound && mDownloadService != null) {
            Log.d(TAG, "onItemClick case mServiceBound = TRUE");
            switch (mDownloadService.getState()) {
                case IDLE:
                    // check if file exists and if it is updated and ask if use want to replace it with server one
                    boolean exists = item.getStatus() == DownloadStatus.UPDATED;
                    // Only an UPDATED item whose mUpdateTime equals mServerUpdateTime gets the
                    // dialog. For example, an UPDATED item with an older local time, or any other
                    // status, is queued at once.
                    if (exists && item.mUpdateTime == item.mServerUpdateTime) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.warning)
                                .setMessage(R.string.do_you_really_want_to_update_poi)
                                .setCancelable(true)
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Clearing the code here keeps onDataNotified from
                                        // scrolling to the row and keeps a later reconnection from
                                        // queuing it.
                                        mCurrentUpdatedCountryCode = null;
                                    }
                                })
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        mDownloadService.addToDownloadQueue(item.mCountryCode);
                                        // Remembered so that the next data notification scrolls
                                        // this row to the top.
                                        mCurrentUpdatedCountryCode = item.mCountryCode;
                                    }
                                })
                                .create().show();
                    } else {
                        mDownloadService.addToDownloadQueue(item.mCountryCode);
                        mCurrentUpdatedCountryCode = item.mCountryCode;
                    }
                    break;
                case BUSY:
                    Toast.makeText(this, R.string.wait_unless_previous_update_finished, Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
        } else {
            Log.d(TAG, "onItemClick case mServiceBound = FALSE. Exit");
        }
    }

    /**
     * Routes row taps to handleOnItemClicked and repositions the list after the adapter's data
     * changes.
     */
    private UpdatesAdapter.UpdatesListener mAdapterListener = new UpdatesAdapter.UpdatesListener() {
        @Override
        public void onClick(CountryDownload downloadItem) {
            Log.d(TAG, "onClick");
            handleOnItemClicked(downloadItem);
        }

        @Override
        public void onDataNotified() {
            Log.d(TAG, "onDataNotified mCurrentUpdatedCountryCode: " + mCurrentUpdatedCountryCode);
            if (!TextUtils.isEmpty(mCurrentUpdatedCountryCode)) {
                Pair<Integer, CountryDownload> rowInfo = mAdapter.getCountryRowInfo(mCurrentUpdatedCountryCode);

                // If the row is not found (null or -1, for example because a search filter hides
                // it), the code is kept and a later notification tries again.
                if (rowInfo != null && rowInfo.first != null && rowInfo.first > -1) {

                    int updatePosition = rowInfo.first;
                    Log.d(TAG, "onDataNotified  pos:" + updatePosition);
                    if (mLinearLayoutManager != null) {
                        Log.d(TAG, "onDataNotified mLinearLayoutManager is not null");
                        mLinearLayoutManager.scrollToPositionWithOffset(updatePosition, 0);
                    }
                    mCurrentUpdatedCountryCode = null;
                }
            } else {
                Log.d(TAG, "onDataNotified mCurrentUpdatedCountryCode IS NULL");
                // With no pending code, every data notification returns the list to its first row.
                mLinearLayoutManager.scrollToPositionWithOffset(0, 0);
            }
        }
    };

    // Requests countries from the server only when CacheHelper allows it
    private void refreshCountriesTask() {
        Log.d(TAG, "refreshCountriesTask");

        if (CacheHelper.canLoadCountries()) {
            Log.d(TAG, "refreshCountriesTask case 1");
            // restartLoader replaces any earlier server loader, and forceLoad starts it at once.
            // onCreateLoader shows the spinner, and onLoadFinished hides it.
            getSupportLoaderManager().restartLoader(LOADER_COUNTRIES_SERVER_ID, null, this).forceLoad();
        } else {
            Log.d(TAG, "refreshCountriesTask case 2");
        }
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, UpdatesActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The extra makes onCreate set the pending code, which is queued as soon as the service
     * connects.
     */
    public static void startAndDownload(Context context, String countryCode) {
        Intent intent = new Intent(context, UpdatesActivity.class);
        intent.putExtra(EXTRA_COUNTRY_CODE, countryCode);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        if (isFinishing())
            return;

        // Home from the toolbar also goes through here, so both exits set the result before the
        // activity finishes.
        setResult(ADS_RESULT_CODE);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_updates);

        if (savedInstanceState != null) {
            mCurrentUpdatedCountryCode = savedInstanceState.getString(STATE_COUNTRY_CODE);
            Log.d(TAG, "onCreate savedInstanceState is not empty. Restored mCurrentUpdatedCountryCode is : " + mCurrentUpdatedCountryCode);
        }

        // a country code passed in the intent overrides the restored one
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_COUNTRY_CODE))) {
            mCurrentUpdatedCountryCode = getIntent().getStringExtra(EXTRA_COUNTRY_CODE);
            Log.d(TAG, "onCreate EXTRA_COUNTRY_CODE is : " + mCurrentUpdatedCountryCode);
        }

        mHandler = new Handler();

        mRecycleListView = ((RecyclerView) findViewById(R.id.list1));
        // A zero change duration makes rows redrawn for status or progress updates switch at once
        // instead of animating.
        mRecycleListView.getItemAnimator().setChangeDuration(0);

        mAdapter = new UpdatesAdapter(this, mAdapterListener);

        mRecycleListView.setAdapter(mAdapter);

        mLinearLayoutManager = new LinearLayoutManager(this);

        mRecycleListView.setLayoutManager(mLinearLayoutManager);

        mFastScroller = ((FastScroller) findViewById(R.id.fastscroll));
        mFastScroller.setRecyclerView(mRecycleListView);

        mUpdateDbAutomatically = (AppCompatCheckBox) findViewById(R.id.update_automatically);
        // The checkbox starts from the stored preference, and every toggle writes the new value
        // back straight away.
        mUpdateDbAutomatically.setChecked(AppPreferences.isAutoUpdatingDatabasesEnabled(this));
        mUpdateDbAutomatically.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setAutoUpdatingDatabasesEnabled(UpdatesActivity.this, isChecked);
            }
        });

        mProgressBarCircle = (ProgressBar) findViewById(R.id.progressBar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setSubtitle(R.string.poi_updates);
        }

        // When CacheHelper refuses the server request, the list is filled only by the database
        // load in onResume.
        refreshCountriesTask();
        Log.d(TAG, "after refreshCountriesTask");

        LandingUtils.tryToInitBannerAds(this, AdPlacement.UPDATES_PAGE);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader");
        // The spinner is shown only for the server loader. An unknown id returns null.
        switch (id) {
            case LOADER_COUNTRIES_SERVER_ID:
                Log.d(TAG, "onCreateLoader LOADER_COUNTRIES_SERVER_ID");
                showWait();
                return new CountriesServerLoader(getApplicationContext());
            case LOADER_COUNTRIES_FROM_DATABASE_ID:
                Log.d(TAG, "onCreateLoader LOADER_COUNTRIES_FROM_DATABASE_ID");
                return new CountriesDatabaseLoader(getApplicationContext());
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_updates, menu);

        // Retrieve the SearchView and listen to its query text
        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object result) {
        Log.d(TAG, "onLoadFinished");
        switch (loader.getId()) {
            case LOADER_COUNTRIES_SERVER_ID:
                hideWait();

                // A failed server refresh shows a toast, but the database is still loaded so that
                // the stored countries appear. A result that is not a Boolean changes nothing.
                if (result instanceof Boolean) {
                    Log.d(TAG, "onLoadFinished LOADER_COUNTRIES_SERVER_ID result: " + result);
                    boolean isSuccess = (boolean) result;
                    if (!isSuccess) {
                        Toast.makeText(this, R.string.cant_get_countries, Toast.LENGTH_SHORT)
                                .show();
                    }
                    loadDataFromDatabase();
                }
                break;
            case LOADER_COUNTRIES_FROM_DATABASE_ID:
                Log.d(TAG, "onLoadFinished LOADER_COUNTRIES_FROM_DATABASE_ID");
                // The unchecked cast relies on the database loader delivering a List of
                // CountryDownload.
                mAdapter.loadData((List<CountryDownload>) result);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        Log.d(TAG, "onLoaderReset");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refreshcountries:
                refreshCountriesTask();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Every selection also falls through to the superclass, and its return value is passed on.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onResume");
        super.onPause();
    }

    @Override
    public boolean onQueryTextChange(String newFilter) {
        Log.d(TAG, "onQueryTextChange newText: " + newFilter);

        // Each keystroke restarts the adapter's Filter, which filters asynchronously and publishes
        // the narrowed list.
        mAdapter.getFilter().filter(newFilter);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d(TAG, "onQueryTextSubmit query: " + query);

        // Clear focus to keyboard not to be shown after search performed
        searchView.clearFocus();
        return true;
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Reload the countries from the database each time the screen is resumed
        loadDataFromDatabase();
    }

    /**
     * Receives progress and status events from DownloadService and turns them into list updates on
     * the main thread.
     */
    private final DownloadService.InstallListener mInstallListener = new DownloadService.InstallListener() {
        @Override
        public void notifyItemChanged(final DownloadStatus status, final String countryCode, final Integer progress) {
            Log.d(TAG, "notifyItemChanged status: " + status + ", progress : " + progress);
            // Only changes get through: a call that repeats the last status, country and progress
            // is dropped.
            String change = status + " " + countryCode + " " + progress;
            // For example, two calls of DOWNLOADIND DE 40 let only the first one through, while
            // DOWNLOADIND DE 41 passes. A null progress prints as null and is compared the same
            // way.
            if (change.equals(mPrevChange)) {
                return;
            }
            mPrevChange = change;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // In order to make current UI changes, it is just simple and
                    // reliable to load fresh document from database
                    switch (status) {
                        case UPDATED:
                            Log.d(TAG, "notifyItemChanged case UPDATED or INTERRUPTED");
                            // UPDATED reloads the whole list from the database. INTERRUPTED and
                            // the three in-progress statuses change only the adapter, and any
                            // other status is ignored.
                            loadDataFromDatabase();
                            break;
                        case INTERRUPTED:
                            mAdapter.notifyItemInterrupted(countryCode);
                            break;
                        case INSTALLING:
                        case DOWNLOADIND:
                        case DOWNLOAD_FAILED:
                            Log.d(TAG, "notifyItemChanged case default");
                            mAdapter.notifyItemStatusOrProgress(status, countryCode, progress);
                            break;
                    }
                }
            });
        }

    };

    /**
     * Restarting the loader runs a fresh database query on every call, and its list reaches the
     * adapter in onLoadFinished.
     */
    private void loadDataFromDatabase() {
        Log.d(TAG, "loadDataFromDatabase");
        getSupportLoaderManager().restartLoader(LOADER_COUNTRIES_FROM_DATABASE_ID, null, this).forceLoad();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        // Saves the pending code so onCreate can restore it after recreation; an intent extra
        // still takes precedence there.
        outState.putString(STATE_COUNTRY_CODE, mCurrentUpdatedCountryCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // the service is unbound in onStop, so bind to it again here
        DownloadService.bind(this, mConnection);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        // Unbinds only when the flag is set; after onServiceDisconnected has cleared the flag, no
        // unbind is made.
        if (mServiceBound) {
            Log.d(TAG, "onStop before unbind from service");
            unbindService(mConnection);
            mServiceBound = false;
        }
        super.onStop();
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.d(TAG, "onServiceConnected");
            // Bound to DownloadService, cast the IBinder and get the service instance
            mBinder = (DownloadService.LocalBinder) service;
            mDownloadService = mBinder.getService();
            // The listener is registered again on every connection, so events follow each rebind
            // after onStart.
            mDownloadService.setListener(mInstallListener);
            mServiceBound = true;

            // Queue the pending country, if there is one
            if (!TextUtils.isEmpty(mCurrentUpdatedCountryCode)) {
                Log.d(TAG, "onServiceConnected mCurrentUpdatedCountryCode: " + mCurrentUpdatedCountryCode);
                // The code is not cleared here, so each reconnection, such as one after every
                // onStart, queues it again until onDataNotified or the dialog clears it.
                mDownloadService.addToDownloadQueue(mCurrentUpdatedCountryCode);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. mDownloadService keeps its old reference, but
            // handleOnItemClicked checks the flag first.
            mServiceBound = false;
        }
    };

    /**
     * Hides the spinner shown while the server loader runs.
     */
    private void hideWait() {
        mProgressBarCircle.setVisibility(View.GONE);
    }

    /**
     * Called from onCreateLoader for the server loader only.
     */
    private void showWait() {
        mProgressBarCircle.setVisibility(View.VISIBLE);
    }
}
