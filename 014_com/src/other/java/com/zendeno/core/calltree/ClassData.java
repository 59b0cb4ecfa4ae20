/*
 * Describes one Java class as seen by a heap analysis, filled either from an agent stream via
 * readFrom or from a primitive-array heap type. It also carries per-class statistics from a heap
 * walk, which readSnapshot and writeSnapshot persist in a fixed field order. Superclass data is
 * resolved lazily through a ClassLookup by superId. Most derived values are computed on first use
 * and cached: the full field list, field-to-reference-slot indexes, reference kind, class-loader
 * test, reference-field count and collection kind. Size estimates come from initSizes, which must
 * run after field data and the superclass chain are available.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectInfo;
import com.zendeno.core.heap.collections.CollectionTraverser;
import com.zendeno.core.util.collections2.IntSequence;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.util.collections.IndexList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class represents a Java class either from a running application or from reading a heap
 * snapshot file.
 */
public class ClassData implements ClassDescriptor {

	/**
	 * Marks a field in getFieldIndex that holds a primitive rather than an object reference.
	 */
	public static final int NO_INDEX = -1;
    public static final int UNSET_INDEX = -2;

	/**
	 * Tri-state values for classLoaderState, so the superclass walk in isClassLoader runs at most
	 * once per instance.
	 */
	private static final byte STATE_UNKNOWN = -1;
	private static final byte STATE_NO = 0;
	private static final byte STATE_YES = 1;
	
	private static final String CAPPED_CLASS_NAME = "_cappedjp";
	
	/**
	 * Turns slashes into dots and drops one trailing semicolon, so "Ljava/lang/String;" becomes
	 * "Ljava.lang.String"; a leading type code is kept.
	 */
	protected static String toClassName(String name) {
		String name2 = name.replace('/', '.');
		if (name2.endsWith(";")) {
			name2 = name2.substring(0, name2.length() - 1);
		}
		return name2;
	}
	
	public enum ContainerKind {
		NONE,
		LINKED_LIST,
		HASH_MAP,
		TREE_MAP
	}
	
	protected long classId;
	private long size;
	private long address;
	private String className;
	private String sourceName;
	
	protected ArrayList<FieldDescriptor> staticFields;
	protected ArrayList<FieldDescriptor> instanceFields;
	private long superId;

	/**
	 * Set by readFrom; when false the static and instance field lists and superId are not read,
	 * and size computation falls back to pointer-sized estimates.
	 */
	protected boolean hasFieldData;
	private NodeKind provenance;
	private RefKind refKind;
	
	/**
	 * Only the ClassLookup constructor sets this; getSuperClass needs it whenever superId is
	 * nonzero.
	 */
	private ClassLookup<ClassData> lookup;
    private ClassData superClass;
    
    private ArrayList<FieldDescriptor> allFields;
    private int[] fieldIndexes; // object field index for each field, NO_INDEX for primitive fields

    private String displayName;
	/**
	 * Stays -1 until readFrom stores the value sent by the agent.
	 */
	private int instanceSize = -1;
	private int sizeHint;

	private int otherSize;
	// statistics gathered during a walk
	private int refCount;
	private long totalBytes;
	protected ClassRef instanceInfo;
	private SpecialKind specialKind;
	private ContainerKind collectionKind;
	private IndexList collectionTracker;
	/**
	 * -1 means not yet counted; countRefFields replaces it with the real count on first call.
	 */
	private int refFieldCount = -1;
	private boolean extended;
	private boolean isLoaded = true;
	
	private byte classLoaderState = STATE_UNKNOWN;
	
	/**
	 * Names the class by array descriptor, e.g. INT_ARRAY gives "[I" and OBJECT_ARRAY gives
	 * "[L<class>", and uses the type's code as the class id.
	 */
	public ClassData(HeapObjectType type) {
		setClassName(arrayDescriptor(type));
		setClassId(type.getCode());
		instanceInfo = new ClassRef(type, 0L);
	}

	public ClassData(ClassLookup<ClassData> lookup) {
		this.lookup = lookup;
	}

	public ClassData(long classId, NodeKind kind, String className) {
		setClassId(classId);
		this.provenance = kind;
		setClassName(className);
	}

