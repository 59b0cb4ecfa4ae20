/*
 * Reads one heap record. The next unsigned byte from the analysis object store is mapped to a
 * FieldType, which picks one of the three dump objects given at construction. CLASS and INSTANCE
 * have their own dumps, and every other kind uses the array dump with the kind set on it. The
 * chosen item gets the class lookup and the eager flag and then traverses its own data. The
 * returned item is reused and is overwritten by the next call.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.analysis.io.HeapDataReader;
import com.zendeno.core.heap.ArrayDump;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldType;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.InstanceDump;

import java.io.IOException;

public abstract class MessageReader {

    private ClassDump classDump;
    private InstanceDump instanceDump;
    private ArrayDump arrayDump;

    protected MessageReader(ClassDump classDump, InstanceDump instanceDump, ArrayDump arrayDump) {
        this.classDump = classDump;
        this.instanceDump = instanceDump;
        this.arrayDump = arrayDump;
    }


    public HeapItem readRecord
        (HeapAnalysis analysis, ClassLookup<ClassInfo> classLookup, ReferenceVisitor visitor, boolean cacheOutput) throws IOException {

        FieldType kind = readKind(analysis.getObjectStore());
        HeapItem item;
        switch(kind) {
            case CLASS:
                item = classDump;
                break;
            case INSTANCE:
                item = instanceDump;
                break;
            default:
                item = arrayDump;
                arrayDump.setKind(kind);
                break;
        }

        item.setClassDescs(classLookup);
        item.setMarked(analysis.isEager());

        // A visitor that does not accept this kind is dropped, so traverse is passed null.
        if(visitor != null && !visitor.accepts(kind)) visitor = null;
        item.traverse(analysis, visitor, cacheOutput);

        return item;
    }

    protected FieldType readKind(HeapDataReader reader) throws IOException {
        return FieldType.forUnicode(readKindByte(reader));
    }

    protected short readKindByte(HeapDataReader reader) throws IOException {
        return (short)reader.readUnsignedByte();
    }
}
