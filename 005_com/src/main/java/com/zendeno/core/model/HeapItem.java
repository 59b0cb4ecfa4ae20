/*
 * Base class for heap-dump objects. Each object has an id, a shallow size, a reference count and a
 * class key. Field values are read lazily: the first getData seeks the DumpReader to the stored
 * position and calls the subclass's readFields. setReader and the position must therefore be set
 * beforehand, unless the item is flagged as having no data. The class descriptor is fetched from
 * the lookup and cached until setSnapshot swaps the lookup. Equality and hashing use the object id
 * alone, not the type and class id used by the parent key.
 */
package com.zendeno.core.model;

import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.core.engine.AbstractObjectReader;
import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.io.dump.DumpReader;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Base class for heap objects.
 */
public abstract class HeapItem extends ClassOrArrayKey implements ObjectInfo, Cloneable {
  protected static final Label REFERENCE_NAME = new Label("reference");
  /**
   * Can be overridden with the system property zendeno.maxStringLength. The default is 10000.
   */
  private static final int MAX_STRING_LENGTH = Integer.getInteger("zendeno.maxStringLength", 10000);

  /**
   * Identity of the item; equals, hashCode and the reader context queries all use it.
   */
  protected long objectId;
  protected long size;
  protected int refCount;
  protected long cachedSize;
  protected ArrayList<Object> data;
  protected boolean marked;
  private boolean dataUnavailable;
  /**
   * Lookup used to resolve classDesc; replacing it through setSnapshot clears the cached
   * descriptor and size.
   */
  protected ClassDescLookup snapshot;
  protected ClassInfo classDesc;
  private String stringValue;
  private boolean reachable;
  protected int depth;
  protected long position;
  protected DumpReader reader;

  @Override
  public boolean isRoot() {
    return reachable;
  }

  /**
   * Set before fields are read, so a read that throws is not retried; later calls return the list
   * as it was left.
   */
  protected boolean loaded = false;

  protected HeapItem(ClassDescLookup snapshot) {
    // Starts with no type and class id 0; both are set later through the key setters.
    super(null, 0);
    this.snapshot = snapshot;
    data = new ArrayList<Object>();
  }

  protected HeapItem(ClassDescProvider snapshot, HeapObjectType type, long classId) {
    super(type, classId);
    this.snapshot = snapshot;
    data = new ArrayList<Object>();
  }

  protected abstract void readFields(DumpReader reader, int idSize) throws IOException;

  public abstract String formatValue(HeapNode heapItem, boolean classField);

  public abstract Label toReference(HeapNode heapItem, boolean classField);

  public abstract Label toFieldReference(HeapNode source, boolean includeName, boolean field);

  public abstract String describe(boolean showOnlySingleValues);

  public abstract void writeFields(HeapAnalysis analysis, HeapAnalysis.ScanMode mode, FieldWriter visitor, boolean isUserLibrary,
                                   AbstractObjectReader.Header header) throws IOException;

  public ClassInfo getClassDescFor(HeapNode om) {
    return getObject();
  }

  public void setSnapshot(ClassDescLookup snapshot) {
    this.snapshot = snapshot;
    classDesc = null;
    cachedSize = 0;
  }

  @Override
  public long getObjectId() {
    return objectId;
  }

  public void setObjectId(long objectId) {
    this.objectId = objectId;
  }

  @Override
  public ClassInfo getObject() {
    // A null result is not cached, so the lookup is queried again on the next call.
    if (classDesc == null) {
      classDesc = snapshot.getClassDesc(getClassId());
    }

    return classDesc;
  }

  public ArrayList<Object> getData() {
    if (!loaded) {
      // Checked only while nothing is loaded yet.
      if (dataUnavailable)
        throw new UnsupportedOperationException("this heap item has no data");

      loaded = true;

      try {
        reader.setPosition(position);
        // A fresh list means readFields fills an empty list rather than appending to the old one.
        data = new ArrayList<Object>();
        readFields(reader, reader.getContext().getIdSize());
      } catch (IOException e) {
        e.printStackTrace();
        throw new RuntimeException(e);
      }
    }

    return data;
  }

