package promo;

/**
 * The server's answer to a promo code: either an error text or the type of what it activates.
 */
public class PromoCodeResponse {

    public enum PromoType {
        REMOVE_ADS
    }

    public final String error;
    public final PromoType type;

    public PromoCodeResponse() {
        this.error = null;
        this.type = null;
    }
}
