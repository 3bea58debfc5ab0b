/*
 * Holds a single fixed string resource id as a static constant.
 */
package app.resid;

public final class StringId {
    public static final int stringResId = 2131034293;
}
