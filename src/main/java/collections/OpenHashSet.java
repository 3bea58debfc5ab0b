/*
 * Implements a set of non-null objects with open addressing and linear probing over a power-of-two
 * array. add and remove mix the element's hashCode through hash, mask the result to a home slot
 * and walk forward until they find a match or an empty slot. add doubles the table through rehash
 * once size reaches threshold. remove closes the gap with backshift, which needs no tombstones, so
 * later probes still reach entries that sit past the removed one.
 */
package collections;

public final class OpenHashSet<T> {

    /**
     * A null slot marks an empty position and ends a probe.
     */
    T[] table;
    int size;
    final float loadFactor;
    /**
     * Always equals table.length - 1, so "& mask" stands in for a modulo and also wraps probes
     * past the end back to slot 0.
     */
    int mask;
    /**
     * Capacity times loadFactor, truncated; 16 slots at 0.75 gives 12.
     */
    int threshold;

    public OpenHashSet() {
        this(16, 0.75f);
    }

    public boolean add(T value) {
        Object[] a = table;
        int mask = this.mask;

        // A null value throws NullPointerException here, because its hashCode is called.
        int pos = hash(value.hashCode()) & mask;
        Object curr = a[pos];

        if (curr != null) {
            if (curr.equals(value)) {
                return false;
            }

            for (; ; ) {
                pos = (pos + 1) & mask;
                curr = a[pos];
                if (curr == null) {
                    break;
                }
                if (curr.equals(value)) {
                    return false;
                }
            }
        }

        a[pos] = value;

        size++;
        // The check runs after the insert, so the twelfth add into a 16-slot table already grows
        // it to 32.
        if (size >= threshold) {
            rehash();
        }

        return true;
    }

    void rehash() {
        T[] a = this.table;
        int n = a.length;
        int newCapacity = n << 1;
        int mask = newCapacity - 1;
        @SuppressWarnings("unchecked")
        T[] b = (T[]) new Object[newCapacity];

        int len = size;

        // n serves as a downward scan cursor over the old array: each pass skips empty slots and
        // leaves n on the next occupied one, so a[n] is the element being moved. The loop stops
        // after exactly size moves.
        while (len-- != 0) {
            int pos;
            do {
                pos = --n;
            } while (a[pos] == null);

            // The new array starts empty, so probing is only needed when two moved entries land on
            // the same slot.
            pos = hash(a[pos].hashCode()) & mask;
            if (b[pos] != null) {
                while (b[pos = (pos + 1) & mask] != null) {
                }
            }

            b[pos] = a[n];
        }

        this.mask = mask;
        this.threshold = (int) (newCapacity * loadFactor);
        this.table = b;
    }

    public boolean remove(T value) {
        T[] a = table;
        int mask = this.mask;

        int pos = hash(value.hashCode()) & mask;
        Object curr = a[pos];

        if (curr != null) {
            if (curr.equals(value)) {
                return backshift(pos, a, mask);
            }

            for (; ; ) {
                pos = (pos + 1) & mask;
                curr = a[pos];
                if (curr == null) {
                    break;
                }
                if (curr.equals(value)) {
                    return backshift(pos, a, mask);
                }
            }
        }

        return false;
    }

    // Fills the hole at pos by shifting later entries of the probe chain back.
    boolean backshift(int pos, T[] a, int mask) {

        size--;

        for (; ; ) {
            int next = pos + 1;
            for (; ; ) {
                next &= mask;
                T curr = a[next];

                if (curr == null) {
                    a[pos] = null;
                    return true;
                }

                int slot = hash(curr.hashCode()) & mask;

                // The entry at next may move into pos only if its home slot does not lie
                // cyclically in (pos, next]; otherwise it would end up before its home slot and
                // become unreachable. With mask 7, pos 2 and next 4, slot 3 stays in place while
                // slot 1 moves.
                if (pos <= next ? (pos >= slot || slot > next) : (pos >= slot && slot > next)) {
                    a[pos] = curr;
                    pos = next;
                    break;
                }

                next++;
            }
        }
    }

    /**
     * expectedCapacity is rounded up by tableSizeFor, so new OpenHashSet(16, 0.75f) gets 16 slots
     * and a threshold of 12.
     */
    public OpenHashSet(int expectedCapacity, float loadFactor) {
        this.loadFactor = loadFactor;
        int n = HashSizes.tableSizeFor(expectedCapacity);
        this.mask = n - 1;
        this.threshold = (int) (n * loadFactor);
        @SuppressWarnings("unchecked")
        T[] t = (T[]) new Object[n];
        this.table = t;
    }

    // Multiplies by the golden-ratio constant and folds the high bits in.
    static int hash(int x) {
        int h = x * 0x9E3779B9;
        return h ^ (h >>> 16);
    }

    /**
     * Returns the live backing array, so writes through it change the set directly.
     */
    public Object[] getTable() {
        return table;
    }
}
