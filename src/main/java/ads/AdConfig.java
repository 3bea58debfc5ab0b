/*
 * Holds a fixed set of ad flags: whether banner and interstitial ads are allowed, plus one iOS
 * flag and one Android flag for each of four numbered partners. All fields are final and are set
 * once by one of the two constructors. The no-argument constructor turns every flag on except
 * partnerAndroid3.
 */
package ads;

public class AdConfig {

    public final boolean allowBanner;
    public final boolean allowInterstitial;

    public final boolean partnerIos1;
    public final boolean partnerAndroid1;
    public final boolean partnerIos2;
    public final boolean partnerAndroid2;
    public final boolean partnerIos3;
    public final boolean partnerAndroid3;
    public final boolean partnerIos4;
    public final boolean partnerAndroid4;

    public AdConfig() {
        allowBanner = true;
        allowInterstitial = true;

        partnerIos1 = true;
        partnerAndroid1 = true;
        partnerIos2 = true;
        partnerAndroid2 = true;
        partnerIos3 = true;
        partnerAndroid3 = false;
        partnerIos4 = true;
        partnerAndroid4 = true;
    }

    /**
     * The ten booleans map to the fields in declaration order. Because all of them share one type,
     * passing two of them in swapped order still compiles and silently sets the wrong flags.
     */
    public AdConfig(boolean banner,
                    boolean interstitial,

                    boolean ios1,
                    boolean android1,
                    boolean ios2,
                    boolean android2,
                    boolean ios3,
                    boolean android3,
                    boolean ios4,
                    boolean android4){
        this.allowBanner = banner;
        this.allowInterstitial = interstitial;

        this.partnerIos1 = ios1;
        this.partnerAndroid1 = android1;
        this.partnerIos2 = ios2;
        this.partnerAndroid2 = android2;
        this.partnerIos3 = ios3;
        this.partnerAndroid3 = android3;
        this.partnerIos4 = ios4;
        this.partnerAndroid4 = android4;

    }
}
