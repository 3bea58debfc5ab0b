package com.talvofen.speedcam.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.talvofen.speedcam.util.CountriesUpdater;

/**
 * Refreshes the country table from the server; delivers a Boolean, true on success.
 */
public class CountriesServerLoader extends AsyncTaskLoader<Object> {

    public CountriesServerLoader(Context context) {
        super(context);
    }

    @Override
    public Object loadInBackground() {
        return CountriesUpdater.fetchServerCountries(getContext());
    }
}
