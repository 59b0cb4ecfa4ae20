package com.zendeno.core.engine;

import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.ClassObject;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.ReferenceValue;
import com.zendeno.core.snapshot.ClassDescLookup;

import java.io.IOException;

/**
 * A reader to turn the raw data in the heap into individual items.
 * <p/>
 * <p>The result is assigned to one of the recorder objects. This object needs to know about the type of item
 * in order to select the matching recorder.</p>
 */
public abstract class AbstractObjectReader {
    /**
     * Reusable scratch header. It is overwritten on every read, so it cannot be shared across
     * threads.
     */
    public static class Header {
        public HeapObjectType type;
        public int size;
    }

    private ClassObject classRecorder;
    private ReferenceValue instanceRecorder;
    private ArrayElement arrayRecorder;

    /**
     * A single instance, shared by all read calls.
     */
    private Header header = new Header();

    /**
     * @param classRecorder    Recorder that is used for class items
     * @param instanceRecorder Recorder that is used for instances
     * @param arrayRecorder    Recorder that is used for all other item types
     */
    protected AbstractObjectReader(ClassObject classRecorder, ReferenceValue instanceRecorder, ArrayElement arrayRecorder) {
        this.classRecorder = classRecorder;
        this.instanceRecorder = instanceRecorder;
        this.arrayRecorder = arrayRecorder;
    }

    /**
     * Reads a heap item from the input stream.
     * @param analysis Provides the heap reader and cache setting
     * @param lookup Class lookup set on the returned item
     * @param mode Scan mode passed on when reading the item's data
     * @param cacheEnabled Flag set on the returned item
     * @param listener Notified while reading, if it accepts the item's type
     * @param scanArrays Flag passed on when reading the item's data
     * @return The recorder holding the item, or null if the type code is unknown
     * @throws IOException when encountering I/O problems
     */
    public HeapItem read(
            HeapAnalysis analysis,
            ClassDescLookup lookup,
            HeapAnalysis.ScanMode mode,
            boolean cacheEnabled,
            FieldWriter listener,
            boolean scanArrays
    ) throws IOException {
        DumpReader in = analysis.getHeapReader();

        // The item's type code is read before its data and decides which recorder handles it.
        readHeader(in, header);

        // An unknown type code yields null. Only the type byte has been consumed at this point.
        if (header.type == null) {
            return null;
        }

        HeapItem root;
        switch (header.type) {
            case CLASS:
                root = classRecorder;
                break;
            case INSTANCE:
                root = instanceRecorder;
                break;
            // Every type other than class and instance goes to the array recorder, which is told
            // the element type.
            default:
                root = arrayRecorder;
                arrayRecorder.setElementType(header.type);
                break;
        }
        root.setClassLookup(lookup);
        root.setCacheEnabled(analysis.isCacheEnabled());
        // The cacheEnabled argument sets the flag, not the cache setting, which comes from the
        // analysis.
        root.setFlag(cacheEnabled);

        if (listener != null) {
            // A listener that does not accept this type is dropped for this item only.
            if (!listener.accepts(header.type)) {
                listener = null;
            }
        }

        root.readData(analysis, mode, listener, scanArrays, header);

        return root;
    }

    protected void readHeader(DumpReader in, Header header) throws IOException {
        // The size field here holds the raw type code.
        header.size = readType(in);
        header.type = HeapObjectType.fromCode(header.size);
    }

    protected short readType(DumpReader in) throws IOException {
        // The type is a single unsigned byte, so it ranges from 0 to 255.
        return (short) in.readUnsignedByte();
    }
}
