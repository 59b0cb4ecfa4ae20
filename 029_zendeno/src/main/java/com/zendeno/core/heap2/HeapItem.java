/*
 * Base for one object, class or array from a heap dump, holding its id, type, class id, sizes and
 * the buffer offset of its payload. Class metadata is resolved lazily through a ClassLookup and
 * cached in classDesc, which setSnapshot clears. Field values are read on the first getValues
 * call: the method seeks the buffer to dataOffset and lets the subclass's readContent fill the
 * list. Equality and hashing use the id alone. Subclasses supply decoding, descriptions and
 * reference lookup.
 */
package com.zendeno.core.heap2;

import com.zendeno.core.data.ClassLookup;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.engine.ObjectDispatcher;
import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.IOException;
import java.util.ArrayList;

public abstract class HeapItem implements HeapEntry, Cloneable {
    protected static final ElementName REFERENCE_KEY = new ElementName("reference");
    /**
     * Read from the zendeno.maxStringLength system property with a default of 2000; setString cuts
     * longer strings to this many characters, ellipsis included.
     */
    private static final int MAX_STRING_LENGTH = Integer.getInteger("zendeno.maxStringLength", 2000);
    protected HeapItemType type;
    protected long classId;
    protected String text;
    protected long id;
    protected long size;
    protected int slotCount;
    protected long retainedSize;
    protected ArrayList<Object> values;
    protected boolean marked;
    private boolean noData;
    protected ClassLookup snapshot;
    protected ClassRecord classDesc;
    private String rawString;
    private String quotedString;
    private boolean weak;
    protected int pointerCount;
    /**
     * Buffer position of the item's payload; seekToData moves the buffer here before readContent
     * runs.
     */
    protected long dataOffset;

    public void setType(HeapItemType type) {
        this.type = type;
    }

    public void setClassId(long classId) {
        this.classId = classId;
        this.text = null;
    }

    @Override
    public boolean isWeak() {
        return this.weak;
    }

    /**
     * Set once getValues has attempted a read; nothing in this class clears it again.
     */
    protected boolean loaded = false;

    private HeapItem(HeapItemType type, long classId) {
        this.type = type;
        this.classId = classId;
    }

    protected HeapItem(ClassLookup snapshot) {
        // Type stays null and class id 0 until setType and setClassId are called.
        this((HeapItemType)null, 0L);
        this.snapshot = snapshot;
        this.values = new ArrayList<>();
    }

    protected HeapItem(ClassLookup snapshot, HeapItemType type, long classId) {
        this(type, classId);
        this.snapshot = snapshot;
        this.values = new ArrayList<>();
    }

    protected abstract void readContent(AbstractBuffer buf, int flags) throws IOException;

    public abstract void readRecord(AbstractHeapAnalysis analysis, AbstractHeapAnalysis.VisitMode scope, ObjectVisitor visitor, boolean flag, ObjectDispatcher.TypeHeader header) throws IOException;

    public abstract String describe(FrameLocation2 loc, boolean includeClass);

    public abstract ElementName getReference(FrameLocation2 loc, boolean flag);

    public abstract ElementName findReference(FrameLocation2 loc, boolean strongOnly, boolean visitArrays);

    public abstract String toDisplayString(boolean forTable);

    /**
     * The base version ignores loc and returns the class resolved from the item's own class id.
     */
    public ClassRecord getClassDescFor(FrameLocation2 loc) {
        return this.getClassDesc();
    }

    public void setSnapshot(ClassLookup snapshot) {
        this.snapshot = snapshot;
        // classDesc and retainedSize belong to the previous lookup, so they are reset; classDesc
        // is resolved again on the next getClassDesc call.
        this.classDesc = null;
        this.retainedSize = 0L;
    }

    @Override
    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public long getIndex() {
        // The item's index is the same value as its id.
        return this.id;
    }

    @Override
    public ClassRecord getClassDesc() {
        if (this.classDesc == null) {
            // Resolved on first use and cached; a null result is not cached, so the lookup is
            // repeated on later calls.
            this.classDesc = this.snapshot.getClassDesc(this.getClassId());
        }

        return this.classDesc;
    }

    public long getClassId() {
        return this.classId;
    }

    @Override
    public HeapItemType getType() {
        return this.type;
    }

    public ArrayList<Object> getValues(AbstractBuffer buf) {
        if (!this.loaded) {
            if (this.noData) {
                // Items flagged with setNoData(true) cannot be loaded and throw on the first call.
                throw new UnsupportedOperationException("this heap item has no data");
            }

            // loaded is set before the read, so a call after a failed read returns the values list
            // as it stands instead of reading again.
            this.loaded = true;

            try {
                // This moves the given buffer's position, and the buffer is left wherever
                // readContent stops.
                this.seekToData(buf);
                this.values = new ArrayList<>();
                // A fresh list replaces values before readContent fills it, and the analysis flags
                // from the buffer's context are passed through.
                this.readContent(buf, buf.getContext().getAnalysisFlags());
            } catch (IOException ex) {
                ex.printStackTrace();
                // The IOException is wrapped in an unchecked exception because getValues declares
                // no checked exceptions.
                throw new RuntimeException(ex);
            }
        }

        return this.values;
    }

