/*
 * Represents a heap object read from a dump. Each item keeps its id, size, kind, retained size and
 * depth in fields, and reads its field values from a DumpCache only on the first getData call.
 * Subclasses supply loadData, which parses the record at the stored offset, plus the dump and
 * display methods. The class descriptor is looked up in the heap by class id on demand and cached
 * until reset binds another heap. setCache must be called before getData, getInRefCount or
 * hasInRefs, since all three read the cache. Equality and hashing use objectId alone.
 */
package com.zendeno.core.dump;

import com.zendeno.core.connection.data.Heap;
import com.zendeno.core.connection.data.HeapDump;
import com.zendeno.core.io.DumpEvent;
import com.zendeno.core.io.DumpWriter;
import com.zendeno.core.io.HeapEntry;
import com.zendeno.core.io.Serializer;
import com.zendeno.core.io.cache.DumpCache;

import java.io.IOException;
import java.util.ArrayList;

public abstract class HeapItemDump extends HeapItem implements HeapEntry, Cloneable {
   protected static final DisplayLabel REFERENCE_TAG;
   private static final int MAX_STRING_LENGTH;
   protected long objectId;
   protected long size;
   protected int kind;
   protected long retainedSize;
   /**
    * Field values of the item; replaced by a fresh list and filled by loadData on the first
    * getData call.
    */
   protected ArrayList<Object> data;
   protected boolean marked;
   private boolean dataUnavailable;
   protected Heap heap;
   protected ClassDesc classDesc;
   private String description;
   private boolean hidden;
   protected int depth;
   /**
    * Position of this item's record in the dump cache; getData seeks here before calling loadData.
    */
   protected long offset;
   protected DumpCache cache;

   @Override
   public boolean isHidden() {
      return this.hidden;
   }

   protected boolean loaded = false;

   /**
    * Passes no type and an id of 0 to the superclass; the objectId field keeps its default 0 until
    * setObjectId is called.
    */
   protected HeapItemDump(Heap heap) {
      super((HeapItemKind)null, 0L);
      this.heap = heap;
      this.data = new ArrayList();
   }

   /**
    * The data list starts empty and is replaced when getData loads the record.
    */
   protected HeapItemDump(HeapDump heap, HeapItemKind type, long objectId) {
      super(type, objectId);
      this.heap = heap;
      this.data = new ArrayList();
   }

   /**
    * Called by getData after the cache has been positioned at offset; implementations add the
    * parsed values to data, and format is taken from the cache's index.
    */
   protected abstract void loadData(DumpCache cache, int format) throws IOException;

   public abstract void dumpTo(DumpWriter writer, DumpWriter.Segment segment, Serializer serializer, boolean includeData, DumpEvent.Context context) throws IOException;

   public abstract String describeValue(ReferenceSite site, boolean verbose);

   public abstract DisplayLabel getReference(ReferenceSite site, boolean verbose);

   public abstract DisplayLabel findReference(ReferenceSite site, boolean verbose, boolean strict);

   public abstract String toStringValue(boolean verbose);

   public ClassDesc resolveClassDesc(ReferenceSite site) {
      return this.getClassDesc();
   }

   /**
    * Clearing classDesc makes the next getClassDesc look the class up in the new heap; the
    * retained size goes back to 0.
    */
   public void reset(Heap newHeap) {
      this.heap = newHeap;
      this.classDesc = null;
      this.retainedSize = 0L;
   }

   @Override
   public long getObjectId() {
      return this.objectId;
   }

   public void setObjectId(long objectId) {
      this.objectId = objectId;
   }

   @Override
   public ClassDesc getClassDesc() {
      // A null result from the heap is not cached, so the lookup repeats on every call until it
      // finds a descriptor.
      if (this.classDesc == null) {
         this.classDesc = this.heap.getClassDesc(this.getClassId());
      }

      return this.classDesc;
   }

   public ArrayList<Object> getData() {
      // data is read lazily from the dump on first access
      if (!this.loaded) {
         // Consulted only before the first load; once loaded is true, this flag no longer has any
         // effect.
         if (this.dataUnavailable) {
            throw new UnsupportedOperationException("this heap item has no data");
         }

         // Set before reading, so if loadData throws, later calls return whatever data holds at
         // that point and do not retry.
         this.loaded = true;

         try {
            // The seek must come first because loadData reads from the cache's current position.
            this.cache.seek(this.offset);
            this.data = new ArrayList();
            this.loadData(this.cache, this.cache.getIndex().getFormat());
         } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
         }
      }

