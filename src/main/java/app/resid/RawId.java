/*
 * Holds a single fixed raw resource id as a static constant.
 */
package app.resid;

public final class RawId {
    public static final int rawResId = 2131820784;
}
