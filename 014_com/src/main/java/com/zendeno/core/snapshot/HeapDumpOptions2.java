/*
 * Holds seven boolean include options on top of the heap dump set data. The setters return this,
 * so calls can be chained, for example new
 * HeapDumpOptions2().setIncludeC(true).setIncludeA(false). A, B and F start as true, and C, D, E
 * and J start as false. Each constructor hands its arguments unchanged to the matching
 * HeapDumpSetData constructor.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.comm.CacheStatus;

import java.io.File;

public class HeapDumpOptions2 extends HeapDumpSetData {
    private boolean includeA = true;
    private boolean includeB = true;
    private boolean includeC = false;
    private boolean includeD = false;
    private boolean includeE = false;
    private boolean includeF = true;
    private boolean includeJ = false;

    public HeapDumpOptions2() {
        super();
    }

    public HeapDumpOptions2(boolean flag) {
        super(flag);
    }

    public HeapDumpOptions2(Throwable th) {
        super(th);
    }

    /**
     * Copies the set's figures through HeapDumpSetData, unless the set is null, and keeps the
     * given cache status and backup file for later reading.
     */
    public HeapDumpOptions2(HeapObjectSet o, CacheStatus existingAnalysisError, File analysisBackupFile) {
        super(o, existingAnalysisError, analysisBackupFile);
    }

    public boolean isIncludeA() {
        return includeA;
    }

    public HeapDumpOptions2 setIncludeA(boolean includeA) {
        this.includeA = includeA;
        return this;
    }

    public boolean isIncludeB() {
        return includeB;
    }

    public HeapDumpOptions2 setIncludeB(boolean includeB) {
        this.includeB = includeB;
        return this;
    }

    public boolean isIncludeC() {
        return includeC;
    }

    public HeapDumpOptions2 setIncludeC(boolean includeC) {
        this.includeC = includeC;
        return this;
    }

    public boolean isIncludeD() {
        return includeD;
    }

    public HeapDumpOptions2 setIncludeD(boolean includeD) {
        this.includeD = includeD;
        return this;
    }

    public boolean isIncludeE() {
        return includeE;
    }

    public HeapDumpOptions2 setIncludeE(boolean includeE) {
        this.includeE = includeE;
        return this;
    }

    public boolean isIncludeF() {
        return includeF;
    }

    public HeapDumpOptions2 setIncludeF(boolean includeF) {
        this.includeF = includeF;
        return this;
    }

    public boolean isIncludeJ() {
        return includeJ;
    }

    public HeapDumpOptions2 setIncludeJ(boolean includeJ) {
        this.includeJ = includeJ;
        return this;
    }
}
