/*
 * Models one reference to a heap object as a kind, the id of the object or thread that the kind
 * refers to, and an index such as a field or slot number. It is streamed as a kind byte, a pointer
 * and an int, and these three values drive equality, hashing and target resolution. describe turns
 * a reference into readable text through buildDescription. That method looks up class and field
 * names in a HeapIndex and thread names in a map of ThreadSnapshot objects keyed by id; both may
 * be null. The first result is cached for the life of the object.
 */
package com.zendeno.core.data;

import com.zendeno.core.util.collections.index.HeapIndex;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class HeapRef implements Streamable {

    /**
     * Different kinds use targetId for different things: the class, the object holding a field, or
     * a thread id, where zero means no thread.
     */
    private ReferenceKind kind;
    private Long targetId;
    private int index;
    /**
     * Filled lazily by describe; neither set nor readFrom clears it.
     */
    private Description description;

    public HeapRef() {
    }

    public HeapRef(ReferenceKind kind, int index) {
        this.index = index;
        this.kind = kind;
    }

    public HeapRef(ReferenceKind kind, Long targetId, int index) {
        this.kind = kind;
        this.targetId = targetId;
        this.index = index;
    }

    /**
     * Overwrites this instance in place and returns it, so calls can be chained.
     */
    public HeapRef set(ReferenceKind kind, Long targetId, int index) {
        this.kind = kind;
        this.targetId = targetId;
        this.index = index;
        return this;
    }
    
    public ReferenceKind getKind() {
        return kind;
    }

    public Long getTargetId() {
        return targetId;
    }

    public int getIndex() {
        return index;
    }
    
    public boolean isReachableFromHeap() {
        return getKind().isRootType();
    }

    public boolean isStaticKind() {
        return getKind() == ReferenceKind.INSTANCES;
    }

    /**
     * The arguments matter only on the first call. Later calls return the cached Description, even
     * when a different index or thread map is passed.
     */
    public Description describe(HeapIndex<ClassData> heapIndex, Map<Long, ThreadSnapshot> threads) {
        if (description == null) {
            description = buildDescription(heapIndex, threads);
        }
        return description;
    }

    /**
     * Passes no index and no thread map, so class lookups give "<unknown class>" and thread names
     * come out empty. If describe has not run before, this text becomes the cached description.
     */
    public String toString() {
        return describe(null, null).getText();
    }

    /**
     * The layout must stay in step with readFrom: one byte from ReferenceKind.getId, the target as
     * a pointer, then the index as an int.
     */
    public void writeTo(DataWriter out) throws IOException {
        out.writeByte(kind.getId());
        out.writePointer(targetId);
        out.writeInt(index);
    }

    /**
     * Writes the same three-field layout with every value zero.
     */
    public static void writeNull(DataWriter out) throws IOException {
        out.writeByte((byte) 0);
        out.writePointer(0);
        out.writeInt(0);
    }
    
    public void readFrom(DataReader in) throws IOException {
        kind = ReferenceKind.fromId(in.readByte());
        targetId = _Long.valueOf(in.readId());
        index = in.readInt();
    }

    /**
     * Finds the class that a reference belongs to. Most heap-internal kinds look up targetId
     * directly. For INSTANCE_FIELD, the object's full instance field list is indexed and the
     * field's defining class is returned, which may differ from the object's own class. All other
     * kinds yield null.
     */
    public ClassData resolveTarget(HeapIndex<ClassData> heapIndex) {
        switch (getKind()) {
            case CONSTANT:
            case STATIC_FIELD:
            case CLASS_ARRAY_CONTENT:
            case INSTANCES:
            case CLASS_LOADER:
            case INTERFACES:
                return heapIndex.get(targetId);
            case INSTANCE_FIELD:
                ClassData objectDesc = heapIndex.get(targetId);
                if (objectDesc == null)
                    return null;
                FieldInfo fieldInfo = (FieldInfo)objectDesc.getAllInstanceFields().get(index);
                return fieldInfo.getDefiningClass();
            default:
                return null;
        }
    }

    /**
     * Only kinds that ReferenceKind marks as shared can match; for those, kind, target and index
     * must all be equal.
     */
    public boolean sameReference(HeapRef other) {
        return kind.isSharedReference() && kind == other.kind && targetId.equals(other.targetId)
                            && index == other.index;
    }

    /**
     * Thread-related kinds add "of thread " and a name only for a nonzero id, so a JAVA_FRAME with
     * id 0 reads "java stack ". Kinds not listed fall back to "other gc root".
     */
    private Description buildDescription(HeapIndex<ClassData> heapIndex, Map<Long, ThreadSnapshot> threads) {
        switch (getKind()) {
            case CONSTANT:
                return new Description(new StringBuffer().append("constant of ").append(className(targetId, heapIndex)).toString());
            case STATIC_FIELD:
                return fieldDescription("static field", targetId, index, true, heapIndex);
            case CLASS_ARRAY_CONTENT:
                return new Description("object array content");
            case INSTANCES:
                return new Description("live instances of classes");
            case CLASS_LOADER:
                return new Description(new StringBuffer().append("classloader of ").append(className(targetId, heapIndex)).toString());
            case INTERFACES:
                return new Description(new StringBuffer().append("implemented interface of ").append(className(targetId, heapIndex)).toString());
            case INSTANCE_FIELD:
                return fieldDescription("field", targetId, index, false, heapIndex);
            case JNI_GLOBAL:
                return new Description("JNI global reference");
            case JNI_LOCAL:
                return new Description(new StringBuffer().append("JNI local reference ").append(targetId.longValue() == 0 ? "" : "of thread ").append(threadNameOf(targetId, threads)).toString());
            case JAVA_FRAME:
                return new Description(new StringBuffer().append("java stack ").append(targetId.longValue() == 0 ? "" : "of thread ").append(threadNameOf(targetId, threads)).toString());
            case NATIVE_STACK:
                return new Description(new StringBuffer().append("native stack ").append(targetId.longValue() == 0 ? "" : "of thread ").append(threadNameOf(targetId, threads)).toString());
            case STICKY_CLASS:
                return new Description("sticky class");
            case THREAD_BLOCK:
                return new Description(new StringBuffer().append("thread block ").append(targetId.longValue() == 0 ? "" : "of ").append(threadNameOf(targetId, threads)).toString());
            case MONITOR_USED:
                return new Description("monitor used");
            default:
                return new Description("other gc root");
        }
    }

    private String className(Long objectId, HeapIndex<ClassData> heapIndex) {
        ClassData classDesc = heapIndex == null ? null : heapIndex.get(objectId.longValue());
        return classDesc == null ? "<unknown class>" : classDesc.getName();
    }

    /**
     * Builds the plain and the styled text side by side. An index outside the class's static or
     * instance field list gives "<unknown field>". A styled "(declared by ...)" note is added when
     * classId differs from the id of the field's defining class.
     */
    private Description fieldDescription(String kind, Long classId, int index, boolean forStatics, HeapIndex<ClassData> heapIndex) {
        ClassData type = heapIndex == null ? null : heapIndex.get(classId.longValue());
        if (type == null) {
            return new Description("<unknown class>");
        }
        List fieldInfos = forStatics ? type.getStaticFields() : type.getAllInstanceFields();
        if (index < 0 || index >= fieldInfos.size()) {
            return new Description(new StringBuffer().append("<unknown field> ").append(" of ").append(type.getName()).toString());
        }
        FieldInfo fieldInfo = (FieldInfo) fieldInfos.get(index);
        StringBuffer text = new StringBuffer();
        StringBuffer marked = new StringBuffer();
        appendStyled(kind, text, marked, null);
        appendStyled(" ", text, marked, null);
        appendStyled(fieldInfo.getName(), text, marked, "bold");
        appendStyled(" of ", text, marked, null);
        appendStyled(type.getName(), text, marked, null);
        ClassData declaringClass = fieldInfo.getDefiningClass();
        if (!classId.equals(_Long.valueOf(declaringClass.getClassId()))) {
            appendStyled(" ", text, marked, null);
            appendStyled(new StringBuffer().append("(declared by ").append(declaringClass.getName()).append(")").toString(), text, marked, "f:(128,128,128)");
        }
        return new Description(text.toString(), marked.toString());
    }

    /**
     * Appends the text unchanged to plain. In marked, a styled run is wrapped as {text:style}, so
     * "size" with style "bold" becomes {size:bold}, while unstyled text is copied as is.
     */
    private void appendStyled(String string, StringBuffer plain, StringBuffer marked, String style) {
        plain.append(string);
        if (style != null) marked.append('{');
        marked.append(string);
        if (style != null) {
            marked.append(':');
            marked.append(style);
            marked.append('}');
        }
    }

    /**
     * Empty for id zero or a null map, and "<system thread>" when the id is not in the map.
     */
    private String threadNameOf(Long threadId, Map<Long, ThreadSnapshot> threads) {
        if (threadId.longValue() == 0 || threads == null) return "";
        ThreadSnapshot threadSnapshot = (ThreadSnapshot) threads.get(threadId);
        return threadSnapshot == null ? "<system thread>" : threadSnapshot.getThreadName();
    }

    /**
     * True only for these seven kinds. JNI, stack, thread, sticky class, monitor and every other
     * kind give false.
     */
    public boolean isGcRootKind() {
        return
            kind == ReferenceKind.INSTANCE_FIELD ||
            kind == ReferenceKind.CLASS_ARRAY_CONTENT ||
            kind == ReferenceKind.CONSTANT ||
            kind == ReferenceKind.STATIC_FIELD ||
            kind == ReferenceKind.INSTANCES ||
            kind == ReferenceKind.CLASS_LOADER ||
            kind == ReferenceKind.INTERFACES;
    }

    /**
     * Uses getClass rather than instanceof, so a HeapRef never equals an ExtendedHeapRef with the
     * same values. The cached description is not compared.
     */
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || object.getClass() != getClass()) {
            return false;
        }

        HeapRef heapRef = (HeapRef)object;

        if (index != heapRef.index) {
            return false;
        }
        if (kind != heapRef.kind) {
            return false;
        }
        return targetId != null ? targetId.equals(heapRef.targetId) : heapRef.targetId == null;
    }

    /**
     * Combines the same three fields as equals with multiplier 29, so equal refs get equal hash
     * codes.
     */
    public int hashCode() {
        int result;
        result = kind.hashCode();
        result = 29 * result + (targetId != null ? targetId.hashCode() : 0);
        result = 29 * result + index;
        return result;
    }


}
