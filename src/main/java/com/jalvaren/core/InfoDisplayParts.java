/*
 * Maps a horizontal offset to the index of the part it falls in by adding up part widths from left
 * to right. The second overload samples each width from a function, rounds the running edges to
 * whole pixels and hands the widths between them to the first overload.
 */
package com.jalvaren.core;

import java.util.function.IntToDoubleFunction;

/**
 * Geometry helpers for a display made of parts laid out left-to-right: maps an x-offset to the
 * index of the part it falls inside.
 */
public final class InfoDisplayParts {

    private InfoDisplayParts() {}

    /**
     * Returns the index of the part containing {@code x}, where {@code partWidths[i]} is the
     * rendered width of part {@code i}. Returns {@code -1} for x before the first part, past the
     * last one, or when there are no parts.
     */
    public static int partIndexAt(double x, int[] partWidths) {
        if (x < 0) {
            return -1;
        }
        double boundary = 0;
        for (int i = 0; i < partWidths.length; i++) {
            // boundary is the exclusive right edge of part i, so an edge belongs to the next part
            // and a zero-width part never matches; widths {10,20} with x=10 gives boundary 10, not
            // less, then boundary 30, returning 1.
            boundary += partWidths[i];
            if (x < boundary) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Overload that derives part widths from a function returning each part's rendered width.
     */
    public static int partIndexAt(double x, int partCount, IntToDoubleFunction partWidthAt) {
        int[] widths = new int[partCount];
        double edge = 0;
        for (int i = 0; i < partCount; i++) {
            // Each width spans two rounded running edges, so fractions never add up: three parts
            // of 12.9 end at 13, 26 and 39, the real 12.9, 25.8 and 38.7 to the nearest pixel. A
            // negative partCount fails when the array is created.
            long start = Math.round(edge);
            edge += partWidthAt.applyAsDouble(i);
            widths[i] = (int) (Math.round(edge) - start);
        }
        return partIndexAt(x, widths);
    }
}
