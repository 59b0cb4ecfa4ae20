/*
 * Pairs a class or array type key with an instance count, a shallow size and a retained size.
 * Counts grow through addObject, addCounts and addStats, or come from an agent event, where
 * readFrom reads the key and then the count and shallow size. Key equality comes from the parent:
 * the same type, plus the same class id unless the type is primitive. mergeSets uses that equality
 * to sum two sets of statistics, and getPackageName derives a package from the class descriptor's
 * name.
 */
package com.zendeno.core.model;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.core.engine.AddressTranslator;
import com.zendeno.core.util.ranges.IntRanges;
import com.zendeno.core.util.ranges.counter.SampleCounter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds a class or array type and its instance statistics.
 */
public class ClassData extends ClassOrArrayKey implements HeapValue, InstanceStats, Cloneable {
  protected static final String DEFAULT_PACKAGE = "[default package]";

  protected static final String PRIMITIVE_ARRAYS_PACKAGE = "[primitive arrays]";

  private long instanceCount;
  private long shallowSize;
  private long retainedSize;

  /**
   * Returns null if either set is null; otherwise items from both sets with equal keys are
   * combined. For example, key A with count 3 in set1 and count 2 in set2 yields one A with count
   * 5. The merged value is a copy of the set2 item, so its retained size is not summed. A
   * ConcurrentModificationException while iterating makes the loop run again.
   */
  public static Set<ClassData> mergeSets(Set<ClassData> set1, Set<ClassData> set2) {
    if (set1 == null || set2 == null) {
      return null;
    }

    HashMap<ClassData, ClassData> map = new HashMap<ClassData, ClassData>(set1.size() + 1);
    boolean notCompleted = true;
    HashSet<ClassData> result;
    do {
      try {
        for (ClassData data : set1) {
          map.put(data, data);
        }

        for (ClassData data : set2) {
          ClassData data2;
          if ((data2 = map.get(data)) != null) {
            data = data.merge(data2);
          }

          map.put(data, data);
        }

        notCompleted = false;
      } catch (ConcurrentModificationException e) {
        // retry
      }
      result = new HashSet<ClassData>(map.values());
    } while (notCompleted);

    return result;
  }

  public ClassData() {
  }

  /**
   * Reads the layout written by writeWithIds: an int type code, then a long id that the translator
   * maps to a physical id.
   */
  public ClassData(DataInput input, AddressTranslator snapshot) throws IOException {
    type = HeapObjectType.fromCode(input.readInt());
    classId = snapshot.toPhysical(input.readLong());
  }

  /**
   * Skips those 12 bytes: 4 for the int type code and 8 for the long id.
   */
  public static void skipHeader(DataInput input) throws IOException {
    input.skipBytes(12);
  }

  public ClassData(HeapObjectType type, long classId) {
    super(type, classId);
  }

  public static boolean isPrimitiveArrayPackage(String name) {
    return PRIMITIVE_ARRAYS_PACKAGE.equals(name);
  }

  public static boolean isDefaultPackage(String name) {
    return DEFAULT_PACKAGE.equals(name);
  }

  @Override
  public long getInstanceCount() {
    return instanceCount;
  }

  @Override
  public long getShallowSize() {
    return shallowSize;
  }

  public void setInstanceCount(long instanceCount) {
    this.instanceCount = instanceCount;
  }

  public void setShallowSize(long shallowSize) {
    this.shallowSize = shallowSize;
  }

  public void addObject(long size) {
    instanceCount++;
    shallowSize += size;
  }

  public void addCounts(long size, long count) {
    instanceCount += count;
    shallowSize += size;
  }

  public long getRetainedSize() {
    return retainedSize;
  }

  public void setRetainedSize(long size) {
    retainedSize = size;
  }

  /**
   * Scale all statistics by the given factor.
   */
  public void scale(double factor) {
    instanceCount *= factor;
    shallowSize *= factor;
    retainedSize *= factor;
  }

