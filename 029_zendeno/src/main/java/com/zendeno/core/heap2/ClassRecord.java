/*
 * Holds one class read from a heap dump: its id, name, loader, sizes, static and instance field
 * lists and superclass link, plus per-class sample statistics. load reads the record from a
 * DataReader in a fixed field order, and readStats and writeStats persist only the sample
 * counters. Superclass and loader records are looked up through the ClassLookup on first use and
 * then cached, and getAllFields, getReferenceType, isSubclassOf and the size computations walk
 * that chain as needed. Derived values such as field index maps, reference counts, display names
 * and class-loader status are computed once and kept in fields.
 */
package com.zendeno.core.heap2;

import com.zendeno.agent.io.DataReader;
import it.unimi.dsi.fastutil.ints.IntSet;
import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.core.data.ClassLookup;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.e.reachability.CollectionTypes;
import com.zendeno.core.util.intset.SampleStats;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * Equality and hash code depend only on classId, so two records with the same id are equal even if
 * their names or fields differ.
 */
public class ClassRecord implements ClassDescriptor, FrameIndex {
	public static final int NO_INDEX = -1;
	public static final int MISSING_ID = -2;

	/**
	 * Three-state values for classLoaderState, so the answer can be cached even when it is false.
	 */
	private static final byte BYTE_UNKNOWN = (byte) 0xff;
	private static final byte BYTE_FALSE = 0;
	private static final byte BYTE_TRUE = 1;

	protected long classId;
	/** Shallow size in bytes. */
	private long shallowSize;
	/** Retained size in bytes. */
	private long retainedSize;

	/**
	 * Starts equal to classId through setId and can be changed on its own through setLastId.
	 */
	private long lastId;
	
	/** extra size value read with the class record */
	private long extraSize;
	
	private String className;
	private String loaderName;
	/** Can be null */
	protected ArrayList<FieldInfo> staticFields;
	/** Can be null */
	protected ArrayList<FieldInfo> instanceFields;
	private long superId;
	/** field data may be absent */
	protected boolean hasFieldData;
	private Kind kind;
	private FrameType cumulationMode;
	private ReferenceStrength referenceType;

	/**
	 * getSuperClass and getLoaderClass look ids up here, so a record whose superId or loaderId is
	 * non-zero needs the constructor that sets this lookup.
	 */
	private ClassLookup heap;
	private ClassRecord superClassDesc;
	private ArrayList<FieldInfo> allFields;
	private int[] fieldIndexes;
	private String description;
	private ClassRecord loaderClassDesc;
	private long loaderId;
	private int instanceSize;
	private int staticSize;
	private boolean isLambda;
	/**
	 * Stays at -1 unless load reads a value.
	 */
	private int depth = -1;
	private int objectCount;
	private long totalBytes;
	protected final ClassStats fieldTable = new ClassStats(this);
	private ClassRecord.CollectionType collectionType;
	private SampleStats collectionInfo;
	/**
	 * -1 means the count has not been computed yet; getRefFieldCount fills it in on first call.
	 */
	private int refFieldCount = -1;
	private boolean isTracked;
	private boolean isVisible = true;
	private byte classLoaderState = BYTE_UNKNOWN;

	public static enum CollectionType {
		NONE,
		LINKED_LIST,
		HASH_MAP,
		TREE_MAP;
	}

	/**
	 * Only the last three constants carry a code; JAVA_LANG_CLASS and CAPPED get -1, so fromCode
	 * can never return them and they are set from the class name alone.
	 */
	private static enum Kind {
		// don't change mapping values !
		JAVA_LANG_CLASS,
		CAPPED,
		COROUTINE_LAMBDA(7),
		COROUTINE_NAMED(8),
		/** faked ClassDescriptor for a native library */
		NATIVE_LIBRARY(9),
		;

		private final int code;

		Kind(int code) {
			this.code = code;
		}

		Kind() {
			this.code = -1;
		}

		private static final Kind[] VALUES = values();

