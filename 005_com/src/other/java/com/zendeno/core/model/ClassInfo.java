package com.zendeno.core.model;

import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.e.heapquery.CollectionKindFactory;
import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.util.stats.FrameStats;
import com.zendeno.core.util.stats.FrameStats.StatsConfig;
import com.zendeno.core.util.collection.IdSet;
import com.zendeno.agent.protocol.AgentEvent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * Describes one class of a heap snapshot. Equality and hash use only classId, so two infos with
 * the same id are equal whatever their name or fields.
 */
public class ClassInfo implements ClassDescriptor {
	
	/** index value meaning "no index" */
	public static final int NO_INDEX = -1;
	
	public static final int ABSENT_INDEX = -2;
	
	/** Class name that marks capped classes. */
	private static final String CAPPED_MARKER = "_cappedjp";

	private static final byte FLAG_UNSET = -1;
	private static final byte FLAG_ON = 1;
	private static final byte FLAG_OFF = 0;
	
	private int classIndex = NO_INDEX;
	
	/** unique class id */
	protected long classId;

	/** number of sampled root objects */
	private int sampleCount;

	/** Sum of the shallow sizes of the sampled root objects */
	private long sampleTotal;
	
	/** class data for efficient queries */
	protected ClassData classData;

	/** class name */
	private String className;

	private long staticSize;

	private CollectionKind collectionKind;
	private ArrayList<FieldDescriptor> allFields;
	private int[] fieldIndexes;
	private String fullName;
	private boolean tracked = true;
	private byte classLoaderFlag = FLAG_UNSET;
	private boolean stripped;

	private int arrayBytes;

	/** Total size of the class in the heap. */
	private long totalSize;

	private long originalId;
	
	/** Name of the class loader. May be <em>null</em> */
	private String loaderName;

	protected ArrayList<FieldDescriptor> instanceFields;

	private int instanceBytes;

	/** hidden class flag */
	private boolean hidden;

	/** identifier of super class */
	private long superId;

	private FrameStats stats;

	private NodeKind traceMode;

	private Flavor flavor;

	/** Strength of references for reference objects. */
	private ReferenceStrength refStrength;

	protected ArrayList<FieldDescriptor> staticFields;

	private long instanceSize;

	protected boolean hasFieldData;

	/** super class, resolved lazily through the lookup */
	private ClassInfo superClass;
	
	/** Cached number of reference fields, -1 until computed. */
	private int refFieldCount = -1;

	private ClassInfo enclosingClass;

	private long enclosingId;

	private ClassDescLookup lookup;

	/**
	 * For example "java/lang/String;" becomes "java.lang.String". Only a trailing ';' is removed;
	 * a leading 'L' is kept.
	 */
	protected static String toClassName(String name) {
		name = name.replace('/', '.');
		if (name.endsWith(";")) {
			name = name.substring(0, name.length() - 1);
		}

		return name;
	}
	
	/**
	 * For example "int[][]" becomes "[[I" and "java.lang.String[]" becomes "[Ljava.lang.String".
	 * There is no trailing ';' and dots are kept. A name that is not an array comes back
	 * unchanged.
	 */
	public static String toTypeDescriptor(final String className) {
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
        return "[".repeat(arrayDimension) +
				papi;
	}

	/**
	 * Creates information about a primitive array type.
	 * 
	 * @param kind
	 *            the array type
	 */
	public ClassInfo(HeapObjectType kind) {
		setClassName(arrayPrefix(kind));
		setClassId(kind.getId());
		classData = new ClassData(kind, 0L);
	}
	
	public ClassInfo(ClassDescLookup lookup) {
		this.lookup = lookup;
	}

	/**
	 * Creator.
	 * 
	 * @param classId
	 *            the class id
	 * @param type
	 *            the trace mode
	 * @param name
	 *            the class name
	 */
	public ClassInfo(final long classId, NodeKind type, String name) {
		setClassId(classId);
		traceMode = type;
		setClassName(name);
	}

	/**
	 * Empty Creator.
	 * 
	 */
	public ClassInfo() {
	}

