/*
 * Tree node that aggregates objects under a class loader. With no parent it stands for the boot
 * class loader: fixed boot-loader names and labels, no children, and class data found by scanning
 * for java.lang.ClassLoader. With a parent it copies the parent's type, id and class data and
 * delegates its children and display text to that parent. Sizes and object ids arrive through
 * accumulate instead of being read from snapshot files.
 */
package com.zendeno.core.dominator;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.RecordReader;
import com.zendeno.core.analysis.RecordVisitor;
import com.zendeno.core.analysis.io.DataReader;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.calltree.ClassRecord;
import com.zendeno.core.calltree.DisplayKey;
import com.zendeno.core.calltree.DisplayLabel;
import com.zendeno.core.calltree.DisplayNode;
import com.zendeno.core.calltree.NodeType;
import com.zendeno.core.util.collections.IdUtils;
import com.zendeno.core.util.collections2.IntSequence;
import com.zendeno.core.util.collections.ValueSummary;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.UnaryOperator;

public abstract class ClassLoaderNode extends BaseTreeModel implements DisplayNode {
   private static final String BOOT_LOADER_NAME = "<boot class loader>";
   private static final DisplayLabel BOOT_LOADER = new DisplayLabel("<boot class loader>");
   private static final String CLASS_LOADER_CLASS_NAME = "java.lang.ClassLoader";
   /**
    * Passed to createSequence for biggestObjects; read from the zendeno.biggestObjectsMaxListSize
    * system property, 2000 when unset.
    */
   private static final int MAX_LIST_SIZE = Integer.getInteger("zendeno.biggestObjectsMaxListSize", 2000);
   private final BaseTreeModel parent;
   private final IntSequence biggestObjects;

   public ClassLoaderNode(HeapAnalysis snapshot, BaseTreeModel parent) {
      super(snapshot.getItems(), null);
      this.biggestObjects = snapshot.createSequence(MAX_LIST_SIZE);
      this.parent = parent;
      // A null parent means the boot loader, with id -1 and the class data of
      // java.lang.ClassLoader.
      if (parent == null) {
         this.setType(NodeType.INSTANCE);
         this.id = -1L;
         this.classData = this.findClassLoaderClass(this.classes);
         this.classId = this.classData.getClassId();
      } else {
         this.setType(parent.getType());
         this.classData = parent.getClassData();
         this.id = parent.getId();
         // Parent class data may be null, in which case classId is left unset.
         if (this.classData != null) {
            this.classId = this.classData.getClassId();
         }
      }

   }

   /**
    * Linear scan by exact class name; when missing it logs to stderr and returns a placeholder
    * with class id -1 and NodeKind.NONE, so construction still completes.
    */
   private ClassData findClassLoaderClass(ClassLookup<ClassData> lookup) {
      for (ClassData classData : lookup.values()) {
         if (Objects.equals("java.lang.ClassLoader", classData.getClassName())) {
            return classData;
         }
      }

      System.err.println("ERROR: ClassLoader class not found");
      return new ClassData(-1L, NodeKind.NONE, "java.lang.ClassLoader");
   }

   /**
    * Appends the id to biggestObjects and adds both sizes to this node's running totals.
    */
   public void accumulate(int id, long shallowSize, long retainedSize, ClassData classData) {
      this.biggestObjects.add(id);
      this.shallowSize += shallowSize;
      this.retainedSize += retainedSize;
   }

   @Override
   protected void readData(DataReader reader, int index) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public void loadData(HeapAnalysis snapshot, HeapAnalysis.ReadMode mode, RecordVisitor visitor, boolean deep, RecordReader.Header header) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public ArrayList<Object> getChildren() {
      // Boot-loader nodes return the shared EMPTY_LIST, whose overridden mutators throw.
      return this.parent == null ? EMPTY_LIST : this.parent.getChildren();
   }

   @Override
   public String getText(DisplayKey key, boolean selected) {
      return this.parent == null ? "<boot class loader>" : this.parent.getText(key, selected);
   }

   @Override
   public DisplayLabel getLabel(DisplayKey key, boolean selected) {
      return this.parent == null ? BOOT_LOADER : this.parent.getLabel(key, selected);
   }

   @Override
   public DisplayLabel getSecondaryLabel(DisplayKey key, boolean selected, boolean expanded) {
      return this.parent == null ? this.secondaryLabel : this.parent.getSecondaryLabel(key, selected, expanded);
   }

   @Override
   public String getTitle(boolean selected) {
      // Three cases: the boot loader uses getName, a ClassRecord parent shows its class display
      // name in {...:bold} markup, and any other parent supplies its own title.
      if (this.parent == null) {
         return this.getName();
      } else if (this.parent instanceof ClassRecord) {
         return "{" + this.parent.getClassData().getDisplayName() + ":bold}";
      } else {
         return this.parent.getTitle(selected);
      }
   }

   @Override
   public String getName() {
      return this.parent == null ? "<boot class loader>" : super.getName();
   }

   @Override
   public int getLevel() {
      // Reported as level 0 and as an aggregate whatever the parent is.
      return 0;
   }

   @Override
   public boolean isAggregate() {
      return true;
   }

   @Override
   public int getObjectCount() {
      // The count comes from biggestObjects, which accumulate fills.
      return this.biggestObjects.size();
   }

   @Override
   public ValueSummary getSummary() {
      // A single-class summary built from this node's class id.
      return IdUtils.singleton(this.classData.getClassId());
   }

   public IntSequence getBiggestObjects() {
      return this.biggestObjects;
   }

   // Shared read-only list for nodes without a parent
   private static final ArrayList<Object> EMPTY_LIST = new ArrayList<Object>() {
      @Override
      public Object set(int index, Object element) {
         throw new UnsupportedOperationException();
      }

      @Override
      public void add(int index, Object element) {
         throw new UnsupportedOperationException();
      }

      @Override
      public boolean add(Object element) {
         throw new UnsupportedOperationException();
      }

      @Override
      public Object remove(int index) {
         throw new UnsupportedOperationException();
      }

      @Override
      public boolean addAll(int index, Collection<?> collection) {
         throw new UnsupportedOperationException();
      }

      @Override
      public void replaceAll(UnaryOperator<Object> operator) {
         throw new UnsupportedOperationException();
      }

      @Override
      public void sort(Comparator<? super Object> comparator) {
         throw new UnsupportedOperationException();
      }
   };
}