      return this.data;
   }

   public long getRetainedSize() {
      return this.retainedSize;
   }

   @Override
   public long getSize() {
      return this.size;
   }

   @Override
   public int getKind() {
      return this.kind;
   }

   public boolean isMarked() {
      return this.marked;
   }

   public void setMarked(boolean marked) {
      this.marked = marked;
   }

   public String getDisplayText() {
      return this.buildDisplayText(this.heap);
   }

   @Override
   public Object clone() {
      try {
         // super.clone copies fields shallowly, so data gets its own ArrayList and the clone's
         // list can change independently; the elements themselves are shared.
         HeapItemDump result = (HeapItemDump)super.clone();
         result.data = new ArrayList(this.data);
         return result;
      } catch (CloneNotSupportedException e) {
         e.printStackTrace();
         return null;
      }
   }

   public String getDescription() {
      return this.description;
   }

   public void setDescription(String description) {
      // null becomes an empty string without quotes. Longer text is cut to MAX_STRING_LENGTH - 3
      // characters plus "..." and then quoted; with the default 10000, a 12000-character string
      // becomes 9997 characters and "...", or 10002 characters with the quotes.
      if (description == null) {
         this.description = "";
      } else {
         if (description.length() > MAX_STRING_LENGTH) {
            description = description.substring(0, MAX_STRING_LENGTH - 3) + "...";
         }

         this.description = "\"" + description + "\"";
      }

   }

   public boolean isPlaceholder() {
      return false;
   }

   public boolean isString() {
      // && binds tighter than ||, so a char array counts as a string without any class lookup, and
      // an instance counts only if its class is named java.lang.String.
      return this.getType() == HeapItemKind.CHAR_ARRAY || this.getType() == HeapItemKind.INSTANCE && this.getClassDesc().getName().equals("java.lang.String");
   }

   @Override
   public int getDepth() {
      return this.depth;
   }

   @Override
   public boolean equals(Object o) {
      if (o instanceof HeapItemDump) {
         HeapItemDump that = (HeapItemDump)o;
         // Only objectId is compared, which matches hashCode.
         return that.objectId == this.objectId;
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      // Folds the upper 32 bits into the lower ones; for objectId 0x100000001 the halves 1 and 1
      // XOR to 0.
      return (int)(this.objectId ^ this.objectId >>> 32);
   }

   public void setRetainedSize(long retainedSize) {
      this.retainedSize = retainedSize;
   }

   public void setDataUnavailable(boolean dataUnavailable) {
      this.dataUnavailable = dataUnavailable;
   }

   public int getInRefCount() {
      return this.cache.getIndex().getInRefCount((int)this.objectId);
   }

   public boolean hasInRefs() {
      // An offset above 0 is taken to mean that the index holds incoming references for this id.
      return this.cache.getIndex().getInRefOffset((int)this.objectId) > 0;
   }

   @Override
   public String toString() {
      return "HeapItemDump{type=" + this.type + ", classDesc=" + this.classDesc + ", id=" + this.objectId + "}";
   }

   public void setCache(DumpCache cache) {
      this.cache = cache;
   }

   public int countVisibleFields() {
      // Instances count non-excluded instance fields and class items count non-excluded static
      // fields; any other type, or a null field list, gives 0.
      int fieldCount = 0;
      switch(this.getType()) {
      case INSTANCE:
         ArrayList<FieldInfo> instanceFields = this.getClassDesc().getInstanceFields();
         if (instanceFields != null) {
            for (FieldInfo fi : instanceFields) {
               if (!fi.isExcluded()) {
                  ++fieldCount;
               }
            }
         }
         break;
      case CLASS:
         ArrayList<FieldInfo> statics = this.getClassDesc().getStaticFields();
         if (statics != null) {
            for (FieldInfo f : statics) {
               if (!f.isExcluded()) {
                  ++fieldCount;
               }
            }
         }
      }

      return fieldCount;
   }

   public FieldKind getReferenceKind() {
      // Every type other than INSTANCE maps to OBJECT_ARRAY_CONTENT.
      return this.getType() == HeapItemKind.INSTANCE ? FieldKind.INSTANCE_FIELD : FieldKind.OBJECT_ARRAY_CONTENT;
   }

   public void setHidden(boolean hidden) {
      this.hidden = hidden;
   }

   static {
      REFERENCE_TAG = new DisplayLabel("reference");
      // The limit can be overridden with the system property zendeno.maxStringLength and
      // defaults to 10000; it must be at least 3, or the substring in setDescription gets a
      // negative end index.
      MAX_STRING_LENGTH = Integer.getInteger("zendeno.maxStringLength", 10000);
   }
}
