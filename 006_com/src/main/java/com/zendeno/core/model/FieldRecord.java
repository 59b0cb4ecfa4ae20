package com.zendeno.core.model;

import com.zendeno.core.snapshot.scan.ScanState;

import java.io.IOException;

/**
 * A field of a heap dump class; reference fields hold object ids.
 */
public interface FieldRecord {

    String getName();

    boolean isReference();

    /**
     * Moves the scan past this field's value.
     */
    void skip(ScanState scanState) throws IOException;
}
