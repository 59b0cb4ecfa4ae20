/*
 * Base for heap dump items of instance, array or class type. Each carries an id, counts, shallow
 * size, a data list of field or element values, and a class description looked up lazily through
 * classDescs. When dataLoaded is false, getData seeks the reader to dataOffset and asks the
 * subclass to fill data via loadData. Equality and hash code depend only on id.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.analysis.io.HeapDataReader;
import com.zendeno.core.analysis.DumpVisitor;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HeapItem extends DumpContext implements HeapObject, Cloneable {
   /**
    * setDisplayString applies this same length, written as the literal 10000.
    */
   private static final int MAX_STRING_LENGTH = 10000;
   protected long id;
   protected int instanceCount;
   protected int staticCount;
   protected long shallowSize;
   /**
    * Holds field values for instances and element values for arrays, plus static values for
    * classes. Reference values are held as Long.
    */
   protected ArrayList<Object> data;
   protected boolean marked;
   /**
    * When set, getData throws instead of loading, and hasOutgoingReferences answers from the class
    * description alone.
    */
   private boolean noData;
   protected ClassLookup<ClassInfo> classDescs;
   /**
    * Filled by getClassDesc and cleared by setClassDescs.
    */
   private ClassInfo classDesc;
   private String displayString;
   protected long allocationTime;

   /**
    * Position in reader where loadData starts reading this item's values.
    */
   protected long dataOffset;
   protected HeapDataReader reader;
   protected boolean dataLoaded = false;

   protected abstract void loadData(CommandReader in) throws IOException;

   public abstract void traverse(HeapAnalysis analysis, DumpVisitor visitor, boolean exactSizes) throws IOException;

   public abstract String describe(ProfilingEvent event);

   public abstract DisplayName getLink(ProfilingEvent event, boolean verboseTexts);

   public abstract DisplayName getLinkStyle(ProfilingEvent event, boolean verbose, boolean rootPath);

   public abstract String getSummary(boolean verbose);

   public ClassInfo getTarget(ProfilingEvent event) {
      return this.classDesc;
   }

   public HeapItem(ClassLookup<ClassInfo> classDescs, ArrayClassInfo context) {
      super(context);
      this.classDescs = classDescs;
      this.data = new ArrayList();
   }

   /**
    * Clears the cached description so the next getClassDesc looks it up in the new table; the
    * shallow size is reset to 0.
    */
   public void setClassDescs(ClassLookup<ClassInfo> classDescs) {
      this.classDescs = classDescs;
      this.classDesc = null;
      this.shallowSize = 0L;
   }

   public long getId() {
      return this.id;
   }

   public void setId(long id) {
      this.id = id;
   }

   /**
    * If the lookup returns null, nothing is cached and the lookup runs again on the next call.
    */
   public ClassInfo getClassDesc() {
      if (this.classDesc == null) {
         this.classDesc = this.classDescs.lookup(this.getClassId());
      }

      return this.classDesc;
   }

   /**
    * dataLoaded is set before the load, so a failed load is not retried. Later calls then return
    * whatever the new list held when the IOException was wrapped and rethrown.
    */
   public ArrayList<Object> getData() {
      // Data is read lazily from the dump on first access
      if (!this.dataLoaded) {
         if (this.noData) {
            throw new UnsupportedOperationException("this heap item has no data");
         }

         this.dataLoaded = true;

         try {
            this.reader.seek(this.dataOffset);
            this.data = new ArrayList();
            this.loadData(this.reader);
         } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
         }
      }

      return this.data;
   }

   public long getShallowSize() {
      return this.shallowSize;
   }

   public int getInstanceCount() {
      return this.instanceCount;
   }

   public int getStaticCount() {
      return this.staticCount;
   }

   public boolean isMarked() {
      return this.marked;
   }

   public void setMarked(boolean marked) {
      this.marked = marked;
   }

   public String getTypeName() {
      return this.computeTypeName(this.classDescs);
   }

   /**
    * A shallow copy: the data list is new, but its elements and all other references are shared
    * with the original.
    */
   public Object clone() {
      try {
         HeapItem heapItem = (HeapItem)super.clone();
         heapItem.data = new ArrayList(this.data);
         return heapItem;
      } catch (CloneNotSupportedException e) {
         e.printStackTrace();
         return null;
      }
   }

   public String getDisplayString() {
      return this.displayString;
   }

   /**
    * A null gives an empty string without quotes. A longer string is cut to 9997 characters plus
    * "..." and then quoted, so a 20000-character input becomes 10002 characters.
    */
   public void setDisplayString(String displayString) {
      if (displayString == null) {
         this.displayString = "";
      } else {
         if (displayString.length() > 10000) {
            displayString = displayString.substring(0, 9997) + "...";
         }

         this.displayString = "\"" + displayString + "\"";
      }

   }

   public boolean hasNonNullReferences() {
      return false;
   }

   public boolean isString() {
      return this.getType() == FieldType.INSTANCE && this.getClassDesc().getName().equals("java.lang.String");
   }

   public long getAllocationTime() {
      return this.allocationTime;
   }

   /**
    * Two items are equal whenever their ids match, whatever their type or data.
    */
   public boolean equals(Object o) {
      return o instanceof HeapItem ? ((HeapItem)o).id == this.id : false;
   }

   public int hashCode() {
      // Folds the 64-bit id into an int; id 0x100000002 gives 0x100000002 ^ 0x1 = 0x100000003,
      // which casts to 3.
      return (int)(this.id ^ this.id >>> 32);
   }

   public void setShallowSize(long shallowSize) {
      this.shallowSize = shallowSize;
   }

   public void setNoData(boolean noData) {
      this.noData = noData;
   }

   public boolean hasNoData() {
      return this.noData;
   }

   public int getIndex() {
      return this.reader.getAnalysis().getIndexOf(this.id);
   }

   /**
    * For an instance with noData, the result is true if any declared field is a reference.
    * Otherwise it is true if a reference field holds a nonzero Long. An array with noData counts
    * as having references; otherwise any Long element other than -1 counts. Other types, and index
    * errors, give false.
    */
   public boolean hasOutgoingReferences() {
      try {
         List l;
         Iterator it;
         if (this.type == FieldType.INSTANCE) {
            l = this.getClassDesc().getAllFields();
            if (this.noData) {
               it = l.iterator();

               do {
                  if (!it.hasNext()) {
                     return false;
                  }
               } while(!((FieldInfo)it.next()).isReference());

               return true;
            }

            ArrayList d = this.getData();

            for(int i = 0; i < d.size(); ++i) {
               // The data index doubles as the index into getAllFields, so both lists must be in
               // the same order.
               if (((FieldInfo)l.get(i)).isReference() && (Long)d.get(i) != 0L) {
                  return true;
               }
            }

            return false;
         }

         if (this.type == FieldType.ARRAY) {
            if (this.noData) {
               return true;
            }

            l = this.getData();
            it = l.iterator();

            Object element;
            do {
               if (!it.hasNext()) {
                  return false;
               }

               element = it.next();
            } while(!(element instanceof Long) || (Long)element == -1L);

            return true;
         }
      } catch (IndexOutOfBoundsException e) {
         System.err.println("HeapItemDump.hasOutgoingReferences: " + e);
      }

      return false;
   }

   public String toString() {
      return "HeapItemDump{type=" + this.type + ", classDesc=" + this.classDesc + ", id=" + this.id + '}';
   }

   public void setReader(HeapDataReader reader) {
      this.reader = reader;
   }
}