		/**
		 * Code 0 and any unmatched code both give null, which load treats as no kind read from the
		 * stream.
		 */
		static Kind fromCode(int code) {
			if (code == 0) {
				return null;
			}
			for (Kind kind : VALUES) {
				if (kind.code == code) {
					return kind;
				}
			}
			return null;
		}
	}

	private static final String CAPPED_MARKER = "_cappedjp";

	/**
	 * Turns a slash-separated name into dotted form and drops one trailing semicolon, for example
	 * "java/lang/String;" becomes "java.lang.String".
	 */
	protected static String toClassName(String nodeName) {
		String className = nodeName.replace('/', '.');
		if (className.endsWith(";")) {
			className = className.substring(0, className.length() - 1);
		}
		return className;
	}

	/**
	 * Counts trailing "[]" pairs to get the dimension count, then prefixes that many '[' to the
	 * one-letter primitive code or to "L" plus the name. For example "int[][]" gives "[[I" and
	 * "java.lang.String[]" gives "[Ljava.lang.String" with no semicolon; a name without brackets
	 * comes back unchanged.
	 */
	public static String toDescriptor(String typeName) {
		if (typeName == null) {
			return "<unknown>";
		}

		int numDims = 0;
		while (typeName.endsWith("[]")) {
			typeName = typeName.substring(0, typeName.length() - 2);
			numDims++;
		}
		if (numDims == 0) {
			// most likely an object class
			return typeName;
		}

		String componentType;
		switch (typeName) {
		case "boolean":
			componentType = "Z";
			break;
		case "byte":
			componentType = "B";
			break;
		case "char":
			componentType = "C";
			break;
		case "short":
			componentType = "S";
			break;
		case "int":
			componentType = "I";
			break;
		case "long":
			componentType = "J";
			break;
		case "float":
			componentType = "F";
			break;
		case "double":
			componentType = "D";
			break;
		default:
			componentType = "L" + typeName;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("[".repeat(numDims));
		sb.append(componentType);
		return sb.toString();
	}

	/**
	 * Builds a one-dimensional array class record whose name is '[' plus the element code and
	 * whose id is the type's code, for example "[I" for INT_ARRAY.
	 */
	public ClassRecord(HeapItemType arrayType) {
	   setClassName(this.toArrayDescriptor(arrayType));
	   this.setId((long)arrayType.getCode());
	}

	public ClassRecord(ClassLookup heap) {
	   this.heap = heap;
   	}

	public ClassRecord(long id, FrameType cumulationMode, String className, boolean isLambda) {
		this.setId(id);
		this.cumulationMode = cumulationMode;
		this.isLambda = isLambda;
		this.setClassName(className);
	}

	public ClassRecord() {
	}

	protected ClassRecord(ClassRecord other) {
		this.setClassName(other.className);
		this.setId(other.classId);
	}

	/**
	 * The sample value is always added, but the object count and byte total grow only for entries
	 * that report themselves as counted. The stats object is created on the first call, so options
	 * passed on later calls are not used.
	 */
	public void recordSample(int value, HeapEntry entry, SampleStats.StatsOptions options) {
	   if (this.collectionInfo == null) {
	      this.collectionInfo = new SampleStats(options);
	   }

	   if (entry.isCounted()) {
	      ++this.objectCount;
	      this.totalBytes += entry.getSize();
	   }

	   this.collectionInfo.add(value);
	}

	public int getObjectCount() {
	   return this.objectCount;
	}

	public long getTotalBytes() {
   		return this.totalBytes;
	}

	/**
	 * Reads the same layout that writeStats produces when no sample stats exist: a false flag, an
	 * int count and a long byte total. A true flag throws, because the stats body that would
	 * follow cannot be skipped here.
	 */
	public static void skipList(DataInput input) throws IOException {
		if (input.readBoolean()) {
			throw new IOException("can only skip empty lists");
		}
		input.readInt();
		input.readLong();
	}

	/**
	 * Reads the layout written by writeStats in the same order. When the flag is false, any
	 * collectionInfo already held is kept.
	 */
	public void readStats(DataInput input, SampleStats.StatsOptions options) throws IOException {
	   if (input.readBoolean()) {
	      this.collectionInfo = new SampleStats(options, input);
	   }

	   this.objectCount = input.readInt();
	   this.totalBytes = input.readLong();
	}

	public void writeStats(DataOutput output) throws IOException {
		if (this.collectionInfo == null) {
			output.writeBoolean(false);
		} else {
			output.writeBoolean(true);
			this.collectionInfo.writeTo(output);
		}

		output.writeInt(this.objectCount);
		output.writeLong(this.totalBytes);
	}

	public SampleStats getCollectionInfo() {
	   return this.collectionInfo;
	}

	private String toArrayDescriptor(HeapItemType arrayType) {
	   String elementCode = this.elementCode(arrayType);
	   return "[" + elementCode;
	}

	private String elementCode(HeapItemType arrayType) {
		String componentType;
		switch(arrayType) {
			case BOOLEAN_ARRAY:
				componentType = "Z";
				break;
			case CHAR_ARRAY:
				componentType = "C";
				break;
			case FLOAT_ARRAY:
				componentType = "F";
				break;
			case DOUBLE_ARRAY:
				componentType = "D";
				break;
			case BYTE_ARRAY:
				componentType = "B";
				break;
			case SHORT_ARRAY:
				componentType = "S";
				break;
			case INT_ARRAY:
				componentType = "I";
				break;
			case LONG_ARRAY:
				componentType = "J";
				break;
			case OBJECT_ARRAY:
				componentType = "L<class>";
				break;
			default:
				throw new RuntimeException("unknown type " + arrayType);
		}

		return componentType;
	}

	public long getClassId() {
		return this.classId;
	}

	/**
	 * A class record's id is the address of its class object; 0 means none.
	 */
	public long getAddress() {
		return this.classId;
	}

	public final String getClassName() {
		return this.className;
	}

	/**
	 * Works on the last dot in the name. For a lambda whose last segment starts with a digit it
	 * steps back one more dot, so "com.foo.Bar$$Lambda.12" gives "com.foo". For an object array it
	 * skips past "[L", so "[Lcom.foo.Bar" gives "com.foo". Primitive arrays and names with no dot
	 * give "".
	 */
	public String getPackageName() {
		if (this.isEmptyArray()) {
		   return "";
		} else {
			int lastDot = this.className.lastIndexOf('.');

			// for lambdas with a numeric last segment, skip that segment
			if (lastDot > -1 && this.isLambda() && this.className.length() > lastDot + 1 && isDigit(this.className.charAt(lastDot + 1))) {
				lastDot = this.className.lastIndexOf('.', lastDot - 1);
			}

			if (lastDot == -1) {
			   return "";
			} else {
				int elementTypeIndex = this.className.lastIndexOf("[L");
				if (elementTypeIndex != -1 && elementTypeIndex + 2 <= lastDot) {
					return this.className.substring(elementTypeIndex + 2, lastDot);
				} else {
					return this.className.substring(0, lastDot);
				}
			}
		}
	}

	private static boolean isDigit(int ch) {
		return 48 <= ch && ch <= 57;
	}

	/**
	 * The combined "loader [class]" text is built and cached only when a loader name exists;
	 * otherwise the plain class name is returned and nothing is cached, so hasDisplayName stays
	 * false.
	 */
	public String getDisplayName() {
		if (this.description == null) {
			if (this.loaderName == null) {
			   return this.className;
			}

			StringBuilder sb = new StringBuilder();
			sb.append(this.loaderName);
			sb.append(" [");
			sb.append(this.className);
			sb.append("]");
			this.description = sb.toString();
		}

	   return this.description;
	}

	public boolean hasDisplayName() {
	   return this.description != null && !this.description.isEmpty();
	}

	public String getLoaderName() {
		return this.loaderName;
	}

	public ClassRecord getSuperClass() {
		if (this.superClassDesc == null && this.superId != 0L) {
			this.superClassDesc = this.heap.getClassDesc(this.superId);
		}

		return this.superClassDesc;
	}

	@Nullable
	public ClassRecord getLoaderClass() {
		if (this.loaderClassDesc == null && this.loaderId != 0L) {
			this.loaderClassDesc = this.heap.getClassDesc(this.loaderId);
		}

		return this.loaderClassDesc;
	}

	/**
	 * A class whose name is one of the four java.lang.ref classes gets the matching strength; any
	 * other class takes its superclass's answer, and a class with no superclass is STRONG. The
	 * result is cached, so each class in the chain is resolved once.
	 */
	public ReferenceStrength getReferenceType() {
		if (this.referenceType == null) {
			if (this.className != null) {
				switch (this.className) {
					case "java.lang.ref.WeakReference":
						this.referenceType = ReferenceStrength.WEAK;
						break;
					case "java.lang.ref.SoftReference":
						this.referenceType = ReferenceStrength.SOFT;
						break;
					case "java.lang.ref.PhantomReference":
						this.referenceType = ReferenceStrength.PHANTOM;
						break;
					case "java.lang.ref.FinalReference":
						this.referenceType = ReferenceStrength.FINALIZER;
				}
			}

			if (this.referenceType == null) {
				ClassRecord superClass = this.getSuperClass();
				if (superClass == null) {
					this.referenceType = ReferenceStrength.STRONG;
				} else {
					this.referenceType = superClass.getReferenceType();
				}
			}
		}

		return this.referenceType;
	}

	/**
	 * Maps a position in getAllFields to the position among reference-typed fields only, with -1
	 * for primitives. For fields [int, Object, long, String] the table is [-1, 0, -1, 1]. The
	 * table is built on the first call.
	 */
	public int indexOfField(int fieldIndex) {
		if (this.fieldIndexes == null) {
			ArrayList<FieldInfo> fields = this.getAllFields();
			this.fieldIndexes = new int[fields.size()];
			int objectIndex = 0;

			for(int i = 0; i < this.fieldIndexes.length; ++i) {
				if (fields.get(i).isObjectType()) {
					this.fieldIndexes[i] = objectIndex++;
				} else {
					this.fieldIndexes[i] = -1;
				}
			}
		}

		return this.fieldIndexes[fieldIndex];
	}

	/**
	 * Lists the class's own instance fields first and then the superclass's full list, so
	 * inherited fields come after declared ones; indexOfField and getRefFieldCount rely on this
	 * order.
	 */
	public ArrayList<FieldInfo> getAllFields() {
		if (this.allFields == null) {
			this.allFields = new ArrayList<>(this.getInstanceFields());
			ClassRecord superClass = this.getSuperClass();
			if (superClass != null) {
				this.allFields.addAll(superClass.getAllFields());
			}
		}

		return this.allFields;
	}

	/**
	 * When no field data was loaded, an empty list is created and stored, so callers never get
	 * null.
	 */
	public ArrayList<FieldInfo> getStaticFields() {
		if (this.staticFields == null) {
			if (AbstractHeapAnalysis.DEBUG_HEAP_DUMP) {
				System.err.println("class data " + this.className + " has no static fields");
			}

			this.staticFields = new ArrayList<>();
		}

		return this.staticFields;
	}

	public ArrayList<FieldInfo> getInstanceFields() {
		if (this.instanceFields == null) {
			if (AbstractHeapAnalysis.DEBUG_HEAP_DUMP) {
				System.err.println("class data " + this.className + " has no instance fields");
			}

			this.instanceFields = new ArrayList<>();
		}

		return this.instanceFields;
	}

	public long getSuperId() {
		return this.superId;
	}

	public FrameType getCumulationMode() {
		return this.cumulationMode;
	}

	/**
	 * Get the shallow size in bytes.
	 */
	public long getShallowSize() {
		return this.shallowSize;
	}

	/**
	 * Get the retained size in bytes.
	 */
	public long getRetainedSize() {
		return this.retainedSize;
	}

	public void setShallowSize(long shallowSize) {
		this.shallowSize = shallowSize;
	}

	public void setRetainedSize(long retainedSize) {
		this.retainedSize = retainedSize;
	}

	public long getExtraSize() {
		return this.extraSize;
	}

	 public boolean isLambda() {
	    return this.isLambda;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof ClassRecord) {
			return ((ClassRecord)other).getClassId() == this.classId;
		} else {
			return false;
		}
	}

