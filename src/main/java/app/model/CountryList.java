/*
 * Wraps a list of countries, each with a code, name, point count and last update time; the
 * no-argument constructor leaves the list null rather than empty.
 */
package app.model;

import java.util.List;

public class CountryList {
    public final List<Country> countries;

    public CountryList() {
        countries = null;
    }

    public CountryList(List<Country> countries) {
        this.countries = countries;
    }

    public static class Country {
        public String countryCode;
        public String countryName;
        public int poiCount;
        public long lastUpdateTime;

        /**
         * lastUpdateTime is not assigned here and keeps its default of 0.
         */
        public Country() {
            this.countryCode = null;
            this.countryName = null;
            this.poiCount = 0;
        }

        /**
         * poiCount and lastUpdateTime keep their defaults of 0 here.
         */
        public Country(String countryCode, String countryName) {
            this.countryCode = countryCode;
            this.countryName = countryName;
        }

        public Country(String countryCode, String countryName, int poiCount, long lastUpdateTime) {
            this(countryCode, countryName);
            this.poiCount = poiCount;
            this.lastUpdateTime = lastUpdateTime;
        }
    }
}
