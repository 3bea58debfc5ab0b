/*
 * Holds two fixed attribute resource ids, one for start and one for end.
 */
package app.resid;

public final class AttrIds {
    public static final int startAttrId = 2130772007;
    public static final int endAttrId = 2130772008;

}
