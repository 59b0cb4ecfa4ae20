/*
 * Holds one class's metadata as read from a heap dump stream: id, dotted name, optional display
 * name, loader and domain ids, and static and instance field descriptors. `read` parses this
 * record and then builds a `HeapItemSummary` layout keyed by the class's type kind. `computeSizes`
 * later estimates instance and static sizes by walking the superclass chain, which it resolves
 * through the `ClassLookup`. `writeTo` and `readFrom` persist an optional spillable set of longs
 * plus the layout, behind a leading presence flag. The superclass, the combined instance field
 * list, the qualified name and the reference count are resolved lazily and then cached.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.util.Refreshable;
import com.zendeno.core.primitives.LongSetFactory;
import com.zendeno.core.primitives.SpillConfig;
import com.zendeno.core.primitives.SpillableLongSet;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class HeapClassData implements Message, ClassDescriptor, Refreshable {
  protected long classId;
  protected String className;
  private String displayName;

  // lazily initialized
  protected ArrayList staticFields; // <HeapFieldDescriptor>
  protected ArrayList instanceFields; // <HeapFieldDescriptor>

  /**
   * Null or 0 both mean no superclass; `getSuperClass` resolves neither.
   */
  private Long superClassId;
  private boolean fieldsComplete;

  protected boolean hasFields;
  private ComponentType kind;

  /**
   * Only the `ClassLookup` constructor sets this, and `getSuperClass` dereferences it whenever
   * `superClassId` is nonzero.
   */
  private ClassLookup classCache;
  private HeapClassData superClass;
  private ArrayList allInstanceFields;
  private Long classLoaderId;
  private Long protectionDomainId;
  private Long signersId;
  private String qualifiedName;
  private int instanceSize;
  private int staticSize;
  protected HeapItemSummary layout;

  protected boolean isJavaLangClass;
  /**
   * Created on the first `writeValue` call, and closed and cleared by `refresh`.
   */
  private SpillableLongSet writer;

  /**
   * -1 marks the count as not yet computed; `getReferenceCount` replaces it on first use.
   */
  private int referenceCount = -1;

  /**
   * Builds a synthetic entry for a bare array kind, so `INT_ARRAY` gives the name "[I" and its
   * code as the id; its layout is keyed with id 0, not with that code.
   */
  public HeapClassData(HeapItemType kind) {
    className = describeArray(kind);
    classId = kind.getCode();

    layout = new HeapItemSummary(kind, 0L);
  }

  public HeapClassData(ClassLookup classCache) {
    this.classCache = classCache;
  }

  public HeapClassData() {
  }

  /**
   * Copies only the name and id; fields, layout and cached values start at their defaults.
   */
  protected HeapClassData(HeapClassData classData) {
    className = classData.className;
    classId = classData.classId;
  }

  /**
   * The set is created with the options passed on the first call; options passed on later calls
   * are not used.
   */
  public void writeValue(long value, SpillConfig cacheOptions) {
    if (writer == null) {
      writer = LongSetFactory.create(cacheOptions);
    }
    writer.add(value);
  }

  /**
   * The record is a boolean flag, then the set if the flag is true, then a layout record. Only
   * records with a false flag can be skipped, because the set's length is not read here.
   */
  public static void skipEmptyFieldData(DataInput dataInput) throws IOException {
    // a present writer cannot be skipped
    if (dataInput.readBoolean()) {
      throw new IOException("can only skip empty lists");
    }

    HeapItemSummary.skipRecord(dataInput);
  }

  /**
   * Mirrors `writeTo`: the flag decides whether a set follows, and the layout is always read
   * afterwards.
   */
  public void readFrom(DataInput dataInput, HeapAnalysis analysis, SpillConfig cacheOptions) throws IOException {
    if (dataInput.readBoolean()) {
      writer = LongSetFactory.readFrom(cacheOptions, dataInput);
    }

    layout = new HeapItemSummary(dataInput, analysis);
  }

  public void writeTo(DataOutput dataOutput, HeapAnalysis analysis) throws IOException {
    if (writer == null) {
      // no writer
      dataOutput.writeBoolean(false);
    }
    else {
      // writer present
      dataOutput.writeBoolean(true);
      writer.writeTo(dataOutput);
    }
    // `layout` must be non-null here; `read`, `readFrom` and the kind constructor set it.
    layout.write(dataOutput, analysis);
  }

  public SpillableLongSet getWriter() {
    return writer;
  }

  /**
   * Prefixes the element code with "[", so `BYTE_ARRAY` gives "[B" and `OBJECT_ARRAY` gives
   * "[L<class>".
   */
  private String describeArray(HeapItemType kind) {
    return "[" + getArrayElementCode(kind);
  }

  /**
   * Ordinary instances and `java.lang.Class` return true before `describeArray` runs, so it only
   * ever sees array kinds. "[I" parses to `INT_ARRAY`, whose descriptor "[I" matches, giving true.
   * "[Ljava.lang.String;" parses to `OBJECT_ARRAY`, whose descriptor "[L<class>" differs, giving
   * false.
   */
  public boolean isPlainClass() {
    HeapItemType typeKind = getTypeKind();
    return typeKind == HeapItemType.INSTANCE_OF_CLASS
        || typeKind == HeapItemType.CONCRETE_CLASS
        || describeArray(typeKind).equals(className);
  }

  private String getArrayElementCode(HeapItemType kind) {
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

  public String getClassName() {
    return className;
  }

  /**
   * Without a display name, returns `className` and caches nothing. Otherwise it builds and caches
   * "display [name]" once, so display "Foo" with name "a.B" gives "Foo [a.B]".
   */
  public String getQualifiedName() {
    if (qualifiedName == null) {
      if (displayName == null) {
        return className;
      }
      else {
        StringBuilder builder = new StringBuilder();
        builder.append(displayName);
        builder.append(" [");
        builder.append(className);
        builder.append("]");
        qualifiedName = builder.toString();
      }
    }
    return qualifiedName;
  }

  public String getDisplayName() {
    return displayName;
  }

  /**
   * Resolved at most once when the lookup succeeds; a null lookup result leaves the field null, so
   * the next call looks it up again.
   */
  public HeapClassData getSuperClass() {
    if (superClass == null && superClassId != null && superClassId.longValue() != 0L) {
      superClass = (HeapClassData) classCache.lookup(superClassId.longValue());
    }
    return superClass;
  }

  /**
   * Own fields come first, followed by the superclass's full list, recursively. The combined list
   * is cached, so later changes to any field list are not reflected in it.
   */
  public ArrayList getAllInstanceFields() {
    if (allInstanceFields == null) {
      allInstanceFields = new ArrayList(getInstanceFields());
      HeapClassData superClass = getSuperClass();
      if (superClass != null) {
        allInstanceFields.addAll(superClass.getAllInstanceFields());
      }
    }
    return allInstanceFields;
  }

  public boolean isFieldsComplete() {
    return fieldsComplete;
  }

  /**
   * Never returns null: a missing list is replaced by an empty one, with a log line when
   * `debugHeapDump` is set.
   */
  public ArrayList getStaticFields() {
    if (staticFields == null) {
      if (HeapAnalysis.debugHeapDump) {
        System.err.println("class data " + className + " has no static fields");
      }
      staticFields = new ArrayList();
    }
    return staticFields;
  }

  public ArrayList getInstanceFields() {
    if (instanceFields == null) {
      if (HeapAnalysis.debugHeapDump) {
        System.err.println("class data " + className + " has no instance fields");
      }
      instanceFields = new ArrayList();
    }
    return instanceFields;
  }

  public Long getSuperClassId() {
    return superClassId;
  }

  public ComponentType getKind() {
    return kind;
  }

  public Long getClassLoaderId() {
    return classLoaderId;
  }

  public Long getProtectionDomainId() {
    return protectionDomainId;
  }

  public Long getSignersId() {
    return signersId;
  }

  /**
   * Equality depends only on `classId`, so entries with the same id but different names are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof HeapClassData)) {
      return false;
    }
    return ((HeapClassData) obj).getClassId() == classId;
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit id into an int, matching the id-only `equals`.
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

  public boolean hasFields() {
    return hasFields;
  }

  @Override
  public void write(DataWriter dataWriter, int versionNumber) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void read(DataReader dataReader, int versionNumber) throws IOException {
    classId = dataReader.readId();
    // Converts slashes to dots and interns the result, so "java/lang/String" becomes
    // "java.lang.String" and can be compared against the dotted literals used in this class.
    className = dataReader.readUTF().replace('/', '.').intern();
    isJavaLangClass = className.equals("java.lang.Class");

    // display name is optional
    if (dataReader.readBoolean()) {
      displayName = dataReader.readUTF().intern();
    }

    // The read order is fixed by the stream: id, name, optional display name, kind, three ids, the
    // fields flag, and then the field blocks.
    kind = ComponentType.fromId(dataReader.readInt());

    classLoaderId = dataReader.readId();

    protectionDomainId = dataReader.readId();
    signersId = dataReader.readId();

    hasFields = dataReader.readBoolean();

    // The superclass id and the completeness flag are present only when field data is present;
    // without them the class has no superclass here.
    if (hasFields) {
      int staticFieldsNum = dataReader.readInt();
      staticFields = new ArrayList();

      for (int i = 0; i < staticFieldsNum; i++) {
        HeapFieldDescriptor fieldDef = new HeapFieldDescriptor(this);
        fieldDef.read(dataReader, versionNumber);
        staticFields.add(fieldDef);
      }

      int instanceFieldsNum = dataReader.readInt();
      instanceFields = new ArrayList();

      for (int i = 0; i < instanceFieldsNum; i++) {
        HeapFieldDescriptor fieldDef = new HeapFieldDescriptor(this);
        fieldDef.read(dataReader, versionNumber);
        instanceFields.add(fieldDef);
      }

      this.superClassId = dataReader.readId();
      fieldsComplete = dataReader.readBoolean();
    }

    // Built last because `getTypeKind` depends on the `className` just read.
    layout = new HeapItemSummary(getTypeKind(), classId);
  }



  public boolean isCollectionClass() {
    return className.equals("java.util.ArrayList")
        || className.equals("java.util.LinkedList")
        || className.equals("java.util.HashSet")
        || className.equals("java.util.LinkedHashSet")
        || className.equals("java.util.TreeSet")
        || className.equals("java.util.Vector")
        || isMapClass();
  }

  public boolean isMapClass() {
    return className.equals("java.util.HashMap")
        || className.equals("java.util.TreeMap")
        || className.equals("java.util.Hashtable")
        || className.equals("java.util.LinkedHashMap")
        || className.equals("java.util.Properties")
        || className.equals("java.util.WeakHashMap");
  }

  /**
   * Returns null for names that are not arrays. Any name with two or more leading '[' is an array
   * of arrays and yields `OBJECT_ARRAY`: "[J" gives `LONG_ARRAY`, while "[[J" and "[Lx;" give
   * `OBJECT_ARRAY`. An unknown element code throws.
   */
  private static HeapItemType parseArrayKind(String name) {
    if (name == null || name.length() == 0 || name.charAt(0) != '[') {
      return null;
    }
    int i = 0;
    while (name.charAt(i) == '[') {
      i++;
    }
    if (i > 1) {
      return HeapItemType.OBJECT_ARRAY;
    }
    return arrayKindOfCode(name.charAt(i));
  }

  public HeapItemType getArrayKind() {
    return parseArrayKind(className);
  }

  public boolean isPrimitiveArray() {
    return isPrimitiveArrayName(className);
  }

  public static boolean isPrimitiveArrayName(String name) {
    HeapItemType type = parseArrayKind(name);
    return type != null ? type.isArrayType() : false;
  }

  /**
   * Looks past every leading '[' to the element code, so "[[I" is true and "[[Lx;" is false. A
   * name with no '[' prefix, or only one, returns false.
   */
  public boolean isPrimitiveMultiArray() {
    if (!className.startsWith("[[")) {
      return false;
    }
    int i = 0;
    while (className.charAt(i) == '[') {
      i++;
    }
    return arrayKindOfCode(className.charAt(i)) != HeapItemType.OBJECT_ARRAY;
  }

  private static HeapItemType arrayKindOfCode(char code) {
    switch (code) {
      case 'L':
        return HeapItemType.OBJECT_ARRAY;
      case 'Z':
        return HeapItemType.BOOLEAN_ARRAY;
      case 'B':
        return HeapItemType.BYTE_ARRAY;
      case 'C':
        return HeapItemType.CHAR_ARRAY;
      case 'D':
        return HeapItemType.DOUBLE_ARRAY;
      case 'F':
        return HeapItemType.FLOAT_ARRAY;
      case 'I':
        return HeapItemType.INT_ARRAY;
      case 'J':
        return HeapItemType.LONG_ARRAY;
      case 'S':
        return HeapItemType.SHORT_ARRAY;
      default:
        throw new RuntimeException("unknown type " + code);
    }
  }

  public String getTypeName() {
    if (className.charAt(0) == '[') {
      return getArrayTypeName();
    }
    else {
      return className;
    }
  }

  /**
   * Appends one "[ ]" for each leading '[' after the element type's name, so "[[I" gives "int[ ][
   * ]".
   */
  public String getArrayTypeName() {
    if (className.charAt(0) != '[') {
      return "<unknown class>[ ]";
    }
    int i = 0;
    StringBuilder builder = new StringBuilder();
    while (className.charAt(i) == '[') {
      builder.append("[ ]");
      i++;
    }
    return getTypeNameAt(i) + builder;
  }

  /**
   * `java.lang.Class` maps to `CONCRETE_CLASS`, array names map to their parsed array kind, and
   * all other names map to `INSTANCE_OF_CLASS`.
   */
  public HeapItemType getTypeKind() {
    HeapItemType arrayKind = getArrayKind();
    if (arrayKind == null) {
      if (className.equals("java.lang.Class")) {
        return HeapItemType.CONCRETE_CLASS;
      }
      return HeapItemType.INSTANCE_OF_CLASS;
    }
    return arrayKind;
  }

  public HeapItemSummary getLayout() {
    return layout;
  }

  private String getTypeNameAt(int i) {
    switch (className.charAt(i)) {
      case 'L':
        return className.substring(i + 1);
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
      default:
        throw new RuntimeException("unknown type " + className.charAt(i));
    }
  }

  public void setSuperClassId(Long superClassId) {
    this.superClassId = superClassId;
  }

  public int getInstanceSize() {
    return instanceSize;
  }

  public void setInstanceSize(int instanceSize) {
    this.instanceSize = instanceSize;
  }

  public int getStaticSize() {
    return staticSize;
  }

  public boolean isJavaLangClass() {
    return isJavaLangClass;
  }

  @Override
  public void refresh() {
    if (writer != null) {
      try {
        writer.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      writer = null;
    }
  }

  /**
   * Zero means a size is not yet computed, so each size is computed only once. The layout's
   * shallow size is updated only for plain instance classes. Example: a root class with `idSize` 8
   * gives 8+4=12, which aligns to 16.
   */
  public void computeSizes(int idSize) {
    if (instanceSize == 0) {
      instanceSize = alignToWord(computeInstanceSize(idSize));
      if (layout != null && getTypeKind() == HeapItemType.INSTANCE_OF_CLASS) {
        layout.computeShallowFromCount(instanceSize);
      }
    }
    if (staticSize == 0) {
      staticSize = computeStaticSize(idSize);
    }
  }

  /**
   * Arrays, and classes without field data, count as one id. A class with no superclass counts one
   * id plus 4, without adding its own fields. Any other class adds the sizes of its declared
   * fields, each sized with 4, to its superclass's unaligned size.
   */
  private int computeInstanceSize(int idSize) {
    if (!hasFields || getArrayKind() != null) {
      return idSize;
    }
    HeapClassData superClass = getSuperClass();
    if (superClass == null) {
      return idSize + 4;
    }
    int size = 0;
    for (HeapFieldDescriptor field : (ArrayList<HeapFieldDescriptor>) getInstanceFields()) {
      size += field.sizeOf(4);
    }
    return size + superClass.computeInstanceSize(idSize);
  }

  /**
   * Sums the static field sizes, each sized with `idSize`, adds six ids, and aligns the total. A
   * class with no fields and `idSize` 8 gives 48.
   */
  private int computeStaticSize(int idSize) {
    int size = 0;
    if (hasFields) {
      ArrayList staticFields = getStaticFields();
      if (staticFields == null) {
        return 64 * 5; // fixed estimate without field list
      }
      for (HeapFieldDescriptor staticField : (ArrayList<HeapFieldDescriptor>) staticFields) {
        size += staticField.sizeOf(idSize);
      }
    }
    return alignToWord(size + idSize * 6);
  }

  /**
   * Rounds up to a multiple of 8: 12 gives 16, and 16 and 0 stay as they are.
   */
  public static int alignToWord(int size) {
    int rest = size % 8;
    if (rest != 0) {
      return size + 8 - rest;
    }
    return size;
  }

  /**
   * Counts the object-typed fields across the whole hierarchy on the first call. Because
   * `getAllInstanceFields` never returns null, the -1 marker is replaced then.
   */
  public int getReferenceCount() {
    if (referenceCount == -1 && getAllInstanceFields() != null) {
      referenceCount = 0;
      for (HeapFieldDescriptor field : (ArrayList<HeapFieldDescriptor>) getAllInstanceFields()) {
        if (field.isObjectType()) {
          referenceCount++;
        }
      }
    }
    return referenceCount;
  }

  /**
   * True for classes whose kind is `NONE` or `CUMULATION_CLASS` and whose names are outside the
   * "java." and "sun." prefixes.
   */
  public boolean isUserClass() {
    return (kind == ComponentType.NONE || kind == ComponentType.CUMULATION_CLASS)
        && !className.startsWith("java.") && !className.startsWith("sun.");
  }

  /**
   * Searches this class's fields before its superclasses' fields, so the nearest declaration of a
   * name wins.
   */
  public HeapFieldDescriptor findField(String name) {
    ArrayList allInstanceFields = getAllInstanceFields();
    if (allInstanceFields != null) {
      for (HeapFieldDescriptor field : (ArrayList<HeapFieldDescriptor>) allInstanceFields) {
        if (field.getName().equals(name)) {
          return field;
        }
      }
    }
    return null;
  }

  /**
   * Checks only this class's own fields and does not create the list lazily, so it returns null
   * when no field data was read.
   */
  public HeapFieldDescriptor findDeclaredField(String name) {
    if (instanceFields != null) {
      for (HeapFieldDescriptor field : (ArrayList<HeapFieldDescriptor>) instanceFields) {
        if (field.getName().equals(name)) {
          return field;
        }
      }
    }
    return null;
  }

  /**
   * Compares dotted names exactly, first on this class and then up the superclass chain, so a
   * class counts as a subclass of itself.
   */
  public boolean isSubclassOf(String className) {
    if (this.className.equals(className)) {
      return true;
    }
    return getSuperClass() == null ? false : getSuperClass().isSubclassOf(className);
  }

  public boolean isClassLoader() {
    return isSubclassOf("java.lang.ClassLoader");
  }

}
