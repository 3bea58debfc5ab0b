/*
 * Holds a single fixed layout resource id as a static constant.
 */
package app.resid;

public final class LayoutId {
    public static final int layoutResId = 2130903241;
}
