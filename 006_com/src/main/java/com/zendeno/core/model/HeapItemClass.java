package com.zendeno.core.model;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import com.zendeno.core.comm.descriptors.AgentConnection;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;

/**
 * Represents the type of a class instance in the heap dump. This class can be
 * serialized as part of a heap dump.
 */
public class HeapItemClass implements Message {
    /**
     * The type.
     */
    protected HeapItemType type;

    /**
     * The class ID, from the heap dump snapshot.
     */
    protected long classId;

    /**
     * The cached name.
     */
    private String cachedName;

    public HeapItemClass() {
    }

    /**
     * Unboxed into the primitive field, so a null classId throws.
     */
    public HeapItemClass(HeapItemType type, Long classId) {
        this.type = type;
        this.classId = classId;
    }

    /**
     * With a null source, type stays null and classId stays 0.
     */
    public HeapItemClass(HeapItemClass hd) {
        if (hd != null) {
            this.type = hd.getKind();
            this.classId = hd.getClassId();
        }
    }

    /**
     * @return the class ID.
     */
    public long getClassId() {
        return classId;
    }

    /**
     * @return the type.
     */
    public HeapItemType getKind() {
        return type;
    }

    public void setType(HeapItemType type) {
        this.type = type;
    }

    public void setClassId(Long classId) {
        this.classId = classId;
    }

    public Descriptor getDescriptor(Connection com) {
        AgentConnection ac = (AgentConnection) com;
        // Only works for AgentConnection instances; other Connection types throw
        // ClassCastException.
        return ac.getDescriptorOf(type, Long.valueOf(classId));
    }

    /**
     * Gets the class name, resolving it if it is not yet known. Instances of
     * classes are only resolved if a class names map is given.
     *
     * @param classNames the map that is used for the look-up.
     * @return the actual name.
     */
    public String getName(ClassLookup classNames) {
        // Names starting "<unknown" are retried, so a later map can fill them in. Instance names
        // are only resolved with a map, since computeName looks the class up in it.
        if ((cachedName == null || cachedName.startsWith("<unknown")) && (type != HeapItemType.INSTANCE_OF_CLASS || classNames != null)) {
            resolveName(classNames);
        }
        return cachedName;
    }

    /**
     * Force resolving of the name for the given map.
     *
     * @param classNames the class name map.
     */
    public void resolveName(ClassLookup classNames) {
        cachedName = computeName(classNames);
    }

    public void setCachedName(String cachedName) {
        this.cachedName = cachedName;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof HeapItemClass) {
            // Primitive types compare equal regardless of class ID, so the same primitive type is
            // one key. hashCode still uses classId, so such items with different IDs may hash
            // differently.
            return ((HeapItemClass) o).type == type && (type.isPrimitive() || ((HeapItemClass) o).classId == classId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (int) (classId ^ (classId >>> 32));
    }

    @Override
    public void write(DataWriter out, int version) throws IOException {
        // Wire layout is a short type code followed by an ID; writeNull writes the same shape.
        out.writeShort(type.getCode());
        out.writeId(classId);
    }

    @Override
    public void read(DataReader dis, int version) throws IOException {
        type = HeapItemType.fromCode(dis.readShort());
        classId = dis.readId();
    }

    public static void writeNull(DataWriter dos) throws IOException {
        // Type code 0 marks a null entry; fromCode cannot decode it, because it maps code 1 to the
        // first constant.
        dos.writeShort(0);
        dos.writeId(0L);
    }

    /**
     * Get the human-readable name for this class descriptor, with the help of a
     * look-up of full class names in a class names map.
     *
     * @param classNames the class names map. Can be null for primitive array
     *                   types.
     * @return the human readable name.
     */
    private String computeName(ClassLookup classNames) {
        switch (getKind()) {
            case OBJECT_ARRAY:
                // Class ID 0 has no element class to look up, so a placeholder name is used.
                if (classId == 0) {
                    return "<class>[ ]";
                }
                // Needs a map; a null classNames throws here for object arrays.
                HeapClassData cd = (HeapClassData) classNames.lookup(getClassId());
                if (cd == null) {
                    return "<unknown class>[ ]";
                } else {
                    return cd.getArrayTypeName();
                }
            case BOOLEAN_ARRAY:
                return "boolean[ ]";
            case BYTE_ARRAY:
                return "byte[ ]";
            case CHAR_ARRAY:
                return "char[ ]";
            case DOUBLE_ARRAY:
                return "double[ ]";
            case FLOAT_ARRAY:
                return "float[ ]";
            case INT_ARRAY:
                return "int[ ]";
            case LONG_ARRAY:
                return "long[ ]";
            case SHORT_ARRAY:
                return "short[ ]";
            case INSTANCE_OF_CLASS:
                cd = (HeapClassData) classNames.lookup(getClassId());
                String name;
                if (cd == null) {
                    name = "<unknown class>";
                } else {
                    name = cd.getQualifiedName();
                }
                return name;
            case CONCRETE_CLASS:
                return "java.lang.Class";
            default:
                return "<unknown type>";
        }
    }

    public boolean hasResolvableClass(ClassLookup classNames) {
        // && binds before ||: either a named instance that is not java.lang.Class, or an object
        // array whose element class is in the map.
        return getKind() == HeapItemType.INSTANCE_OF_CLASS && !getName(classNames).equals("java.lang.Class") || getKind() == HeapItemType.OBJECT_ARRAY && classNames.lookup(getClassId()) != null;
    }

    @Override
    public String toString() {
        return "HeapItemClass{" +
                "type=" + type +
                ", classId=" + classId +
                ", cachedName='" + cachedName + '\'' +
                '}';
    }
}