  public long getCachedSize() {
    return cachedSize;
  }

  @Override
  public long getShallowSize() {
    return size;
  }

  @Override
  public int getReferenceCount() {
    return refCount;
  }

  public boolean isMarked() {
    return marked;
  }

  public void setMarked(boolean marked) {
    this.marked = marked;
  }

  public String getDisplayText() {
    return getName(snapshot);
  }

  @Override
  public Object clone() {
    try {
      HeapItem clone = (HeapItem)super.clone();
      // The list is copied so that adding to the clone's data leaves the original unchanged; the
      // elements themselves are shared.
      clone.data = new ArrayList<Object>(data);
      return clone;
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
      return null;
    }
  }

  public String getStringValue() {
    return stringValue;
  }

  public void setStringValue(String value) {
    if (value == null) {
    	stringValue = "";
   	} else {
    	// With the default limit of 10000, a 10001-character value keeps its first 9997 characters
    	// plus "...", for 10000 characters before quoting. A null value becomes an empty string
    	// with no quotes.
    	if (value.length() > MAX_STRING_LENGTH) {
    		value = value.substring(0, MAX_STRING_LENGTH - 3) + "...";
      }
    	stringValue = '"' + value + '"';
   }
  }

  public boolean isReference() {
    return false;
  }

  public boolean isStringValue() {
    return getType() == HeapObjectType.CHAR_ARRAY
           || (getType() == HeapObjectType.INSTANCE && getObject().getClassName().equals("java.lang.String"));
  }

  @Override
  public int getDepth() {
    return depth;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof HeapItem) {
      return ((HeapItem) obj).objectId == objectId;
    }

    return false;
  }

  @Override
  public int hashCode() {
    return (int) (objectId ^ (objectId >>> 32));
  }

  public void setCachedSize(long size) {
    this.cachedSize = size;
  }

  public void setDataUnavailable(boolean dataUnavailable) {
    this.dataUnavailable = dataUnavailable;
  }

  public int getInboundCount() {
    // The object id is narrowed to int, so this relies on ids within int range.
    return reader.getContext().getReferenceCount((int) objectId);
  }

  public boolean hasReferrers() {
    return reader.getContext().getInstanceSize((int) objectId) > 0;
  }

  @Override
  public String toString() {
    return "HeapItemDump{" +
           "type=" + type +
           ", classDesc=" + classDesc +
           ", id=" + objectId +
           '}';
  }

  public void setReader(DumpReader reader) {
    this.reader = reader;
  }


  /**
   * Counts only non-object fields: static fields for CLASS items and all fields for INSTANCE
   * items; every other type yields 0.
   */
  public int countFields() {
    int count = 0;

    switch (getType()) {
      case CLASS: {
        ArrayList<FieldDescriptor> fields = getObject().getStaticFields();
        if (fields != null) {
          for (FieldDescriptor field : fields) {
            if (!field.isObjectType()) {
              count++;
            }
          }
        }
        break;
      }
      case INSTANCE: {
        ArrayList<FieldDescriptor> fields = getObject().getAllFields();
        if (fields != null) {
          for (FieldDescriptor field : fields) {
            if (!field.isObjectType()) {
              count++;
            }
          }
        }
        break;
      }
      default:
        break;
    }

    return count;
  }

  public ReferenceType getFieldKind() {
    // Any type other than INSTANCE is reported as array content.
    return getType() == HeapObjectType.INSTANCE ? ReferenceType.INSTANCE_FIELD :
           ReferenceType.OBJECT_ARRAY_CONTENT;
  }

  public void setReachable(boolean reachable) {
    this.reachable = reachable;
  }
}
