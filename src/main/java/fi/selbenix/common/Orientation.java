/*
 * An orientation with three states, a flip operation and an integer mapping: PORTRAIT is 1,
 * LANDSCAPE is 2, and INVALID maps to 0. fromInt turns any other number into INVALID.
 */
package fi.selbenix.common;

public enum Orientation {
    INVALID,
    PORTRAIT,
    LANDSCAPE;

    public boolean isValid() {
        return this == PORTRAIT || this == LANDSCAPE;
    }

    /**
     * This throws IllegalStateException for INVALID, so check isValid first when the value may be
     * unset.
     */
    public Orientation getOtherOrientation() {
        if (!isValid()) {
            throw new IllegalStateException("INVALID orientation doesn't have other orientation");
        }
        return (this == PORTRAIT) ? LANDSCAPE : PORTRAIT;
    }

    public int toInt() {
        if (this == PORTRAIT ) {
            return 1;
        }
        if (this == LANDSCAPE ) {
            return 2;
        }
        return 0;
    }

    public static Orientation fromInt(final int value) {
        if (value == 1) {
            return Orientation.PORTRAIT;
        }
        if (value == 2) {
            return Orientation.LANDSCAPE;
        }
        return INVALID;
    }
}
