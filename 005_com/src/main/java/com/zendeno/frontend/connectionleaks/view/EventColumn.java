/*
 * Pairs a display label with a numeric rank as a row type; toString returns the label, so that is
 * the text shown wherever an entry is rendered as a string.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.zendeno.frontend.d.display.RowType;

public class EventColumn implements RowType {
    private String label;
    private int rank;

    EventColumn(String label, int rank) {
        this.label = label;
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }

    @Override
    public String toString() {
        return label;
    }
}