	/**
	 * Creates a shallow class info object for the given class info, only
	 * copies the name and id of classInfo
	 * 
	 * @param classInfo
	 */
	protected ClassInfo(ClassInfo classInfo) {
		setClassName(classInfo.className);
		setClassId(classInfo.classId);
	}
	
	/**
	 * Every sample goes into the stack stats, but only root objects raise the count and the
	 * shallow size total. The stats are created on the first call, with the config from that call.
	 */
	public void recordSample(int stackId, ObjectInfo object,
			StatsConfig statConfig) {
		if (stats == null) {
			stats = new FrameStats(statConfig);
		}
		if (object.isRoot()) {
			sampleCount++;
			sampleTotal += object.getShallowSize();
		}
		stats.add(stackId);
	}

	public int getSampleCount() {
		return sampleCount;
	}
	
	public long getSampleTotal() {
		return sampleTotal;
	}
	
	/**
	 * Has to consume exactly what writeTo produces, in the same order: stats flag, class data,
	 * sample count, then sample total. Non-empty stats cannot be skipped and raise an IOException.
	 */
	public static void skipPayload(DataInput input) throws IOException {
		// skip stats
		if (input.readBoolean()) {
			// not supported
			throw new IOException(
					"can only skip empty lists");
		}
		// skip class data
		ClassData.skip(input);
		// skip sample count and sample total
		input.readInt();
		input.readLong();
	}
	
	/**
	 * Field order has to match writeTo. Stats are rebuilt only when the leading flag is true,
	 * otherwise the current stats are kept.
	 */
	public void readFrom(DataInput input, final HeapAnalysis provider,
			final StatsConfig statsConfig) throws IOException {
		// read stats
		if (input.readBoolean()) {
			stats = new FrameStats(statsConfig, input);
		}
		classData = new ClassData(input, provider);
		sampleCount = input.readInt();
		sampleTotal = input.readLong();
	}

	/**
	 * classData must be set first. The no-arg and lookup constructors leave it null, and this call
	 * would then throw.
	 */
	public void writeTo(DataOutput output, HeapAnalysis handle)
			throws IOException {
		// write stats
		if (stats == null) {
			output.writeBoolean(false);
		} else {
			output.writeBoolean(true);
			stats.write(output);
		}
		classData.write(output, handle);
		output.writeInt(sampleCount);
		output.writeLong(sampleTotal);
	}

	public IdSet getStats() {
		return stats;
	}
	
	private String arrayPrefix(HeapObjectType type) {
		StringBuilder prefix = new StringBuilder();
		prefix.append("[");
		prefix.append(elementDescriptor(type));
		return prefix.toString();
	}

