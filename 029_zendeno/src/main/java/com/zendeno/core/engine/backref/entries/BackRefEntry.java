package com.zendeno.core.engine.backref.entries;

/**
 * The first three referrers of one object, in the order they were added; an empty slot is -1 and
 * the filled slots come first.
 */
public class BackRefEntry {
    private int first = -1;
    private int second = -1;
    private int third = -1;

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    public int getThird() {
        return third;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public void setThird(int third) {
        this.third = third;
    }

    /**
     * A detached copy of the current slots; later changes to this entry do not show in it.
     */
    public BackRefEntry copy() {
        BackRefEntry copy = new BackRefEntry();
        copy.first = getFirst();
        copy.second = getSecond();
        copy.third = getThird();
        return copy;
    }
}