	public ClassData() {
	}
	
	/**
	 * Copies only name and id; going through the setters also derives specialKind and sets address
	 * to the id.
	 */
	protected ClassData(ClassData cd) {
		setClassName(cd.className);
		setClassId(cd.classId);
	}

	/**
	 * Every object number is appended to the tracker, which is created on first use with the given
	 * allocator, but refCount and totalBytes grow only for GC roots.
	 */
	public void recordInstance(int objectNo, ObjectInfo instanceInfo2, IndexList.Allocator allocator) {
		if (collectionTracker == null) {
			collectionTracker = new IndexList(allocator);
		}
		if (instanceInfo2.isGcRoot()) {
            refCount++;
            totalBytes += instanceInfo2.getShallowSize();
		}
	    collectionTracker.add(objectNo);
	}
	
	public int getRefCount() {
		return refCount;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	/**
	 * Reads past a record written by writeSnapshot, in the same order; only works when the tracker
	 * flag is false, since a stored tracker's length is not skipped here.
	 */
	public static void skipInstances(DataInput dis) throws IOException {
		if (dis.readBoolean()) {
			throw new IOException("can only skip empty lists");
		}
		ClassRef.skip(dis);
		dis.readInt();
		dis.readLong();
	}

	/**
	 * Field order must mirror writeSnapshot: tracker flag, optional tracker, ClassRef, refCount,
	 * totalBytes.
	 */
	public void readSnapshot(DataInput dis, HeapAnalysis analysis, IndexList.Allocator allocator) throws IOException {
		if (dis.readBoolean()) {
			collectionTracker = new IndexList(allocator, dis);
		}
		instanceInfo = new ClassRef(dis, analysis);
		refCount = dis.readInt();
		totalBytes = dis.readLong();
	}

	public void writeSnapshot(DataOutput dos, HeapAnalysis analysis) throws IOException {
		if (collectionTracker == null) {
			dos.writeBoolean(false);
		} else {
			dos.writeBoolean(true);
			collectionTracker.write(dos);
		}
		instanceInfo.write(dos, analysis);
		dos.writeInt(refCount);
		dos.writeLong(totalBytes);
	}
	
	public IntSequence getTracker() {
	    return collectionTracker;
	}
	
	private String arrayDescriptor(HeapObjectType type) {
		return "[" + arrayElementCode(type);
	}
	
	private String arrayElementCode(HeapObjectType type) {
		switch (type) {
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
		case OBJECT_ARRAY:
			return "L<class>";
		case SHORT_ARRAY:
			return "S";
		default:
			throw new RuntimeException("unknown type " + type);
		}
	}
	
	public long getClassId() {
		return classId;
	}

	public final String getClassName() {
		return className;
	}

	/**
	 * With a source name the result is "sourceName [className]" and is cached; without one the
	 * plain class name is returned and nothing is cached.
	 */
	public String getDisplayName() {
		if (displayName == null) {
			if (sourceName == null) {
				return className;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(sourceName);
			sb.append(" [");
			sb.append(className);
			sb.append("]");
			displayName = sb.toString();
		}
		return displayName;
	}
	
	public boolean hasDisplayName() {
	    return displayName != null && !displayName.isEmpty();
	}

	public String getSourceName() {
		return sourceName;
	}

	/**
	 * A superId of zero means no superclass, so the result stays null; otherwise the lookup result
	 * is cached after the first call.
	 */
	public ClassData getSuperClass() {
		if (superClass == null) {
			if (superId != 0) {
				superClass = lookup.get(superId);
			}
		}
		return superClass;
	}
	
	/**
	 * Only the four java.lang.ref names match directly; any other class inherits its superclass's
	 * kind, so a subclass of WeakReference resolves to WEAK through the recursion, and a chain
	 * ending without a match gives STRONG.
	 */
	public RefKind getRefKind() {
	    if (refKind == null) {
	        if (className != null) {
	            switch (className) {
				case "java.lang.ref.SoftReference":
					refKind = RefKind.SOFT;
					break;
				case "java.lang.ref.WeakReference":
					refKind = RefKind.WEAK;
					break;
				case "java.lang.ref.PhantomReference":
					refKind = RefKind.PHANTOM;
					break;
				case "java.lang.ref.FinalReference":
					refKind = RefKind.FINALIZER;
					break;
	            }
	        }
	        if (refKind == null) {
	            ClassData superClass = getSuperClass();
	            if (superClass == null) {
	                refKind = RefKind.STRONG;
	            } else {
	                refKind = superClass.getRefKind();
	            }
	        }
	    }
	    return refKind;
	}
	
	/**
	 * Returns the object index for the i-th field of {@link #getAllFields()} or {@link #NO_INDEX}
	 * if that field doesn't have an object type.
	 */
	public int getFieldIndex(int i) {
		// Reference slots are numbered in getAllFields order, counting only object fields; for
		// fields [int, Object, long, String] the table is [NO_INDEX, 0, NO_INDEX, 1].
		int[] fieldIndexes = this.fieldIndexes;
		if (fieldIndexes == null) {
		    ArrayList<FieldDescriptor> allFields2 = getAllFields();
            fieldIndexes = new int[allFields2.size()];
		    int index = 0;
		    for (int j = 0; j < fieldIndexes.length; j++) {
                FieldDescriptor fd = allFields2.get(j);
                if (fd.isObjectType()) {
		            fieldIndexes[j] = index++;
		        } else {
		            fieldIndexes[j] = NO_INDEX;
		        }
		    }
		    this.fieldIndexes = fieldIndexes;
		}
		return fieldIndexes[i];
	}
	
	/**
	 * Own instance fields come first, followed by the superclass's full list, so inherited fields
	 * have higher positions; the combined list is cached on first call.
	 */
	public ArrayList<FieldDescriptor> getAllFields() {
	    if (allFields == null) {
	        allFields = new ArrayList<FieldDescriptor>(getInstanceFields());
	        ClassData superClass = getSuperClass();
	        if (superClass != null) {
				allFields.addAll(superClass.getAllFields());
	        }
	    }
		return allFields;
	}

	/**
	 * Returns an empty list rather than null when no field data was read, creating and keeping it.
	 */
	public ArrayList<FieldDescriptor> getStaticFields() {
		if (staticFields == null) {
			if (HeapAnalysis.DEBUG) {
				System.err.println("class data " + className + " has no static fields");
			}
			staticFields = new ArrayList<FieldDescriptor>();
		}
		return staticFields;
	}

	public ArrayList<FieldDescriptor> getInstanceFields() {
		if (instanceFields == null) {
			if (HeapAnalysis.DEBUG) {
				System.err.println("class data " + className + " has no instance fields");
			}
			instanceFields = new ArrayList<FieldDescriptor>();
		}
		return instanceFields;
	}

	public long getSuperId() {
		return superId;
	}
	
	public NodeKind getProvenance() {
		return provenance;
	}
	
	public long getSize() {
		return size;
	}
	
	public boolean isHasFieldDataFlag() {
		return hasFieldData;
	}
	
	@Override
	public boolean equals(Object object) {
		// Equality depends on classId alone, matching hashCode.
		if ((object == null) || !(object instanceof ClassData)) {
			return false;
		}
		return ((ClassData) object).getClassId() == classId;
	}
	
	@Override
	public int hashCode() {
		// Folds the upper and lower 32 bits of the id together with XOR.
		return (int) (classId ^ (classId >>> 32));
	}
	
	@Override
	public String getDescription() {
		return getClassName();
	}
	
	@Override
	public String toString() {
		return className;
	}
	

	public static class Range2 {
		public long startAddress;
		public long endAddress;
	}
	
    /**
     * Reads must follow the agent's write order exactly; the class id also becomes the address,
     * and the range receives the start and end words around the size.
     */
    public void readFrom(AgentDataInput adi, Range2 range) throws IOException
    {
        setClassId(adi.readWord());
        setClassName(adi.readUTF().replace('/', '.').intern());
        boolean hasSourceName = adi.readBoolean();
        if (hasSourceName) {
        	sourceName = adi.readUTF().intern();
        }
        
        sizeHint = adi.readInt();
        provenance = NodeKind.fromId(adi.readInt());
        extended= adi.readBoolean();
        instanceSize = adi.readInt();
        isLoaded = adi.readBoolean();
        range.startAddress = adi.readWord();
    	size = adi.readWord();
        range.endAddress = adi.readWord();
        
        hasFieldData = adi.readBoolean();
        // Each FieldDescriptor gets its position within its own list, so static and instance
        // indexes both start at 0.
        if (hasFieldData)
        {
        	int numStaticFields = adi.readInt();
        	staticFields = new ArrayList<FieldDescriptor>();
        	for (int n = 0; n < numStaticFields; n++) {
				FieldDescriptor fd = new FieldDescriptor(this, n);
				fd.readFrom(adi);
				staticFields.add(fd);
			}
        	
        	int numInstanceFields = adi.readInt();
        	instanceFields = new ArrayList<FieldDescriptor>();
			for (int n = 0; n < numInstanceFields; n++) {
				FieldDescriptor fd = new FieldDescriptor(this, n);
				fd.readFrom(adi);
				instanceFields.add(fd);
			}
			superId = adi.readWord();
			// Read only to advance the stream; the value is discarded.
			adi.readBoolean();
        }
        // Built last because the instance kind depends on the class name just read.
        instanceInfo = new ClassRef(getInstanceKind(), classId);
    }
    
	public boolean isCollection() {
		return (className.equals("java.util.ArrayList") ||
				className.equals("java.util.LinkedList") ||
				className.equals("java.util.HashSet") ||
				className.equals("java.util.LinkedHashSet") ||
				className.equals("java.util.TreeSet") ||
				className.equals("java.util.Vector") ||
				isMap());
	}

	public boolean isMap() {
		return (className.equals("java.util.HashMap") ||
				className.equals("java.util.TreeMap") ||
				className.equals("java.util.Hashtable") ||
				className.equals("java.util.LinkedHashMap") ||
				className.equals("java.util.Properties") ||
				className.equals("java.util.WeakHashMap") ||
				className.equals("java.util.concurrent.ConcurrentHashMap"));
	}
	
	/**
	 * Multi-dimensional arrays count as object arrays, since their elements are arrays; "[[I"
	 * gives OBJECT_ARRAY, while "[I" gives INT_ARRAY and "[Ljava.lang.String" gives OBJECT_ARRAY.
	 */
	private static HeapObjectType arrayKindOf(String className) {
		if ((className == null) || (className.length() == 0) || (className.charAt(0) != '[')) {
			return null;
		}
		int dims = 0;
		while (className.charAt(dims) == '[') {
			dims++;
		}
		if (dims > 1) {
			return HeapObjectType.OBJECT_ARRAY;
		}
		return arrayKindFromCode(className.charAt(dims));
	}

	public HeapObjectType getArrayKind() {
		return arrayKindOf(className);
	}
	
	public boolean isArray() {
		return isArrayName(className);
	}
	
	public boolean isExtended() {
		return extended;
	}
	
	public int getInstanceSize() {
		return instanceSize;
	}
	
	/**
	 * Non-array names make arrayKindOf return null, which yields false here.
	 */
	public static boolean isArrayName(String name) {
		HeapObjectType type = arrayKindOf(name);
		return type != null ? type.isArray() : false;
	}

	/**
	 * An unrecognised element code throws rather than returning null, so a malformed array name
	 * fails loudly.
	 */
	private static HeapObjectType arrayKindFromCode(char c) {
		switch (c) {
		case 'Z':
			return HeapObjectType.BOOLEAN_ARRAY;
		case 'B':
			return HeapObjectType.BYTE_ARRAY;
		case 'C':
			return HeapObjectType.CHAR_ARRAY;
		case 'D':
			return HeapObjectType.DOUBLE_ARRAY;
		case 'F':
			return HeapObjectType.FLOAT_ARRAY;
		case 'I':
			return HeapObjectType.INT_ARRAY;
		case 'J':
			return HeapObjectType.LONG_ARRAY;
		case 'S':
			return HeapObjectType.SHORT_ARRAY;
		case 'L':
			return HeapObjectType.OBJECT_ARRAY;
		default:
			throw new RuntimeException("unknown type " + c);
		}
	}
	
	public String getTypeName() {
		if (className.charAt(0) == '[') {
			return getArrayTypeName();
		}
		return className;
	}
	
	/**
	 * Appends one "[ ]" per leading bracket after the element name, so "[[I" becomes "int[ ][ ]"
	 * and "[Ljava.lang.String" becomes "java.lang.String[ ]".
	 */
	public String getArrayTypeName() {
		if (className.charAt(0) != '[') {
			return "<unknown class>[ ]";
		}
		int dims = 0;
		StringBuilder sb = new StringBuilder();
		while (className.charAt(dims) == '[') {
			sb.append("[ ]");
			dims++;
		}
		return primitiveOrName(dims) + sb;
	}

	/**
	 * Non-array names yield CLASS for java.lang.Class and INSTANCE for everything else.
	 */
	public HeapObjectType getInstanceKind() {
		HeapObjectType kind = getArrayKind();
		if (kind == null) {
			if (className.equals("java.lang.Class")) {
				return HeapObjectType.CLASS;
			}
			return HeapObjectType.INSTANCE;
		}
		return kind;
	}
	
	public ClassRef getInstanceInfo() {
		return instanceInfo;
	}

	private String primitiveOrName(int dims) {
		switch (className.charAt(dims)) {
		case 'Z':
			return "boolean";
		case 'B':
			return "byte";
		case 'C':
			return "char";
		case 'D':
			return "double";
		case 'F':
			return "float";
		case 'I':
			return "int";
		case 'J':
			return "long";
		case 'S':
			return "short";
		case 'L':
			// Takes the rest of the name after 'L'; no trailing semicolon is removed here.
			return className.substring(dims + 1);
		default:
			throw new RuntimeException("unknown type " + className.charAt(dims));
		}
	}
	
	public void setSuperId(long superId) {
		this.superId = superId;
	}
	
	public int getSizeHint() {
		return sizeHint;
	}
	
	public void setSizeHint(int sizeHint) {
		this.sizeHint = sizeHint;
	}
	
	public boolean isJavaLangClass() {
		return specialKind == SpecialKind.JAVA_LANG_CLASS;
	}

	/**
	 * Both the special class name and a capped provenance kind are required.
	 */
	public boolean isCapped() {
		return (specialKind == SpecialKind.CAPPED && NodeKind.isCappedKind(provenance));
	}

	/**
	 * Clears walk statistics before a new walk; class metadata and instanceInfo are kept.
	 */
	public void reset() {
		collectionTracker = null;
		refCount = 0;
		totalBytes = 0;
	}
	
	/**
	 * Each size is computed only while still zero, so a hint set earlier by setSizeHint or
	 * readFrom is kept; the computed hint is passed to instanceInfo only for plain instances.
	 */
	public void initSizes(int pointersize)
	{
		if (sizeHint == 0)
		{
			sizeHint = (int) alignToEight(computeInstanceSize(pointersize));
			if ((instanceInfo != null) && (getInstanceKind() == HeapObjectType.INSTANCE))
			{
				instanceInfo.setSizeHint(sizeHint);
			}
		}
		if (otherSize == 0)
		{
			int pointersizeOnlyForArray = pointersize;
			otherSize = computeStaticSize(pointersizeOnlyForArray);
		}
	}
	
	/**
	 * Without field data, or for arrays, the estimate is one pointer; a class with no superclass
	 * gives pointersize + 4; otherwise each instance field's value size is added to the superclass
	 * estimate, recursively up the chain.
	 */
	private int computeInstanceSize(int pointersize)
	{
		if (!hasFieldData || (getArrayKind() != null))
		{
			return pointersize;
		}
		ClassData cd = getSuperClass();
		if (cd == null) 
		{
			return pointersize+4;
		}
		int ret = 0;
		ArrayList<FieldDescriptor> fields = getInstanceFields();
		for (FieldDescriptor field : fields) 
		{
			ret += field.getValueSize(4);
		}
		return ret + cd.computeInstanceSize(pointersize);
	}
	
	/**
	 * Sums static field value sizes and adds six pointers, then rounds up to eight; with pointer
	 * size 8 and no static fields that is 48.
	 */
	private int computeStaticSize(int pointersize)
	{
		int ret = 0;
		if (hasFieldData)
		{
			ArrayList<FieldDescriptor> fields = getStaticFields();
			if (fields == null) 
			{
				return 320;
			}
			for (FieldDescriptor field : fields) 
			{
				ret += field.getValueSize(pointersize);
			}
		}
		@SuppressWarnings("hiding") int size = 5 * pointersize+pointersize;
		return (int) alignToEight(ret + size);
	}
	
	/**
	 * Rounds up to the next multiple of eight: 13 becomes 16, and 16 stays 16.
	 */
	public static long alignToEight(long value)
	{
		int rest = (int) (value % 8);
		return  (rest == 0) ? value : value + (8 - rest);
	}
	
	/**
	 * Counts object-typed fields over the whole inherited field list, caching the count after the
	 * first call.
	 */
	public int countRefFields() {
		if ((refFieldCount == -1) && (getAllFields() != null)) {
			refFieldCount = 0;
			for (FieldDescriptor fd : getAllFields()) {
				if (fd.isObjectType()) {
					refFieldCount++;
				}
			}
		}
		return refFieldCount;
	}
	
	public boolean isNoneOrCumulation() {
		return provenance == NodeKind.NONE || provenance == NodeKind.CUMULATION_CLASS;
	}
	
	/**
	 * Finds a field by name among the instance fields of the class and its superclasses.
	 */
	public FieldDescriptor findStaticField(String fieldName) {
        // Scans getAllFields in order, so a name declared in the class itself is found before a
        // same-named superclass field.
        ArrayList<FieldDescriptor> fields = getAllFields();
        if (fields != null) {
            for (FieldDescriptor fd : fields) {
                if (fd.getName().equals(fieldName)) {
                    return fd;
                }
            }
        }
        return null;
	}
	
	/**
	 * Finds an instance field by name among the instance fields declared by this class.
	 */
	public FieldDescriptor findInstanceField(String fieldName) {
		// Looks only at fields read for this class; returns null if no field data was read.
		if (instanceFields != null) {
			for (FieldDescriptor fd : instanceFields) {
				if (fd.getName().equals(fieldName)) {
					return fd;
				}
			}
		}
		return null;
	}
	
	/**
	 * Tests if this is (a subclass) of the given class name.
	 */
	public boolean isSubclassOf(String className) {
	    // Compares exact names up the superclass chain only, so a class matches itself and each of
	    // its ancestors.
	    if (this.className.equals(className)) {
	        return true;
	    }
	    return getSuperClass() == null ? false : getSuperClass().isSubclassOf(className);
	}
	
	public boolean isClassLoader() {
		if (classLoaderState == STATE_UNKNOWN) {
			classLoaderState = isSubclassOf("java.lang.ClassLoader") ? STATE_YES : STATE_NO;
		}
		return classLoaderState == STATE_YES;
	}

	/**
	 * The class name also fixes specialKind, which isJavaLangClass and isCapped rely on.
	 */
	protected void setClassName(String className) {
		if ("java.lang.Class".equals(className)) {
			specialKind = SpecialKind.JAVA_LANG_CLASS;
		} else if (CAPPED_CLASS_NAME.equals(className)) {
			specialKind = SpecialKind.CAPPED;
		}
		this.className = className;
	}

	public boolean isLoadedFlag() {
		return isLoaded;
	}
	
    /**
     * The kind from CollectionTraverser is computed once and cached for this class.
     */
    public ContainerKind getCollectionInfo() {
        if (collectionKind == null) {
            collectionKind = CollectionTraverser.kindOf(this);
        }
        return collectionKind;
    }

    /**
     * The address is reset to the id each time, so setAddress must be called after this to take
     * effect.
     */
    protected void setClassId(long classId) {
        this.classId = classId;
        address = classId;
    }
	
	/**
	 * Sets the address of the class. {@link #setClassId(long)} overwrites it with the class id.
	 */
	public void setAddress(long address) {
		this.address = address;
	}
	
	public long getAddress() {
		return address;
	}
	
	private enum SpecialKind {
		JAVA_LANG_CLASS, CAPPED
	}
}