    protected void seekToData(AbstractBuffer buf) {
        buf.setPosition(this.dataOffset);
    }

    public long getRetainedSize() {
        return this.retainedSize;
    }

    @Override
    public long getSize() {
        return this.size;
    }

    @Override
    public int getSlotCount() {
        return this.slotCount;
    }

    public boolean isMarked() {
        return this.marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public String getClassName() {
        return this.resolveClassName(this.snapshot);
    }

    public String resolveClassName(ClassLookup snapshot) {
        // The supplied lookup is used only when nothing is cached yet; the result is stored in
        // classDesc, so getClassDesc returns it afterwards whichever lookup found it.
        if (this.classDesc == null) {
            this.classDesc = snapshot.getClassDesc(this.classId);
        }

        if (this.classDesc == null) {
            return "<unknown>";
        } else {
            // Array classes use the Java array name and all others the display name.
            return this.classDesc.getInstanceType().isArray() ? this.classDesc.getArrayJavaName() : this.classDesc.getDisplayName();
        }
    }

    @Override
    public Object clone() {
        try {
            HeapItem clone = (HeapItem)super.clone();
            // The copy is shallow except that the clone gets its own values list, so adding or
            // removing values on one item does not affect the other; the elements themselves are
            // shared.
            clone.values = new ArrayList<>(this.values);
            return clone;
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
            // Object.clone only throws this for classes that are not Cloneable, and HeapItem
            // implements Cloneable.
            return null;
        }
    }

    public String getQuoted() {
        return this.quotedString;
    }

    public String getRawString() {
        return this.rawString;
    }

    public void setString(String string) {
        this.rawString = string;
        if (string == null) {
            // A null string gives an empty quoted form rather than a pair of quotation marks.
            this.quotedString = "";
        } else {
            // Example with the default limit of 2000: a 5000-character string keeps its first 1997
            // characters plus "..." for 2000 characters, and the quoted form has 2002. The raw
            // string is kept in full.
            if (string.length() > MAX_STRING_LENGTH) {
                string = string.substring(0, MAX_STRING_LENGTH - 3) + "...";
            }

            this.quotedString = '"' + string + '"';
        }
    }

    public boolean isPlaceholder() {
        return false;
    }

    public boolean isString() {
        // True for char arrays and for instances whose class name is java.lang.String; && binds
        // tighter than ||.
        return this.getType() == HeapItemType.CHAR_ARRAY || this.getType() == HeapItemType.INSTANCE && this.getClassDesc().getClassName().equals("java.lang.String");
    }

    @Override
    public int getPointerCount() {
        return this.pointerCount;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof HeapItem) {
            // Equality uses the id alone, so items of different subclasses with the same id are
            // equal, which matches hashCode.
            return ((HeapItem)o).id == this.id;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.id);
    }

    public void setRetainedSize(long retainedSize) {
        this.retainedSize = retainedSize;
    }

    public void setNoData(boolean noData) {
        this.noData = noData;
    }

    @Override
    public String toString() {
        return "HeapItemDump{type=" + this.type + ", classDesc=" + this.classDesc + ", id=" + this.id + "}";
    }

    public int countStrongFields() {
        int numStrong = 0;
        // Instances look at all fields of their class and class items at the static fields,
        // counting those whose isObjectType is false; every other type gives 0.
        switch (this.getType()) {
            case INSTANCE: {
                ArrayList<FieldInfo> fields = this.getClassDesc().getAllFields();
                if (fields != null) {
                    for (FieldInfo fi : fields) {
                        if (!fi.isObjectType()) {
                            ++numStrong;
                        }
                    }
                }
                break;
            }
            case CLASS: {
                ArrayList<FieldInfo> fields = this.getClassDesc().getStaticFields();
                if (fields != null) {
                    for (FieldInfo fi : fields) {
                        if (!fi.isObjectType()) {
                            ++numStrong;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

        return numStrong;
    }

    public ReferenceType getFieldKind() {
        // Only INSTANCE maps to INSTANCE_FIELD; every other type, CLASS included, maps to
        // OBJECT_ARRAY_CONTENT.
        return this.getType() == HeapItemType.INSTANCE ? ReferenceType.INSTANCE_FIELD : ReferenceType.OBJECT_ARRAY_CONTENT;
    }

    public void setWeak(boolean weak) {
        this.weak = weak;
    }

    public boolean hasRefs(ClassLookup snapshot) {
        // True for instances that are not java.lang.Class objects and for object arrays whose
        // class id resolves in the given lookup; the instance check caches the class the same way
        // resolveClassName does.
        return this.getType() == HeapItemType.INSTANCE && !this.resolveClassName(snapshot).equals("java.lang.Class")
            || this.getType() == HeapItemType.OBJECT_ARRAY && snapshot.getClassDesc(this.getClassId()) != null;
    }
}