	public int hashCode() {
		return Long.hashCode(this.classId);
	}

	@Override
	public String getDescription() {
		return this.getClassName();
	}

	public String toString() {
		return this.className;
	}

	public boolean hasFieldData() {
	   return this.hasFieldData;
	}

	/**
	 * Fields are read in a fixed order that has to match the writer exactly: id, name, optional
	 * loader name, loader id, sizes, mode, flags, kind, then field data if present. A kind already
	 * set from the name (java.lang.Class or the capped marker) wins over the kind byte, except
	 * NATIVE_LIBRARY, which always wins and keeps the name without slash conversion.
	 */
	public void load(DataReader reader) throws IOException {
		this.setId(reader.readCompactLong());
		String rawName = reader.readUTF();
		String name = rawName.replace('/', '.');
		this.applyKind(name);
		String loader;
		if (reader.readBoolean()) {
			loader = reader.readUTF();
			this.loaderName = loader.intern();
		}

		this.loaderId = reader.readCompactLong();
		this.instanceSize = reader.readInt();
		this.cumulationMode = FrameType.fromCode(reader.readInt());
		this.isTracked = reader.readBoolean();
		this.depth = reader.readInt();
		this.isVisible = reader.readBoolean();
		this.retainedSize = reader.readCompactLong();
		this.shallowSize = reader.readCompactLong();
		this.extraSize = reader.readCompactLong();
		Kind readKind = Kind.fromCode(reader.readByte());
		if (this.kind == null) {
		   this.kind = readKind;
		}

		this.isLambda = reader.readBoolean();
		if (readKind == Kind.NATIVE_LIBRARY) {
			// native libraries always keep this kind and their unconverted name
			this.kind = readKind;
			name = rawName;
		}

		this.className = name.intern();
		this.hasFieldData = reader.readBoolean();
		// Field indexes restart at 0 for the instance list, so an index is only meaningful within
		// its own list.
		if (this.hasFieldData) {
			int staticCount = reader.readInt();
			this.staticFields = new ArrayList<>();

			FieldInfo field;
			for(int i = 0; i < staticCount; ++i) {
				field = new FieldInfo(this, i);
				field.readFrom(reader);
				this.staticFields.add(field);
			}

			int instanceCount = reader.readInt();
			this.instanceFields = new ArrayList<>();

			for(int i = 0; i < instanceCount; ++i) {
				field = new FieldInfo(this, i);
				field.readFrom(reader);
				this.instanceFields.add(field);
			}

			this.superId = reader.readCompactLong();
			// flag is read but not used
			reader.readBoolean();
		}
	}

