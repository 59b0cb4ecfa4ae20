package com.zendeno.core.model;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.core.connection.ProfilerConnection;
import com.zendeno.core.snapshot.ClassDescLookup;

import java.io.IOException;

/**
 * Parent class for heap items that are classes or arrays of a certain type.<br/>
 * In the case of primitive arrays, the class ID is irrelevant, as the type is encoded in the type code.<br/>
 * If the type is {@link HeapObjectType#INSTANCE} or {@link HeapObjectType#OBJECT_ARRAY}, the ID of a class representing the
 * instance or array type is stored. <br/>
 */
public class ClassOrArrayKey implements ObjectReadable {
  protected HeapObjectType type;
  protected long classId;
  private String cachedName;

  public ClassOrArrayKey() {
  }

  public ClassOrArrayKey(HeapObjectType type, long classId) {
    this.type = type;
    this.classId = classId;
  }

  public long getClassId() {
    return classId;
  }

  public HeapObjectType getType() {
    return type;
  }

  public void setType(HeapObjectType type) {
    this.type = type;
  }

  public void setClassId(long classId) {
    this.classId = classId;
    // Clearing the cached name makes the next getName compute it again for the new class ID.
    cachedName = null;
  }

  public Descriptor getDescriptor(Connection connection) {
    return ((ProfilerConnection)connection).getDescriptorOfType(type, classId);
  }

  /**
   * Return the name of the class or class of array element.<br/>
   * If the name has previously been cached, it will not be recomputed, except if the cached name
   * starts with &lt;unknown. Names of instances are only computed if a lookup is given.
   */
  public String getName(ClassDescLookup snapshot) {
    // Names that begin with "<unknown" are placeholders, so they are computed again until a lookup
    // can resolve the class.
    if (cachedName == null || cachedName.startsWith("<unknown")) {
      // Without a lookup, an INSTANCE keeps its cached name, or null if none was set, because
      // computing it needs the lookup.
      if (type != HeapObjectType.INSTANCE || snapshot != null)
        resolveName(snapshot);
    }

    return cachedName;
  }

  /**
   * Compute name using class info if type is {@link HeapObjectType#INSTANCE}
   */
  public void resolveName(ClassDescLookup snapshot) {
    cachedName = computeName(snapshot);
  }

  /**
   * Set the name explicitly.
   */
  public void setName(String name) {
    cachedName = name;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof ClassOrArrayKey) {
      // Primitive arrays are equal by type alone, because their class ID carries no meaning. All
      // other types also need the same class ID.
      return ((ClassOrArrayKey) obj).type == type
             && (type.isPrimitive() || ((ClassOrArrayKey) obj).classId == classId);
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit ID into 32 bits by XOR of its high and low halves.
    return (int) (classId ^ (classId >>> 32));
  }

  @Override
  public void writeTo(DataCursor cursor, int version) throws IOException {
    cursor.writeShort(type.getCode());
    cursor.writeId(classId);
  }

  @Override
  public void readFrom(AgentEvent event, int version) throws IOException {
    type = HeapObjectType.fromCode(event.readShort());
    classId = event.readId();
  }

  /**
   * Uses the same layout as writeTo: a short type code of 0 followed by an ID of 0.
   */
  public static void writeNullKey(DataCursor cursor) throws IOException {
    cursor.writeShort(0);
    cursor.writeId(0L);
  }

  private String computeName(ClassDescLookup snapshot) {
    switch (getType()) {
      case LONG_ARRAY:
        return "long[ ]";
      case INT_ARRAY:
        return "int[ ]";
      case SHORT_ARRAY:
        return "short[ ]";
      case CHAR_ARRAY:
        return "char[ ]";
      case BYTE_ARRAY:
        return "byte[ ]";
      case DOUBLE_ARRAY:
        return "double[ ]";
      case FLOAT_ARRAY:
        return "float[ ]";
      case BOOLEAN_ARRAY:
        return "boolean[ ]";
      case OBJECT_ARRAY: {
        // A class ID of 0 means the element class is not known, so a generic name is returned
        // without a lookup.
        if (classId == 0)
          return "<class>[ ]";

        ClassInfo cls = snapshot.getClassDesc(getClassId());

        if (cls == null)
          return "<unknown class>[ ]";

        return cls.getArrayTypeName();
      }
      case CLASS:
        return "java.lang.Class";
      case INSTANCE: {
        String name;
        ClassInfo cls = snapshot.getClassDesc(getClassId());
        if (cls == null) {
          name = "<unknown class>";
        } else {
          name = cls.getDisplayName();
        }

        return name;
      }
      default:
        return "<unknown type>";
    }
  }

  public boolean isObjectLike(ClassDescLookup snapshot) {
    return (getType() == HeapObjectType.INSTANCE && !getName(snapshot).equals("java.lang.Class"))
           || (getType() == HeapObjectType.OBJECT_ARRAY && snapshot.getClassDesc(getClassId()) != null);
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
