package app.resid;

/**
 * Compile-time constant: every referencing class inlines it, so rebuild all callers after a
 * change.
 */
public final class LayoutId {
    public static final int layoutResId = 2130903241;
}
