/*
 * Rounds a capacity up to a power of two; for example, 17 gives 32.
 */
package collections;

public final class HashSizes {

    public static int tableSizeFor(int cap) {
        int n = cap - 1;
        return 1 << (32 - Integer.numberOfLeadingZeros(n));
    }
}
