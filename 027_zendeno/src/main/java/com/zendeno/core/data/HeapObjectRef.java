/*
 * Identifies a heap object by a TypeTag kind and a numeric id, reads and writes that pair on the
 * wire, and derives a display name from the kind. Names are computed lazily. getName recomputes
 * through resolveName while the cached name is null or starts with "<unknown". Object arrays and
 * class instances look their class up in a HeapIndex. Equality compares kind, and also id unless
 * the kind is primitive.
 */
package com.zendeno.core.data;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.core.util.collections.index.HeapIndex;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.connection.ServerConnection;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class HeapObjectRef implements Streamable {
    protected TypeTag kind;
    protected long id;
    private String name;

    public HeapObjectRef() {
    }


    /**
     * The Long id is unboxed into the primitive field, so a null id throws NullPointerException.
     */
    public HeapObjectRef(TypeTag kind, Long id) {
        this.kind = kind;
        this.id = id;
    }


    /**
     * A null source leaves kind null and id zero.
     */
    public HeapObjectRef(HeapObjectRef src) {
        if (src != null) {
            kind = src.getKind();
            id = src.getId();
        }
    }


    public long getId() {
        return id;
    }


    public TypeTag getKind() {
        return kind;
    }

    public void setKind(TypeTag kind) {
        this.kind = kind;
    }

    public void setId(Long id) {
        this.id = id;
    }


    /**
     * Casts the connection to ServerConnection, so any other Connection implementation throws
     * ClassCastException.
     */
    public Descriptor getDescriptor(Connection connection) {
        return ((ServerConnection) connection).describe(kind, _Long.valueOf(id));
    }

    /**
     * Retries resolution while the name is missing or still an unknown placeholder, so a later
     * call with a fuller index can replace it. For INSTANCE_OF_CLASS a null index skips resolution
     * and returns whatever is cached, possibly null.
     */
    public String getName(HeapIndex<ClassData> classIndex) {
        if ((name == null || name.startsWith("<unknown")) &&
                (kind != TypeTag.INSTANCE_OF_CLASS || classIndex != null)) {
            resolveName(classIndex);
        }
        return name;
    }


    public void resolveName(HeapIndex<ClassData> classIndex) {
        name = computeName(classIndex);
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean equals(Object o) {
        if (o instanceof HeapObjectRef) {
            // For primitive kinds the id is ignored, so any two references with the same primitive
            // kind are equal.
            return ((HeapObjectRef) o).kind == this.kind && (this.kind.isPrimitive() || ((HeapObjectRef) o).id == this.id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, the same mix
        // Long.hashCode uses.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Wire layout is a short kind code followed by a pointer-sized id; readFrom reads the same
     * pair back in that order.
     */
    public void writeTo(DataWriter dos) throws IOException {
        dos.writeShort(kind.getCode());
        dos.writePointer(id);
    }

    public void readFrom(DataReader dis) throws IOException {
        kind = TypeTag.fromCode(dis.readShort());
        id = dis.readId();
    }


    /**
     * Writes kind code 0 and id 0 in the same layout as writeTo, standing for an absent reference.
     */
    public static void writeNullRef(DataWriter dos) throws IOException {
        dos.writeShort(0);
        dos.writePointer(0L);
    }


    private String computeName(HeapIndex<ClassData> classIndex) {
        switch (getKind()) {
            case BOOLEAN_ARRAY:
                return "boolean[ ]";
            case BYTE_ARRAY:
                return "byte[ ]";
            case SHORT_ARRAY:
                return "short[ ]";
            case CHAR_ARRAY:
                return "char[ ]";
            case INT_ARRAY:
                return "int[ ]";
            case LONG_ARRAY:
                return "long[ ]";
            case FLOAT_ARRAY:
                return "float[ ]";
            case DOUBLE_ARRAY:
                return "double[ ]";
            case OBJECT_ARRAY:
                // An object array with id zero has no class to look up and gets the placeholder
                // name without touching the index.
                if (id == 0) {
                    return "<class>[ ]";
                }
                ClassData classData = classIndex.findClass(getId());
                if (classData == null) {
                    return "<unknown class>[ ]";
                } else {
                    return classData.getArrayDisplayName();
                }
            case CONCRETE_CLASS:
                return "java.lang.Class";
            case INSTANCE_OF_CLASS:
                // Reuses the classData variable declared in the OBJECT_ARRAY case, which compiles
                // because all cases of a switch share one scope.
                classData = classIndex.findClass(getId());
                if (classData == null) {
                    return "<unknown class>";
                } else {
                    return classData.getFullName();
                }
            // Any kind not listed above gets "<unknown type>", which getName treats as unresolved
            // and retries on each call.
            default:
                return "<unknown type>";
        }
    }
}
