/*
 * Holds a single country code string, fixed once in the constructor.
 */
package adsrequest;

public class AdsPermitRequest {
    public final String countryCode;

    public AdsPermitRequest(String countryCode) {
        this.countryCode = countryCode;
    }
}
