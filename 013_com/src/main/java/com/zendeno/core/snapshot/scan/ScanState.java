package com.zendeno.core.snapshot.scan;

import java.io.IOException;

/**
 * The position of a scan through the records of a heap dump.
 */
public interface ScanState {

    void skip(long bytes) throws IOException;
}
