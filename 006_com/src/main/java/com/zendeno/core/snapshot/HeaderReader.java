/*
 * Fills one record from the object store: a kind from one unsigned byte, then a raw id kept as
 * offset, then an id translated through mapAddress into start.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapRecord;
import com.zendeno.core.analysis.io.HeapDataReader;
import com.zendeno.core.model.ReferenceKind;

import java.io.IOException;

public class HeaderReader extends HeapRecord {

    @Override
    public void process(HeapAnalysis analysis) throws IOException {
        HeapDataReader o = analysis.getObjectStore();        
        type = ReferenceKind.fromId(o.readUnsignedByte()); 
        offset = o.readId();
        start = analysis.mapAddress(o.readId()); 
    }

}
