/*
 * Immutable holder of two values. of() infers the type arguments, as in Pair.of(point, poi).
 */
package util;

/**
 * An immutable pair of two values.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }
}
