package com.talvofen.speedcam.export.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Convert integral bitmask into position of bits in it - it will help to compose list of Lines
 * which must be added and vice versa
 */
public class BitMaskConverter {

    /**
     * Each value is a distinct single bit (1, 2, 4), so lines can be combined with OR without
     * clashing.
     */
    public enum TextLine {
        RIGHT(1), CENTER(2), LEFT(4);

        private int bit;

        TextLine(int bit) {
            this.bit = bit;
        }
    }

    /**
     * Output order is always RIGHT, CENTER, LEFT, and bits other than 1, 2 and 4 are ignored. For
     * example, a mask of 5 gives [RIGHT, LEFT].
     */
    public static List<TextLine> convertBitMaskToLines(int bitMask) {
        List<TextLine> lineList = new ArrayList<>();

        // directly ordered by bit position
        if ((TextLine.RIGHT.bit & bitMask) != 0) {
            lineList.add(TextLine.RIGHT);
        }
        if ((TextLine.CENTER.bit & bitMask) != 0) {
            lineList.add(TextLine.CENTER);
        }
        if ((TextLine.LEFT.bit & bitMask) != 0) {
            lineList.add(TextLine.LEFT);
        }

        return lineList;
    }

    /**
     * Duplicates have no effect: [LEFT, LEFT, RIGHT] gives 5. An empty array gives 0.
     */
    public static int convertLinesToBitMask(TextLine[] lines) {
        int out = 0;
        for (TextLine line : lines) {
            out = out | line.bit;
        }
        return out;
    }
}
