/*
 * Record type with no processing; process always throws UnsupportedOperationException.
 */
package com.zendeno.core.analysis;

import java.io.IOException;

final class UnsupportedHeapRecord extends HeapRecord {

    @Override
    public void process(HeapAnalysis processor) throws IOException 
    {
		throw new UnsupportedOperationException();
	}

}
