/*
 * Fetches one leaderboard page off the main thread, from a shared cache when allowed and otherwise
 * from the server. The cache key joins mode, start offset and portion size, plus the country code
 * for the country board. A server answer is stored under that key even when the cache read was
 * skipped, so a forced refresh also renews the cached copy.
 */
package com.talvofen.speedcam.loaders;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.google.common.cache.Cache;
import com.talvofen.speedcam.nework.LeaderBoardConnection;
import com.talvofen.speedcam.util.AppPreferences;
import com.talvofen.speedcam.util.CacheHelper;

import app.model.User;

import leaderboard.LeaderBoardRequest;
import leaderboard.LeaderBoardResponse;
import leaderboard.LeaderBoardType;

/**
 * Loads a leaderboard portion from the server. Answers are kept in CacheHelper's leaderboard
 * cache, the country board's under the user's country; withoutCache skips reading it, so the server
 * is asked again.
 */
public class LeaderBoardLoader extends AsyncTaskLoader<LeaderBoardResponse> {
    private static final String TAG = "LeaderBoardLoader";

    private final LeaderBoardType mMode;
    private final int mFrom;
    private final int mPortion;
    private final boolean mWithoutCache;

    public LeaderBoardLoader(Context context, LeaderBoardType mode, int from, int portion, boolean withoutCache) {
        super(context);
        mMode = mode;
        mFrom = from;
        mPortion = portion;
        mWithoutCache = withoutCache;
    }

    @Override
    public LeaderBoardResponse loadInBackground() {
        Cache<String, LeaderBoardResponse> cache = CacheHelper.LbCacheHolder.getLbCache();
        // For example, from 0 and portion 20 give the mode's string form followed by "_0_20";
        // another offset or size is a separate entry.
        String key = mMode + "_" + mFrom + "_" + mPortion;
        if (mMode == LeaderBoardType.MY_COUNTRY_TOP) {
            // the country board differs per country
            User user = AppPreferences.getUserProfile(getContext());
            // Without a stored profile the key has no country part, so every such request shares
            // one entry whatever the country.
            if (user != null) key += "_" + user.getCountryCode();
        }
        if (!mWithoutCache) {
            LeaderBoardResponse cached = cache.getIfPresent(key);
            if (cached != null) {
                Log.d(TAG, "loadInBackground from cache " + key);
                return cached;
            }
        }
        LeaderBoardResponse response = new LeaderBoardConnection()
                .getLeaderBoard(getContext(), new LeaderBoardRequest(mMode, mFrom, mPortion));
        // Guava's Cache rejects null values, and leaving a failed answer out of the cache lets the
        // next load ask the server again.
        if (response != null) {
            cache.put(key, response);
        }
        return response;
    }
}