	public boolean isCollectionClass() {
		return this.className.equals("java.util.ArrayList") || this.className.equals("java.util.LinkedList") || this.className.equals("java.util.HashSet") || this.className.equals("java.util.LinkedHashSet") || this.className.equals("java.util.TreeSet") || this.className.equals("java.util.Vector") || this.isMapClass();
	}

	public boolean isMapClass() {
		return this.className.equals("java.util.HashMap") || this.className.equals("java.util.TreeMap") || this.className.equals("java.util.Hashtable") || this.className.equals("java.util.LinkedHashMap") || this.className.equals("java.util.Properties") || this.className.equals("java.util.WeakHashMap") || this.className.equals("java.util.concurrent.ConcurrentHashMap");
	}

	/** Return true if this is an array class, i.e. the class name starts with '[' */
	public boolean isArrayClass() {
		// Native library records are left out because their name is kept raw and may start with
		// '['.
		return kind != Kind.NATIVE_LIBRARY && className != null && !className.isEmpty() &&  className.charAt(0) == '[';
	}

	/** Returns null for non-array classes; multi-dimensional arrays are OBJECT_ARRAY */
	public HeapItemType getArrayType() {
	   // Counts the leading '[' characters; two or more means an array of arrays and gives
	   // OBJECT_ARRAY. With one, the next character picks the element type, and arrayTypeOf throws
	   // on an unknown character.
	   if (!this.isArrayClass()) {
	      return null;
	   } else {
	      int dimensions;
	      char typeChar;
			for(dimensions = 0; this.className.charAt(dimensions) == '['; ++dimensions) {
			}

			if (dimensions > 1) {
				return HeapItemType.OBJECT_ARRAY;
			} else {
				typeChar = this.className.charAt(dimensions);
				return arrayTypeOf(typeChar);
			}
		}
	}

