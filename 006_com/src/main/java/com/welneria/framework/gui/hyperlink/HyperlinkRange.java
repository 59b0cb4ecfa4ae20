/*
 * Describes a horizontal pixel span covered by one occurrence of link text. Both ends are
 * inclusive: for startX 10 and endX 40, contains returns true for 10 and 40 but false for 41.
 */
package com.welneria.framework.gui.hyperlink;

class HyperlinkRange {

    private int startX;
    private int endX;

    HyperlinkRange ( final int startX, final int endX ) {
        this.startX = startX;
        this.endX = endX;
    }

    public boolean contains ( final int x ) {
        return startX <= x && endX >= x;
    }

    /**
     * Two ranges are equal when both ends match; hashCode combines the same two fields.
     */
    @Override public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final HyperlinkRange that = (HyperlinkRange)o;

        if (endX != that.endX) return false;
        if (startX != that.startX) return false;

        return true;
    }

    @Override public int hashCode () {
        int result = startX;
        result = 31 * result + endX;
        return result;
    }

    @Override public String toString () {
        return "Range{" +
               "startX=" + startX +
               ", endX=" + endX +
               '}';
    }
}
