package app.resid;

public final class RawId {
    /**
     * Inlined as a compile-time constant, so every user must be recompiled if it changes.
     */
    public static final int rawResId = 2131820784;
}
