/*
 * Groups heap objects under one item. With no parent, the item stands for the boot loader: it is
 * typed as an instance of java.lang.ClassLoader with object id -1. Otherwise it copies type, class
 * and id from the parent item and forwards data and display calls to it. addObject adds ids to a
 * marked set and sums shallow and cached sizes. Reading and writing fields is unsupported, so
 * groups only exist in memory.
 */
package com.zendeno.core.io.tree;

import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ItemSerializer;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassObject;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.ObjectInfo;
import com.zendeno.core.model.Sourced;
import com.zendeno.core.model.StyledName;
import com.zendeno.core.util.collections.IdSet;
import com.zendeno.core.util.collections.IntRange;
import com.zendeno.core.util.collections.IntRanges;
import com.zendeno.core.util.collections.caches.Cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.UnaryOperator;

public abstract class ItemGroup extends HeapItem implements Sourced {
    private static final String BOOT_LOADER_NAME = "<boot class loader>";

    private static final StyledName BOOT_LOADER_VALUE = new StyledName(BOOT_LOADER_NAME);

    private static final String CLASS_LOADER_NAME = "java.lang.ClassLoader";

    /**
     * Read from system property zendeno.biggestObjectsMaxListSize, default 2000, and passed to
     * getMarkedSet when each group's id set is created.
     */
    private static final int MAX_LIST_SIZE = Integer.getInteger("zendeno.biggestObjectsMaxListSize", 2000);

    /**
     * Item that data and display calls are delegated to; null marks the boot-loader group.
     */
    private final HeapItem parentLoader;

    private final IdSet objectIds;

    public ItemGroup(HeapAnalysis heap, HeapItem parent) {
        super(heap.getObjectResolver());
        objectIds = heap.getMarkedSet(MAX_LIST_SIZE);
        parentLoader = parent;
        if (parent == null) {
            setType(HeapObjectType.INSTANCE);
            objectId = -1L;
            // Each null-parent group scans the whole class store by name to find this class.
            classDesc = findClassLoaderClass(heap.getClassStore());
            classId = classDesc.getClassId();
        } else {
            setType(parent.getType());
            classDesc = parent.getObject();
            // The id is taken from the parent's getRetainedSize result, and classId stays unset
            // when the parent has no class.
            objectId = parent.getRetainedSize();
            if (classDesc != null) {
                classId = classDesc.getClassId();
            }
        }
    }

    /**
     * Linear search of the class store for java.lang.ClassLoader. If it is absent, it logs to
     * stderr and returns a placeholder ClassInfo with id -1 and kind NONE, so construction still
     * completes.
     */
    private ClassInfo findClassLoaderClass(Cache<ClassInfo> classStore) {
        for (ClassInfo ref : classStore.values()) {
            if (Objects.equals(CLASS_LOADER_NAME, ref.getClassName())) {
                return ref;
            }
        }

        System.err.println("ERROR: ClassLoader class not found");
        return new ClassInfo(-1L, NodeKind.NONE, CLASS_LOADER_NAME);
    }

    /**
     * Sizes are added on every call, even for an id already in the set.
     */
    public void addObject(int objectId, long shallowSize, long cachedSize, ClassInfo info) {
        objectIds.add(objectId);
        this.size += shallowSize;
        this.cachedSize += cachedSize;
    }

    @Override
    protected void readFields(DumpReader reader, int objectId) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeFields(HeapAnalysis heap, HeapAnalysis.ScanMode mode, FieldWriter writer, boolean deep,
            ItemSerializer.Header header) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ArrayList<Object> getData() {
        // The boot-loader group has no data and returns the shared EMPTY_LIST.
        return parentLoader == null ? EMPTY_LIST : parentLoader.getData();
    }

    @Override
    public String formatValue(ObjectInfo item, boolean includeNamespace) {
        return parentLoader == null ? BOOT_LOADER_NAME : parentLoader.formatValue(item, includeNamespace);
    }

    @Override
    public StyledName toReference(ObjectInfo referrer, boolean agentMode) {
        return parentLoader == null ? BOOT_LOADER_VALUE : parentLoader.toReference(referrer, agentMode);
    }

    @Override
    public StyledName toFieldReference(ObjectInfo owner, boolean agentMode, boolean canonical) {
        return parentLoader == null ? referenceType : parentLoader.toFieldReference(owner, agentMode, canonical);
    }

    @Override
    public String describe(boolean ns) {
        if (parentLoader == null) {
            return getDisplayText();
        } else {
            // A class parent is shown as its type name wrapped in {…:bold} markup; other parents
            // describe themselves.
            if (parentLoader instanceof ClassObject) {
                return "{" + parentLoader.getObject().getTypeName() + ":bold}";
            } else {
                return parentLoader.describe(ns);
            }
        }
    }

    @Override
    public String getDisplayText() {
        return parentLoader == null ? BOOT_LOADER_NAME : super.getDisplayText();
    }

    @Override
    public int getInboundCount() {
        return 0;
    }

    @Override
    public boolean hasReferrers() {
        return true;
    }

    @Override
    public int getObjectCount() {
        return objectIds.size();
    }

    @Override
    public IntRange getClassIds() {
        // Single-element range holding the group's class id.
        return IntRanges.single(classDesc.getClassId());
    }

    public IdSet getObjectIds() {
        return objectIds;
    }

    /**
     * Shared empty list returned by getData; the overridden mutators throw, so elements cannot be
     * put into it through them.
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
        public boolean add(Object element) {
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