	private String elementDescriptor(HeapObjectType type) {
		switch (type) {
		case BOOLEAN_ARRAY:
			return "Z";
		case BYTE_ARRAY:
			return "B";
		case SHORT_ARRAY:
			return "S";
		case CHAR_ARRAY:
			return "C";
		case INT_ARRAY:
			return "I";
		case FLOAT_ARRAY:
			return "F";
		case LONG_ARRAY:
			return "J";
		case DOUBLE_ARRAY:
			return "D";
		case OBJECT_ARRAY:
			return "L<class>";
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
	 * The result is cached only when a loader name exists. With no loader name, className is
	 * returned fresh on each call, because a later setClassName would otherwise leave a stale
	 * value.
	 */
	public String getFullName() {
		if (fullName == null) {
			// no loader name: plain class name
			if (loaderName == null) {
				return className;
			}

			StringBuilder sb = new StringBuilder();
			sb.append(loaderName);
			sb.append(" [");
			sb.append(className);
			sb.append("]");
			fullName = sb.toString();
		}
		return fullName;
	}

	public boolean hasFullName() {
		return (fullName != null) && (!fullName.isEmpty());
	}
	
	public String getLoaderName() {		
		return loaderName;
	}

	/**
	 * An id of 0 means there is no super class. The first lookup needs a non-null lookup, which
	 * only the ClassDescLookup constructor sets.
	 */
	public ClassInfo getSuperClass() {
		if (superClass == null && superId != 0) {
			superClass = lookup.getClassDesc(superId);
		}
		return superClass;
	}
	
	@Nullable
	public ClassInfo getEnclosingClass() {
		if (enclosingClass == null && enclosingId != 0) {
			enclosingClass = lookup.getClassDesc(enclosingId);
		}

		return enclosingClass;
	}
	
	/**
	 * Walks up the super chain until it reaches a known java.lang.ref class. Classes outside that
	 * hierarchy end as STRONG. The result is cached for each class.
	 */
	public ReferenceStrength getReferenceStrength() {
		if (refStrength == null) {
			// quick check for well-known reference types
			if (className != null) {
				switch (className) {
				case "java.lang.ref.SoftReference":
					refStrength = ReferenceStrength.SOFT;
					break;
				case "java.lang.ref.WeakReference":
					refStrength = ReferenceStrength.WEAK;
					break;
				case "java.lang.ref.PhantomReference":
					refStrength = ReferenceStrength.PHANTOM;
					break;
				case "java.lang.ref.FinalReference":
					refStrength = ReferenceStrength.FINALIZER;
					break;
				default:
					break;
				}
			}
			if (refStrength == null) {
				// check the super type
				ClassInfo superClass = getSuperClass();
				if (superClass == null) {
					refStrength = ReferenceStrength.STRONG;
				}
				else {
					refStrength = superClass.getReferenceStrength();
				}
			}
		}

		return refStrength;
	}
	
	/**
	 * Despite the parameter name, the argument is a position in getAllFields(). The result is that
	 * field's position among the reference fields only, or NO_INDEX. For example, fields [int,
	 * Object, long, String] map to [-1, 0, -1, 1].
	 */
	public int getFieldIndex(int refIndex) {
		// lazily maps each field to its index among the reference fields
		if (fieldIndexes == null) {
			ArrayList<FieldDescriptor> fields = getAllFields();
			int count = 0;
			fieldIndexes = new int[fields.size()];
			for (int i = 0; i < fieldIndexes.length; i++) {
				if (fields.get(i).isReference()) {
					fieldIndexes[i] = count++;
				}
				else {
					// non-ref fields -> field is not of type obj
					fieldIndexes[i] = NO_INDEX;
				}
			}
		}

		return fieldIndexes[refIndex];
	}
	
	/**
	 * Combines all instance fields from the class descriptor and all super
	 * class descriptors. Caches the result.
	 * 
	 * @return the combined list of instance fields
	 */
	public ArrayList<FieldDescriptor> getAllFields() {
		if (allFields == null) {
			allFields = new ArrayList<>(getInstanceFields());
			ClassInfo parent = getSuperClass();
			if (parent != null) {
				allFields.addAll(parent.getAllFields());
			}
		}

		return allFields;
	}
	
	public ArrayList<FieldDescriptor> getStaticFields() {
		if (staticFields == null) {
			if (HeapAnalysis.DEBUG_HEAP_DUMP) {
				System.err.println("class data " + className
						+ " has no static fields");
			}
			staticFields = new ArrayList<>();
		}

		return staticFields;
	}
	
	/**
	 * Returns the list of instance fields; an empty list is created if they
	 * were not set.
	 * 
	 * @return the instance fields
	 */
	public ArrayList<FieldDescriptor> getInstanceFields() {
		if (instanceFields == null) {
			if (HeapAnalysis.DEBUG_HEAP_DUMP) {
				System.err.println("class data " + className
						+ " has no instance fields");
			}

			instanceFields = new ArrayList<>();
		}

		return instanceFields;
	}
	
	/**
	 * Returns the id of the super class.
	 * 
	 * @return the id of the super class or 0 if there is no super class.
	 */
	public long getSuperId() {
		return superId;
	}

	/**
	 * @return the trace mode
	 */
	public NodeKind getTraceMode() {
		return traceMode;
	}
	
	/**
	 * Returns the size of the static data of the class.
	 * 
	 * @return the size of the static data in the heap
	 */
	public long getStaticSize() {
		return staticSize;
	}

	/**
	 * Returns the size of the instance data of the class.
	 * 
	 * @return the size of the instance data in the heap
	 */
	public long getInstanceSize() {
		return instanceSize;
	}

	public void setStaticSize(long staticSize) {
		this.staticSize = staticSize;
	}
	
	public void setInstanceSize(long instanceSize) {
		this.instanceSize = instanceSize;
	}
	
	/**
	 * Returns the total size the class occupies in the heap.
	 * 
	 * @return the total size of the class in the heap
	 */
	public long getTotalSize() {
		return totalSize;
	}
	
	public boolean isStripped() {
		return stripped;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ClassInfo) {
			return ((ClassInfo) obj).getClassId() == classId;
		}

		return false;
	}
	
	@Override
	public int hashCode() {
		return (int) (classId ^ classId >>> 32);
	}
	
	/**
	 * @see ClassDescriptor#getDescription()
	 */
	@Override
	public String getDescription() {
		return getClassName();
	}

	@Override
	public String toString() {
		return className;
	}
	
	/**
	 * Returns whether field data is available for the class or not.
	 * 
	 * @return <em>true</em> if the class has field data, <em>false</em>
	 *         otherwise.
	 */
	public boolean hasFieldData() {
		return hasFieldData;
	}
	
	public void readRecord(AgentEvent event) throws IOException {
		
		setClassId(event.readCompactLong());
		String clsName = event.readUTF();

		// use dotted form
		String innerName = clsName.replace('/', '.');

		detectFlavor(innerName);

		// optional class loader name
		if (event.readBoolean()) {
			loaderName = event.readUTF().intern();
		}

		enclosingId = event.readCompactLong();
		instanceBytes = event.readInt();

		traceMode = NodeKind.fromCode(event.readInt());
		this.hidden = event.readBoolean();
		classIndex = event.readInt();
		this.tracked = event.readBoolean();

		instanceSize = event.readCompactLong();
		staticSize = event.readCompactLong();
		totalSize = event.readCompactLong();

		// The flavor is read after the name is checked. A flavor found from the name
		// (java.lang.Class or the capped marker) wins over the serialized one, except
		// NATIVE_LIBRARY, which overrides both below.
		Flavor serialFlavor = Flavor.fromCode(event.readByte());
		// a flavor detected from the name takes precedence
		if (flavor == null) {
			flavor = serialFlavor;
		}

		this.stripped = event.readBoolean();

		// A native library keeps the name exactly as sent, with slashes. It also never counts as
		// an array, even when the name starts with '['.
		if (serialFlavor == Flavor.NATIVE_LIBRARY) {
			flavor = serialFlavor;
			// native libraries keep the unconverted name
			innerName = clsName;
		}

		className = innerName.intern();

		hasFieldData = event.readBoolean();
		if (hasFieldData) {
			int len = event.readInt();
			this.staticFields = new ArrayList<>();

			for (int i = 0; i < len; i++) {
				final FieldDescriptor fieldDescriptor = new FieldDescriptor(this, i);

				fieldDescriptor.read(event);
				this.staticFields.add(fieldDescriptor);
			}

			len = event.readInt();

			this.instanceFields = new ArrayList<>();
			for (int i = 0; i < len; i++) {
				final FieldDescriptor fieldDescriptor = new FieldDescriptor(this, i);

				fieldDescriptor.read(event);
				this.instanceFields.add(fieldDescriptor);
			}

			superId = event.readCompactLong();
			//  ignore
			event.readBoolean();
		}
		
		// Built last because getKind() depends on the final className and flavor. Moving this
		// above the name assignment would give the wrong kind.
		classData = new ClassData(getKind(), classId);
	}	
	
	public boolean isFilteredOut() {
		return className.equals("java.util.ArrayList") 
				|| className.equals("java.util.LinkedList")
				|| className.equals("java.util.HashSet") 
				|| className.equals("java.util.LinkedHashSet")
				|| className.equals("java.util.TreeSet") 
				|| className.equals("java.util.Vector") || isMap();
	}

	public boolean isMap() {
		return className.equals("java.util.HashMap")
				|| className.equals("java.util.TreeMap")
				|| className.equals("java.util.Hashtable")
				|| className.equals("java.util.LinkedHashMap")
				|| className.equals("java.util.Properties")
				|| className.equals("java.util.WeakHashMap")
				|| className.equals("java.util.concurrent.ConcurrentHashMap");
	}
	
	public boolean isArray() {
		return flavor != Flavor.NATIVE_LIBRARY && className != null && !className.isEmpty() && className.charAt(0) == '[';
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
		while (className.charAt(pos) == '[') {
			pos++;
		}
		if (pos > 1) {
			return HeapObjectType.OBJECT_ARRAY;
		}

		return arrayKindOf(className.charAt(pos));
	}
	
	/**
	 * This method delegates the primitive query to the array type of this
	 * class, if it is an array. 
	 */
	public boolean isPrimitiveArray() {
		HeapObjectType type = getArrayKind();
		if (type == null) {
			return false;
		}

		return type.isPrimitive();
	}
	
	/**
	 * Returns the hidden class flag read from the agent.
	 */
	public boolean isHidden() {
		return hidden;
	}
	
	/**
	 * Returns the class index read from the agent.
	 * 
	 * @return the classIndex
	 */
	public int getClassIndex() {
		return classIndex;
	}
	
	/**
	 * Code 0 and unknown codes map to no flavor. JAVA_LANG_CLASS and CAPPED have code -1, so they
	 * can only come from the name, never from the serialized byte.
	 */
	private enum Flavor {

		JAVA_LANG_CLASS, 
		CAPPED, COROUTINE_LAMBDA(7), COROUTINE_NAMED(8),
		NATIVE_LIBRARY(9);

		private final int code;

		Flavor(int code) {
			this.code = code;
		}

		Flavor() {
			this.code = -1;
		}

		private static final Flavor[] VALUES = values();

		static Flavor fromCode(int f) {
			if (f == 0) {
				return null;
			}

			for (Flavor v : VALUES) {
				if (v.code == f) {
					return v;
				}
			}

			return null;
		}
	}
	
	private static HeapObjectType arrayKindOf(char dim) {
		switch (dim) {
		case 'Z':
			return HeapObjectType.BOOLEAN_ARRAY;
		case 'B':
			return HeapObjectType.BYTE_ARRAY;
		case 'S':
			return HeapObjectType.SHORT_ARRAY;
		case 'C':
			return HeapObjectType.CHAR_ARRAY;
		case 'I':
			return HeapObjectType.INT_ARRAY;
		case 'F':
			return HeapObjectType.FLOAT_ARRAY;
		case 'J':
			return HeapObjectType.LONG_ARRAY;
		case 'D':
			return HeapObjectType.DOUBLE_ARRAY;
		case 'L':
			return HeapObjectType.OBJECT_ARRAY;
		default:
			throw new RuntimeException("unknown type " + dim);
		}
	}
	
	public String getTypeName() {
		if (!isNativeLibrary() && className.charAt(0) == '[') {
			return getArrayTypeName();
		}
		return className;
	}

	/**
	 * For example "[[Ljava.lang.String" gives "java.lang.String[ ][ ]". The 'L' branch takes the
	 * whole remainder, so a trailing ';' would be kept.
	 */
	public String getArrayTypeName() {
		if (className.charAt(0) != '[') {
			return "<unknown class>[ ]";
		}
		int pos = 0;
		StringBuilder dim = new StringBuilder();
		while (className.charAt(pos) == '[') {
			dim.append("[ ]");
			pos++;
		}
		return elementTypeName(pos) + dim;
	}
	
	public boolean isNativeLibrary() {
		return flavor == Flavor.NATIVE_LIBRARY;
	}
	
	public HeapObjectType getKind() {
		if (isNativeLibrary()) {
			return HeapObjectType.INSTANCE;
		}
		HeapObjectType type = getArrayKind();
		if (type == null) {
			if (className.equals("java.lang.Class")) {
				return HeapObjectType.CLASS;
			}
			return HeapObjectType.INSTANCE;
		}
		return type;
	}
	
	/**
	 * Returns the class data or null if it was not set yet.
	 * 
	 * @return the class data
	 */
	public ClassData getClassData() {
		return classData;
	}
	
	/**
	 * Throws on an unknown descriptor character. The offset must point just past the last '['.
	 */
	private String elementTypeName(int offset) {
		char dim = className.charAt(offset);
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
			return className.substring(offset + 1);
		default:
			throw new RuntimeException("unknown type " + className.charAt(offset));
		}
	}
	
