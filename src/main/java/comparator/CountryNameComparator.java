package comparator;

import java.text.Collator;
import java.util.Comparator;

import app.model.CountryList;

/**
 * Orders countries by their display name in the current locale's alphabetical order.
 */
public class CountryNameComparator implements Comparator<CountryList.Country> {
    private final Collator mCollator = Collator.getInstance();

    @Override
    public int compare(CountryList.Country c1, CountryList.Country c2) {
        return mCollator.compare(c1.countryName == null ? "" : c1.countryName,
                c2.countryName == null ? "" : c2.countryName);
    }
}