	/**
	 * True only for one-dimensional primitive arrays; object arrays and non-arrays give false.
	 */
	public boolean isEmptyArray() {
		HeapItemType arrayType = this.getArrayType();
		return arrayType != null ? arrayType.isPrimitiveArray() : false;
	}

	public boolean isTracked() {
	   return this.isTracked;
	}

	public int getDepth() {
	   return this.depth;
	}

	/**
	 * Array names are turned into source form, for example "[[I" becomes "int[][]" and
	 * "[Ljava.lang.String" becomes "java.lang.String[]"; other names come back unchanged.
	 */
	public String getJavaName() {
	   return !this.isNativeLibrary() && this.className.charAt(0) == '[' ? this.getArrayJavaName() : this.className;
	}

	public String getArrayJavaName() {
		if (this.className.charAt(0) != '[') {
		   return "<unknown class>[]";
		} else {
			StringBuilder brackets = new StringBuilder();

			int dimensions;
			// The loop ends on the first character after the brackets, so dimensions is also the
			// index of the element type code passed to primitiveName.
			for(dimensions = 0; this.className.charAt(dimensions) == '['; ++dimensions) {
				brackets.append("[]");
			}

			return this.primitiveName(dimensions) + brackets;
		}
	}

	public boolean isNativeLibrary() {
	   return this.kind == Kind.NATIVE_LIBRARY;
	}

