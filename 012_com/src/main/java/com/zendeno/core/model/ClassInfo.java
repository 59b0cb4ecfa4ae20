package com.zendeno.core.model;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.comm.messages.LoadState;
import com.zendeno.core.snapshot.ClassDescLookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import net.sf.retrotranslator.runtime.java.lang._Long;

/**
 * Class metadata read from the stream; equality and hashing use the id only.
 */
public class ClassInfo
implements Streamable,
ClassDescriptor {
    /**
     * The flavor code the agent sends for a native library in a class record.
     */
    private static final int NATIVE_LIBRARY_FLAVOR = 9;

    private Long id;
    private String name;
    private String loaderName;
    private ArrayList<FieldInfo> fields;
    private ArrayList<FieldInfo> ownFields;
    private Long superId;
    private boolean isInterface;
    private LoadState kind;
    private Map classMap;
    private ClassInfo superClass;
    private ArrayList<FieldInfo> allFields;
    private Long totalCount;
    private Long totalSize;
    private Long totalTime;
    private boolean isStructured;
    private String displayName;
    private NodeKind traceMode;
    private long methodId;
    private long packageId;
    private ClassDescLookup lookup;
    private boolean nativeLibrary;
    private boolean stripped;

    public ClassInfo(Map classMap) {
        this.classMap = classMap;
    }

    public ClassInfo(ClassDescLookup lookup) {
        this.lookup = lookup;
    }

    public ClassInfo(long classId, NodeKind type, String name) {
        this.id = classId;
        this.traceMode = type;
        this.name = name;
    }

    public Long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    /**
     * A renamed class (e.g. after deobfuscation) also drops the cached display name.
     */
    public void setName(String name) {
        this.name = name;
        this.displayName = null;
    }

    /**
     * The id of the method node that stands for this class in the call tree.
     */
    public void setMethodId(long methodId) {
        this.methodId = methodId;
    }

    public long getMethodId() {
        return this.methodId;
    }

    /**
     * The id of the method node that stands for this class's package in the call tree.
     */
    public void setPackageId(long packageId) {
        this.packageId = packageId;
    }

    public long getPackageId() {
        return this.packageId;
    }

    /**
     * For example "int[][]" becomes "[[I" and "java.lang.String[]" becomes "[Ljava.lang.String".
     * There is no trailing ';' and dots are kept. A name that is not an array comes back
     * unchanged.
     */
    public static String normalizeName(final String className) {
        if (className == null) {
            return "<unknown>";
        }
        String rest = className;
        int arrayDimension = 0;

        while (rest.endsWith("[]")) {
            rest = rest.substring(0, (rest.length() - 2));
            arrayDimension++;
        }

        if (arrayDimension == 0) {
            return rest;
        }

        String papi;
        switch (rest) {
        case "byte":
            papi = "B";
            break;
        case "char":
            papi = "C";
            break;
        case "double":
            papi = "D";
            break;
        case "float":
            papi = "F";
            break;
        case "int":
            papi = "I";
            break;
        case "long":
            papi = "J";
            break;
        case "short":
            papi = "S";
            break;
        case "boolean":
            papi = "Z";
            break;
        default:
            papi = "L" + rest;
            break;
        }
        return "[".repeat(arrayDimension) + papi;
    }

    public long getClassId() {
        return this.id;
    }

    public String getClassName() {
        return this.name;
    }

    /**
     * Where the numbering of the class's lambdas starts, for the IDE's lambda navigation. The class
     * records read here carry no lambda data, so it is -1 (unknown), as in ClassDescriptor.UNKNOWN.
     */
    public int getAccessFlags() {
        return -1;
    }

    /**
     * Whether the class's lambdas are numbered without gaps; true when not recorded (see
     * getAccessFlags).
     */
    public boolean getLoaderId() {
        return true;
    }

    /**
     * The id of the method node that stands for this class in the call tree (see setMethodId).
     */
    public long getInstanceSize() {
        return this.methodId;
    }

    /**
     * The id of the method node that stands for this class's package in the call tree (see setPackageId).
     */
    public long getStaticSize() {
        return this.packageId;
    }

    /**
     * For example "[[Ljava.lang.String" gives "java.lang.String[ ][ ]". The 'L' branch takes the
     * whole remainder, so a trailing ';' would be kept.
     */
    public String getArrayTypeName() {
        if (this.name.charAt(0) != '[') {
            return "<unknown class>[ ]";
        }
        int pos = 0;
        StringBuilder dim = new StringBuilder();
        while (this.name.charAt(pos) == '[') {
            dim.append("[ ]");
            pos++;
        }
        return this.elementTypeName(pos) + dim;
    }

    /**
     * Native libraries come only as agent class records (readRecord) with their own flavor.
     */
    public boolean isNativeLibrary() {
        return this.nativeLibrary;
    }

    public boolean isStripped() {
        return this.stripped;
    }

    public boolean isArray() {
        return !nativeLibrary && name != null && !name.isEmpty() && name.charAt(0) == '[';
    }

    /**
     * More than one '[' always means an object array, since the element is itself an array. For
     * example "[[I" gives OBJECT_ARRAY and "[I" gives INT_ARRAY.
     */
    public HeapObjectType getArrayKind() {
        if (!isArray()) {
            return null;
        }
        int pos = 0;
        while (this.name.charAt(pos) == '[') {
            pos++;
        }
        if (pos > 1 || this.name.charAt(pos) == 'L') {
            return HeapObjectType.OBJECT_ARRAY;
        }
        HeapObjectType kind = HeapObjectType.fromSignature(this.name.charAt(pos));
        if (kind == null) {
            throw new RuntimeException("unknown type " + this.name.charAt(pos));
        }
        return kind;
    }

    /**
     * Throws on an unknown descriptor character. The offset must point just past the last '['.
     */
    private String elementTypeName(int offset) {
        char dim = this.name.charAt(offset);
        switch (dim) {
        case 'Z':
            return "boolean";
        case 'B':
            return "byte";
        case 'S':
            return "short";
        case 'C':
            return "char";
        case 'I':
            return "int";
        case 'F':
            return "float";
        case 'J':
            return "long";
        case 'D':
            return "double";
        case 'L':
            return this.name.substring(offset + 1);
        default:
            throw new RuntimeException("unknown type " + this.name.charAt(offset));
        }
    }

    public NodeKind getTraceMode() {
        return this.traceMode;
    }

    /**
     * Without a loader name the plain name is returned and nothing is cached; otherwise the result
     * is "loader [name]", e.g. "app [com.Foo]".
     */
    public String getDisplayName() {
        if (this.displayName == null) {
            if (this.loaderName == null) {
                return this.name;
            }
            StringBuffer buffer = new StringBuffer();
            String string = this.loaderName;
            buffer.append(string);
            string = " [";
            buffer.append(string);
            string = this.name;
            buffer.append(string);
            string = "]";
            buffer.append(string);
            this.displayName = buffer.toString();
        }
        return this.displayName;
    }

    public String getLoaderName() {
        return this.loaderName;
    }

    /**
     * Lookup is retried on every call while the super id has no entry in the class map.
     */
    public ClassInfo getSuperClass() {
        if (this.superClass == null) {
            this.superClass = this.lookup != null ? this.lookup.getClassDesc(this.superId) : (ClassInfo)this.classMap.get(this.superId);
        }
        return this.superClass;
    }

    /**
     * Own fields come first, then the inherited ones from the superclass chain, computed once and
     * cached; needs isStructured, otherwise ownFields is null.
     */
    public ArrayList<FieldInfo> getAllFields() {
        if (this.allFields == null) {
            this.allFields = new ArrayList<FieldInfo>(this.ownFields);
            ClassInfo superClass = this.getSuperClass();
            if (superClass != null) {
                this.allFields.addAll(superClass.getAllFields());
            }
        }
        return this.allFields;
    }

    public boolean isInterface() {
        return this.isInterface;
    }

    public ArrayList<FieldInfo> getFields() {
        return this.fields;
    }

    public ArrayList<FieldInfo> getOwnFields() {
        return this.ownFields;
    }

    public Long getSuperId() {
        return this.superId;
    }

    public LoadState getKind() {
        return this.kind;
    }

    public Long getTotalCount() {
        return this.totalCount;
    }

    public Long getTotalSize() {
        return this.totalSize;
    }

    public Long getTotalTime() {
        return this.totalTime;
    }

    public boolean equals(Object obj) {
        // Throws if either id is still null.
        if (obj == null || !(obj instanceof ClassInfo)) {
            return false;
        }
        ClassInfo theOther = (ClassInfo)obj;
        return theOther.getId().equals(this.id);
    }

    public int hashCode() {
        return this.id.hashCode();
    }

    public String getDescription() {
        return this.getName();
    }

    public String toString() {
        return this.name;
    }

    public boolean isStructured() {
        return this.isStructured;
    }

    public void writeTo(DataWriter w) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The stream layout must match the sender field for field; names are interned since many
     * instances share them.
     */
    public void readFrom(DataReader r) throws IOException {
        this.id = _Long.valueOf(r.readId());
        this.name = r.readUTF().intern();
        boolean hasLoaderName = r.readBoolean();
        if (hasLoaderName) {
            this.loaderName = r.readUTF().intern();
        }
        this.kind = LoadState.fromId(r.readInt());
        this.totalCount = _Long.valueOf(r.readId());
        this.totalSize = _Long.valueOf(r.readId());
        this.totalTime = _Long.valueOf(r.readId());
        this.isStructured = r.readBoolean();
        // Field lists, super id and interface flag are present only for structured classes;
        // otherwise they stay null.
        if (this.isStructured) {
            int count;
            int i;
            FieldInfo field;
            // The first list is all fields, the second the declaring class's own fields.
            int count2 = r.readInt();
            this.fields = new ArrayList();
            for (i = 0; i < count2; ++i) {
                field = new FieldInfo(this);
                field.readFrom(r);
                this.fields.add(field);
            }
            count = r.readInt();
            this.ownFields = new ArrayList();
            for (i = 0; i < count; ++i) {
                field = new FieldInfo(this);
                field.readFrom(r);
                this.ownFields.add(field);
            }
            this.superId = _Long.valueOf(r.readId());
            this.isInterface = r.readBoolean();
        }
    }

    /**
     * One record of the agent's class table (ClassDescRegistry.readFrom), read in the order of the
     * 005 copy's readRecord: id, name, optional loader name, enclosing id, instance bytes, trace
     * mode, hidden flag, class index, tracked flag, class and package method ids (kept as
     * instance and static size there), total size, flavor, stripped flag, then the optional
     * static and instance field lists and the super id. The values this class has no field for
     * are read to keep the stream aligned.
     */
    public void readRecord(AgentEvent event) throws IOException {
        this.id = event.readCompactLong();
        String recordName = event.readUTF();
        if (event.readBoolean()) {
            this.loaderName = event.readUTF().intern();
        }
        event.readCompactLong(); // enclosing id
        event.readInt(); // instance bytes
        this.traceMode = NodeKind.fromId(event.readInt());
        event.readBoolean(); // hidden
        event.readInt(); // class index
        event.readBoolean(); // tracked
        this.methodId = event.readCompactLong();
        this.packageId = event.readCompactLong();
        this.totalSize = event.readCompactLong();
        this.nativeLibrary = event.readByte() == NATIVE_LIBRARY_FLAVOR;
        this.stripped = event.readBoolean();
        // Native libraries keep the name exactly as sent, classes get the dotted form.
        this.name = (this.nativeLibrary ? recordName : recordName.replace('/', '.')).intern();
        this.displayName = null;
        this.isStructured = event.readBoolean();
        if (this.isStructured) {
            // Static fields come first; no caller of this class reads them.
            int count = event.readInt();
            for (int i = 0; i < count; ++i) {
                new FieldInfo(this).read(event);
            }
            count = event.readInt();
            this.ownFields = new ArrayList<FieldInfo>();
            for (int i = 0; i < count; ++i) {
                FieldInfo field = new FieldInfo(this);
                field.read(event);
                this.ownFields.add(field);
            }
            this.superId = event.readCompactLong();
            event.readBoolean();
        }
    }

    /**
     * Exact name matches only; subclasses of these collections are not recognised. Map types count
     * as collections.
     */
    public boolean isCollection() {
        return this.name.equals("java.util.ArrayList") || this.name.equals("java.util.LinkedList") || this.name.equals("java.util.HashSet") || this.name.equals("java.util.LinkedHashSet") || this.name.equals("java.util.TreeSet") || this.name.equals("java.util.Vector") || this.isMap();
    }

    public boolean isMap() {
        return this.name.equals("java.util.HashMap") || this.name.equals("java.util.TreeMap") || this.name.equals("java.util.Hashtable") || this.name.equals("java.util.LinkedHashMap") || this.name.equals("java.util.WeakHashMap");
    }
}
