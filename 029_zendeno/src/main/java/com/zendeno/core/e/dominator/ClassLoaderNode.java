/*
 * Models a class-loader entry as a HeapItem that collects the heap objects attributed to it. With
 * a null parent it stands for the boot class loader: it gets id -1, type INSTANCE and the
 * java.lang.ClassLoader class record, and its text methods report the boot name. With a parent it
 * copies the parent's type, id and class record and passes naming and value lookups to the parent.
 * Callers feed it through accumulate, which grows the object set and the shallow and retained
 * totals. Reading content from a dump is not supported and throws.
 */
package com.zendeno.core.e.dominator;

import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.engine.ObjectDispatcher;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.ElementName;
import com.zendeno.core.heap2.FrameLocation2;
import com.zendeno.core.heap2.FrameType;
import com.zendeno.core.heap2.HeapClassInfo;
import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.heap2.HeapItemType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.UnaryOperator;

public abstract class ClassLoaderNode extends HeapItem implements HeapClassInfo {

    private static final String BOOT_NAME = "<boot class loader>";
    private static final ElementName BOOT_LABEL = new ElementName(BOOT_NAME);
    private static final String CLASS_LOADER_CLASS_NAME = "java.lang.ClassLoader";
    /**
     * Read once at class load from the system property zendeno.biggestObjectsMaxListSize, 2000
     * when unset, and passed to newSetHelper as the size argument for each node's object set.
     */
    private static final int MAX_LIST_SIZE = Integer.getInteger("zendeno.biggestObjectsMaxListSize", 2000);


    private final HeapItem parent;
    private final IntCollection objectList;

    public ClassLoaderNode(AbstractHeapAnalysis heap, HeapItem parent) {
        super(heap.getClassLookup());
        this.objectList = heap.newSetHelper(MAX_LIST_SIZE);
        this.parent = parent;

        if (parent == null) {
            setType(HeapItemType.INSTANCE);
            // No real heap record backs the boot node, so it takes id -1.
            id = -1;

            // Found by a linear scan of every class record, so the cost grows with the number of
            // loaded classes.
            classDesc = findClassLoader(heap.getClassDescs());

            classId = classDesc.getClassId();
        } else {
            setType(parent.getType());
            classDesc = parent.getClassDesc();
            id = parent.getId();

            // A parent without a class record leaves classId at its default value.
            if (classDesc != null) {
                classId = classDesc.getClassId();
            }
        }

    }

    /**
     * Returns the first record whose name equals java.lang.ClassLoader exactly. When none matches
     * it logs to stderr and returns a placeholder record with id -1 and FrameType.NONE, so the
     * constructor never receives null.
     */
    private ClassRecord findClassLoader(Long2ObjectMap<ClassRecord> classes) {
        for (Iterator<ClassRecord> recordIterator = classes.values().iterator(); recordIterator.hasNext();) {
            ClassRecord entry = recordIterator.next();
            if (Objects.equals(CLASS_LOADER_CLASS_NAME, entry.getClassName())) {
                return entry;
            }
        }

        System.err.println("ERROR: ClassLoader class not found");
        return new ClassRecord(-1, FrameType.NONE, CLASS_LOADER_CLASS_NAME, false);
    }

    /**
     * Adds one object index to the set and adds its shallow and retained sizes to this node's
     * totals; the classDesc argument is not read. Example: two calls with sizes 16 and 24 raise
     * size by 40.
     */
    public void accumulate(int object, long size, long retainedSize, ClassRecord classDesc) {
        objectList.add(object);
        this.size += size;
        this.retainedSize += retainedSize;
    }

    @Override
    protected void readContent(AbstractBuffer file, int headerSize) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void readRecord(AbstractHeapAnalysis params, AbstractHeapAnalysis.VisitMode scope, ObjectVisitor p, boolean includeFields, ObjectDispatcher.TypeHeader listener) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ArrayList<Object> getValues(AbstractBuffer file) {
        // The boot node has no values of its own, so it returns the shared EMPTY_LIST rather than
        // allocating a new list.
        return parent == null ? EMPTY_LIST : parent.getValues(file);
    }

    @Override
    public String describe(FrameLocation2 capillaryStrings, boolean valueSight) {
        return parent == null ? BOOT_NAME : parent.describe(capillaryStrings, valueSight);
    }

    @Override
    public ElementName getReference(FrameLocation2 ctx, boolean valueSight) {
        return parent == null ? BOOT_LABEL : parent.getReference(ctx, valueSight);
    }

    @Override
    public ElementName findReference(FrameLocation2 ctx, boolean caseSensitive, boolean indexOf) {
        return parent == null ? REFERENCE_KEY : parent.findReference(ctx, caseSensitive, indexOf);
    }

    @Override
    public String toDisplayString(boolean longFormat) {
        if (parent == null) {
            return getClassName();
        }

        // A ClassDump parent is shown by its Java class name wrapped in {...:bold} markup, not by
        // the parent's own display string.
        if (parent instanceof ClassDump) {
            return "{" + parent.getClassDesc().getJavaName() + ":bold}";
        }

        return parent.toDisplayString(longFormat);
    }

    @Override
    public String getClassName() {
        return parent == null ? BOOT_NAME : super.getClassName();
    }

    @Override
    public int getInstanceSize() {
        // Counts the collected object indices, not bytes.
        return objectList.size();
    }

    @Override
    public Collection<ClassRecord> getFields() {
        return Collections.singletonList(classDesc);
    }

    public IntCollection getObjectList() {
        return objectList;
    }

    /**
     * One instance is shared by every boot node. Its overridden mutators (set, both add forms,
     * remove by index, addAll at an index, replaceAll and sort) throw instead of changing the
     * shared list.
     */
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
        public boolean add(Object o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object remove(int index) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(int index, Collection<?> c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void replaceAll(UnaryOperator<Object> operator) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void sort(Comparator<? super Object> c) {
            throw new UnsupportedOperationException();
        }
    };


}
