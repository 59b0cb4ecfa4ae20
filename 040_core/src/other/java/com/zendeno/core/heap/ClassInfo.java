/*
 * Describes one class of a heap dump. read fills the id, name, label, kind, owner ids and static
 * and instance field lists from the agent stream, then builds a HeapValueRecord layout from the
 * class's type. Superclass, full field list, display name and reference-field count are computed
 * on first request and cached; the superclass is resolved by id through the ClassLookup passed at
 * construction. Array kinds and readable names are derived from descriptor-style names such as
 * "[I". An optional collector records instance ids, readState and writeState store it and the
 * layout in matching order, and computeSizes estimates instance and static sizes from the fields.
 */
package com.zendeno.core.heap;

import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.comm.data.ComponentType;
import com.zendeno.core.model.ClassModel;
import com.zendeno.core.model.collect.AllocationIdFactory;
import com.zendeno.core.model.collect.CollectorConfig;
import com.zendeno.core.model.collect.ReferenceCollector;
import com.zendeno.core.model.store.data.ObjectRef;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.agent.util.CommandReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ClassInfo implements CommandArgs, ClassDescriptor, ClassModel {
    protected long classId;
    protected String className;
    private String label;
    protected ArrayList<FieldInfo> staticFields;
    protected ArrayList<FieldInfo> instanceFields;
    private Long superId;
    private boolean staticRefs;
    protected boolean hasFields;
    private ComponentType kind;
    /**
     * Set only by the ClassLookup constructor. getSuperclass needs it whenever a non-zero superId
     * is present.
     */
    private ClassLookup<ClassInfo> classLookup;
    private ClassInfo superclass;
    private ArrayList<FieldInfo> allFields;
    private Long loaderId;
    private Long moduleId;
    private Long domainId;
    private String displayName;
    private int instanceSize;
    private int staticSize;
    protected HeapValueRecord layout;
    protected boolean isJavaLangClass;
    /**
     * Created on the first addInstance or by readState, and discarded by clear.
     */
    private ReferenceCollector snapshot;
    /**
     * -1 means not yet counted; countReferenceFields replaces it on the first call.
     */
    private int referenceFieldCount = -1;

    public ClassInfo() {
        // default constructor
    }

    /**
     * Copies only the name and id; fields, layout, lookup and all other state start empty.
     */
    protected ClassInfo(ClassInfo other) {
        className = other.className;
        classId = other.classId;
    }

    public ClassInfo(ClassLookup<ClassInfo> classLookup) {
        this.classLookup = classLookup;
    }

    /**
     * Builds a class entry for an array of the given type. The name is "[" plus its descriptor, so
     * INT gives "[I", and the layout is keyed by id 0.
     */
    public ClassInfo(FieldType type) {
        super();
        className = descriptorFor(type);
        classId = type.getId();
        layout = new HeapValueRecord(type, _Long.valueOf(0L));
    }

    /**
     * Creates the collector from config on first use, so a class with no recorded instances keeps
     * a null snapshot.
     */
    public void addInstance(long objId, CollectorConfig config) {
        if (snapshot == null)
            snapshot = AllocationIdFactory.createCollector(config);
        snapshot.add(objId);
    }

    /**
     * Mirrors the writeState format. A leading true means a collector follows, which this method
     * cannot skip, so it fails; otherwise only the layout header is skipped.
     */
    public static void skipEmptyList(DataInput in) throws IOException {
        if (in.readBoolean())
            throw new IOException("can only skip empty lists");

        HeapValueRecord.skipHeader(in);
    }

    /**
     * Reads in the order writeState writes: presence flag, optional collector, then layout. The
     * layout is always replaced, while an existing snapshot is kept when the flag is false.
     */
    public void readState(DataInput in, HeapAnalysis analysis, CollectorConfig config) throws IOException {
        if (in.readBoolean())
            snapshot = AllocationIdFactory.readCollector(config, in);
        layout = new HeapValueRecord(in, analysis);
    }

    /**
     * layout must be set before calling, because it is written unconditionally after the snapshot
     * part.
     */
    public void writeState(DataOutput out, HeapAnalysis analysis) throws IOException {
        if (snapshot == null)
            out.writeBoolean(false);
        else {
            out.writeBoolean(true);
            snapshot.write(out);
        }
        layout.write(out, analysis);
    }

    public ObjectRef getSnapshot() {
        return snapshot;
    }

    private String descriptorFor(FieldType type) {
        return "[" + descriptorOf(type);
    }

    public boolean isSpecialType() {
        FieldType type = getType();
        // The tests run in this order because descriptorOf throws for INSTANCE and CLASS. The last
        // test holds for single-dimension primitive arrays: "[I" has type INT, and "[" plus "I"
        // equals the name. "[[I" gets type OBJECT, and "[L<class>" does not match it.
        return type == FieldType.INSTANCE || type == FieldType.CLASS || descriptorFor(type).equals(className);
    }

    /**
     * Maps a field type to its one-letter descriptor. OBJECT maps to a fixed text without a real
     * class name, and any type without a case raises RuntimeException.
     */
    private String descriptorOf(FieldType type) {
        String desc;
        switch (type) {
        case INT:
            desc = "I";
            break;
        case SHORT:
            desc = "S";
            break;
        case OBJECT:
            desc = "L<class>";
            break;
        case FLOAT:
            desc = "F";
            break;
        case LONG:
            desc = "J";
            break;
        case DOUBLE:
            desc = "D";
            break;
        case BOOLEAN:
            desc = "Z";
            break;
        case BYTE:
            desc = "B";
            break;
        case CHAR:
            desc = "C";
            break;
        default:
            throw new RuntimeException("unknown type " + type);
        }
        return desc;
    }

    /**
     *
     * @return The ID of the class.
     */
    public long getId() {
        return classId;
    }

    /**
     *
     * @return The fully qualified name of the class.
     */
    public String getName() {
        return className;
    }

    /**
     * With a label, the result is "label [className]" and is cached. Without one, the plain name
     * is returned on each call and nothing is cached.
     */
    public String getDisplayName() {
        if (displayName == null) {
            if (label == null)
                return className;

            StringBuffer buffer = new StringBuffer();
            buffer.append(label);
            buffer.append(" [");
            buffer.append(className);
            buffer.append("]");
            displayName = buffer.toString();
        }
        return displayName;
    }

    public String getLabel() {
        return label;
    }

    /**
     *
     * @return This class' superclass or <code>null</code>.
     */
    public ClassInfo getSuperclass() {
        // A null or zero superId means no superclass. A found superclass is cached, but a null
        // lookup result is retried on the next call.
        if (superclass == null && superId != null && superId.longValue() != 0L)
            superclass = classLookup.get(superId);
        return superclass;
    }

    /**
     *
     * @return All instance fields of this class, including superclass fields.
     */
    public ArrayList<FieldInfo> getAllFields() {
        // Own instance fields come first, then those of each superclass in turn: for Foo extending
        // Bar, Foo's fields precede Bar's. The cached list itself is returned, so a caller that
        // changes it changes every later result.
        if (allFields == null) {
            allFields = new ArrayList(getInstanceFields());
            ClassInfo superclass = getSuperclass();
            if (superclass != null)
                allFields.addAll(superclass.getAllFields());
        }
        return allFields;
    }

    /**
     *
     * @return <code>true</code> if one or several static reference fields are present.
     */
    public boolean hasStaticRefs() {
        return staticRefs;
    }

    /**
     *
     * @return The static fields.
     */
    public ArrayList<FieldInfo> getStaticFields() {
        if (staticFields == null) {
            // A class read without field data gets an empty list here, which is then kept. The
            // message prints only when heap-dump debugging is on.
            if (HeapAnalysis.debugHeapDump)
                System.err.println("class data " + className + " has no static fields");
            staticFields = new ArrayList();
        }
        return staticFields;
    }

    /**
     *
     * @return The instance fields.
     */
    public ArrayList<FieldInfo> getInstanceFields() {
        if (instanceFields == null) {
            if (HeapAnalysis.debugHeapDump)
                System.err.println("class data " + className + " has no instance fields");
            instanceFields = new ArrayList();
        }
        return instanceFields;
    }

    /**
     *
     * @return The ID of the superclass, may be <code>null</code>.
     */
    public Long getSuperId() {
        return superId;
    }

    public ComponentType getKind() {
        return kind;
    }

    public Long getLoaderId() {
        return loaderId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public Long getDomainId() {
        return domainId;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash use only the class id, so entries with the same id are equal whatever
        // their names. hashCode folds the high and low 32 bits of the id together.
        if (other == null || !(other instanceof ClassInfo))
            return false;
        return ((ClassInfo) other).getId() == classId;
    }

    @Override
    public int hashCode() {
        return (int) (classId ^ (classId >>> 32));
    }

    public String getDescription() {
        return getName();
    }

    public String toString() {
        return className;
    }

    public boolean hasFields() {
        return hasFields;
    }

    public void write(CommandWriter writer) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The stream order is fixed: id, name, an optional label behind a flag, kind, then loader,
     * module and domain ids. Only if the field flag is set do static fields, instance fields, the
     * superclass id and the static-reference flag follow.
     */
    public void read(CommandReader reader) throws IOException {
        classId = reader.readId();
        // Slashes become dots, so "java/lang/Class" compares as "java.lang.Class" on the next
        // line. Interning lets repeated names share one string.
        className = reader.readUTF().replace('/', '.').intern();
        isJavaLangClass = className.equals("java.lang.Class");

        if (reader.readBoolean())
            label = reader.readUTF().intern();

        kind = ComponentType.fromComponentId(reader.readInt());
        loaderId = _Long.valueOf(reader.readId());
        moduleId = _Long.valueOf(reader.readId());
        domainId = _Long.valueOf(reader.readId());
        hasFields = reader.readBoolean();
        if (hasFields) {
            int s = reader.readInt();
            staticFields = new ArrayList();
            for (int i = 0; i < s; i++) {
                FieldInfo fi = new FieldInfo(this);
                fi.readFrom(reader);
                staticFields.add(fi);
            }
            s = reader.readInt();
            instanceFields = new ArrayList();
            for (int i = 0; i < s; i++) {
                FieldInfo fi = new FieldInfo(this);
                fi.readFrom(reader);
                instanceFields.add(fi);
            }
            superId = _Long.valueOf(reader.readId());
            staticRefs = reader.readBoolean();
        }
        // Built last because getType depends on className, which is known only after the name is
        // read.
        layout = new HeapValueRecord(getType(), _Long.valueOf(classId));
    }

    public boolean isListOrSet() {
        // Map classes are included, so every class accepted by isMapType is accepted here too.
        return className.equals("java.util.ArrayList") || className.equals("java.util.LinkedList") ||
            className.equals("java.util.HashSet") || className.equals("java.util.LinkedHashSet") ||
            className.equals("java.util.TreeSet") || className.equals("java.util.Vector") || isMapType();
    }

    public boolean isMapType() {
        return className.equals("java.util.HashMap") || className.equals("java.util.TreeMap") ||
            className.equals("java.util.Hashtable") || className.equals("java.util.LinkedHashMap") ||
            className.equals("java.util.Properties") || className.equals("java.util.WeakHashMap");
    }

    /**
     * Counts the leading '[' characters. More than one means the element is itself an array, so
     * the result is OBJECT. With exactly one, the next character decides: "[J" gives LONG and
     * "[Ljava.lang.String;" gives OBJECT. Non-array names give null.
     */
    public FieldType getComponentType() {
        if (className == null || className.length() == 0 || className.charAt(0) != '[')
            return null;

        int i = 0;
        while (className.charAt(i) == '[') {
            i++;
        }
        if (i > 1)
            return FieldType.OBJECT;

        return typeFromChar(className.charAt(i));
    }

    /**
     * True only for arrays of two or more dimensions whose innermost element is primitive: "[[I"
     * yes, "[[Ljava.lang.Object;" no.
     */
    public boolean isPrimitiveMultiArray() {
        if (!className.startsWith("[["))
            return false;
        int i = 0;
        while (className.charAt(i) == '[') {
            i++;
        }
        return typeFromChar(className.charAt(i)) != FieldType.OBJECT;
    }

    private FieldType typeFromChar(char c) {
        switch (c) {
        case 'B':
            return FieldType.BYTE;

        case 'Z':
            return FieldType.BOOLEAN;

        case 'S':
            return FieldType.SHORT;

        case 'I':
            return FieldType.INT;

        case 'C':
            return FieldType.CHAR;

        case 'F':
            return FieldType.FLOAT;

        case 'D':
            return FieldType.DOUBLE;

        case 'J':
            return FieldType.LONG;

        case 'L':
            return FieldType.OBJECT;

        default:
            throw new RuntimeException("unknown type " + c);
        }
    }

    public String getTypeName() {
        if (className.charAt(0) == '[')
            return getArrayDisplayName();
        return className;
    }

    /**
     * Appends one "[ ]" per dimension after the element name, so "[[I" gives "int[ ][ ]". After
     * the loop, i is the index of the element character passed to primitiveName.
     */
    public String getArrayDisplayName() {
        if (className.charAt(0) != '[')
            return "<unknown class>[ ]";

        int i = 0;
        StringBuffer buffer = new StringBuffer();
        while (className.charAt(i) == '[') {
            buffer.append("[ ]");
            i++;
        }
        return primitiveName(i) + buffer;
    }

    /**
     * Non-arrays are CLASS for java.lang.Class and INSTANCE otherwise; arrays get their component
     * type.
     */
    public FieldType getType() {
        FieldType type = getComponentType();
        if (type == null) {
            if (className.equals("java.lang.Class"))
                return FieldType.CLASS;
            return FieldType.INSTANCE;
        }
        return type;
    }

    public HeapValueRecord getLayout() {
        return layout;
    }

    /**
     * For an object element, the name is the rest of className after the 'L'.
     */
    private String primitiveName(int i) {
        String name;
        switch (className.charAt(i)) {
        case 'B':
            name = "byte";
            break;
        case 'S':
            name = "short";
            break;
        case 'I':
            name = "int";
            break;
        case 'C':
            name = "char";
            break;
        case 'Z':
            name = "boolean";
            break;
        case 'F':
            name = "float";
            break;
        case 'D':
            name = "double";
            break;
        case 'J':
            name = "long";
            break;
        case 'L':
            name = className.substring(i + 1);
            break;
        default:
            throw new RuntimeException("unknown type " + className.charAt(i));
        }
        return name;
    }

    public void setSuperId(Long superId) {
        this.superId = superId;
    }

    public int getInstanceSize() {
        return instanceSize;
    }

    public void setInstanceSize(int size) {
        this.instanceSize = size;
    }

    public int getStaticSize() {
        return staticSize;
    }

    /**
     * @return <code>true</code> if this class represents <code>java.lang.Class</code> itself.
     */
    public boolean isJavaLangClass() {
        return isJavaLangClass;
    }

    /**
     * After clear, the next addInstance starts a new collector.
     */
    public void clear() {
        if (snapshot != null) {
            snapshot.dispose();
            snapshot = null;
        }
    }

    /**
     * A size is computed only while it is still 0, so one set through setInstanceSize is kept. The
     * instance size is aligned to 8 once here, over the whole class chain.
     */
    public void computeSizes(int pointerSize) {
        if (instanceSize == 0)
            instanceSize = alignTo8(computeInstanceSize(pointerSize));
        if (staticSize == 0)
            staticSize = computeStaticSize(pointerSize);
    }

    private int computeInstanceSize(int pointerSize) {
        // Arrays and classes without field data count as a single pointer.
        if (!hasFields || getComponentType() != null)
            return pointerSize; // no field data or an array

        ClassInfo superclass = getSuperclass();
        // A class without a superclass counts as one pointer plus 4 bytes, the base that every
        // subclass chain builds on.
        if (superclass == null)
            return pointerSize + 4;

        int result = 0;
        Iterator iterator = getInstanceFields().iterator();
        while (iterator.hasNext()) {
            FieldInfo field = (FieldInfo) iterator.next();
            // Instance fields are sized with 4 as the reference size whatever pointerSize is, and
            // the superclass part is added unaligned. With pointerSize 8, the root gives 12; a
            // direct subclass whose fields add 8 gives 20, which computeSizes rounds to 24.
            result += field.getSize(4);
        }
        return result + superclass.computeInstanceSize(pointerSize);
    }

    private int computeStaticSize(int pointerSize) {
        int result = 0;
        if (hasFields) {
            Iterator iterator = getStaticFields().iterator();
            while (iterator.hasNext()) {
                FieldInfo field = (FieldInfo) iterator.next();
                result += field.getSize(pointerSize);
            }
        }
        // Six pointers are added on top of the static fields. With pointerSize 8 and fields adding
        // 4, the total is 4 + 48 = 52, which rounds to 56.
        result += pointerSize * 6;
        return alignTo8(result);
    }

    private int alignTo8(int size) {
        // Rounds up to the next multiple of 8: 20 gives 24, and 24 stays 24.
        int remainder = size % 8;
        return remainder == 0 ? size : size + 8 - remainder;
    }

    public int countReferenceFields() {
        // Counted once over all fields, inherited ones included; later changes to the field lists
        // are not reflected.
        if (referenceFieldCount == -1) {
            referenceFieldCount = 0;
            for (FieldInfo field : getAllFields()) {
                if (field.isReference())
                    referenceFieldCount++;
            }
        }
        return referenceFieldCount;
    }

    public boolean isProfiled() {
        // Only classes whose kind is NONE or CUMULATION_CLASS qualify, and names in the java. and
        // sun. packages are excluded.
        return (kind == ComponentType.NONE || kind == ComponentType.CUMULATION_CLASS) && !className.startsWith("java.") &&
            !className.startsWith("sun.");
    }
}
