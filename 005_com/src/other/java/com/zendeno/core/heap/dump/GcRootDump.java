package com.zendeno.core.heap.dump;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.TelemetryRecord;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.model.ReferenceType;

import java.io.IOException;

/**
 * Represents a record found in a Java heap dump which represents a GC root object of the heap dump. This type of
 * information is used by the reference walker to figure out which reference chains keep an object reachable and which
 * represent a potential leak.
 *
 */
public class GcRootDump extends TelemetryRecord {

    /**
     * Creates an empty {@link GcRootDump} object.
     */
    public GcRootDump() {
    }

    /**
     * Creates a new {@link GcRootDump} instance representing the specified root object.
     * 
     * @param type
     *            the root type
     * @param rootId
     *            the root ID
     */
    public GcRootDump(ReferenceType type, int rootId) {
        this.type = type;
        start = rootId;
    }

    @Override
    public void apply(HeapAnalysis analysis) throws IOException {
        DumpReader reader = analysis.getHeapReader();

        // toRootType throws on any root type byte it does not know, so an unknown record stops
        // parsing.
        type = toRootType(reader.readUnsignedByte());
        start = reader.readPointer();

        switch (type) {
            // The field after the object ID is pointer-sized and ignored.
            case JNI_GLOBAL:
                reader.skipBytes(reader.getPointerSize());
                break;
            case JAVA_FRAME:
            case JNI_LOCAL:
                // The two ints are stored as end and offset.
                end = reader.readInt(); // integer
                offset = reader.readInt(); // integer

                break;
            case THREAD_OBJECT:
                // The first int is kept and the second is read only to advance the reader.
                end = reader.readInt(); // integer
                reader.readInt(); // integer
                break;
            case NATIVE_STACK:
            case THREAD_BLOCK:
                end = reader.readInt(); // integer
                break;
            case MONITOR_USED:
            case UNKNOWN:
            case STICKY_CLASS:
                break;
            default:
                // This is reached only if toRootType returns a type that has no case here.
                throw new RuntimeException("unknown root type" + type);
        }
    }

    private static ReferenceType toRootType(int rootType) {
        switch (rootType) {
            case 1:
                return ReferenceType.JNI_GLOBAL;
            case 255:
                return ReferenceType.UNKNOWN;
            case 5:
                return ReferenceType.STICKY_CLASS;
            case 6:
                return ReferenceType.THREAD_BLOCK;
            case 7:
                return ReferenceType.MONITOR_USED;
            case 3:
                return ReferenceType.JAVA_FRAME;
            case 2:
            // Tag 0x8e is handled the same way as tag 2.
            case 0x8e:
                return ReferenceType.JNI_LOCAL;
            case 4:
                return ReferenceType.NATIVE_STACK;
            case 0x8b:
            case 0x8c:
            case 0x8d:
            case 0x89:
            case 0x8a:
                // These extended tags carry no distinct type and are grouped with 255 as UNKNOWN.
                return ReferenceType.UNKNOWN;
            case 8:
                return ReferenceType.THREAD_OBJECT;
        }

        throw new RuntimeException("root type not found " + rootType);
    }

}
