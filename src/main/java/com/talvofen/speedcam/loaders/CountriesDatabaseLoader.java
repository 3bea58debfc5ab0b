package com.talvofen.speedcam.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.talvofen.speedcam.provider.PoiDatabaseHelper;

/**
 * Reads every country of the local database; delivers a List of CountryDownload.
 */
public class CountriesDatabaseLoader extends AsyncTaskLoader<Object> {

    public CountriesDatabaseLoader(Context context) {
        super(context);
    }

    @Override
    public Object loadInBackground() {
        return PoiDatabaseHelper.getListOfCountriesFromDB(getContext(), false);
    }
}
