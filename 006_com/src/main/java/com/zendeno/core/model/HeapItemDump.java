/*
 * One object of a heap dump snapshot, built on the type and class id of HeapItemClass and adding
 * the object's id, sizes, marks and outgoing references. The object body is read lazily: a
 * subclass or caller sets stream and dumpOffset, and the first getReferences call seeks there and
 * has the subclass readBody fill references. Class data is looked up through the ClassLookup on
 * first use and cached until setClassNames clears it. Equality and hashing use only the object id,
 * not the type-and-class-id rule of the superclass.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.ObjectHeader;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.analysis.io.HeapDataReader;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An object of the heap dump snapshot.
 */
public abstract class HeapItemDump extends HeapItemClass implements HeapObjectInfo, Cloneable {
    /**
     * The maximum string length we keep.
     */
    private static final int MAX_STRING_LENGTH = 10000;

    /**
     * The ID.
     */
    protected long id;

    /**
     * The shallow size.
     */
    protected int shallowSize;

    /**
     * The allocation time.
     */
    protected int allocationTime;

    /**
     * The retained offset.
     */
    protected long retainedOffset;

    /**
     * The references in this object.
     */
    public ArrayList references;

    /**
     * Whether the object is marked.
     */
    protected boolean marked;

    /**
     * Whether this item has no data of its own.
     */
    private boolean dataMissing;

    /**
     * The class names map.
     */
    protected ClassLookup classNames;

    /**
     * The class data.
     */
    protected HeapClassData classData;

    /**
     * The display string.
     */
    private String displayString;

    /**
     * The value returned by getObjectId().
     */
    protected long retainedSizeValue;

    /**
     * The offset where the data for this object begins.
     */
    protected long dumpOffset;

    /**
     * The heap stream.
     */
    protected HeapDataReader stream;

    /**
     * Whether the data has been loaded.
     */
    protected boolean loaded = false;

    /**
     * hid supplies type and class id through the HeapItemClass copy constructor, so a null hid
     * leaves both unset; classData stays null until getClassInfo looks it up.
     */
    public HeapItemDump(ClassLookup classNames, HeapItemClass hid) {
        super(hid);
        this.classNames = classNames;
        references = new ArrayList();
    }

    /**
     * getReferences positions stream at dumpOffset and installs a fresh empty references list just
     * before this call, so whatever the implementation adds to references is what getReferences
     * returns.
     */
    protected abstract void readBody(DataReader dis, int version) throws IOException;

    public abstract void loadValues(HeapAnalysis analysis, ObjectSink sink, boolean symbolicIds, ObjectHeader objectHeader) throws IOException;

    public abstract String describeReference(ReferenceDescriptor referenceDescriptor);

    public abstract Label referenceLabel(ReferenceDescriptor ref, boolean isShort);

    public abstract Label referenceStyle(ReferenceDescriptor ref, boolean isRefFilter, boolean isAPI);

    public abstract String getTitle(boolean large);

    /**
     * Ignores ref and returns the cached field, which is null until getClassInfo has run and again
     * after setClassNames.
     */
    public HeapClassData getClassOf(ReferenceDescriptor ref) {
        return classData;
    }