	public void setSuperId(long superId) {
		this.superId = superId;
	}
	
	/**
	 * Returns the size for class instances
	 * 
	 */
	public int getInstanceBytes() {
		return instanceBytes;
	}
	
	/**
	 * Sets the size for class instances.
	 * 
	 * @param bytes
	 */
	public void setInstanceBytes(int bytes) {
		this.instanceBytes = bytes;
	}
	
	public boolean isJavaLangClass() {
		return this.flavor == Flavor.JAVA_LANG_CLASS;
	}

	/**
	 * True only when the class carries the capped marker and its trace mode is limited.
	 */
	public boolean isCapped() {
		return this.flavor == Flavor.CAPPED && NodeKind.isLimited(traceMode);
	}
	
	public void clearStats() {
		stats = null;
		sampleCount = 0;
		sampleTotal = 0;
	}

	/**
	 * Each size is computed only while it is still 0, so values read from the agent are never
	 * overwritten. Only instance kinds pass their byte count on to classData.
	 */
	public void computeSizes(int wordSize) {
		if (instanceBytes == 0) {
			instanceBytes = (int) alignToWord(computeHeaderSize(wordSize));

			if (classData != null && getKind() == HeapObjectType.INSTANCE) {
				classData.setInstanceBytes(instanceBytes);
			}
		}
		if (arrayBytes == 0) {
			arrayBytes = computeArrayBytes(wordSize);
		}
	}
	/**
	 * Computes the header size for objects of this class in the heap,
	 * including the instance fields of this class and its super classes.
	 * 
	 * @param wordSize
	 *            the base size used for classes without field data
	 * @return the number of bytes of the header, not yet aligned
	 */
	private int computeHeaderSize(int wordSize) {
		if (!hasFieldData || getArrayKind() != null) {
			return wordSize;
		}

		ClassInfo superClass = getSuperClass();
		if (superClass == null) {
			return wordSize + 4; // root class
		}

		int headerBytes = 0;

		ArrayList<FieldDescriptor> descList = getInstanceFields();
		for (FieldDescriptor desc : descList) {
			headerBytes += desc.getSize(4);
		}

		return headerBytes + superClass.computeHeaderSize(wordSize);
	}
	/**
	 * Computes the size of the static fields plus six words, aligned to 8 bytes.
	 * 
	 * @param wordSize
	 *            the word size
	 * @return the computed array bytes
	 */
	private int computeArrayBytes(int wordSize) {
		int maxUsedBytes = 0;

		if (hasFieldData) {
			// sum all static data
			ArrayList<FieldDescriptor> descList = getStaticFields();
			if (descList == null) {
				return 8 * 40;
			}
	
			for (FieldDescriptor field : descList) {
				maxUsedBytes += field.getSize(wordSize);
			}
		}

		return (int) alignToWord(maxUsedBytes + wordSize * 6L);
	}
	
