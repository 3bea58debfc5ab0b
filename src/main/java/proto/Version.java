package proto;

import g4.h0_2;
import g4.p_2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import r4.g_2;

import w4.c_2;

public final class Version extends c6.a_2 {
    public static final Version EMPTY = new Version();
    public static final Version LATEST = new Version(1, 0, 7);
    public static final proto.Version.Deserializer DESERIALIZER;

    /**
     * Copies the array so later changes by the caller don't reach this instance.
     */
    public Version(int ...numbers) {
        super(Arrays.copyOf(numbers, numbers.length));
    }

    public boolean isCompatible() {
        return this.f(LATEST);
    }

    static {
        // Static initializers run in textual order, so this runs after EMPTY and LATEST are built.
        DESERIALIZER = new proto.Version.Deserializer(null);
    }

    public static final class Deserializer {
        // The stream holds a count followed by that many ints.
        public final Version read(InputStream stream) throws IOException {
            // The wrapper is not closed here, so the caller keeps ownership of the stream. readInt
            // throws EOFException if the stream ends early.
            DataInputStream input = new DataInputStream(stream);
            Iterable<Integer> range = new c_2(1, input.readInt());

            Collection numbers = new ArrayList<>();
            Iterator<Integer> iterator = range.iterator();

            while(iterator.hasNext()) {
                ((h0_2) iterator).a();
                numbers.add(input.readInt());
            }

            int[] array = p_2.n0(numbers);
            return new Version(Arrays.copyOf(array, array.length));
        }

        private Deserializer() {
        }

        /**
         * The marker is ignored; this constructor only exposes the private one.
         */
        public Deserializer(g_2 marker) {
            this();
        }
    }
}
