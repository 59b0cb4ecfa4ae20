package com.zendeno.core.model;

import com.zendeno.core.snapshot.scan.ScanState;

import java.io.IOException;

/**
 * A run of references in a scanned record whose length is stored in the record itself.
 */
public interface Referent {

    /**
     * Reads the number of references in the run at the scan position.
     */
    int readCount(ScanState scanState) throws IOException;
}
