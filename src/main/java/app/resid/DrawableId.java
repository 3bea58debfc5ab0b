/*
 * Holds a single fixed drawable resource id as a static constant.
 */
package app.resid;

public final class DrawableId {
    public static final int drawableResId = 2131623936;
}
