/*
 * Holds a list of thread traces, a grid row and an integer index, all given to the constructor and
 * read back through getters; no method here changes them after construction.
 */
package com.zendeno.frontend.calltracer;

import com.jidesoft.grid.Row;
import com.zendeno.frontend.calltracer.model.ThreadTrace;

import java.util.List;

public class HiddenElementState {
    private List<ThreadTrace> elements;
    private Row row;
    private int index;

    public HiddenElementState(List<ThreadTrace> elements, Row row, int index) {
        this.index = index;
        this.elements = elements;
        this.row = row;
    }

    public List<ThreadTrace> getElements() {
        return elements;
    }

    public Row getRow() {
        return row;
    }

    public int getIndex() {
        return index;
    }
}
