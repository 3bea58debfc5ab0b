/*
 * Supplies country data for pickers and lookups: a sorted list of localized country names built
 * from the ISO codes Locale knows, a code-to-name map, a single-name lookup, and the device's
 * country taken from telephony. Names come from Locale.getDisplayCountry, so they follow the
 * default locale at the time of the call. findIndexOfCountryInList locates a code in a list such
 * as the one getLocalizedCountries returns, whose first entry has a null code and is the fallback
 * index 0.
 */
package com.talvofen.speedcam.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import app.model.CountryList;
import com.talvofen.speedcam.light.R;
import comparator.CountryNameComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CountriesUtils {

    public final static String TAG = "CountriesUtils";

    /**
     * Return the index of country with requested countryCode in the list, or 0 if it is not there
     */
    public static int findIndexOfCountryInList(final String countryCode, final List<CountryList.Country> countriesList) {
        if ((null != countriesList) && (!countriesList.isEmpty())) {
            for (int index = 0; index < countriesList.size(); index++) {
                if ((null != countriesList.get(index).countryCode) &&
                        (countriesList.get(index).countryCode.equalsIgnoreCase(countryCode))) {
                    Log.d(TAG, "findIndexOfCountryInList for countryCode : " + countryCode + " is :" + index);
                    return index;
                }
            }
        }
        return 0;
    }

    /**
     * Prefers the SIM country, upper-cased; only when that is blank does it fall back to the
     * network country, which may itself be empty. Any failure, including a missing
     * TelephonyManager, yields null, so callers must handle both null and an empty string.
     */
    public static String getDefaultCountryOnDevice(final Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String countryCodeValue = tm.getSimCountryIso().toUpperCase(Locale.ROOT);
            Log.d(TAG, "countryCodeSim : " + countryCodeValue);
            if (TextUtils.isEmpty(countryCodeValue.trim())) {
                final String countryCodeNetworkValue = tm.getNetworkCountryIso().toUpperCase(Locale.ROOT);
                Log.d(TAG, "countryCodeNetwork:" + countryCodeNetworkValue);
                return countryCodeNetworkValue.trim();
            } else {
                return countryCodeValue;
            }
        } catch (Throwable exc) {
            exc.printStackTrace();
        }
        return null;
    }

    public static List<CountryList.Country> getLocalizedCountries(Context ctx) {
        List<CountryList.Country> countries = new ArrayList<>();

        String[] locales = Locale.getISOCountries();
        if (locales == null) {
            Log.d(TAG, "locales == null. Exit");
            return countries;
        }
        for (String countryCode : locales) {
            Locale tempLocale = new Locale("", countryCode);
            // The code "aq" is left out of the list.
            if (countryCode.toLowerCase(Locale.ROOT).equals("aq"))
                continue;
            countries.add(
                    new CountryList.Country(
                            countryCode.toLowerCase(Locale.ROOT),
                            tempLocale.getDisplayCountry()
                    )
            );
        }

        // Sorting happens before the placeholder is inserted, so the prompt entry with a null code
        // stays first whatever its text.
        Collections.sort(countries, new CountryNameComparator());
        countries.add(0, new CountryList.Country(null, ctx.getString(R.string.define_profile_country)));
        return countries;
    }

    /**
     * Returns null for a null or empty code; otherwise the name Locale gives for a locale with an
     * empty language and this country.
     */
    public static String getLocalizedCountryNameForCode(String countryCode) {
        Log.d(TAG, "getLocalizedCountryNameForCode");
        if (TextUtils.isEmpty(countryCode)) {
            Log.d(TAG, "getLocalizedCountryNameForCode countryCode is NULL");
            return null;
        }

        final Locale tempLocale = new Locale("", countryCode);
        return tempLocale.getDisplayCountry();
    }

    /**
     * Unlike getLocalizedCountries, the keys keep Locale's upper-case codes, no code is excluded,
     * and there is no ordering or placeholder.
     */
    public static Map<String, String> prepareLocalizedCountryNames() {
        Log.d(TAG, "prepareLocalizedCountryNames");
        final String[] locales = Locale.getISOCountries();
        final Map<String, String> countryCodeToCountryName = new HashMap<>();
        Log.d(TAG, "locales size: " + locales);
        if (locales == null) {
            Log.d(TAG, "locales == null. Exit");
            return countryCodeToCountryName;
        }
        for (final String countryCode : locales) {
            final Locale tempLocale = new Locale("", countryCode);
            countryCodeToCountryName.put(countryCode, tempLocale.getDisplayCountry());
        }
        Log.d(TAG, "prepareLocalizedCountryNames result.size: " + countryCodeToCountryName.size());
        return countryCodeToCountryName;
    }
}