	/**
	 * Rounds up to a multiple of 8, for example 20 becomes 24 and 24 stays 24. A negative count
	 * gives a negative remainder, so the result is not rounded up.
	 */
	public static long alignToWord(final long count) {
		final long rest  = count % 8;
		if (rest == 0) {
			return count;
		}
		return count + 8 - rest;
	}
	
	/**
	 * Computes the number of reference fields among all instance fields of
	 * the class and its super classes, reference fields being where
	 * {@link FieldDescriptor#isReference()} returns <em>true</em>.
	 * 
	 * @return number of reference fields
	 */
	public int getRefFieldCount() {
		// -1 marks "not computed yet". The count covers super class fields too, the same as
		// getAllFields().
		if (refFieldCount == -1 && getAllFields() != null) {
			refFieldCount = 0;
			for (FieldDescriptor field : getAllFields()) {
				if (field.isReference()) {
					refFieldCount++;
				}
			}
		}
		return refFieldCount;
	}
	
	/**
	 * @return {@code true} if the trace mode is NONE or CUMULATION_CLASS and
	 *         the class is no native library, false otherwise
	 */
	public boolean isPlain() {
		return (traceMode == NodeKind.NONE || traceMode == NodeKind.CUMULATION_CLASS) && !isNativeLibrary();

	}
	
