/*
 * Describes one class read from a heap dump: its id, name, optional source name, loader,
 * protection domain and signer ids, and, when the record is detailed, its static and instance
 * fields and superclass id. readFrom fills it from a stream; writeTo is unsupported. Superclass
 * and inherited fields are resolved lazily through the HeapIndex passed to the constructor and are
 * cached. Names starting with '[' are array classes, and those names are parsed into a TypeTag and
 * a readable display name. Object ids added during reading go into a store that is created on
 * first use and released by dispose, and computeSizes derives instance and static sizes from the
 * field lists and the id size.
 */
package com.zendeno.core.data;

import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.util.collections.index.HeapIndex;
import com.zendeno.core.collections.Compactable;
import com.zendeno.core.cache.StoreFactory;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.model.ComponentType;
import com.zendeno.core.data2.AbstractHeapReader;

import java.io.IOException;
import java.util.ArrayList;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ClassData implements Streamable, ClassDescriptor, Compactable {
	protected long classId;
    protected String name;
    private String sourceName;
    protected ArrayList<FieldInfo> staticFields;
    protected ArrayList<FieldInfo> instanceFields;
    /**
     * Stays null unless a detailed record was read or setSuperclassId was called; getSuperclass
     * unboxes it.
     */
    private Long superclassId;
    private boolean complete;
    protected boolean detailed;
    private ComponentType kind;
    /**
     * Set only by the HeapIndex constructor; getSuperclass needs it to resolve a nonzero
     * superclass id.
     */
    private HeapIndex<ClassData> classSource;
    private ClassData superclass;
    private ArrayList<FieldInfo> allInstanceFields;
    private Long loaderId;
    private Long protectionDomainId;
    private Long signersId;
    private String fullNameCache;
    /**
     * A zero value means the size has not been computed yet, so computeSizes will fill it in.
     */
    private int instanceSize;
    private int depth;
    private int staticSize;
	protected ClassHeapStats valueStore;
	protected boolean javaLangClass;
	private StoreBase objectIds;

	/**
	 * Builds a primitive array class from its tag: the name becomes the array descriptor and the
	 * id becomes the tag code, so INT_ARRAY gives the name "[I".
	 */
	public ClassData(TypeTag kind) {
		name = signatureOf(kind);
		classId = kind.getCode();
		valueStore = new ClassHeapStats(kind, _Long.valueOf(0));
	}

	/**
	 * The store is created on the first call with the reader's id size, so later calls reuse that
	 * width even if another reader is passed.
	 */
	public void addObjectId(long objectId, AbstractHeapReader reader) {
		if (objectIds == null) {
			objectIds = StoreFactory.createStore(reader.getIdSize());
		}
		objectIds.add(objectId);
	}

	public StoreBase getObjectIds() {
		return objectIds;
	}

	private String signatureOf(TypeTag kind) {
		return "[" + primitiveDescriptor(kind);
	}

	public ClassData(HeapIndex<ClassData> classSource) {
		this.classSource = classSource;
	}

	public ClassData() {
	}

	/**
	 * True for plain classes and java.lang.Class, and for one-dimensional primitive arrays whose
	 * name is exactly the descriptor, e.g. "[I". A name such as "[[I" or "[Ljava.lang.String;"
	 * maps to OBJECT_ARRAY, whose built signature "[L<class>" does not match, so the result is
	 * false.
	 */
	public boolean isTypeMatch() {
		TypeTag type = getType();
		return type == TypeTag.INSTANCE_OF_CLASS || type == TypeTag.CONCRETE_CLASS || signatureOf(type).equals(name);
	}

	private String primitiveDescriptor(TypeTag kind) {
		switch (kind) {
		case OBJECT_ARRAY:
			return "L<class>";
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
		default:
			throw new RuntimeException("unknown type " + kind);
		}
	}

	public long getClassId() {
		return classId;
	}

	public String getName() {
		return name;
	}

	/**
	 * Without a source name, the plain name is returned and nothing is cached. Otherwise the
	 * combined text is built once; source name "Foo.java" with name "a.B" gives "Foo.java [a.B]".
	 */
	public String getFullName() {
		if (fullNameCache == null) {
			if (sourceName == null) {
				return name;
			}
			StringBuffer sb = new StringBuffer();
			sb.append(sourceName);
			sb.append(" [");
			sb.append(name);
			sb.append("]");
			fullNameCache = sb.toString();
		}
		return fullNameCache;
	}

	public String getSourceName() {
		return sourceName;
	}

	/**
	 * Precondition: superclassId must be set, because it is unboxed here. A value of 0 means there
	 * is no superclass. The lookup through classSource happens once, and its result is then kept
	 * in superclass.
	 */
	public ClassData getSuperclass() {
		if (superclass == null && superclassId != 0) {
			superclass = classSource.get(superclassId);
		}
		return superclass;
	}

	/**
	 * Own instance fields come first, followed by the superclass's full list, applied recursively
	 * up the chain. The combined list is cached on first call, so fields added to the class
	 * afterwards are not reflected.
	 */
	public ArrayList<FieldInfo> getAllInstanceFields() {
		if (allInstanceFields == null) {
			allInstanceFields = new ArrayList<FieldInfo>(getInstanceFields());
			ClassData superclass = getSuperclass();
			if (superclass != null) {
				allInstanceFields.addAll(superclass.getAllInstanceFields());
			}
		}
		return allInstanceFields;
	}

	public boolean isComplete() {
		return complete;
	}

	/**
	 * A class read without detail has no list, so an empty one is created and kept; in heap-dump
	 * debug mode the gap is reported on stderr.
	 */
	public ArrayList<FieldInfo> getStaticFields() {
		if (staticFields == null) {
			if (AbstractHeapReader.debugHeapDump) {
				System.err.println("class data " + name + " has no static fields");
			}
			staticFields = new ArrayList<FieldInfo>();
		}
		return staticFields;
	}

	public ArrayList<FieldInfo> getInstanceFields() {
		if (instanceFields == null) {
			if (AbstractHeapReader.debugHeapDump) {
				System.err.println("class data " + name + " has no instance fields");
			}
			instanceFields = new ArrayList<FieldInfo>();
		}
		return instanceFields;
	}

	public Long getSuperclassId() {
		return superclassId;
	}

	public ComponentType getKind() {
		return kind;
	}

	public Long getLoaderId() {
		return loaderId;
	}

	public Long getProtectionDomainId() {
		return protectionDomainId;
	}

	public Long getSignersId() {
		return signersId;
	}

	/**
	 * Identity rests only on classId, and hashCode folds its high and low 32 bits together so that
	 * equal ids hash alike.
	 */
	public boolean equals(Object object) {
		if (object != null && object instanceof ClassData) {
			return ((ClassData) object).getClassId() == classId;
		}
		return false;
	}

	public int hashCode() {
		return (int) (classId ^ (classId >>> 32));
	}

	public String getDescription() {
		return getName();
	}

	public String toString() {
		return name;
	}

	public boolean isDetailed() {
		return detailed;
	}

	public void writeTo(DataWriter dataWriter) throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Fields are read in a fixed order that must match the writer: id, name, a flag then the
	 * source name, kind, loader, protection domain, signers, and the detailed flag. Only detailed
	 * records carry the field lists, the superclass id and the complete flag. Names are interned
	 * because many records repeat them. valueStore is built last because getType depends on the
	 * name read above.
	 */
	public void readFrom(DataReader in) throws IOException {
		classId = in.readId();
		name = in.readUTF().intern();
		javaLangClass = name.equals("java.lang.Class");
		if (in.readBoolean()) {
			sourceName = in.readUTF().intern();
		}
		kind = ComponentType.fromId(in.readInt());
		loaderId = _Long.valueOf(in.readId());
		protectionDomainId = _Long.valueOf(in.readId());
		signersId = _Long.valueOf(in.readId());
		detailed = in.readBoolean();
		if (detailed) {
			int staticCount = in.readInt();
			staticFields = new ArrayList<FieldInfo>();
			for (int i = 0; i < staticCount; i++) {
				FieldInfo fieldInfo = new FieldInfo(this);
				fieldInfo.readFrom(in);
				staticFields.add(fieldInfo);
			}
			int instanceCount = in.readInt();
			instanceFields = new ArrayList<FieldInfo>();
			for (int i = 0; i < instanceCount; i++) {
				FieldInfo fieldInfo = new FieldInfo(this);
				fieldInfo.readFrom(in);
				instanceFields.add(fieldInfo);
			}
			superclassId = _Long.valueOf(in.readId());
			complete = in.readBoolean();
		}
		valueStore = new ClassHeapStats(getType(), _Long.valueOf(classId));
	}

	public boolean isCollectionClass() {
		return name.equals("java.util.ArrayList") || name.equals("java.util.LinkedList") || name.equals("java.util.HashSet") || name.equals("java.util.LinkedHashSet")
				|| name.equals("java.util.TreeSet") || name.equals("java.util.Vector") || isMapClass();
	}

	public boolean isMapClass() {
		return name.equals("java.util.HashMap") || name.equals("java.util.TreeMap") || name.equals("java.util.Hashtable") || name.equals("java.util.LinkedHashMap") || name.equals("java.util.WeakHashMap");
	}
	
	/**
	 * Returns null for non-array names. Several leading '[' mean an array of arrays, which is
	 * treated as OBJECT_ARRAY, so "[[I" gives OBJECT_ARRAY and "[J" gives LONG_ARRAY.
	 */
	public TypeTag getComponentType() {
		if (name == null || name.length() == 0 || name.charAt(0) != '[') {
			return null;
		}
		
		int i = 0;
		while (name.charAt(i) == '[') {
			i++;
		}
		if (i > 1) {
			return TypeTag.OBJECT_ARRAY;
		}
		return kindOfDescriptor(name.charAt(i));
	}
	
	/**
	 * True only when there are at least two dimensions and the innermost element is primitive:
	 * "[[I" gives true, while "[[Ljava.lang.String;" gives false.
	 */
	public boolean isPrimitiveMultiArray() {
		if (!name.startsWith("[[")) {
			return false;
		}

		int i = 0;
		while (name.charAt(i) == '[') {
			i++;
		}
		return kindOfDescriptor(name.charAt(i)) != TypeTag.OBJECT_ARRAY;
	}

	private TypeTag kindOfDescriptor(char desc) {
		switch (desc) {
		case 'Z':
			return TypeTag.BOOLEAN_ARRAY;
		case 'B':
			return TypeTag.BYTE_ARRAY;
		case 'C':
			return TypeTag.CHAR_ARRAY;
		case 'S':
			return TypeTag.SHORT_ARRAY;
		case 'I':
			return TypeTag.INT_ARRAY;
		case 'J':
			return TypeTag.LONG_ARRAY;
		case 'F':
			return TypeTag.FLOAT_ARRAY;
		case 'D':
			return TypeTag.DOUBLE_ARRAY;
		case 'L':
			return TypeTag.OBJECT_ARRAY;
		default:
			throw new RuntimeException("unknown type " + desc);
		}
	}

	public String getDisplayName() {
		if (name.charAt(0) == '[') {
			return getArrayDisplayName();
		}
		return name;
	}

	/**
	 * Appends one "[ ]" per leading '[' after the element name, so "[[I" becomes "int[ ][ ]". For
	 * 'L' the rest of the name after the L is used verbatim, so "[Lfoo.Bar" becomes "foo.Bar[ ]".
	 */
	public String getArrayDisplayName() {
		if (name.charAt(0) != '[') {
			return "<unknown class>[ ]";
		}
		int i = 0;
		StringBuffer sb = new StringBuffer();
		while (name.charAt(i) == '[') {
			sb.append("[ ]");
			i++;
		}
		return primitiveName(i) + sb;
	}

	/**
	 * Array names yield their component tag. Other names yield CONCRETE_CLASS for java.lang.Class
	 * and INSTANCE_OF_CLASS for everything else.
	 */
	public TypeTag getType() {
		TypeTag componentType = getComponentType();
		if (componentType == null) {
			if (name.equals("java.lang.Class")) {
				return TypeTag.CONCRETE_CLASS;
			}
			return TypeTag.INSTANCE_OF_CLASS;
		}
		return componentType;
	}

	public ClassHeapStats getValueStore() {
		return valueStore;
	}

	private String primitiveName(int i) {
		switch (name.charAt(i)) {
		case 'Z':
			return "boolean";
		case 'B':
			return "byte";
		case 'C':
			return "char";
		case 'S':
			return "short";
		case 'I':
			return "int";
		case 'J':
			return "long";
		case 'F':
			return "float";
		case 'D':
			return "double";
		case 'L':
			return name.substring(i + 1);
		default:
			throw new RuntimeException("unknown type " + name.charAt(i));
		}
	}

	public void setSuperclassId(Long superclassId) {
		this.superclassId = superclassId;
	}

	public int getInstanceSize() {
		return instanceSize;
	}

	public void setInstanceSize(int instanceSize) {
		this.instanceSize = instanceSize;
	}

	/**
	 * The depth of the allocation trace recorded for the class's objects.
	 */
	public void setDepth(int depth) {
		this.depth = depth;
	}

	public int getStaticSize() {
		return staticSize;
	}

	public boolean isJavaLangClass() {
		return javaLangClass;
	}

	/**
	 * The store is released and dropped only when it is Compactable; any other store is left in
	 * place.
	 */
	public void dispose() {
		if (objectIds instanceof Compactable) {
			((Compactable) objectIds).dispose();
			objectIds = null;
		}
	}
	
	/**
	 * Only sizes still at zero are computed, so a value given earlier through setInstanceSize is
	 * kept.
	 */
	public void computeSizes(int idSize) {
		if (instanceSize == 0) {
			instanceSize = computeInstanceSize(idSize);
		}
		if (staticSize == 0) {
			staticSize = computeStaticSize(idSize);
		}
	}

	/**
	 * Arrays and non-detailed classes count as one id, and a class with no superclass counts as
	 * two ids. Any other class sums its own field sizes, adds the superclass's size (recomputed
	 * recursively, not taken from the cache), and aligns the total to 8. For example, with idSize
	 * 8 and a root superclass of 16, own fields of 12 give 28, which rounds to 32.
	 */
	private int computeInstanceSize(int idSize) {
		if (!detailed || getComponentType() != null) {
			return idSize;
		}
		ClassData superclass = getSuperclass();
		if (superclass == null) {
			return 2 * idSize;
		}
		int result = 0;
		for (FieldInfo fieldInfo : getInstanceFields()) {
			result += fieldInfo.getValueSize(idSize);
		}
		return alignTo8(result + superclass.computeInstanceSize(idSize));
	}

	/**
	 * Adds six ids to the static field sizes; non-detailed classes count only the six ids. With
	 * idSize 4 and fields totalling 5, 5 + 24 = 29 rounds up to 32.
	 */
	private int computeStaticSize(int idSize) {
		int result = 0;
		if (detailed) {
			for (FieldInfo fieldInfo : getStaticFields()) {
				result += fieldInfo.getValueSize(idSize);
			}
		}
		return alignTo8(result + 6 * idSize);
	}

	/**
	 * Rounds up to the next multiple of 8: 13 becomes 16, and 16 stays 16.
	 */
	private int alignTo8(int result) {
		int remainder = result % 8;
		return remainder == 0 ? result : result + 8 - remainder;
	}

}
