package app.resid;

/**
 * Inlined by the compiler into each caller, so editing this requires recompiling callers.
 */
public final class StringId {
    public static final int stringResId = 2131034293;
}
