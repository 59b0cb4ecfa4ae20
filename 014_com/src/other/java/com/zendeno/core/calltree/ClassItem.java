/*
 * Identifies a heap class by a HeapObjectType plus a numeric class id, serialises that pair for
 * the agent, and lazily resolves a display name through a ClassLookup of ClassData. getName caches
 * the result of computeName and retries while the cached name is still an "<unknown" placeholder,
 * so a lookup that fills in later replaces it. Primitive arrays get fixed names and compare equal
 * regardless of id, while instances and object arrays resolve their names through the lookup.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.model.HeapObjectType;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.core.connection.AgentConnection;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;

public class ClassItem implements AgentSerializable {
    protected HeapObjectType type;
    /**
     * Class id used for lookups and serialisation; for OBJECT_ARRAY it is looked up for the array
     * type name, and 0 yields the generic "<class>[ ]".
     */
    protected long id;

    /**
     * Null until first resolved; values starting with "<unknown" are treated as not yet resolved
     * by getName.
     */
    private String cachedName;

    public ClassItem() {
    }

    public ClassItem(HeapObjectType type, long id) {
        this.type = type;
        this.id = id;
    }

    /**
     * A null source leaves type null and id 0.
     */
    public ClassItem(ClassItem other) {
        if (other != null) {
            type = other.getType();
            id = other.getId();
        }
    }

    public long getId() {
        return id;
    }

    public HeapObjectType getType() {
        return type;
    }

    public void setType(HeapObjectType type) {
        this.type = type;
    }

    public Descriptor getDescriptor(Connection connection) {
        return ((AgentConnection)connection).getDescriptor(type, id);
    }

    public String getName(ClassLookup<ClassData> classLookup) {
        // A null lookup skips the refresh for INSTANCE items because computeName's INSTANCE branch
        // calls classLookup.lookup; the cached value, possibly null, is returned unchanged.
        if ((cachedName == null || cachedName.startsWith("<unknown")) &&
                (type != HeapObjectType.INSTANCE || classLookup != null)) {
            refreshName(classLookup);
        }
        return cachedName;
    }

    public void refreshName(ClassLookup<ClassData> classLookup) {
        cachedName = computeName(classLookup);
    }

    public void setCachedName(String name) {
        this.cachedName = name;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof ClassItem) {
            // For primitive array types the id is ignored, so any two CHAR_ARRAY items are equal.
            return ((ClassItem)object).type == type && (type.isPrimitiveArray() || ((ClassItem)object).id == id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits; for id 0x100000002 the high half 1 is XORed in, giving
        // 3.
        return (int)(id ^ (id >>> 32));
    }

    @Override
    public void write(AgentDataOutput dataOutput, int agentVersion) throws IOException {
        dataOutput.writeShort(type.getCode());
        dataOutput.writeId(id);
    }

    @Override
    public void read(AgentDataInput dataInput, int agentVersion) throws IOException {
        // Must read in the same order write emits: the short type code first, then the id.
        type = HeapObjectType.fromCode(dataInput.readShort());
        id = dataInput.readId();
    }

    /**
     * Writes the same layout as write, with short type id 0 and id 0.
     */
    public static void writeNull(AgentDataOutput dataOutput) throws IOException {
        dataOutput.writeShort(0);
        dataOutput.writeId(0L);
    }

    private String computeName(ClassLookup<ClassData> classLookup) {
        switch (getType()) {
            case CHAR_ARRAY: return "char[ ]";
            case BYTE_ARRAY: return "byte[ ]";
            case INT_ARRAY: return "int[ ]";
            case SHORT_ARRAY: return "short[ ]";
            case LONG_ARRAY: return "long[ ]";
            case FLOAT_ARRAY: return "float[ ]";
            case DOUBLE_ARRAY: return "double[ ]";
            case BOOLEAN_ARRAY: return "boolean[ ]";

            case OBJECT_ARRAY: {
                if (id == 0) {
                    return "<class>[ ]";
                }
                ClassData metaClass = classLookup.lookup(getId());
                if (metaClass == null) {
                    return "<unknown class>[ ]";
                } else {
                    return metaClass.getArrayTypeName();
                }
            }

            case INSTANCE:  {
                ClassData metaClass = classLookup.lookup(getId());
                // An unresolved class yields "<unknown class>", which getName will retry on its
                // next call.
                String className = metaClass == null ? "<unknown class>" : metaClass.getDisplayName();
                return className;
            }

            case CLASS:
                return "java.lang.Class";
        }
        return "<unknown type>";
    }

    public boolean isTrackable(ClassLookup<ClassData> classLookup) {
        // An item is trackable when it is a non-Class instance, or an object array whose id the
        // lookup resolves.
        return (getType() == HeapObjectType.INSTANCE && !getName(classLookup).equals("java.lang.Class")) ||
                (getType() == HeapObjectType.OBJECT_ARRAY && classLookup.lookup(getId()) != null);
    }

    @Override
    public String toString() {
        return "HeapItemClass{" +
                "type=" + type +
                ", classId=" + id +
                ", cachedName='" + cachedName + '\'' +
                '}';
    }
}
