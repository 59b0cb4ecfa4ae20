/*
 * Holds one class record of a heap snapshot. readBody fills in the id, the dotted name, an
 * optional generic name, the category and the thread, stack and allocation ids; when field data is
 * present it also reads the static and instance field lists, a loader id and a flag, then builds
 * refs from the instance kind. Later calls derive array kinds and readable names from the
 * bracketed array names, resolve the superclass through the shared class table, and cache derived
 * values (display name, all instance fields, reference-field count, sizes) on first use. Sample
 * ids and refs are saved by writeRefsTo and restored by readFrom in the same order, and release
 * drops the sample set.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.ResponseVisitor;
import com.zendeno.core.comm.types.ClassCategory;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.store.LongStore;
import com.zendeno.core.store.base.maps.IdNameMap;
import com.zendeno.core.store.base.sets.IdSet;
import com.zendeno.core.store.impl.ClassIdSet;
import com.zendeno.core.store.impl.ClassIdSetFactory;
import com.zendeno.core.store.impl.StorageContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class CallNodeData implements ResponseVisitor, ClassDescriptor, LongStore {
    /**
     * Records are only read from the stream; asking to write one raises
     * UnsupportedOperationException.
     */
    @Override
    public void writeBody(CommMessage s) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void readBody(ProfilerDataInput s) throws IOException {
        id = s.readVarLong();
        // Slashes become dots so that isClassClass, isListType and getInstanceKind can compare
        // against dotted names such as java.lang.Class, and interning lets records with the same
        // name share one String.
        name = s.readUTF().replace('/', '.').intern();
        isClassClass =  name.equals("java.lang.Class");
        
        // A boolean comes before the optional generic name; when it is false, genericName stays
        // null and getDisplayName falls back to the plain name.
        boolean isGeneric =  s.readBoolean();
        if (isGeneric) {
            genericName = s.readUTF().intern();
        }

        kind = ClassCategory.fromCode(s.readInt());
        threadId    = s.readVarLong();
        stackId     = s.readVarLong();
        allocSite   = s.readVarLong();
            
        // The field lists, loader id and flag are in the stream only when this is true; otherwise
        // both lists stay null and the getters later replace them with empty lists.
        hasFieldData = s.readBoolean();
        if (hasFieldData) {
            int sc = s.readInt();
            staticFields = new ArrayList<FieldInfo>();
            for (int i = 0; i < sc; i++) {
                FieldInfo field = new FieldInfo(this);
                field.readFrom(s);
                staticFields.add(field);
            }
    
            int ic = s.readInt();
            instanceFields = new ArrayList<FieldInfo>();
            for (int i = 0; i < ic; i++) {
                FieldInfo field = new FieldInfo(this);
                field.readFrom(s);
                instanceFields.add(field);
            }

            // Kept boxed; getSuperclass uses this value as the key into the class table and skips
            // the lookup when it is null or 0.
            classLoaderId = s.readVarLong();

            flagged = s.readBoolean();
        }
        
        // Built last because getInstanceKind reads name, which must already be set.
        refs = new HeapObjectRef(getInstanceKind(), id);
    }
    
    /**
     * True for the listed collection names and also for every name isMapType accepts; matching is
     * exact, so a subclass or a generic name does not count.
     */
    public boolean isListType() {
        return name.equals("java.util.ArrayList") 
                    || name.equals("java.util.LinkedList")
                    || name.equals("java.util.HashSet")
                    || name.equals("java.util.LinkedHashSet")
                    || name.equals("java.util.TreeSet")
                    || name.equals("java.util.Vector")
                    || isMapType();
    }
    
    public boolean isMapType() {
        return name.equals("java.util.HashMap")
                    || name.equals("java.util.TreeMap")
                    || name.equals("java.util.Hashtable")
                    || name.equals("java.util.LinkedHashMap")
                    || name.equals("java.util.Properties")
                    || name.equals("java.util.WeakHashMap");
    }

    /**
     * Returns null for a null, empty or non-array name. With two or more leading brackets the
     * result is OBJECT_ARRAY, e.g. "[[I"; with one bracket the following code decides, so "[I"
     * gives INT_ARRAY and "[Ljava.lang.String;" gives OBJECT_ARRAY. An unknown code throws from
     * primitiveArrayType.
     */
    public ObjectKind getArrayType() {
        int n = 0;
        if (name == null || name.length() == 0 || name.charAt(n) != '[')
            return null;
        
        while (name.charAt(n) == '[') n++;
        if (n > 1) return ObjectKind.OBJECT_ARRAY;
        return primitiveArrayType(name.charAt(n));
    }
    
    /**
     * For "[[I" the bracket loop stops at 'I', so the result is true; for "[[Ljava.lang.Object;"
     * the 'L' maps to OBJECT_ARRAY and the result is false; a name with a single bracket never
     * qualifies.
     */
    public boolean isPrimitiveArray2D() {
        if (!name.startsWith("[["))
            return false;
        
        int i = 0;
        while (name.charAt(i) == '[')
            i++;
        
        return primitiveArrayType(name.charAt(i)) != ObjectKind.OBJECT_ARRAY;
    }
    
    /**
     * Maps one JVM type code to its array kind, so the caller must pass the character right after
     * the leading brackets; any other character raises a RuntimeException.
     */
    private ObjectKind primitiveArrayType(char c) {
        switch (c) {
            case 'L':
                return ObjectKind.OBJECT_ARRAY;
            case 'Z':
                return ObjectKind.BOOLEAN_ARRAY;
            case 'C':
                return ObjectKind.CHAR_ARRAY;
            case 'F':
                return ObjectKind.FLOAT_ARRAY;
            case 'D':
                return ObjectKind.DOUBLE_ARRAY;
            case 'B':
                return ObjectKind.BYTE_ARRAY;
            case 'S':
                return ObjectKind.SHORT_ARRAY;
            case 'I':
                return ObjectKind.INT_ARRAY;
            case 'J':
                return ObjectKind.LONG_ARRAY;
            default: 
                throw new RuntimeException("unknown type " + c);
        }
    }
    
    /**
     * Array names are turned into a readable form and other names are returned unchanged; name
     * must be non-empty, or charAt(0) throws.
     */
    public String getDisplayType() {
        if (name.charAt(0) == '[') {
            return getArrayDisplayName();
        }
        
        return name;
    }
    
    /**
     * Appends one "[ ]" per leading bracket and puts the element type in front, e.g. "[[D" gives
     * "double[ ][ ]".
     */
    public String getArrayDisplayName() {
        if (name.charAt(0) != '[') {
            return "<unknown class>" + "[ ]";
        }
        
        StringBuilder ret = new StringBuilder();
        
        int n = 0;
        while (name.charAt(n) == '[') {
            ret.append("[ ]");
            n++;
        }
        
        return describeType(n) + ret;
    }

    protected long  id;    
    protected String name;
    private String  genericName;
    
    protected ArrayList<FieldInfo> staticFields;
    protected ArrayList<FieldInfo> instanceFields;
    
    private Long    classLoaderId;      
    private boolean flagged;
    
    protected boolean   hasFieldData;
    
    private ClassCategory kind;
        
    /**
     * Shared lookup of class records by id; only the table-taking constructor sets it, and
     * getSuperclass reads it whenever a non-zero loader id is present.
     */
    private IdNameMap<CallNodeData> classTable;
        
    private CallNodeData superclass;
    /**
     * Cache for getAllInstanceFields: this class's own fields come first, then the inherited ones.
     */
    private ArrayList<FieldInfo> allInstanceFields;
        
    private Long     threadId, stackId, allocSite;
    private String   displayName;
    /**
     * Both start at 0, which computeSizes reads as "not yet computed".
     */
    private int      instanceSize, totalSize;
    private ClassIdSet samples;
    
    protected HeapObjectRef refs;
    protected boolean       isClassClass;

    /**
     * -1 tells countReferenceFields that the count has not been computed yet.
     */
    private int      refCount = -1;
    
    public CallNodeData(IdNameMap<CallNodeData> classTable) {
        this.classTable = classTable;
    }

    public CallNodeData() {
    }
    
    /**
     * Copies only name and id; every other field, including refs and samples, starts at its
     * default.
     */
    protected CallNodeData(CallNodeData d) {
        this.name = d.name;
        this.id = d.id;
    }
    
    /**
     * Builds a synthetic record for an array kind. The name is "[" plus the code from arrayCodeOf,
     * so INT_ARRAY gives "[I"; the id comes from the kind, and refs is created with the kind and
     * 0L.
     */
    public CallNodeData(ObjectKind type) {
        this.name = makeTag(type);
        this.id = type.getId();
        this.refs = new HeapObjectRef(type, 0L);
    }
    
    /**
     * The sample set is created in the given storage context on the first sample, so a class that
     * is never sampled keeps samples null.
     */
    public void recordSample(long objectId, StorageContext nodeLocation) {
        if (samples == null) {
            samples = ClassIdSetFactory.create(nodeLocation);
        }
        samples.add(objectId);
    }
    
    /**
     * A true leading flag means a sample set follows, which this method does not skip, so it
     * raises IOException; otherwise only the refs data is skipped.
     */
    public static void skipRefs(DataInput in) throws IOException {
        if (in.readBoolean()) {
            throw new IOException("can only skip empty lists");
        }
        HeapObjectRef.skipData(in);
    }
    
    /**
     * Reads the layout writeRefsTo writes: a flag, the sample set if the flag is true, then the
     * refs. The refs built by readBody are replaced, while an existing sample set is kept when the
     * flag is false.
     */
    public void readFrom(DataInput in, HeapAccess access, StorageContext nodeLocation) throws IOException {
        if (in.readBoolean()) {
            samples = ClassIdSetFactory.read(nodeLocation, in);
        }
        refs = new HeapObjectRef(in, access);
    }
    
    /**
     * Mirrors readFrom: the boolean tells the reader whether a sample set follows.
     */
    public void writeRefsTo(DataOutput out, HeapAccess access) throws IOException {
        if (samples == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            samples.write(out);
        }
        
        refs.write(out, access);
    }
    
    public IdSet getSamples() {
        return samples;
    }
    
    private String makeTag(ObjectKind type) {
        return "[" + arrayCodeOf(type);
    }

    /**
     * True for plain instances, for java.lang.Class, and for a record whose name equals its own
     * makeTag result, such as a synthetic "[I" record. The two kind checks must come first,
     * because makeTag throws for non-array kinds.
     */
    public boolean isConcreteType() {
        ObjectKind type = getInstanceKind();
        return type == ObjectKind.INSTANCE_OF_CLASS 
                    || type == ObjectKind.CONCRETE_CLASS
                    || makeTag(type).equals(name);
    }
    
    /**
     * Reverse of primitiveArrayType, used to build tags; OBJECT_ARRAY gets the fixed element text
     * "<class>" instead of a real class name.
     */
    private String arrayCodeOf(ObjectKind type) {
        switch (type) {
            case OBJECT_ARRAY:
                return "L" + "<class>";
            case BOOLEAN_ARRAY:
                return "Z";
            case BYTE_ARRAY:
                return "B";
            case CHAR_ARRAY:
                return "C";
            case DOUBLE_ARRAY:
                return "D";
            case FLOAT_ARRAY:
                return "F";
            case INT_ARRAY:
                return "I";
            case LONG_ARRAY:
                return "J";
            case SHORT_ARRAY:
                return "S";
        }
        throw new RuntimeException("unknown type " + type);
    }

    public long getId() {
        return id;
    }    

    public String getClassName() {
        return name;
    }
    
    /**
     * The combined form is built and cached only when a generic name exists, e.g. genericName
     * "List<String>" and name "java.util.List" give "List<String> [java.util.List]"; without one,
     * the plain name is returned and nothing is cached.
     */
    public String getDisplayName() {
        if (displayName == null) {
            if (genericName == null) {
                return name;
            }
            
            StringBuilder ret = new StringBuilder();
            ret.append(genericName).append(" [").append(name).append("]");
            
            displayName = ret.toString();
        }
        return displayName;
    }

    public String getGenericName() {
        return genericName;
    }

    /**
     * Resolved lazily by looking up classLoaderId in classTable, and a hit is cached; a null
     * result is looked up again on the next call.
     */
    public CallNodeData getSuperclass() {
        if (superclass == null && classLoaderId != null && classLoaderId != 0L) {
            superclass = classTable.lookup(classLoaderId);
        }
        return superclass;
    }
    
    /**
     * Own fields come before inherited ones, gathered recursively up the superclass chain, and the
     * combined list is cached and returned as is, so a caller that changes it changes the cache.
     */
    public ArrayList<FieldInfo> getAllInstanceFields() {
        if (allInstanceFields == null) {
            allInstanceFields = new ArrayList<FieldInfo>(getInstanceFields());
            CallNodeData sup = getSuperclass();
            if (sup != null) {
                allInstanceFields.addAll(sup.getAllInstanceFields());
            }
        }
        return allInstanceFields;
    }
    
    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Never returns null: a missing list is replaced with an empty one, and a message is printed
     * only in debug mode.
     */
    public ArrayList<FieldInfo> getStaticFields() {
        if (staticFields == null) {
            if (HeapAccess.DEBUG) {
                System.err.println("class data " + name + " has no static fields");
            }
            staticFields = new ArrayList<FieldInfo>();
        }
        return staticFields;
    }

    /**
     * Same lazy empty-list rule as getStaticFields, which keeps size computation and field walks
     * free of null checks.
     */
    public ArrayList<FieldInfo> getInstanceFields() {
        if (instanceFields == null) {
            if (HeapAccess.DEBUG) {
                System.err.println("class data " + name + " has no instance fields");
            }
            instanceFields = new ArrayList<FieldInfo>();
        }
        return instanceFields;
    }
    
    public Long getClassLoaderId() {
        return classLoaderId;
    }

    public ClassCategory getKind() {
        return kind;
    }
    
    public Long getThreadId() {
        return threadId;
    }
    
    public Long getStackId() {
        return stackId;
    }
    
    public Long getAllocSite() {
        return allocSite;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on id, so two records with the same id but different names are
        // equal; hashCode below agrees with this.
        if (obj != null && obj instanceof CallNodeData) {
            return ((CallNodeData)obj).getId() == id;
        }         
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, the same mix Long.hashCode uses.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String getDescription() {
        return getClassName();
    }

    @Override
    public String toString() {
        return name;
    }
    
    public boolean hasFields() {
        return hasFieldData;
    }
    
    public boolean isClassClass() {
        return isClassClass;
    }
        
    /**
     * n is the index of the first character after the leading brackets; for 'L', the rest of the
     * name after that character is returned unchanged.
     */
    private String describeType(int n) {
        switch (name.charAt(n)) {
            case 'L':
                return name.substring(n + 1);
            case 'Z':
                return "boolean";
            case 'C':
                return "char";
            case 'F':
                return "float";
            case 'D':
                return "double";
            case 'B':
                return "byte";
            case 'S':
                return "short";
            case 'I':
                return "int";
            case 'J':
                return "long";
            default:
                throw new RuntimeException("unknown type " + name.charAt(n));
        }
    }
    
    public void setClassLoaderId(Long ClassLoaderId) {
        this.classLoaderId = ClassLoaderId;
    }
    
    /**
     * Array names take their kind from getArrayType; other names give CONCRETE_CLASS for
     * java.lang.Class and INSTANCE_OF_CLASS otherwise.
     */
    public ObjectKind getInstanceKind() {
        ObjectKind type = getArrayType();
        if (type == null) {
            if (name.equals("java.lang.Class"))
                return ObjectKind.CONCRETE_CLASS;

            return ObjectKind.INSTANCE_OF_CLASS;
        }

        return type;
    }
    
    public HeapObjectRef getRefs() {
        return refs;
    }
    
    public int getInstanceSize() {
        return instanceSize;
    }
    
    public void setInstanceSize(int instanceSize) {
        this.instanceSize = instanceSize;
    }
    
    public int getTotalSize() {
        return totalSize;
    }

    /**
     * Only the sample set is released; refs and the field lists stay usable, and a later
     * recordSample creates a new set.
     */
    @Override
    public void release() {
        if (samples != null) {
            samples.release();
            samples = null;
        }
    }
    
    /**
     * Each size is computed only while it is still 0, so a value set through setInstanceSize or
     * computed earlier is kept; the instance size is rounded up to a multiple of 8.
     */
    public void computeSizes(int wordSize) {
        if (instanceSize == 0) {
            instanceSize = alignTo8(computeInstanceBytes(wordSize));
        }
        if (totalSize == 0) {
            totalSize = computeTotalBytes(wordSize);
        }
    }

    /**
     * Arrays and classes without field data count as one word, and a class with no resolvable
     * superclass counts as one word plus 4. Otherwise each own field adds its sizeOf(4) result on
     * top of the superclass's total. For example, with wordSize 8, two fields whose sizeOf(4) is 4
     * above a superclass that has field data but no superclass give 8 + 12 = 20, which
     * computeSizes rounds to 24.
     */
    private int computeInstanceBytes(int wordSize) {
        if (!hasFieldData || getArrayType() != null) {
            return wordSize;
        }
        
        CallNodeData immediateSuper = getSuperclass();
        if (immediateSuper == null) {
            return wordSize + 4;
        }
        
        int nBytes = 0;
        for (FieldInfo field : getInstanceFields()) {
            nBytes += field.sizeOf(4);
        }
        
        return nBytes + immediateSuper.computeInstanceBytes(wordSize);
    }
    
    /**
     * Adds the static field sizes (only when field data was read) to six words and rounds up to 8;
     * for example, wordSize 8 with static fields summing to 12 gives 12 + 48 = 60, rounded to 64.
     */
    private int computeTotalBytes(int wordSize) {
        int nBytes = 0;

        if (hasFieldData) {
            for (FieldInfo field : getStaticFields()) {
                nBytes += field.sizeOf(wordSize);
            }
        }

        nBytes += 6 * wordSize;
        
        return alignTo8(nBytes);
    }

    private int alignTo8(int nBytes) {
        // Rounds up to the next multiple of 8: 20 gives 24, and 16 stays 16.
        int rest = nBytes % 8;
        return rest == 0 ? nBytes : nBytes + 8 - rest;
    }

    /**
     * Counted once over own and inherited fields, then kept in refCount for later calls.
     */
    public int countReferenceFields() {
        if (refCount == -1) {
            refCount = 0;
            for (FieldInfo field : getAllInstanceFields()) {
                if (field.isReference()) {
                    refCount++;
                }
            }
        }
        
        return refCount;
    }
    
    public boolean isUserClass() {
        // The category must be NONE or CUMULATION_CLASS and the dotted name must not start with
        // "java." or "sun.".
        return (kind == ClassCategory.NONE || kind == ClassCategory.CUMULATION_CLASS) && !name.startsWith("java.") && !name.startsWith("sun.");
    }
}