	public HeapItemType getInstanceType() {
	   if (this.isNativeLibrary()) {
	      return HeapItemType.INSTANCE;
	   } else {
		   HeapItemType arrayType = this.getArrayType();
			if (arrayType == null) {
				if (this.className.equals("java.lang.Class")) {
					return HeapItemType.CLASS;
				} else {
					return HeapItemType.INSTANCE;
				}
			} else {
				return arrayType;
			}
		}
	}

	public ClassStats getFieldTable() {
	   return this.fieldTable;
	}

	/**
	 * Reads the type code at the given index; for 'L' the rest of the name is the element class
	 * name.
	 */
	private String primitiveName(int index) {
		String name;
		switch(this.className.charAt(index)) {
			case 'B':
				name = "byte";
				break;
			case 'C':
				name = "char";
				break;
			case 'D':
				name = "double";
				break;
			case 'E':
			case 'G':
			case 'H':
			case 'K':
			case 'M':
			case 'N':
			case 'O':
			case 'P':
			case 'Q':
			case 'R':
			case 'T':
			case 'U':
			case 'V':
			case 'W':
			case 'X':
			case 'Y':
			default:
				throw new RuntimeException("unknown type " + this.className.charAt(index));
			case 'F':
				name = "float";
				break;
			case 'I':
				name = "int";
				break;
			case 'J':
				name = "long";
				break;
			case 'L':
				name = this.className.substring(index + 1);
				break;
			case 'S':
				name = "short";
				break;
			case 'Z':
				name = "boolean";
		}

		return name;
	}

	public void setSuperId(long superId) {
		this.superId = superId;
	}

	public int getInstanceSize() {
	   return this.instanceSize;
	}

	 public void setInstanceSize(int instanceSize) {
		 this.instanceSize = instanceSize;
	}

