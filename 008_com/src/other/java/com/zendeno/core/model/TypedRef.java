/*
 * Identifies a heap object by a type tag and a long id, read and written as a short type code
 * followed by a packed id. It computes a readable type name lazily. getName resolves and caches
 * the name from a class lookup map, and tries again while the stored name is missing or an unknown
 * placeholder. getDescriptor asks the connection, which it casts to HeapConnection, for a full
 * description.
 */
package com.zendeno.core.model;

import com.zendeno.core.data.TypeTag;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.ResponseVisitor;
import com.zendeno.core.comm.connection.HeapConnection;

import java.io.IOException;

public class TypedRef implements ResponseVisitor {
    protected TypeTag type;
    protected long id;

    private String name;

    public TypedRef() {
    }

    public TypedRef(TypeTag type, Long id) {
        this.type = type;
        this.id = id;
    }

    /**
     * Copies type and id from another reference; a null source leaves type null and id 0.
     */
    public TypedRef(TypedRef ref) {
        if (ref != null) {
            this.type = ref.getType();
            this.id = ref.getId();
        }
    }

    public long getId() {
        return id;
    }

    public TypeTag getType() {
        return type;
    }

    public void setType(TypeTag type) {
        this.type = type;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Descriptor getDescriptor(Connection connection) {
        return ((HeapConnection) connection).describeObject(type, id);
    }

    public String getName(LongKeyedMap<CallNodeData> names) {
        // throw out bad names
        if ((name == null || name.startsWith("<unknown")) && (type != TypeTag.INSTANCE_OF_CLASS || names != null)) {
            resolveName(names);
        }
        return name;
    }

    public void resolveName(LongKeyedMap<CallNodeData> names) {
        name = computeName(names);
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TypedRef) {
            // For idless type tags, any two references of the same type are equal whatever their
            // ids.
            return ((TypedRef) obj).type == type
                && (type.isIdless() || ((TypedRef) obj).id == id);
        }
        
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by xoring its high and low halves.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public void write(CommMessage out) throws IOException {
        out.writeShort(type.getCode());
        out.writePacked(id);
    }

    @Override
    public void read(ProfilerDataInput in) throws IOException {
        type = TypeTag.fromCode(in.readShort());
        id = in.readPackedLong();
    }

    /**
     * Writes the same layout as write with a zero type code and a zero id.
     */
    public static void writeEmpty(CommMessage out) throws IOException {
        out.writeShort(0);
        out.writePacked(0L);
    }

    private String computeName(LongKeyedMap<CallNodeData> names) {
        switch (getType()) {
            case INSTANCE_OF_CLASS:
                CallNodeData cls = names.get(getId());
                String s;

                if (cls == null) {
                    s = "<unknown class>";
                } else {
                    s = cls.getClassName();
                }

                return s;

            case OBJECT_ARRAY:
                // An object array with id 0 gets a generic element name without a lookup.
                if (id == 0) {
                    return "<class>[ ]";
                } else {
                    cls = names.get(getId());

                    if (cls == null) {
                        return "<unknown class>[ ]";
                    } else {
                        return cls.getArrayName();
                    }
                }

            case BOOLEAN_ARRAY:
                return "boolean[ ]";

            case BYTE_ARRAY:
                return "byte[ ]";

            case CHAR_ARRAY:
                return "char[ ]";

            case INT_ARRAY:
                return "int[ ]";

            case DOUBLE_ARRAY:
                return "double[ ]";

            case FLOAT_ARRAY:
                return "float[ ]";

            case LONG_ARRAY:
                return "long[ ]";

            case SHORT_ARRAY:
                return "short[ ]";

            case CONCRETE_CLASS:
                return "java.lang.Class";

            default:
                return "<unknown type>";
        }
    }

    public boolean isClassType(LongKeyedMap<CallNodeData> names) {
        // True for class instances whose resolved name is anything but java.lang.Class; a failed
        // lookup gives <unknown class>, which also counts as true.
        return getType() == TypeTag.INSTANCE_OF_CLASS && !getName(names).equals("java.lang.Class");
    }
}
