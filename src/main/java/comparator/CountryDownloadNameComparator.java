package comparator;

import com.talvofen.speedcam.entity.CountryDownload;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders downloadable countries by their localized name in the current locale's alphabetical order.
 */
public class CountryDownloadNameComparator implements Comparator<CountryDownload> {
    private final Collator mCollator = Collator.getInstance();

    @Override
    public int compare(CountryDownload c1, CountryDownload c2) {
        String name1 = c1.getLocalizedCountryName();
        String name2 = c2.getLocalizedCountryName();
        return mCollator.compare(name1 == null ? "" : name1, name2 == null ? "" : name2);
    }
}
