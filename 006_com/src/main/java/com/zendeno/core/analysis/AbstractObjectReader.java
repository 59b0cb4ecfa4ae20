/*
 * Reads one heap item by its leading type byte and fills one of three reusable dump objects given
 * at construction: the class handler, the instance handler or the array handler. The header and
 * the handlers are shared across calls. Each returned dump is therefore overwritten by the next
 * read of the same kind, and calls must not overlap.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.analysis.io.HeapDataReader;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.ReferenceNode;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;

public abstract class AbstractObjectReader {
    private ClassDump concreteHandler;
    private ReferenceNode instanceHandler;
    private ArrayElement arrayHandler;
    private ObjectHeader header;

    protected AbstractObjectReader(ClassDump concreteHandler,
            ReferenceNode instanceHandler, ArrayElement arrayHandler) {
        header = new ObjectHeader();
        this.concreteHandler = concreteHandler;
        this.instanceHandler = instanceHandler;
        this.arrayHandler = arrayHandler;
    }

    /**
     * Returns null without reading further when the type byte maps to no kind. Otherwise the
     * consumer is passed on only if it accepts this kind, so loadValues gets null for a rejected
     * kind.
     */
    public HeapItemDump readObject(HeapAnalysis reader,
            ClassLookup cache, ObjectSink consumer, boolean scan)
        throws IOException {
        readHeader(reader.getObjectStore(), header);
        if (header.kind == null) {
            return null;
        }
        HeapItemDump data;
        switch (header.kind) {
            case CONCRETE_CLASS:
                data = concreteHandler;
                break;
            case INSTANCE_OF_CLASS:
                data = instanceHandler;
                break;
            default:
                // Every kind other than the two class kinds goes to the array handler, which is
                // then told the exact kind it is reading.
                data = arrayHandler;
                arrayHandler.setType(header.kind);
                break;
        }
        data.setClassNames(cache);
        data.setMarked(reader.isEager());
        if (consumer != null && !consumer.acceptsKind(header.kind)) {
            consumer = null;
        }
        data.loadValues(reader, consumer, scan, header);
        return data;
    }

    protected void readHeader(HeapDataReader in, ObjectHeader header)
            throws IOException {
        header.kindCode = readTypeByte(in);
        header.kind = HeapItemType.fromCode(header.kindCode);
    }

    /**
     * The byte is read unsigned, so kind codes range from 0 to 255.
     */
    protected short readTypeByte(HeapDataReader in) throws IOException {
        return (short)in.readUnsignedByte();
    }
}
