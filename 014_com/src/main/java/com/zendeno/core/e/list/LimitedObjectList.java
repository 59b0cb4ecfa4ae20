/*
 * Presents the objects referenced by one heap record as an array-like node, capped at 10000
 * entries. The protected constructor copies the record's summary values. The public constructors
 * either collect references eagerly by visiting the record, or only set a length and a load state.
 * Value reading, byte and char copying, slice reading and read all throw, so the node is filled
 * only through its constructors.
 */
package com.zendeno.core.e.list;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.LoadContext;
import com.zendeno.core.analysis.RecordReader;
import com.zendeno.core.analysis.io.DataReader;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.analysis.record.RecordVisitor;
import com.zendeno.core.calltree.ArrayElement;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.util.collections.BoundedList;
import com.zendeno.core.util.primitive.lookup.ClassLookup;

import java.io.IOException;

/**
 * Provide referenced object list, limited to 10000 elements.
 */
public class LimitedObjectList extends ArrayElement
{
  /**
   * Copies the record's summary values; a record without an object gets class id 0.
   */
  protected LimitedObjectList(ClassLookup<ClassData> classLookup, RecordEntry recordEntry)
  {
    super(classLookup, null);
    classId = recordEntry.getObject() == null ? 0 : recordEntry.getObject().getClassId();
    kind = recordEntry.getKind();
    shallowSize = recordEntry.getShallowSize();
    allocationTime = recordEntry.getAllocationTime();
    depth = recordEntry.getDepth();
    retainedSize = recordEntry.getRetainedSize();
    setGcRoot(recordEntry.isGcRoot());
  }

  @Override
  public long readValue(AgentDataOutput out, int index, long length)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public byte[] copyBytes(int startIndex, int length)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public char[] copyChars(int startIndex, int length)
  {
    throw new UnsupportedOperationException();
  }

  public LimitedObjectList(ClassLookup<ClassData> classLookup, final RecordEntry recordEntry, HeapAnalysis snapshot) throws IOException
  {
    this(classLookup, recordEntry);
    // With a bounded list in place, the visitor's add throws OverflowException once the cap is
    // passed, and the exception leaves visitRecord for the catch below.
    this.elements = new BoundedList<Object>(10000);
    try
    {
      snapshot.visitRecord(recordEntry.offset(), new RecordVisitor()
      {
        @Override
        public boolean visitRef(int refIndex, int fieldIndex, boolean fieldWasSet) throws IOException
        {
          elements.add(Long.valueOf(refIndex));
          return true;
        }
      });
    }
    catch (BoundedList.OverflowException ofe)
    {
      ((BoundedList)this.elements).setCapacity(0);
      // After an overflow a text marker is appended once the capacity is changed, and length below
      // counts the list as it then stands.
      this.elements.add("more elements");
    }
    this.length = this.elements.size();
    this.loaded = true;
    setLazy(false);
  }

  /**
   * Builds the node without visiting the record. Object arrays take their length from the position
   * index. The node stays lazy when forceInfo is set or the kind is not a reference; otherwise it
   * is marked loaded as is.
   */
  public LimitedObjectList(ClassLookup<ClassData> classLookup, RecordEntry recordEntry, boolean forceInfo)
  {
    this(classLookup, recordEntry);
    if (kind == HeapObjectType.OBJECT_ARRAY)
      this.length = recordEntry.positionIndex();
    if (forceInfo || !kind.isReference())
      setLazy(true);
    else
      this.loaded = true;
  }

  @Override
  protected void readSlice(DataReader reader, int slicePos) throws IOException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void read(HeapAnalysis snapshot, HeapAnalysis.ReadMode mode, LoadContext context, boolean closeResource, RecordReader.Header header)
    throws IOException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean hasChildren()
  {
    // A length of zero, including a visit that found no references, makes the node a leaf.
    return length > 0;
  }
}
