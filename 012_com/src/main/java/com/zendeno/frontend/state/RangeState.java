/*
 * Extends the index state with a start index and an end index, both 0 until set. The setters do
 * not check that the start lies at or before the end.
 */
package com.zendeno.frontend.state;

public class RangeState extends IndexState {

    private int startIndex;
    private int endIndex;

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }
}