  /**
   * Returns a shallow copy, leaving this and commonNode unchanged; the retained size stays the one
   * this item has.
   */
  public ClassData merge(ClassData commonNode) {
    ClassData clone = this.copy();
    clone.instanceCount += commonNode.instanceCount;
    clone.shallowSize += commonNode.shallowSize;
    return clone;
  }

  public void addStats(ClassData other) {
    instanceCount += other.instanceCount;
    shallowSize += other.shallowSize;
  }

  @Override
  public void writeTo(DataCursor cursor, int version) throws IOException {
    super.writeTo(cursor, version);
  }

  @Override
  public void readFrom(AgentEvent event, int version) throws IOException {
    // The key comes first, then the instance count and the shallow size, in that order.
    super.readFrom(event, version);
    instanceCount = event.readLong();
    shallowSize = event.readLong();
  }

  public final ClassData copy() {
    try {
      // Cannot fail in practice because the class implements Cloneable; the checked exception is
      // only wrapped.
      return (ClassData) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }

  public void writeWithIds(DataOutput output, AddressTranslator analysis) throws IOException {
    output.writeInt(type.getCode());
    output.writeLong(analysis.toVirtual(classId));
  }

  public void fillMap(Map<String, String> map) {
    // The name is resolved without a lookup, so for INSTANCE types it is only present if an
    // earlier call cached it.
    map.put("name", getName((ClassDescLookup)null));
    map.put("count", String.valueOf(instanceCount));
    map.put("sizeBytes", String.valueOf(shallowSize));
  }

  public void estimateSize(int size) {
    // Replaces any accumulated shallow size; 4 instances at size 16 give 64.
    shallowSize = instanceCount * size;
  }

  public boolean isPrimitiveArray() {
    return getType() != null && getType().isPrimitiveArray();
  }

  public NodeKind getClassKind(ClassDescProvider snapshot) {
    ClassInfo classDescriptor = snapshot.getClassDesc(getClassId());
    if (classDescriptor != null) {
      return classDescriptor.getTraceMode();
    }
    return NodeKind.NONE;
  }

  /**
   * For "com.foo.Bar" the last dot gives "com.foo". If the descriptor is stripped and the part
   * after the last dot starts with a digit, the cut moves back one dot, so "a.b.1" gives "a". A
   * name with no dot goes to the default package if it contains "[L" or has no '['; otherwise it
   * goes to the primitive-array package. A missing descriptor also counts as a primitive array.
   */
  protected String getPackageName(ClassDescProvider snapshot) {
    ClassInfo cls = snapshot.getClassDesc(classId);
    if (cls != null) {
      String fullName = cls.getClassName();

      int idx = fullName.lastIndexOf('.');
      if (idx > -1) {
        if (cls.isStripped() && fullName.length() > idx + 1 && isDigit(fullName.charAt(idx + 1))) {
          idx = fullName.lastIndexOf('.', idx - 1);
        }
      }

      if (idx == -1) {
        if (fullName.contains("[L") || fullName.indexOf('[') == -1) {
          return DEFAULT_PACKAGE;
        }
        return PRIMITIVE_ARRAYS_PACKAGE;
      }

      String packName = fullName.substring(0, idx);
      idx = packName.lastIndexOf("[L");
      // Drops a leading "[L" array prefix, so "[Lcom.foo.Bar;" gives "com.foo".
      return idx == -1 ? packName : packName.substring(idx + 2);
    } else {
      return PRIMITIVE_ARRAYS_PACKAGE;
    }
  }

  public SampleCounter getStats() {
    return IntRanges.fromId(classId);
  }

  public Collection<HeapObjectType> getTypes() {
    return Collections.singleton(getType());
  }

  private static boolean isDigit(int ch) {
    return '0' <= ch && ch <= '9';
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Delegates to copy, so overriding clone and copying behave the same.
    return copy();
  }
}
