/*
 * Represents a binary metadata version as a sequence of ints and reads one back from a stream.
 * isCompatible defers to the BinaryVersion rule inherited from the superclass, using LATEST,
 * 1.0.7, as the reference. The shared DESERIALIZER rebuilds a Version from a DataInputStream.
 */
package proto;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.ranges.IntRange;
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.BinaryVersion;

public final class Version extends BinaryVersion {
    public static final Version EMPTY = new Version();
    public static final Version LATEST = new Version(1, 0, 7);
    public static final Deserializer DESERIALIZER;

    /**
     * The array is copied before it reaches BinaryVersion, so changing the caller's array
     * afterward does not change this version.
     */
    public Version(int ...numbers) {
        super(Arrays.copyOf(numbers, numbers.length));
    }

    public boolean isCompatible() {
        return this.isCompatibleTo(LATEST);
    }

    static {
        DESERIALIZER = new Deserializer(null);
    }

    public static final class Deserializer {
        // The stream holds a count followed by that many ints.
        public final Version read(InputStream stream) throws IOException {
            DataInputStream input = new DataInputStream(stream);
            // The range only counts iterations; a count of 0 or less makes it empty and yields an
            // empty Version.
            Iterable<Integer> range = new IntRange(1, input.readInt());

            Collection<Integer> numbers = new ArrayList<>();
            Iterator<Integer> iterator = range.iterator();

            while(iterator.hasNext()) {
                ((IntIterator) iterator).nextInt();
                // Throws EOFException if the stream ends before the stated count of ints has been
                // read.
                numbers.add(input.readInt());
            }

            int[] array = CollectionsKt.toIntArray(numbers);
            return new Version(Arrays.copyOf(array, array.length));
        }

        private Deserializer() {
        }

        /**
         * Lets the static initializer reach the private constructor; the marker is ignored, so
         * null is accepted.
         */
        public Deserializer(DefaultConstructorMarker marker) {
            this();
        }
    }
}
