/*
 * Models one step in a path to a heap object as a kind, an owning id and an index, and turns it
 * into a readable, sortable label. describe builds the label once from class and thread lookup
 * maps and caches it, so later calls reuse that label even when they pass other maps. read and
 * write share a byte, packed long, int layout. Equality and hashing cover kind, id and index but
 * not the cached label.
 */
package com.zendeno.core.model;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.ResponseVisitor;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ReferencePath implements ResponseVisitor {
    private ReferenceKind kind;
    private Long id;
    private int index;

    /**
     * Filled lazily by describe; assign does not clear it, so a reused instance keeps its earlier
     * label.
     */
    private SortableLabel description;

    public ReferencePath() {
    }

    public ReferencePath(ReferenceKind kind, int index) {
        this.index = index;
        this.kind = kind;
    }
    
    public ReferencePath(ReferenceKind kind, Long id, int index) {
        this.kind = kind;
        this.id = id;
        this.index = index;
    }

    public ReferencePath assign(ReferenceKind kind, Long id, int index) {
        this.kind = kind;
        this.id = id;
        this.index = index;
        return this;
    }

    public ReferenceKind getKind() {
        return kind;
    }

    public Long getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public boolean hasTarget() {
        return getKind().carriesTarget();
    }

    public boolean isInstancesKind() {
        return getKind() == ReferenceKind.INSTANCES;
    }

    public SortableLabel describe(LongKeyedMap<CallNodeData> names, Map<Long, ThreadRecord> threads) {
        if (description == null) {
            description = computeDescription(names, threads);
        }

        return description;
    }

    @Override
    public String toString() {
        // With null maps, class names come out as <unknown class> and thread names as empty, and
        // that label is then cached for later describe calls.
        SortableLabel ref = describe(null, null);
        return ref.getLabel();
    }
    
    @Override
    public void write(CommMessage out) throws IOException {
        out.writeByte(kind.getId());
        out.writePacked(id);
        out.writeInt(index);
    }

    /**
     * Writes the same field sequence as write, with a zero kind byte, a zero packed id and a zero
     * index.
     */
    public static void writeEmpty(CommMessage out) throws IOException {
        out.writeByte(0);
        out.writePacked(0L);
        out.writeInt(0);
    }

    @Override
    public void read(ProfilerDataInput in) throws IOException {
        kind = ReferenceKind.fromId(in.readByte());
        id = in.readPackedLong();
        index = in.readInt();
    }

    /**
     * Returns the class data of the target of this reference, or null.
     */
    public CallNodeData resolveTarget(LongKeyedMap<CallNodeData> names) {
        // Class-level kinds look up the owning id directly. For an instance field, the id names
        // the class that holds the field, the index picks one of its instance fields, and that
        // field's declaring class is returned.
        switch (getKind()) {
            case CONSTANT:
            case STATIC_FIELD:
            case CLASS_ARRAY_CONTENT:
            case INSTANCES:
            case CLASS_LOADER:
            case SUPERCLASS:
            case INTERFACES:
                return names.get(id);
            case INSTANCE_FIELD:
                CallNodeData ref = names.get(id);
                if (ref == null) {
                    return null;
                }
                FieldInfo field = (FieldInfo) ref.getInstanceFields().get(index);
                return field.getDeclaringClass();
            default:
                return null;
        }
    }
    
    public boolean isSameAs(ReferencePath ref) {
        // Kind is checked first, so a kind that is not comparable returns false before the ids are
        // compared.
        return kind.isComparable() && kind == ref.kind
            && id.equals(ref.id)
            && index == ref.index;
    }

    // --- Private Methods ---

    private SortableLabel computeDescription(LongKeyedMap<CallNodeData> names, Map<Long, ThreadRecord> threads) {
        // Field kinds get a styled label from describeField, class-related kinds name the class,
        // and thread kinds add the thread name, dropping the connecting words when the id is 0;
        // other kinds use the kind's default label.
        switch (kind) {
            case CONSTANT:
                return wrapDescription(classNameOf(id, names));

            case STATIC_FIELD:
                return describeField(id, index, true, names);

            case INSTANCE_FIELD:
                return describeField(id, index, false, names);

            case CLASS_LOADER:
            case SUPERCLASS:
            case INTERFACES:
                return wrapDescription("of " + classNameOf(id, names));

            case JNI_LOCAL:
                return wrapDescription((id == 0 ? "" : "of thread ") + threadNameOf(id, threads));

            case THREAD_BLOCK:
                return wrapDescription((id == 0 ? "" : "of ") + threadNameOf(id, threads));

            case JAVA_FRAME:
                return wrapDescription((id == 0 ? "" : "of thread ") + threadNameOf(id, threads));

            case NATIVE_STACK:
                return wrapDescription((id == 0 ? "" : "of thread ") + threadNameOf(id, threads));

            default:
                return kind.defaultLabel();
        }
    }

    private SortableLabel wrapDescription(String text) {
        // Prefixes the kind's text; empty detail adds no trailing space, so a thread kind with id
        // 0 yields just the kind text.
        return new SortableLabel(kind.toString() + (text.length() > 0 ? " " + text : ""));
    }

    private String classNameOf(Long id, LongKeyedMap<CallNodeData> names) {
        CallNodeData cls = (names == null) ? null : names.get(id);
        return cls == null ? "<unknown class>" : cls.getName();
    }
    
    /**
     * Display text and sort key are built together; each styled part is wrapped as {part:style} in
     * the sort key only. For field count of class Foo and kind text K, the display is K count of
     * Foo and the key is K {count:bold} of Foo.
     */
    private SortableLabel describeField(Long classId, int idx, boolean isStatic, LongKeyedMap<CallNodeData> names) {
        CallNodeData cls = (names == null) ? null : names.get(classId);
        if (cls == null) {
            return new SortableLabel("<unknown class>");
        }

        List<FieldInfo> fields = isStatic ? cls.getStaticFields() : cls.getInstanceFields();

        // An index outside the field list gives a fallback label instead of throwing.
        if (idx < 0 || idx >= fields.size()) {
            return new SortableLabel("<unknown field> " + " of " + cls.getName());
        }

        FieldInfo field = fields.get(idx);
        StringBuffer stringBuffer = new StringBuffer();
        StringBuffer sortBuffer = new StringBuffer();
        appendPart(kind.toString(), stringBuffer, sortBuffer, null);
        appendPart(" ", stringBuffer, sortBuffer, null);
        appendPart(field.getFieldName(), stringBuffer, sortBuffer, "bold");
        appendPart(" of ", stringBuffer, sortBuffer, null);
        appendPart(cls.getName(), stringBuffer, sortBuffer, null);
        CallNodeData declaringClass = field.getDeclaringClass();

        // the field is declared by another class
        if (!classId.equals(declaringClass.getId())) {
            appendPart(" ", stringBuffer, sortBuffer, null);
            appendPart("(declared by " + declaringClass.getName() + ")", stringBuffer, sortBuffer, "f:(128,128,128)");
        }

        return new SortableLabel(stringBuffer.toString(), sortBuffer.toString());
    }

    private void appendPart(String part, StringBuffer stringBuffer, StringBuffer sortBuffer, String style) {
        stringBuffer.append(part);
        
        if (style != null) {
            sortBuffer.append('{');
        }

        sortBuffer.append(part);

        if (style != null) {
            sortBuffer.append(':');
            sortBuffer.append(style);
            sortBuffer.append('}');
        }
        
    }

    private String threadNameOf(Long id, Map<Long, ThreadRecord> threads) {
        // An id of 0 or a missing thread map gives an empty name; an id not in the map reads as
        // <system thread>.
        if (id == 0 || threads == null) {
            return "";
        }

        ThreadRecord thread = threads.get(id);
        return thread == null ? "<system thread>" : thread.getThreadName();
    }

    /**
     * True for exactly the eight kinds that resolveTarget resolves through the class map.
     */
    public boolean isIdentified() {
        return (kind == ReferenceKind.INSTANCE_FIELD)
            || (kind == ReferenceKind.CLASS_ARRAY_CONTENT)
            || (kind == ReferenceKind.CONSTANT)
            || (kind == ReferenceKind.STATIC_FIELD)
            || (kind == ReferenceKind.INSTANCES)
            || (kind == ReferenceKind.CLASS_LOADER)
            || (kind == ReferenceKind.SUPERCLASS)
            || (kind == ReferenceKind.INTERFACES);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || o.getClass() != getClass()) {
            return false;
        }

        ReferencePath path = (ReferencePath) o;

        if (index != path.index) {
            return false;
        }
        
        if (kind != path.kind) {
            return false;
        }

        return id != null
            ? id.equals(path.id)
            : path.id == null;
    }

    @Override
    public int hashCode() {
        int result = kind.hashCode();
        result = (29 * result) + ((id != null) ? id.hashCode() : 0);
        result = (29 * result) + index;
        return result;
    }
}
