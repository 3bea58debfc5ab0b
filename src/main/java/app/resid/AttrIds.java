package app.resid;

/**
 * Compile-time constant: callers inline this value, so changing it means recompiling every user.
 */
public final class AttrIds {
    public static final int startAttrId = 2130772007;
    public static final int endAttrId = 2130772008;

}