	/**
	 * Finds the {@link FieldDescriptor} that has the given name, also looking
	 * into super classes.
	 * 
	 * @param name
	 *            the name to look for
	 */
	public FieldDescriptor findField(String name) {
		ArrayList<FieldDescriptor> fields = getAllFields();
		if (fields != null) {
			for (FieldDescriptor descriptor : fields) {
				if (descriptor.getName().equals(name)) {
					return descriptor;
				}
			}
		}

		return null;
	}

	public FieldDescriptor findInstanceField(String name) {
		if (instanceFields != null) {
			for (FieldDescriptor descriptor : instanceFields) {
				if (descriptor.getName().equals(name)) {
					return descriptor;
				}
			}
		}

		return null;
	}
	
	/**
	 * Returns whether the class or any of its super classes match the given
	 * name.
	 * 
	 * @param name
	 *            the name to match against
	 * @return <em>true</em> if the info is for an instance of the given class name.
	 */
	public boolean isSubclassOf(String name) {
		if (className.equals(name)) {
			return true;
		}

		return (getSuperClass() == null) ? false : getSuperClass().isSubclassOf(name);
	}
	
	/**
	 * The byte flag caches the result of walking the super chain. FLAG_UNSET means it has not been
	 * computed yet.
	 */
	public boolean isClassLoader() {
		if (classLoaderFlag == FLAG_UNSET) {
			classLoaderFlag = isSubclassOf("java.lang.ClassLoader") ? FLAG_ON : FLAG_OFF;
		}
		return classLoaderFlag == FLAG_ON;
	}
	
