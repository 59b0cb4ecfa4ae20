/*
 * Heap-dump analysis wired to ObjectArrayDumpSet for items and HeaderReader for records. After the
 * superclass loads its indexes, loadIndexes registers OBJECT_ARRAY as an array type in idIndex,
 * and readMainDat leaves no current selection once the main data is read.
 */
package com.zendeno.core.objectarray;

import com.zendeno.core.analysis.AddressIndexMapper;
import com.zendeno.core.analysis.HeapRecord;
import com.zendeno.core.analysis.common.HeapDumpAnalysis;
import com.zendeno.core.snapshot.HeaderReader;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemType;

import java.io.File;
import java.io.IOException;

public class ObjectArrayDump extends HeapDumpAnalysis
{
    public ObjectArrayDump(File sessDir, AbstractConnection connection, AddressIndexMapper addressMapping, int version2, CommConfig commConfig, int bufferSize,
                           File previousSessionDir) throws IOException {

        super(sessDir, connection, addressMapping, version2, new ObjectArrayDumpSet(), commConfig, bufferSize, previousSessionDir);
    }

    @Override
    protected void loadIndexes() {
        super.loadIndexes();

        // Fetches the class data held for OBJECT_ARRAY to test whether it is a plain class.
        HeapClassData objectArrayClass = (HeapClassData) classByIndex.get(HeapItemType.OBJECT_ARRAY);

        if (objectArrayClass != null && !objectArrayClass.isPlainClass()) {
            idIndex.putArrayType(classByIndex, HeapItemType.OBJECT_ARRAY);
        }

        idIndex.putArrayType(classByIndex, HeapItemType.OBJECT_ARRAY);
    }

    @Override
    protected HeapRecord createItemReader() {

        // Each record is decoded by a new HeaderReader.
        return new HeaderReader();
    }

    @Override
    protected void readMainDat() throws IOException {
        super.readMainDat();

        // Resets currentSelection to -1 after the main data is read.
        currentSelection = -1;
    }
}
