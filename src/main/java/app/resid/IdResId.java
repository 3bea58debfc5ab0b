package app.resid;

/**
 * A static final int, so the compiler copies it into callers; recompile them after changes.
 */
public final class IdResId {
    public static final int viewIdResId = 2131296264;

}
