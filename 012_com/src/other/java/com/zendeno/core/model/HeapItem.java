/*
 * Identifies a heap entry by a kind and a class id, and computes its display label lazily. getName
 * resolves the label on first use and again while it still starts with "<unknown". computeName
 * maps array kinds to fixed names and class instances to their ClassInfo display name. Equality
 * uses kind and class id, while the hash uses class id alone, so equal items always hash alike.
 * write and read encode the kind as a short and the class id as an id.
 */
package com.zendeno.core.model;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.comm.platform.BaseConnection;

import java.io.IOException;
import java.util.Map;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class HeapItem implements Streamable {
    private HeapItemType kind;
    private Long classId;
    private String label;

    public HeapItem() {
    }

    public HeapItem(HeapItemType kind, Long classId) {
        this.kind = kind;
        this.classId = classId;
    }

    /**
     * Copies kind and class id but not the label, so the copy computes its own name on first
     * getName.
     */
    public HeapItem(HeapItem heapItem) {
        this.kind = heapItem.kind;
        this.classId = heapItem.classId;
    }

    public Long getClassId() {
        return classId;
    }

    public HeapItemType getKind() {
        return kind;
    }

    /**
     * The connection must be a BaseConnection; any other type makes the cast throw
     * ClassCastException.
     */
    public Descriptor getDescriptor(Connection connection) {
        return ((BaseConnection) connection).resolveDescriptor(kind, classId);
    }

    public String getName(Map<Long, ClassInfo> heapclassinfos) {
        // For class instances, a null map skips resolving, because computeName needs the map to
        // look up the class; other kinds resolve without it. A label still reading "<unknown
        // class>" is retried on every call.
        if ((label == null || label.startsWith("<unknown")) &&
                (kind != HeapItemType.INSTANCE_OF_CLASS || heapclassinfos != null)) {
            resolveName(heapclassinfos);
        }
        return label;
    }

    public void resolveName(Map<Long, ClassInfo> heapclassinfos) {
        label = computeName(heapclassinfos);
    }

    public void setName(String label) {
        this.label = label;
    }

    public boolean equals(Object other) {
        if (other instanceof HeapItem) {
            return ((HeapItem) other).kind == kind && ((HeapItem) other).classId.equals(classId);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return classId.hashCode();
    }

    public void write(DataWriter dataWriter) throws IOException {
        dataWriter.writeShort(kind.getTypeId());
        dataWriter.writeId(classId);
    }

    public void read(DataReader r) throws IOException {
        kind = HeapItemType.fromId(r.readShort());
        classId = _Long.valueOf(r.readId());
    }

    /**
     * Writes the same shape as write, a short then an id, with both set to 0, so a reader
     * consuming that shape stays aligned.
     */
    public static void writeEmpty(DataWriter dataWriter) throws IOException {
        dataWriter.writeShort(0);
        dataWriter.writeId(0L);
    }

    private String computeName(Map<Long, ClassInfo> heapclassinfos) {
        String result;
        switch (getKind()) {
            case OBJECT_ARRAY:
                result = "<class>[ ]";
                break;

            case INSTANCE_OF_CLASS:
                final ClassInfo classInfo = heapclassinfos.get(getClassId());
                if (classInfo == null) {
                    result = "<unknown class>";
                } else {
                    // Returns the display name directly; when the class id has no ClassInfo, the
                    // result is "<unknown class>" instead.
                    return classInfo.getDisplayName();
                }
                break;
            case BOOLEAN_ARRAY:
                result = "boolean[ ]";
                break;
            case BYTE_ARRAY:
                result = "byte[ ]";
                break;
            case CHAR_ARRAY:
                result = "char[ ]";
                break;
            case DOUBLE_ARRAY:
                result = "double[ ]";
                break;
            case FLOAT_ARRAY:
                result = "float[ ]";
                break;
            case INT_ARRAY:
                result = "int[ ]";
                break;
            case LONG_ARRAY:
                result = "long[ ]";
                break;
            case SHORT_ARRAY:
                result = "short[ ]";
                break;
            case CONCRETE_CLASS:
                result = "java.lang.Class";
                break;
            // Any kind not listed yields "<unknown type>"; because it starts with "<unknown",
            // getName recomputes it on every call.
            default:
                result = "<unknown type>";
                break;
        }
        return result;
    }
}
