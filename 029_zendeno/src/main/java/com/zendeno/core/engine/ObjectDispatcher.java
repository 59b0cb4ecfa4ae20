/*
 * Reads the type byte that starts one heap record, picks one of three reusable sink objects for
 * it, sets the sink's lookup and flags, and lets the sink read the rest of the record. The same
 * sinks and header are reused on every call, so each returned item is overwritten by the next
 * call. Subclasses can change how the header and type code are read by overriding readHeader and
 * readType.
 */
package com.zendeno.core.engine;

import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.heap2.ArrayElement;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.heap2.InstanceDump;
import com.zendeno.core.data.ClassLookup;

import java.io.IOException;

public abstract class ObjectDispatcher {

    /**
     * One instance of each sink is held for the life of the dispatcher and refilled for every
     * record.
     */
    private ClassDump classSink;
    private InstanceDump instanceSink;
    private ArrayElement otherSink;

    private TypeHeader header = new TypeHeader();

    protected ObjectDispatcher(ClassDump classSink, InstanceDump instanceSink, ArrayElement otherSink) {
        this.classSink = classSink;
        this.instanceSink = instanceSink;
        this.otherSink = otherSink;
    }

    public HeapItem writeObject(AbstractHeapAnalysis heapAnalysis,
                               ClassLookup classLookup,
                               AbstractHeapAnalysis.VisitMode scope,
                               boolean isMarked,
                               ObjectVisitor visitor,
                               boolean calcVisitSize) throws IOException {
        readHeader(heapAnalysis.getHeapReader(), header);
        // A type code with no matching type returns null, and nothing past the type byte is read.
        if (header.type == null) {
            return null;
        }

        HeapItem result;
        switch (header.type) {
            case INSTANCE:
                result = instanceSink;
                break;
            case CLASS:
                result = classSink;
                break;
            // Every type other than instance and class shares otherSink, which is first told its
            // type.
            default:
                otherSink.setType(header.type);
                result = otherSink;
                break;
        }

        result.setSnapshot(classLookup);
        // The marked flag follows whether the analysis has primitive data, and the weak flag takes
        // the caller's isMarked argument.
        result.setMarked(heapAnalysis.hasPrimitiveData());
        result.setWeak(isMarked);

        // A visitor that does not accept this type is replaced by null, so readRecord reads the
        // record without calling it.
        if (visitor != null && !visitor.accepts(header.type)) {
            visitor = null;
        }
        result.readRecord(heapAnalysis, scope, visitor, calcVisitSize, header);
        return result;
    }

    protected void readHeader(AbstractBuffer reader, TypeHeader header) throws IOException {
        header.typeCode = readType(reader);
        header.type = HeapItemType.fromCode(header.typeCode);
    }

    protected short readType(AbstractBuffer buffer) throws IOException {
        // The byte is read unsigned, giving a code from 0 to 255.
        return (short) buffer.readUnsignedByte();
    }

    /**
     * Mutable holder reused for each record so that reading a header creates no new objects.
     */
    public static class TypeHeader {
        public HeapItemType type;
        public int typeCode;
    }

}
