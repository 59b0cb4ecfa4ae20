/*
 * Mutable set of heap dump flags, configured through chained setters and able to be frozen so that
 * later changes throw. The shared presets are frozen, so code that wants different settings starts
 * from a new instance. Primitive-data capture defaults to on unless JavaVersion reports it
 * unsupported.
 */
package com.zendeno.api.agent;

import com.zendeno.agent.util.JavaVersion;

public class HeapDumpOptions {

    /**
     * Must stay above the presets. Static fields initialize in textual order, and each preset's
     * primitiveData initializer reads this value, which would still be false if it were declared
     * later.
     */
    private static final boolean DEFAULT_PRIMITIVE_DATA = !JavaVersion.isPrimitiveDataUnsupported();
    /**
     * Frozen presets shared by all callers; calling a setter on any of them throws
     * UnsupportedOperationException.
     */
    public static final HeapDumpOptions DEFAULT = new HeapDumpOptions().freeze();
    public static final HeapDumpOptions SELECT_RECORDED = new HeapDumpOptions().selectRecorded(true).freeze();
    public static final HeapDumpOptions NO_FULL_GC = new HeapDumpOptions().fullGc(false).freeze();

    private boolean fullGc = true;
    private boolean primitiveData = DEFAULT_PRIMITIVE_DATA;
    private boolean calculateRetainedSizes = true;
    private boolean selectRecorded = false;
    private boolean retainSoftReferences = true;
    private boolean retainWeakReferences = false;
    private boolean retainPhantomReferences = false;
    private boolean retainFinalizerReferences = false;

    /**
     * One-way flag: freeze sets it, and nothing clears it.
     */
    private boolean frozen = false;

    public HeapDumpOptions fullGc(boolean fullGc) {
        // Checked before the assignment, so a frozen instance is never changed. Example: new
        // HeapDumpOptions().fullGc(false).freeze() builds the same settings as NO_FULL_GC.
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

    public HeapDumpOptions retainSoftReferences(boolean retainSoftReferences) {
        checkFrozen();
        this.retainSoftReferences = retainSoftReferences;
        return this;
    }

    public HeapDumpOptions retainWeakReferences(boolean retainWeakReferences) {
        checkFrozen();
        this.retainWeakReferences = retainWeakReferences;
        return this;
    }

    public HeapDumpOptions retainPhantomReferences(boolean retainPhantomReferences) {
        checkFrozen();
        this.retainPhantomReferences = retainPhantomReferences;
        return this;
    }

    public HeapDumpOptions retainFinalizerReferences(boolean retainFinalizerReferences) {
        checkFrozen();
        this.retainFinalizerReferences = retainFinalizerReferences;
        return this;
    }

    public boolean isRetainSoftReferences() {
        return retainSoftReferences;
    }

    public boolean isRetainWeakReferences() {
        return retainWeakReferences;
    }

    public boolean isRetainPhantomReferences() {
        return retainPhantomReferences;
    }

    public boolean isRetainFinalizerReferences() {
        return retainFinalizerReferences;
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
     * Returns this so a chain can end with it; calling it again has no further effect.
     */
    public HeapDumpOptions freeze() {
        frozen = true;
        return this;
    }

    private void checkFrozen() {
        if (frozen) throw new UnsupportedOperationException("parameters are frozen");
    }
}
