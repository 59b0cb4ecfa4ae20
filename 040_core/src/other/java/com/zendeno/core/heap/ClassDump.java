/*
 * Holds one class record from a heap dump: its ids, counts, shallow size, class-loader reference,
 * two lists of FieldEntry references, and its static field values, which are kept in the inherited
 * data list at the same indexes as the class description's static fields. The stream constructor
 * reads the record and marks data as loaded, so the inherited lazy loader, which would call the
 * unsupported loadData, is never reached from it. write emits the same layout in the same order.
 * visitReferences, addReferencesTo and updateToIndex walk the static values, then the static and
 * instance entry lists, then the class loader. They report or rewrite each reference they find.
 * The display methods turn each HeapTag into UI text.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.analysis.DumpVisitor;
import com.zendeno.core.analysis.HeapAnalysis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ClassDump extends HeapItem {
   /**
    * Read from the stream after instanceFields and written after them too; each entry is a long
    * value followed by an int slot.
    */
   protected ArrayList<FieldEntry> staticFields;
   protected ArrayList<FieldEntry> instanceFields;
   /**
    * Object id of the class loader; hasNonNullReferences treats 0 as no loader.
    */
   protected LongValue classLoaderRef;
   /**
    * These labels are shared by every ClassDump and returned by getLinkStyle, so repeated calls
    * yield the same instance.
    */
   private static final DisplayName constantLabel = new DisplayName("constant");
   private static final DisplayName classloaderLabel = new DisplayName("classloader");
   private static final DisplayName superclassLabel = new DisplayName("superclass");
   private static final DisplayName interfaceLabel = new DisplayName("implements interface");

   /**
    * Sets up empty containers and the CLASS type but reads nothing; HeapItem gets a null context.
    */
   protected ClassDump(ClassLookup<ClassInfo> classDescs) {
      super(classDescs, null);
      this.setType(FieldType.CLASS);
      this.staticFields = new ArrayList();
      this.instanceFields = new ArrayList();
      this.classLoaderRef = new LongValue();
   }

   /**
    * The read order here must match write exactly: class id, id, allocation time, two counts,
    * shallow size, loader, instance entries, static entries, marked flag, then static values.
    */
   public ClassDump(ClassLookup<ClassInfo> classDescs, HeapAnalysis analysis, CommandReader in) throws IOException {
      this(classDescs);
      this.dataLoaded = true;
      // The stream stores the external id; mapAddress turns it into the internal index, and
      // write reverses it with unmapAddress.
      this.classId = analysis.mapAddress(in.readId());
      this.id = in.readId();
      this.allocationTime = in.readId();
      this.instanceCount = in.readInt();
      this.staticCount = in.readInt();
      this.shallowSize = in.readLong();
      this.classLoaderRef.read(in);
      // Each list is stored as an int count followed by that many entries; a count of 0 leaves the
      // list empty.
      int count = in.readInt();

      int i;
      FieldEntry ref;
      for(i = 0; i < count; ++i) {
         ref = new FieldEntry();
         ref.read(in);
         this.instanceFields.add(ref);
      }

      count = in.readInt();

      for(i = 0; i < count; ++i) {
         FieldEntry field = new FieldEntry();
         field.read(in);
         this.staticFields.add(field);
      }

      // The flag read here decides, in the loop below, which static values the stream carries.
      this.marked = in.readBoolean();

      // Non-reference static values are only present when the item is marked
      for(i = 0; i < this.getClassDesc().getStaticFields().size(); ++i) {
         FieldInfo fieldInfo = (FieldInfo)this.getClassDesc().getStaticFields().get(i);
         // A null is added for a skipped value so data index i still matches static field i; for
         // static fields int a and Object b on an unmarked class, data becomes [null, value of b].
         if (!this.marked && !fieldInfo.isReference()) {
            this.data.add(null);
         } else {
            this.data.add(fieldInfo.readValue(in));
         }
      }

      // getIndex and the superclass lookup in addReferencesTo reach the analysis through this
      // reader.
      this.reader = analysis.getObjectStore();
   }

   /**
    * Mirrors the stream constructor. The flag written is analysis.isEager(), and a value is
    * written when that flag is set or the field is a reference. This is the same condition the
    * constructor applies with marked, so a reader sees exactly the values written. With isEager
    * false, only reference static values are emitted.
    */
   public void write(HeapAnalysis analysis, CommandWriter out) throws IOException {
      // Reverses the mapAddress applied when reading, so the stream again holds the external id.
      out.writeId(analysis.unmapAddress(this.classId));
      out.writeId(this.id);
      out.writeId(this.allocationTime);
      out.writeInt(this.instanceCount);
      out.writeInt(this.staticCount);
      out.writeLong(this.shallowSize);
      this.classLoaderRef.write(out);
      out.writeInt(this.instanceFields.size());
      Iterator it = this.instanceFields.iterator();

      FieldEntry ref;
      while(it.hasNext()) {
         ref = (FieldEntry)it.next();
         ref.write(out);
      }

      out.writeInt(this.staticFields.size());
      it = this.staticFields.iterator();

      while(it.hasNext()) {
         FieldEntry field = (FieldEntry)it.next();
         field.write(out);
      }

      // The constructor reads this flag back into marked.
      out.writeBoolean(analysis.isEager());

      for(int i = 0; i < this.getClassDesc().getStaticFields().size(); ++i) {
         FieldInfo field = (FieldInfo)this.getClassDesc().getStaticFields().get(i);
         if (analysis.isEager() || field.isReference()) {
            field.writeValue(out, this.data.get(i));
         }
      }

   }

   /**
    * Classes get their data only from the stream constructor, so the lazy path of HeapItem.getData
    * must not reach here.
    */
   protected void loadData(CommandReader in) throws IOException {
      throw new UnsupportedOperationException();
   }

   public void traverse(HeapAnalysis analysis, DumpVisitor visitor, boolean exactSizes) throws IOException {
      throw new UnsupportedOperationException();
   }

   public ArrayList<FieldEntry> getInstanceFields() {
      return this.instanceFields;
   }

   public ArrayList<FieldEntry> getStaticFields() {
      return this.staticFields;
   }

   public LongValue getClassLoaderRef() {
      return this.classLoaderRef;
   }

   /**
    * Returns true at the first nonzero reference. It checks, in order, the class loader, the
    * reference static values, the static entries and the instance entries. Index i advances for
    * every static field, not only references, so it stays aligned with data.
    */
   public boolean hasNonNullReferences() {
      if (this.classLoaderRef != null && this.classLoaderRef.getValue() != 0L) {
         return true;
      } else {
         int i = 0;
         Iterator it = this.getClassDesc().getStaticFields().iterator();

         while(it.hasNext()) {
            FieldInfo field = (FieldInfo)it.next();
            if (field.isReference() && (Long)this.data.get(i) != 0L) {
               return true;
            }

            ++i;
         }

         it = this.staticFields.iterator();

         while(it.hasNext()) {
            FieldEntry entry = (FieldEntry)it.next();
            if (entry.getValue() != 0L) {
               return true;
            }
         }

         it = this.instanceFields.iterator();

         while(it.hasNext()) {
            FieldEntry ref = (FieldEntry)it.next();
            if (ref.getValue() != 0L) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Gives text for an incoming reference. STATIC_FIELD yields an HTML string with the verbose
    * field type and the bold field name, picked by the event index. Tags not listed yield null.
    */
   public String describe(ProfilingEvent event) {
      HeapTag type = event.getEventType();
      switch(type) {
      case CONSTANT:
         return "constant";
      case CLASS_LOADER:
         return "classloader";
      case SUPERCLASS:
         return "superclass";
      case INTERFACES:
         return "implemented interface";
      case STATIC_FIELD:
         FieldInfo field = (FieldInfo)this.getClassDesc().getStaticFields().get(event.getIndex());
         return "<html>static " + SignatureParser.getVerbose(field.getSignature()) + " <b>" + field.getName() + "</b>";
      default:
         return null;
      }
   }

   /**
    * Each result pairs a short label with a longer text naming this class; the static-field text
    * marks the field name with the {name:bold} form.
    */
   public DisplayName getLink(ProfilingEvent event, boolean verboseTexts) {
      HeapTag type = event.getEventType();
      switch(type) {
      case CONSTANT:
         return new DisplayName(HeapTag.CONSTANT.toString(), "constant of " + this.getClassDescription());
      case CLASS_LOADER:
         return new DisplayName(HeapTag.CLASS_LOADER.toString(), "classloader " + this.getClassDescription());
      case SUPERCLASS:
         return new DisplayName(HeapTag.SUPERCLASS.toString(), "superclass " + this.getClassDescription());
      case INTERFACES:
         return new DisplayName(HeapTag.INTERFACES.toString(), "implements interface " + this.getClassDescription());
      case STATIC_FIELD:
         FieldInfo field = (FieldInfo)this.getClassDesc().getStaticFields().get(event.getIndex());
         return new DisplayName(field.getName(), "static {" + field.getName() + ":bold} of " + this.getClassDescription());
      default:
         return null;
      }
   }

   private String getClassDescription() {
      return "class " + this.getClassDesc().getTypeName();
   }

   /**
    * The four fixed tags return the shared static labels. A static field gets a new DisplayName
    * built from its name.
    */
   public DisplayName getLinkStyle(ProfilingEvent event, boolean verbose, boolean rootPath) {
      HeapTag type = event.getEventType();
      switch(type) {
      case CONSTANT:
         return constantLabel;
      case CLASS_LOADER:
         return classloaderLabel;
      case SUPERCLASS:
         return superclassLabel;
      case INTERFACES:
         return interfaceLabel;
      case STATIC_FIELD:
         String fieldName = ((FieldInfo)this.getClassDesc().getStaticFields().get(event.getIndex())).getName();
         return new DisplayName(fieldName, "static {" + fieldName + ":bold}");
      default:
         return null;
      }
   }

   public String getSummary(boolean verbose) {
      return "class {" + this.getClassDesc().getTypeName() + ":bold}";
   }

   /**
    * New lists are made, so adding to or removing from the clone's lists leaves the original
    * alone. The FieldEntry objects are shared, however, so setValue on an entry is seen through
    * both. The loader reference is copied into a new LongValue.
    */
   public Object clone() {
      ClassDump clone = (ClassDump)super.clone();
      clone.staticFields = new ArrayList(this.staticFields);
      clone.instanceFields = new ArrayList(this.instanceFields);
      clone.classLoaderRef = new LongValue(this.classLoaderRef.getValue());
      return clone;
   }

   /**
    * The list is padded with nulls until it has one slot per static field, then stored back into
    * data so later index reads are in range. For 3 static fields and a list of size 1, two nulls
    * are appended.
    */
   public ArrayList<Object> getData() {
      ArrayList d = super.getData();
      if (d == null) {
         d = new ArrayList();
      }

      // Pad so that every static field has a slot
      while(d.size() < this.getClassDesc().getStaticFields().size()) {
         d.add(null);
      }

      this.data = d;
      return d;
   }

   /**
    * References are reported in this order: static values, static entries, instance entries, class
    * loader. Null static values are skipped, because they are the placeholders for values not
    * read. The loader value is passed on without a null or zero check. An index error is logged,
    * and the visitor may by then have seen only some of the references.
    */
   public void visitReferences(DumpVisitor visitor) throws IOException {
      ArrayList d = this.getData();

      try {
         visitor.visitStart(this, -1);

         int i;
         Long val;
         for(i = 0; i < this.getClassDesc().getStaticFields().size(); ++i) {
            if (((FieldInfo)this.getClassDesc().getStaticFields().get(i)).isReference()) {
               val = (Long)d.get(i);
               if (val != null) {
                  visitor.visitReference(this, val, false, -1);
               }
            }
         }

         for(i = 0; i < this.getStaticFields().size(); ++i) {
            LongValue ref = (LongValue)this.getStaticFields().get(i);
            if (ref != null && ref.getValue() != null) {
               visitor.visitReference(this, ref.getValue(), false, -1);
            }
         }

         for(i = 0; i < this.getInstanceFields().size(); ++i) {
            LongValue ref = (LongValue)this.getInstanceFields().get(i);
            if (ref != null && ref.getValue() != null) {
               visitor.visitReference(this, ref.getValue(), false, -1);
            }
         }

         visitor.visitReference(this, this.getClassLoaderRef().getValue(), false, -1);
      } catch (IndexOutOfBoundsException e) {
         System.err.println("ClassDump.visitReferences: " + e);
      }

   }

   /**
    * Adds one event for each place that holds referenceId. Static values are tagged STATIC_FIELD,
    * static entries CONSTANT and instance entries INTERFACES, each with its list index. The class
    * loader is tagged CLASS_LOADER, and the superclass is tagged SUPERCLASS when its dump has that
    * id.
    */
   public void addReferencesTo(long referenceId, Collection<ExtendedProfilingEvent> events) {
      try {
         ArrayList d = this.getData();

         int i;
         for(i = 0; i < this.getClassDesc().getStaticFields().size(); ++i) {
            if (((FieldInfo)this.getClassDesc().getStaticFields().get(i)).isReference() && (Long)d.get(i) == referenceId) {
               events.add(new ExtendedProfilingEvent(HeapTag.STATIC_FIELD, _Long.valueOf(this.classId), i, this));
            }
         }

         for(i = 0; i < this.getStaticFields().size(); ++i) {
            LongValue ref = (LongValue)this.getStaticFields().get(i);
            if (ref != null && ref.getValue().longValue() == referenceId) {
               events.add(new ExtendedProfilingEvent(HeapTag.CONSTANT, _Long.valueOf(this.classId), i, this));
            }
         }

         for(i = 0; i < this.getInstanceFields().size(); ++i) {
            LongValue instField = (LongValue)this.getInstanceFields().get(i);
            if (instField != null && instField.getValue().longValue() == referenceId) {
               events.add(new ExtendedProfilingEvent(HeapTag.INTERFACES, _Long.valueOf(this.classId), i, this));
            }
         }

         if (this.getClassLoaderRef() != null && this.getClassLoaderRef().getValue().longValue() == referenceId) {
            events.add(new ExtendedProfilingEvent(HeapTag.CLASS_LOADER, _Long.valueOf(this.classId), 0, this));
         }

         if (this.getClassDesc().getSuperclass() != null) {
            // The superclass dump is found in the analysis class-entry map, keyed by the
            // superclass of this class description, and compared by its id.
            ClassDump superClassDump = (ClassDump)this.reader.getAnalysis().getClassEntries().get(this.getClassDesc().getSuperclass());
            if (superClassDump != null && superClassDump.getId() == referenceId) {
               events.add(new ExtendedProfilingEvent(HeapTag.SUPERCLASS, _Long.valueOf(this.classId), 0, this));
            }
         }
      } catch (IndexOutOfBoundsException e) {
         System.err.println("ClassDump.addReferencesTo: " + e);
      }

   }

   /**
    * Always true for a class, while HeapItem's version scans field data.
    */
   public boolean hasOutgoingReferences() {
      return true;
   }

   /**
    * Replaces this item's id and each reference in place with the result of analysis.getSize for
    * that value, then returns this same object. Non-reference static values are not touched. If an
    * index error occurs, it is logged and the changes made before it remain.
    */
   public HeapItem updateToIndex(HeapAnalysis analysis) throws IOException {
      this.id = analysis.getSize(_Long.valueOf(this.id));

      try {
         ArrayList d = this.getData();

         int i;
         for(i = 0; i < this.getClassDesc().getStaticFields().size(); ++i) {
            if (((FieldInfo)this.getClassDesc().getStaticFields().get(i)).isReference()) {
               d.set(i, _Long.valueOf(analysis.getSize((Long)d.get(i))));
            }
         }

         for(i = 0; i < this.getStaticFields().size(); ++i) {
            LongValue ref = (LongValue)this.getStaticFields().get(i);
            if (ref != null) {
               ref.setValue(analysis.getSize(ref.getValue()));
            }
         }

         for(i = 0; i < this.getInstanceFields().size(); ++i) {
            LongValue ref = (LongValue)this.getInstanceFields().get(i);
            if (ref != null) {
               ref.setValue(analysis.getSize(ref.getValue()));
            }
         }

         if (this.getClassLoaderRef() != null) {
            this.getClassLoaderRef().setValue(analysis.getSize(this.getClassLoaderRef().getValue()));
         }
      } catch (IndexOutOfBoundsException e) {
         System.err.println("ClassDump.updateToIndex: " + e);
      }

      return this;
   }
}
