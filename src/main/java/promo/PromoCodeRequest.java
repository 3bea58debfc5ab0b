/*
 * Holds one promo code, as entered, for activation.
 */
package promo;

public class PromoCodeRequest {
    public final String code;

    public PromoCodeRequest(String code) {
        this.code = code;
    }
}
