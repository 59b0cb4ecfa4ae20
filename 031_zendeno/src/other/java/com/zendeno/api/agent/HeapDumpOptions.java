/*
 * Holds four heap dump flags, which Controller.triggerHeapDump passes on when a heap dump is
 * triggered. Each setter returns the same instance so calls can be chained. After freeze(), any
 * setter throws UnsupportedOperationException, while the getters keep working.
 */
package com.zendeno.api.agent;

public class HeapDumpOptions {

    /**
     * Each shared constant is frozen when it is built, so no caller can change it for the others;
     * to change a flag, build a new instance.
     */
    public final static HeapDumpOptions DEFAULT = new HeapDumpOptions().freeze();
    public final static HeapDumpOptions SELECT_RECORDED = new HeapDumpOptions().selectRecorded(true).freeze();
    public final static HeapDumpOptions NO_FULL_GC = new HeapDumpOptions().fullGc(false).freeze();

    private boolean fullGc = true;
    private boolean primitiveData = true;
    private boolean calculateRetainedSizes = true;
    private boolean selectRecorded = false;
    /**
     * Nothing resets this to false, so freezing cannot be undone.
     */
    private boolean frozen = false;

    public HeapDumpOptions() {
    }

    public HeapDumpOptions fullGc(boolean fullGc) {
        checkFrozen();
        this.fullGc = fullGc;
        return this;
    }

    public HeapDumpOptions primitiveData(boolean primitiveData) {
        checkFrozen();
        this.primitiveData = primitiveData;
        return this;
    }

    public HeapDumpOptions calculateRetainedSizes(boolean calculateRetainedSizes) {
        checkFrozen();
        this.calculateRetainedSizes = calculateRetainedSizes;
        return this;
    }

    public HeapDumpOptions selectRecorded(boolean selectRecorded) {
        checkFrozen();
        this.selectRecorded = selectRecorded;
        return this;
    }

    public boolean isFullGc() {
        return fullGc;
    }

    public boolean isPrimitiveData() {
        return primitiveData;
    }

    public boolean isCalculateRetainedSizes() {
        return calculateRetainedSizes;
    }

    public boolean isSelectRecorded() {
        return selectRecorded;
    }

    /**
     * Returns this so it can end a setter chain, as the constants do; calling it twice has no
     * further effect.
     */
    public HeapDumpOptions freeze() {
        this.frozen = true;
        return this;
    }

    /**
     * Every setter calls this before assigning, so a frozen instance keeps its values when the
     * exception is thrown.
     */
    private void checkFrozen() {
        if (frozen)
            throw new UnsupportedOperationException("parameters are frozen");
    }
}