		public boolean isJavaLangClass() {
	   return this.kind == Kind.JAVA_LANG_CLASS;
	}

	public boolean isCapped() {
		return this.kind == Kind.CAPPED && FrameType.supportsCapping(this.cumulationMode);
	}

	public void reset() {
		this.collectionInfo = null;
		this.objectCount = 0;
		this.totalBytes = 0L;
	}

	/**
	 * Each size is computed only while it is still 0, so values read by load are kept. The
	 * instance size is rounded up to a multiple of 8 and passed to the field table only for plain
	 * instances, not arrays or java.lang.Class.
	 */
	public void computeSizes(int size) {
		if (this.instanceSize == 0) {
			this.instanceSize = (int)alignTo8((long)this.computeInstanceSize(size));
			if (this.getInstanceType() == HeapItemType.INSTANCE) {
				this.fieldTable.setShallowSizeFromCount(this.instanceSize);
			}

		}

		if (this.staticSize == 0) {
			this.staticSize = this.computeStaticSize(size);
		}

	}

	/**
	 * Classes without field data and arrays just use the given size. A class with no superclass
	 * returns size + 4. Any other class adds sizeInBytes(4) for each declared field to its
	 * superclass's result, so with size 12, two 4-byte fields directly under the root give 8 + 16
	 * = 24.
	 */
	private int computeInstanceSize(int size) {
		if (!this.hasFieldData) {
			return size;
		} else if (this.getArrayType() != null) {
			return size;
		} else {
			ClassRecord superClass;
			superClass = this.getSuperClass();
			if (superClass == null) {
			// java.lang.Object
			   return size + 4;
			} else {
				int s = 0;

				for(FieldInfo fi : this.getInstanceFields()) {
					s += fi.sizeInBytes(4);
				}

				return s + superClass.computeInstanceSize(size);
			}
		}
	}

	/**
	 * Adds the static fields' sizes plus six times the given size, then rounds up to 8; with size
	 * 8 and static fields totaling 12 bytes this is 12 + 48 = 60, rounded to 64. Without field
	 * data only the 6 * size part counts. The sum is done in long before being cast back to int.
	 */
	private int computeStaticSize(int size) {
		int s = 0;
		if (this.hasFieldData) {
			ArrayList<FieldInfo> staticFields = this.getStaticFields();
			if (staticFields == null) {
				return 320;
			} else {

				for(FieldInfo fi : staticFields) {
					s += fi.sizeInBytes(size);
				}

			}
		}

		return (int)alignTo8((long)s + (long)size * 6L);
	}


	/**
	 * Rounds a non-negative value up to the next multiple of 8, for example 13 becomes 16 while 16
	 * stays 16.
	 */
	public static long alignTo8(long value) {
		long remainder = value % 8L;
		return remainder == 0L ? value : value + (8L - remainder);
	}

	/**
	 * getAllFields always returns a list, so in practice the count is computed on the first call
	 * and reused afterwards.
	 */
	public int getRefFieldCount() {
		if (this.refFieldCount == -1 && this.getAllFields() != null) {
			this.refFieldCount = 0;

			for(FieldInfo fi : this.getAllFields()) {
				if (fi.isObjectType()) {
					++this.refFieldCount;
				}
			}
		}

		return this.refFieldCount;
	}

	public boolean isCountable() {
		return (this.cumulationMode == FrameType.NONE || this.cumulationMode == FrameType.CUMULATION_CLASS) && !this.isNativeLibrary();
	}

	public FieldInfo findField(String name) {
	   ArrayList<FieldInfo> fields = this.getAllFields();
		if (fields != null) {
			for(FieldInfo fi : fields) {
				if (fi.getName().equals(name)) {
				   return fi;
				}
			}
		}

		return null;
	}

	public FieldInfo findStaticField(String name) {
		if (this.instanceFields != null) {
			for(FieldInfo fi : this.instanceFields) {
				if (fi.getName().equals(name)) {
					return fi;
				}
			}
		}

		return null;
	}

