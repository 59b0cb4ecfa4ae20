package com.zendeno.core.heap;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.core.heap.io.HprofReader;
import com.zendeno.core.model.ArrayDump;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.InstanceDump;
import com.zendeno.core.data.TypeTag;

import java.io.IOException;

/**
 * Common logic for node I/O.
 */
public abstract class AbstractNodeReader {

    /**
     * These three instances are reused for every read. A node returned by readNode is overwritten
     * by the next read of the same kind.
     */
    private ClassInfo concreteClassNodes;
    private InstanceDump instanceNodes;
    private ArrayDump arrayNodes;

    /**
     * @param concreteClassNodes node to use for class records
     * @param instanceNodes node to use for instances of classes
     * @param arrayNodes node to use for primitive and Object arrays
     */
    protected AbstractNodeReader(ClassInfo concreteClassNodes, InstanceDump instanceNodes, ArrayDump arrayNodes) {
        this.concreteClassNodes = concreteClassNodes;
        this.instanceNodes = instanceNodes;
        this.arrayNodes = arrayNodes;
    }

    /**
     * Read and return an object entry.
     * A heap visitor might be passed which allows selective processing of the returned node.
     */
    public HeapItemDump readNode(HeapAccess context, LongKeyedMap<CallNodeData> nodes, HeapVisitor visitor, boolean calculateIncomingReferences) throws IOException {
        TypeTag kind = readKind(context.getReader());
        HeapItemDump result;
        switch (kind) {
            case CONCRETE_CLASS:
                result = concreteClassNodes;
                break;
            case INSTANCE_OF_CLASS:
                result = instanceNodes;
                break;
            default:
                result = arrayNodes;
                // All non-class kinds share one array node, so its kind is set on each read.
                arrayNodes.setKind(kind);
        }
        result.setIndex(nodes);
        result.setMarked(context.isMarked());
        // A visitor that does not accept this kind is replaced by null, and dumpTo then runs
        // without one.
        if (visitor != null && !visitor.accepts(kind)) {
            visitor = null;
        }
        result.dumpTo(context, visitor, calculateIncomingReferences);
        return result;
    }

    protected TypeTag readKind(HprofReader reader) throws IOException {
        return TypeTag.fromCode(readKindCode(reader));
    }

    protected short readKindCode(HprofReader reader) throws IOException {
        return (short) reader.readUnsignedByte();
    }
}