    /**
     * Call this if the class names map may have changed. The class data will
     * then get looked up again when it is used.
     *
     * @param classNames the class name map.
     */
    public void setClassNames(ClassLookup classNames) {
        this.classNames = classNames;
        // Clearing classData makes the next getClassInfo look the class up in the new map.
        classData = null;
        retainedOffset = 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public HeapClassData getClassInfo() {
        // A failed lookup leaves classData null, so each later call tries the lookup again.
        if (classData == null) {
            classData = (HeapClassData) classNames.lookup(getClassId());
        }
        return classData;
    }

    public ArrayList getReferences() {
        // loaded is set before reading, so the body is read at most once; after an IOException
        // later calls return the list as it stood, without rereading.
        if (!loaded) {
            // Items flagged as having no data of their own refuse to read instead of seeking to an
            // offset that holds nothing.
            if (dataMissing) {
                throw new UnsupportedOperationException("this heap item has no data");
            }
            loaded = true;
            try {
                stream.seek(dumpOffset);
                references = new ArrayList();
                // The format version comes from the analysis that owns the stream.
                readBody(stream, stream.getAnalysis().getVersion());
            } catch (IOException e) {
                e.printStackTrace();
                // The IOException is rethrown unchecked because getReferences declares no checked
                // exceptions.
                throw new RuntimeException(e);
            }
        }
        return references;
    }

    public long getRetainedOffset() {
        return retainedOffset;
    }

    @Override
    public int getShallowSize() {
        return shallowSize;
    }

    @Override
    public int getAllocationTime() {
        return allocationTime;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * The class name of this object.
     */
    public String getName() {
        // Passes the stored map, so instance names are resolved and cached by
        // HeapItemClass.getName.
        return getName(classNames);
    }

    public String getDisplayString() {
        return displayString;
    }

    public void setDisplayString(String displayString) {
        // null becomes an empty string without quotes, while any other value is quoted.
        if (displayString == null) {
            this.displayString = "";
        } else {
            if (displayString.length() > MAX_STRING_LENGTH) {
                // Example: a 12000-character string keeps its first 9997 characters plus "...",
                // giving 10000 characters, or 10002 with the quotes added below.
                displayString = displayString.substring(0, MAX_STRING_LENGTH - 3) + "...";
            }
            this.displayString = '"' + displayString + '"';
        }
    }

    public boolean isArray() {
        return false;
    }

    public boolean isStringInstance() {
        // Depends on the class being found in classNames, because the name comes from
        // getClassInfo.
        return getKind() == HeapItemType.INSTANCE_OF_CLASS && getClassInfo().getClassName().equals("java.lang.String");
    }

    @Override
    public long getObjectId() {
        // Returns retainedSizeValue, not id; the object index is what getRetainedSize returns.
        return retainedSizeValue;
    }

    @Override
    public boolean equals(Object o) {
        // Two dumps with the same id are equal even if type or class id differ.
        if (o instanceof HeapItemDump) {
            return ((HeapItemDump) o).id == id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its halves, consistent with equals; for
        // example id 0x100000002 gives 1 ^ 2 = 3.
        return (int) (id ^ (id >>> 32));
    }

    public void setRetainedOffset(long retainedOffset) {
        this.retainedOffset = retainedOffset;
    }

    /**
     * Sets whether this item has no data of its own.
     */
    public void setDataMissing(boolean dataMissing) {
        this.dataMissing = dataMissing;
    }

    /**
     * Whether this item has no data of its own.
     */
    public boolean isDataMissing() {
        return dataMissing;
    }

    public int getDumpIndex() {
        // Needs stream to be set; the index is looked up by this object's id in the stream's
        // analysis.
        return stream.getAnalysis().getIndexOf(id);
    }

    /**
     * The object index in the analysis (not a size), the key HeapObjectInfo users store objects by.
     */
    @Override
    public long getRetainedSize() {
        return id;
    }

    /**
     * Calculates whether this instance contains any outgoing references.
     */
    public boolean hasOutgoingReferences() {
        // Without data, the answer comes from the class's instance field descriptors; with data,
        // fields and references are paired by position.
        boolean containsReference = false;
        try {
            if (type == HeapItemType.INSTANCE_OF_CLASS) {
                List fields = getClassInfo().getAllInstanceFields();
                if (dataMissing) {
                    if (fields == null) {
                        // With no field list known, a reference is assumed possible.
                        containsReference = true;
                    } else {
                        for (Iterator iterator = fields.iterator(); iterator.hasNext(); ) {
                            HeapFieldDescriptor fd = (HeapFieldDescriptor) iterator.next();
                            if (!fd.isObjectType()) {
                                continue;
                            }
                            containsReference = true;
                            break;
                        }
                    }
                } else {
                    ArrayList children = getReferences();
                    if (fields == null) {
                        // With no field list, any loaded entry counts as a reference.
                        containsReference = children != null && children.size() > 0;
                    } else {
                        // Index i is used in both lists, so references must follow the field
                        // order; more references than fields ends in the IndexOutOfBoundsException
                        // handled below.
                        for (int i = 0; i < children.size(); i++) {
                            // For instance fields a value of 0 means no reference, while array
                            // slots below use -1.
                            if (((HeapFieldDescriptor) fields.get(i)).isObjectType() && ((Long) children.get(i)).longValue() != 0) {
                                containsReference = true;
                                break;
                            }
                        }
                    }
                }
            } else if (type == HeapItemType.OBJECT_ARRAY) {
                Iterator iterator;
                if (dataMissing) {
                    // An array without data is assumed to hold references.
                    containsReference = true;
                } else {
                    ArrayList children = getReferences();
                    for (iterator = children.iterator(); iterator.hasNext(); ) {
                        Object objectId = iterator.next();
                        // Entries that are not Long are skipped, and -1 marks an empty slot.
                        if (objectId instanceof Long && ((Long) objectId).longValue() != -1) {
                            containsReference = true;
                            break;
                        }
                    }
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            // An index mismatch is reported on stderr and treated as having no outgoing
            // references.
            System.err.println("HeapItemDump.hasOutgoingReferences: " + ex);
            containsReference = false;
        }
        return containsReference;
    }

    @Override
    public String toString() {
        return "HeapItemDump{" +
                "type=" + type +
                ", classDesc=" + classData +
                ", id=" + id +
                '}';
    }

    public void setStream(HeapDataReader stream) {
        this.stream = stream;
    }

    @Override
    public Object clone() {
        try {
            HeapItemDump copy = (HeapItemDump) super.clone();
            // The copy gets its own list holding the same elements, so adding to one object's
            // references does not change the other; stream, classData and the other fields are
            // shared.
            copy.references = new ArrayList(references);
            return copy;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            // null is reached only if Object.clone refuses, which the Cloneable declaration on
            // this class prevents.
            return null;
        }
    }
}