	/**
	 * The flavor is only ever set here, never cleared. Renaming away from java.lang.Class or the
	 * capped marker keeps the old flavor.
	 */
	public void setClassName(String className) {
		// init flavor
		detectFlavor(className);
		this.className = className;
	}
	
	private void detectFlavor(String clsName) {
		if ("java.lang.Class".equals(clsName)) {
			flavor = Flavor.JAVA_LANG_CLASS;
		}
		// capped classes
		else if (CAPPED_MARKER.equals(clsName)) {
			flavor = Flavor.CAPPED;
		}
	}

	/**
	 * @return <tt>true</tt> if the class is tracked during profiling
	 */
	public boolean isTracked() {
		return tracked;
	}
	
	public CollectionKind getCollectionKind() {
		if (collectionKind == null) {
			collectionKind = CollectionKindFactory.determine(this);
		}
		
		return collectionKind;
	}
	
	public enum CollectionKind {
		NONE,
		LINKED_LIST,
		HASH_MAP,
		TREE_MAP;
	}
	/**
	 * Also resets originalId to the new id, so any setOriginalId call must come after this one.
	 */
	protected void setClassId(long classId2) {
		
		this.classId = classId2;
		
		this.originalId = classId;
	}
	
	public void setOriginalId(long originalId2) {
		this.originalId = originalId2;
	}
	
	public long getOriginalId() {
		return this.originalId;
	}

	public boolean isCoroutineLambda() {
		return flavor == Flavor.COROUTINE_LAMBDA;
	}
	
	public boolean isCoroutineNamed() {
		return flavor == Flavor.COROUTINE_NAMED;
	}

	/**
	 * Returns this class itself when it has no enclosing class.
	 */
	public ClassInfo getOuterClass() {
		ClassInfo enclosingClass = getEnclosingClass();
		return (enclosingClass != null ? enclosingClass : this);
	}

	public boolean isFullyTraced() {
		return !NodeKind.isLimited(traceMode) && traceMode != NodeKind.TRUNCATED_TRACES;
	}
	
	
}