	/**
	 * Walks up the superclass chain comparing exact dotted names; it does not look at interfaces.
	 */
	public boolean isSubclassOf(String qualifiedName) {
		if (this.className.equals(qualifiedName)) {
			return true;
		} else {
			return this.getSuperClass() == null ? false : this.getSuperClass().isSubclassOf(qualifiedName);
		}
	}

	/**
	 * Caches the result of the superclass walk in a byte, so the chain is walked at most once per
	 * record.
	 */
	public boolean isClassLoader() {
		if (this.classLoaderState == BYTE_UNKNOWN) {
			this.classLoaderState = this.isSubclassOf("java.lang.ClassLoader") ? BYTE_TRUE : BYTE_FALSE;
		}

		return this.classLoaderState == BYTE_TRUE;
	}

	/**
	 * applyKind runs first, and it only ever sets a kind, so renaming a record never clears a kind
	 * it already has.
	 */
	public void setClassName(String className) {
		this.applyKind(className);
		this.className = className;
	}

	private void applyKind(String className) {
		if ("java.lang.Class".equals(className)) {
			this.kind = ClassRecord.Kind.JAVA_LANG_CLASS;
		} else if ("_cappedjp".equals(className)) {
			this.kind = ClassRecord.Kind.CAPPED;
		}
	}

	public boolean isVisible() {
	   return this.isVisible;
	}

	/**
	 * Classification is delegated to CollectionTypes on the first call and the result is cached.
	 */
	public ClassRecord.CollectionType getCollectionType() {
	   if (this.collectionType == null) {
	      this.collectionType = CollectionTypes.classify(this);
	   }

	   return this.collectionType;
	}

	/**
	 * Setting the id also resets lastId to the same value.
	 */
	protected void setId(long id) {
		this.classId = id;
		this.lastId = id;
	}

	public void setLastId(long lastId) {
		this.lastId = lastId;
	}

	public long getLastId() {
		return this.lastId;
	}

	public boolean isCoroutineLambda() {
		return this.kind == Kind.COROUTINE_LAMBDA;
	}

	public boolean isCoroutineNamed() {
		return this.kind == Kind.COROUTINE_NAMED;
	}

	/**
	 * Falls back to this record when there is no loader id or the lookup finds nothing.
	 */
	public ClassRecord getBaseClass() {
		ClassRecord loaderClass = this.getLoaderClass();
		return loaderClass != null ? loaderClass : this;
	}

	public boolean isTrackable() {
		return !FrameType.excludesTracking(this.cumulationMode);
	}

	/**
	 * Maps a JVM array element code to its heap item type; 'L' covers every object element type,
	 * and any other letter throws.
	 */
	private static HeapItemType arrayTypeOf(char typeChar) {
		HeapItemType arrayType;
		switch(typeChar) {
			case 'B':
				arrayType = HeapItemType.BYTE_ARRAY;
				break;
			case 'C':
				arrayType = HeapItemType.CHAR_ARRAY;
				break;
			case 'D':
				arrayType = HeapItemType.DOUBLE_ARRAY;
				break;
			case 'E':
			case 'G':
			case 'H':
			case 'K':
			case 'M':
			case 'N':
			case 'O':
			case 'P':
			case 'Q':
			case 'R':
			case 'T':
			case 'U':
			case 'V':
			case 'W':
			case 'X':
			case 'Y':
			default:
				throw new RuntimeException("unknown type " + typeChar);
			case 'F':
				arrayType = HeapItemType.FLOAT_ARRAY;
				break;
			case 'I':
				arrayType = HeapItemType.INT_ARRAY;
				break;
			case 'J':
				arrayType = HeapItemType.LONG_ARRAY;
				break;
			case 'L':
				arrayType = HeapItemType.OBJECT_ARRAY;
				break;
			case 'S':
				arrayType = HeapItemType.SHORT_ARRAY;
				break;
			case 'Z':
				arrayType = HeapItemType.BOOLEAN_ARRAY;
		}

		return arrayType;
	}
}
