/*
 * Holds a single fixed view id resource as a static constant.
 */
package app.resid;

public final class IdResId {
    public static final int viewIdResId = 2131296264;

}
