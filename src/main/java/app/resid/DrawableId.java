package app.resid;

/**
 * Callers receive this value inlined at compile time; changing it needs a full rebuild.
 */
public final class DrawableId {
    public static final int drawableResId = 2131623936;
}
