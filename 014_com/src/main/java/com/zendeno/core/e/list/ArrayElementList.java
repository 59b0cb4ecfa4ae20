/*
 * Builds a table-model node for one heap record, either lazily from the record's summary alone or
 * eagerly by walking its references. Both constructors copy the same summary values through
 * copyInfo. The eager one then fills elements with one slot per declared field and overwrites
 * object-field slots with the referenced index as the record visitor reports them. Writing and
 * slice reading throw, so the node exists only in memory.
 */
package com.zendeno.core.e.list;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.LoadContext;
import com.zendeno.core.analysis.io.DataReader;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.analysis.record.RecordVisitor;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.CallTreeTableModel;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.util.primitive.lookup.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;

public class ArrayElementList extends CallTreeTableModel
{
  /**
   * Set from the position index in the lazy form, and in the eager form from whether any reference
   * was visited.
   */
  private boolean hasChildren;

  public ArrayElementList(ClassLookup<ClassData> classLookup, RecordEntry recordEntry)
  {
    super(classLookup, null);
    copyInfo(recordEntry);
    // A positive position index marks the record as expandable, so a record at position 0 is a
    // leaf.
    this.hasChildren = recordEntry.positionIndex() > 0;
  }

  /**
   * Copies the record's summary values and starts the node lazy; the eager constructor clears the
   * lazy flag again once its elements are filled.
   */
  private void copyInfo(RecordEntry recordEntry)
  {
    classId = recordEntry.getObject().getClassId();
    kind = recordEntry.getKind();
    shallowSize = recordEntry.getShallowSize();
    allocationTime = recordEntry.getAllocationTime();
    depth = recordEntry.getDepth();
    setGcRoot(recordEntry.isGcRoot());
    retainedSize = recordEntry.getRetainedSize();
    setLazy(true);
  }

  public ArrayElementList(ClassLookup<ClassData> classLookup, final RecordEntry recordEntry, HeapAnalysis snapshot, BaseTreeModel labelModel) throws IOException
  {
    super(classLookup, null);
    copyInfo(recordEntry);
    final ArrayList<FieldDescriptor> fields = recordEntry.getObject().getAllFields();
    if (fields != null)
    {
      int length = fields.size();
      // One slot per field keeps elements index-aligned with fields, which the set call in
      // visitRef relies on.
      this.elements.ensureCapacity(length);
      for (int i = 0; i < length; i++)
        if ((fields.get(i)).isObjectType())
          this.elements.add(HeapAnalysis.REFERENCE_PLACEHOLDER);
        else
        {
          // Non-object slots take the label at the same field index, so the label list must be at
          // least as long as the field list.
          if (labelModel != null)
            elements.add(labelModel.getLabels().get(i));
          else
            this.elements.add(null);
        }
    }

    this.hasChildren = false;
    snapshot.visitRecord(recordEntry.offset(), new RecordVisitor()
    {
      @Override
      public boolean visitRef(int refIndex, int fieldIndex, boolean fieldWasSet) throws IOException
      {
        // Without field metadata, references are appended in visit order. With it, each one
        // replaces the slot at its field index, and object fields never visited keep the
        // placeholder.
        if (fields == null)
          elements.add(Long.valueOf(refIndex));
        else
        {
          elements.set(fieldIndex, (long)refIndex);
        }
        hasChildren = true;
        return true;
      }
    });

    if (labelModel != null)
      labelled = true;
    // Marking the node loaded and not lazy keeps any later load from being attempted, since
    // readSlice would throw.
    this.loaded = true;
    setLazy(false);
  }

  @Override
  protected void write(LoadContext context) throws IOException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void readSlice(DataReader reader, int slicePos) throws IOException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean hasChildren()
  {
    return hasChildren;
  }
}
