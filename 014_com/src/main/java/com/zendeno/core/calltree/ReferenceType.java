/*
 * Enumerates kinds of heap references and GC roots, each carrying a numeric id, a name, an
 * optional short name, a description and details text. Lookups by id or name scan all constants.
 * Switch-based predicates group the kinds into roots, aggregations, class-linked kinds and so on.
 * The describe, resolveTarget and putAttributes families turn an AggregateKey, or its raw id,
 * method id and field ordinal, into a Label, a ClassData or export map entries. Names are resolved
 * through optional ClassLookup tables for classes, methods and threads.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.model.Label;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.snapshot.heap.aggregation.AggregateKey;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public enum ReferenceType {

    /**
     * Uses the five-argument constructor, so its name is "unspecified root". Its short name stays
     * null, and its description and details are empty strings.
     */
    UNKNOWN              (51, "unspecified root",
                          null,
                          "",
                          ""),
    /**
     * Five-argument form: the first string is the name returned by toString and matched by
     * fromName; the second is the shorter name from getShortName.
     */
    JNI_GLOBAL           (52, "JNI global reference",
                          "JNI global",
                          "Global reference from native JNI code",
                          "Native JNI code has created a <b>long-lived reference</b> that prevents " +
                          "the object from being garbage collected." +
                          "Global JNI references must be freed explicitly." +
                          "<p>" +
                          "No further localization is possible."),
    JNI_LOCAL            (53, "JNI local reference",
                          "JNI local",
                          "Local reference from native JNI code",
                          "Native JNI code has created a <b>short-lived reference</b> that prevents " +
                          "the object from being garbage collected." +
                          "Local JNI references are automatically deleted when their creating " +
                          "stack frame returns." +
                          "<p>" +
                          "No further localization is possible."),
    /**
     * Four-argument form: the single string serves as both name and short name, here "java stack".
     */
    JAVA_FRAME           (54, "java stack",
                          "Reference from the Java stack",
                          "An object that is used in an active stack frame cannot be garbage collected. " +
                          "Stack frames can be active permanently if a method calls never returns.<p>" +
                          "The thread and the method name of the stack frame are specified."),
    NATIVE_STACK         (55, "native stack",
                          "Reference from the native stack",
                          "The JVM maintains native stacks that can hold references to Java objects " +
                          "and prevent them from being garbage collected.<p>" +
                          "The thread name is specified."),
    STICKY_CLASS         (56, "sticky class",
                          "A non-collectable system class",
                          "A sticky class is a class that the JVM will not garbage collect under any " +
                          "circumstance. For example, classes from the boot class path are sticky classes."),
    THREAD_BLOCK         (57, "thread block",
                          "Object is a monitor a thread is waiting to enter",
                          "A thread is waiting to enter the monitor of the referenced object." +
                          "<p>" +
                          "The thread name is also specified."),
    MONITOR_USED         (58, "monitor used",
                          "The monitor of an object is being used",
                          "A synchronized block is using the monitor of the object, " +
                          "so it cannot be garbage collected."),
    CONSTANT             (59, "constant pool",
                          "Reference from the constant pool of a class",
                          "The constant pool of a class is a section of the class file defining constants " +
                          "that are used by the bytecode. It can contain references to certain objects " +
                          "like <tt>java.lang.String</tt> or <tt>java.lang.Class</tt> objects."),
    STATIC_FIELD         (60, "static field",
                          "Reference from a static field of a class",
                          "The reference from a static field of a class prevents the object from " +
                          "being garbage collected."),
    INSTANCE_FIELD       (61, "field",
                          "Reference from an instance field of an object",
                          "The reference from a instance field of an object prevents the object " +
                          "from being garbage collected."),
    OBJECT_ARRAY_CONTENT (62, "array content",
                          "Reference from an array",
                          "An array element is set to the object and in this way prevents the " +
                          "object from being garbage collected."),
    CLASS_LOADER         (63, "class loader",
                          "Reference from a class loader",
                          "A class loader references all its loaded classes. In that way, they " +
                          "cannot be garbage collected separately, but only together with their " +
                          "class loader."),
    INTERFACES           (64, "implemented interface",
                          "interface",
                          "Reference through implementing an interface",
                          "When a class implements an interface, the interface cannot be garbage " +
                          "collected."),
    THREAD_OBJECT        (65, "thread object",
                          "A thread object of a live thread",
                          "Live threads cannot be garbage collected. The thread name is specified."),

    /**
     * Ids are not contiguous: root and link kinds use 51 to 65, then 100, the collection kinds 200
     * to 202 and the aggregation kinds 301 to 305. fromId returns the first match, so ids must
     * stay unique.
     */
    SUPERCLASS           (100, "superclass",
                           "Reference through inheriting from a class",
                           "If a class is derived from another class, the super class cannot be " +
                           "garbage collected."),

    COLLECTION_CONTENT   (200, "collection content",
                          "collection",
                          "Reference from a Java collection",
                          "ZendeNo shortens the internal reference structure of " +
                          "standard collections in the <tt>java.util</tt> package to help you " +
                          "interpret relationships on the heap. " +
                          "This reference type means that the object is held by a standard collection " +
                          "that is derived from <tt>java.util.Collection</tt>."),
    MAP_KEY              (201, "map key",
                          "Reference from a key in a Java map",
                          "ZendeNo shortens the internal reference structure of " +
                          "standard maps in the <tt>java.util</tt> package to help you " +
                          "interpret relationships on the heap. " +
                          "This reference type means that the object is a <b> key in a map</b> that is " +
                          "derived from <tt>java.util.Map</tt>."),
    MAP_VALUE            (202, "map value",
                          "Reference from a value in a Java map",
                          "ZendeNo shortens the internal reference structure of " +
                          "standard maps in the <tt>java.util</tt> package to help you " +
                          "interpret relationships on the heap. " +
                          "This reference type means that the object is a <b>value in a map</b> that " +
                          "is derived from <tt>java.util.Map</tt>."),
    INSTANCE_OF_CLASS    (300, "instance of class",
                          "Reference from an instance to its class",
                          "Any instance of class prevents its class from being garbage collected"),
    /**
     * Two-argument form: only the name is set, so short name, description and details are all
     * null.
     */
    AGGREGATED_INSTANCE  (301, "instances"),
    AGGREGATED_CLASS     (302, "class"),
    AGGREGATED_CLASS_RECURSIVE(303, "class-recursive instances"),
    DOMINATOR_ROOT       (304, "GC root"),
    OBJECTS_IN_SET       (305, "objects in set");

    /**
     * Linear scan over values(). An id that no constant has, such as 66, raises AssertionError
     * instead of returning null.
     */
    public static ReferenceType fromId(int id) {
        for (ReferenceType referenceType : values()) {
            if (referenceType.getId() == id) {
                return referenceType;
            }
        }
        throw new AssertionError("no reference type with id " + id + " found");
    }

    /**
     * Matches the full name, not the short name or the constant name. "JNI global reference" finds
     * JNI_GLOBAL, while "JNI global" or "JNI_GLOBAL" throw AssertionError.
     */
    public static ReferenceType fromName(String name) {
        for (ReferenceType referenceType : values()) {
            if (referenceType.name.equals(name)) {
                return referenceType;
            }
        }
        throw new AssertionError("no reference type with name " + name + " found");
    }

    /**
     * A thread id of 0 or a null lookup gives an empty string. An id the lookup does not know
     * gives "<system thread>"; otherwise the result is the thread's own name.
     */
    public static String threadNameOf(long threadId, ClassLookup<ThreadInfo2> threadLookup) {
        String threadName;

        if (threadId == 0 || threadLookup == null) {
            threadName = "";
        } else {
            ThreadInfo2 threadInfo = threadLookup.get(threadId);
            if (threadInfo == null) {
                threadName = "<system thread>";
            } else {
                threadName = threadInfo.getThreadName();
            }
        }

        return threadName;
    }

    /**
     * Prefixes "of " only for a non-zero id, so id 0 yields an empty string that withSuffix then
     * drops.
     */
    private static String threadLabel(long threadId, ClassLookup<ThreadInfo2> threadLookup) {
        String prefix = threadId == 0 ? "" : "of ";
        return prefix + threadNameOf(threadId, threadLookup);
    }

    /**
     * A class id of 0 gives "<invalid type>"; other ids go through classNameFor.
     */
    public static String classNameOf(long classId, ClassLookup<ClassData> classLookup) {
        return classNameOrDefault(classId, classLookup, "<invalid type>");
    }

    /**
     * Lets callers choose the text for id 0. describeById passes "" so that an absent class leaves
     * no suffix.
     */
    public static String classNameOrDefault(long classId, ClassLookup<ClassData> classLookup, String defaultName) {
        return (classId != 0) ? classNameFor(classId, classLookup) : defaultName;
    }

    /**
     * A null lookup and an unknown id both give "<unknown class>".
     */
    private static String classNameFor(long classId, ClassLookup<ClassData> classLookup) {
        String className;

        ClassData classData = classLookup == null ? null : classLookup.get(classId);
        if (classData == null) {
            className = "<unknown class>";
        } else {
            className = classData.getTypeName();
        }

        return className;
    }

    /**
     * Joins the thread part and the method part with a single space, only when both are present.
     * For thread "main" and a known method it yields "of main in " followed by the signature. With
     * both ids 0 the result is empty.
     */
    private static String methodLocation(long methodId, long threadId, ClassLookup<MethodInfo2> methodLookup,
                                         ClassLookup<ThreadInfo2> threadLookup) {
        StringBuilder sb = new StringBuilder();
        if (threadId != 0) {
            sb.append("of ").append(threadNameOf(threadId, threadLookup));
        }
        String methodName = methodSignatureOf(methodId, methodLookup);
        if (sb.length() > 0 && methodName.length() > 0) {
            sb.append(' ');
        }
        if (methodName.length() > 0) {
            sb.append("in ").append(methodName);
        }
        return sb.toString();
    }

    // appends the text to both buffers; the styled buffer gets it wrapped as {text:style} when a style is given
    private static void appendSegment(String text, StringBuffer plain, StringBuffer html, String style) {
        plain.append(text);
        if (style != null) {
            html.append('{');
        }
        html.append(text);
        if (style != null) {
            html.append(':').append(style).append('}');
        }
    }

    /**
     * Returns "" for id 0, a null lookup or an unknown method. Otherwise it returns the declaring
     * class name and a dot (omitted when the method has no declaring class), then the method name,
     * then the verbose argument list that SignatureParser builds from the method signature.
     */
    private static String methodSignatureOf(long methodId, ClassLookup<MethodInfo2> methodLookup) {
        String methodName;

        if (methodId == 0 || methodLookup == null) {
            methodName = "";
        } else {
            MethodInfo2 methodInfo = methodLookup.get(methodId);
            if (methodInfo == null) {
                methodName = "";
            } else {
                methodName = (methodInfo.getDeclaringClass() == null ? "" : methodInfo.getDeclaringClass().getClassName() + '.')
                           + methodInfo.getMethodName()
                           + SignatureParser.getVerboseArguments(methodInfo.getMethodSignature());
            }
        }

        return methodName;
    }


    /**
     * Numeric key matched by fromId and returned by getId.
     */
    private int id;
    private String shortName;
    private String description;
    private String details;
    /**
     * Display name returned by toString and matched by fromName; each declared constant supplies a
     * non-null one.
     */
    private String name;

    /**
     * Built once from name and returned by getLabel, which is the fallback result of describeById.
     */
    private Label label;

    ReferenceType(int id, String shortName) {
        this(id, shortName, null, null, null);
    }

    ReferenceType(int id, String shortName, String description, String details) {
        this(id, shortName, shortName, description, details);
    }

    /**
     * All shorter constructors end here. The label is derived from name, not from shortName.
     */
    ReferenceType(int id, String name, String shortName, String description, String details) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.description = description;
        this.details = details;
        this.label = new Label(name);
    }

    public String getShortName() {
        return shortName;
    }

    public String getDescription() {
        return description;
    }

    public String getDetails() {
        return details;
    }

    public int getId() {
        return id;
    }

    public Label getLabel() {
        return label;
    }

    /**
     * True only for the five kinds with ids 301 to 305.
     */
    public boolean isAggregated() {
        switch (this) {
            case AGGREGATED_INSTANCE:
            case AGGREGATED_CLASS:
            case AGGREGATED_CLASS_RECURSIVE:
            case DOMINATOR_ROOT:
            case OBJECTS_IN_SET:
                return true;
        }
        return false;
    }

    /**
     * True for DOMINATOR_ROOT and for the kinds with ids 51 to 58 and 65.
     */
    public boolean isRootType() {
        switch (this) {
            case DOMINATOR_ROOT:
            case UNKNOWN:
            case JNI_GLOBAL:
            case JNI_LOCAL:
            case JAVA_FRAME:
            case NATIVE_STACK:
            case STICKY_CLASS:
            case THREAD_BLOCK:
            case MONITOR_USED:
            case THREAD_OBJECT:
                return true;
        }
        return false;
    }

    public boolean isStaticHolder() {
        switch (this) {
            case AGGREGATED_CLASS:
            case CLASS_LOADER:
            case STATIC_FIELD:
                return true;
        }
        return false;
    }

    /**
     * Any kind not listed falls through to isRootType. With the current constants, the two lists
     * together cover every kind, so a newly added constant returns false unless it is placed in
     * one of them.
     */
    public boolean isReachable() {
        switch (this) {
        case AGGREGATED_INSTANCE:
        case AGGREGATED_CLASS:
        case AGGREGATED_CLASS_RECURSIVE:
        case OBJECTS_IN_SET:

        case CLASS_LOADER:
        case STATIC_FIELD:
        case CONSTANT:

        case INSTANCE_FIELD:
        case OBJECT_ARRAY_CONTENT:

        case SUPERCLASS:
        case INTERFACES:

        case COLLECTION_CONTENT:
        case MAP_KEY:
        case MAP_VALUE:
        case INSTANCE_OF_CLASS:
            return true;
        }

        return isRootType();
    }

    /**
     * Matches the three kinds with ids 200 to 202. describeById checks this before its switch, so
     * these kinds always get a label made only of their bold name.
     */
    public boolean isCollectionEntry() {
        switch (this) {
        case COLLECTION_CONTENT:
        case MAP_KEY:
        case MAP_VALUE:
            return true;
        }

        return false;
    }

    public boolean isSharedByClass() {
        switch (this) {
        case AGGREGATED_INSTANCE:
        case AGGREGATED_CLASS:
        case AGGREGATED_CLASS_RECURSIVE:

        case CLASS_LOADER:
        case STATIC_FIELD:
        case CONSTANT:

        case SUPERCLASS:
        case INTERFACES:
            return true;
        }

        return false;
    }

    /**
     * Same set as isSharedByClass plus INSTANCE_FIELD.
     */
    public boolean isInstanceLinked() {
        switch (this) {
        case AGGREGATED_INSTANCE:
        case AGGREGATED_CLASS:
        case AGGREGATED_CLASS_RECURSIVE:

        case CLASS_LOADER:
        case STATIC_FIELD:
        case CONSTANT:

        case INSTANCE_FIELD:

        case SUPERCLASS:
        case INTERFACES:
            return true;
        }

        return false;
    }

    /**
     * A subset of isInstanceLinked that leaves out INSTANCE_FIELD, AGGREGATED_INSTANCE and
     * AGGREGATED_CLASS_RECURSIVE.
     */
    public boolean isClassLinked() {
        switch (this) {
        case AGGREGATED_CLASS:

        case CLASS_LOADER:
        case STATIC_FIELD:
        case CONSTANT:

        case SUPERCLASS:
        case INTERFACES:
            return true;
        }

        return false;
    }

    public boolean isThreadRelated() {
        switch (this) {
        case JNI_LOCAL:
        case JAVA_FRAME:
        case NATIVE_STACK:
        case THREAD_OBJECT:
            return true;
        }
        return false;
    }

    /**
     * Returns the full name, so labels and export values use the same text that fromName matches.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Used by putAttributesById to always export a referenceName for field kinds, even when the
     * description equals the bare type name.
     */
    public boolean isFieldReference() {
        switch (this) {
            case STATIC_FIELD:
            case INSTANCE_FIELD:
              return true;
        }
        return false;
    }

    /**
     * Unpacks the key's id and class-specific ordinal; the key's method id plays no part here.
     */
    public ClassData resolveTarget(AggregateKey key, ClassLookup<ClassData> classLookup) {
        return resolveTargetById(key.getId(), key.getClassSpecificOrdinal(), classLookup);
    }

    /**
     * For the class-keyed kinds, the id is itself a class id and is looked up directly, which
     * needs a non-null classLookup. INSTANCE_FIELD treats id as the holder class and
     * classSpecificOrdinal as an index into its full field list. It returns the class that
     * declares that field, or the holder itself when no field list is available. Root, thread and
     * collection kinds return null.
     */
    public ClassData resolveTargetById(long id, int classSpecificOrdinal, ClassLookup<ClassData> classLookup) {
        switch (this) {
            case AGGREGATED_INSTANCE:
            case AGGREGATED_CLASS:
            case AGGREGATED_CLASS_RECURSIVE:
            case CLASS_LOADER:
            case STATIC_FIELD:
            case CONSTANT:
            case OBJECT_ARRAY_CONTENT:
            case SUPERCLASS:
            case INTERFACES:
            case INSTANCE_OF_CLASS:
                return classLookup.get(id);

            case INSTANCE_FIELD: {
                // Id 0 or an unknown class yields null. The ordinal must be a valid index into
                // allFields, since ArrayList.get throws otherwise.
                ClassData classData = id == 0 ? null : classLookup.get(id);
                if (classData == null) {
                    return null;
                } else {
                    @SuppressWarnings("unchecked")
                    ArrayList<FieldDescriptor> allFields = classData.getAllFields();
                    if (allFields != null) {
                        return allFields.get(classSpecificOrdinal).getDefiningClass();
                    } else {
                        return classData;
                    }
                }
            }

            default:
                return null;
        }
    }


    /**
     * Unpacks id, method id and ordinal from the key and returns whatever describeById gives for
     * them.
     */
    public Label describe(AggregateKey key,
                                 ClassLookup<ClassData> classLookup,
                                 ClassLookup<MethodInfo2> methodLookup, ClassLookup<ThreadInfo2> threadLookup) {
        return describeById(key.getId(), key.getMethodId(), key.getClassSpecificOrdinal(), classLookup, methodLookup, threadLookup);
    }


    /**
     * The meaning of id depends on the kind. It is a class id for the class, field, constant pool,
     * array and aggregation kinds, and a thread id for the thread and stack kinds. Two-argument
     * Labels add a styled form that uses the same {text:style} markers as appendSegment.
     */
    public Label describeById(long id, long methodId, int classSpecificOrdinal,
                                     ClassLookup<ClassData> classLookup,
                                     ClassLookup<MethodInfo2> methodLookup, ClassLookup<ThreadInfo2> threadLookup) {
        // Collection kinds ignore all ids. For example, MAP_VALUE yields "map value" with the
        // styled form "{map value:bold}".
        if (isCollectionEntry()) {
            return new Label(toString(), "{" + toString() + ":bold}");
        }
        switch (this) {
            case AGGREGATED_INSTANCE:
            case AGGREGATED_CLASS_RECURSIVE: {
                // Here the text is only "of " and the class name, without the kind's name. For id
                // 0 it reads "of <invalid type>".
                String name = classNameOf(id, classLookup);
                return new Label("of " + name, "of {" + name + ":bold}");
            }

            case AGGREGATED_CLASS:
            case CLASS_LOADER:
            case SUPERCLASS:
            case INTERFACES:
                // For example, SUPERCLASS with a class named java.lang.Object yields "superclass
                // java.lang.Object".
                return withSuffix(classNameOf(id, classLookup));

            case JNI_LOCAL:
            case JAVA_FRAME:
            case THREAD_OBJECT:
                // id is the thread id and methodId the frame's method. With both 0 the suffix is
                // empty and the label is just the name, such as "java stack".
                return withSuffix(methodLocation(methodId, id, methodLookup, threadLookup));

            case NATIVE_STACK:
            case THREAD_BLOCK:
                // Thread id 0 gives an empty suffix, so the label is just "native stack" or
                // "thread block".
                return withSuffix(threadLabel(id, threadLookup));

            case STATIC_FIELD:
                return describeField(id, classSpecificOrdinal, true, classLookup);

            case CONSTANT:
                // Yields "constant pool of " followed by the class name, or by "<invalid type>"
                // for id 0.
                return withSuffix("of " + classNameOf(id, classLookup));

            case INSTANCE_FIELD: {
                return describeField(id, classSpecificOrdinal, false, classLookup);
            }

            case OBJECT_ARRAY_CONTENT: {
                // Passing "" as the default means id 0 leaves the plain "array content" with no
                // "of".
                String name = classNameOrDefault(id, classLookup, "");
                return withSuffix(name.length() > 0 ? "of " + name : "");
            }

            case INSTANCE_OF_CLASS:
                // Id 0, or a class name that comes out empty, falls back to the plain "instance of
                // class" label.
                if (id == 0) {
                    return getLabel();
                } else {
                    String name = classNameOrDefault(id, classLookup, "");
                    return name.length() > 0 ? new Label("instance of " + name, "instance of {" + name + ":bold}")
                                             : getLabel();
                }

            default:
                // Reached by UNKNOWN, JNI_GLOBAL, STICKY_CLASS, MONITOR_USED, DOMINATOR_ROOT and
                // OBJECTS_IN_SET, which carry no id-dependent detail.
                return getLabel();
        }
    }

    /**
     * Static kinds index the class's static field list, and instance kinds its full field list,
     * both by classSpecificOrdinal. Unlike resolveTargetById, an out-of-range ordinal is checked
     * here and yields "<unknown field>" text.
     */
    private Label describeField(long id, int classSpecificOrdinal, boolean isStatic,
                                       ClassLookup<ClassData> classLookup) {
        ClassData classData = classLookup == null ? null : classLookup.get(id);
        if (classData == null) {
            return new Label("<unknown class>");
        }
        @SuppressWarnings("unchecked")
        List<FieldDescriptor> fields = isStatic ? classData.getStaticFields() : classData.getAllFields();
        if (fields == null) {
            // Without field data only the holder type is named, such as "class reference of " plus
            // the type name for a static field.
            return new Label((isStatic ? "class " : "") + "reference of " + classData.getTypeName());
        } else if (classSpecificOrdinal >= 0 && classSpecificOrdinal < fields.size()) {
            FieldDescriptor fieldDescriptor = fields.get(classSpecificOrdinal);
            StringBuffer plain = new StringBuffer();
            StringBuffer html = new StringBuffer();
            appendSegment(toString(), plain, html, null);
            appendSegment(" ", plain, html, null);
            appendSegment(fieldDescriptor.getName(), plain, html, "bold");
            appendSegment(" of ", plain, html, null);
            appendSegment(classData.getTypeName(), plain, html, null);
            ClassData controllingClass = fieldDescriptor.getDefiningClass();
            // Names the declaring class only when it differs from the holder. For example,
            // INSTANCE_FIELD for a field next that Sub inherits from Base gives "field next of Sub
            // (declared by Base)", with the styled form "field {next:bold} of Sub {(declared by
            // Base):f:(128,128,128)}".
            if (id != controllingClass.getClassId()) {
                appendSegment(" ", plain, html, null);
                appendSegment("(declared by " + controllingClass.getTypeName() + ")", plain, html, "f:(128,128,128)");
            }
            return new Label(plain.toString(), html.toString());
        } else {
            return new Label("<unknown field> " + " of " + classData.getTypeName());
        }
    }

    /**
     * An empty suffix adds nothing, so no trailing space follows the name.
     */
    private Label withSuffix(String suffix) {
        return new Label(toString() + (suffix.length() > 0 ? " " + suffix : ""));
    }

    /**
     * Unpacks the key the same way describe does and fills exportMap through putAttributesById.
     */
    public void putAttributes(Map<String, String> exportMap, AggregateKey key, ClassLookup<ClassData> classLookup,
                              ClassLookup<MethodInfo2> methodLookup, ClassLookup<ThreadInfo2> threadLookup) {
        putAttributesById(exportMap, key.getId(), key.getMethodId(), key.getClassSpecificOrdinal(), classLookup, methodLookup, threadLookup);
    }

    public void putAttributesById(Map<String, String> exportMap, long id, long methodId, int classSpecificOrdinal,
                                  ClassLookup<ClassData> classLookup, ClassLookup<MethodInfo2> methodLookup,
                                  ClassLookup<ThreadInfo2> threadLookup) {
        // referenceType is always written. referenceName is written only when the description adds
        // something to the bare name, or when the kind is a field kind. For JNI_GLOBAL the
        // description equals "JNI global reference", so only referenceType is set.
        String type = toString();
        exportMap.put("referenceType", type);
        String name = describeById(id, methodId, classSpecificOrdinal, classLookup, methodLookup, threadLookup).getText();
        if (!name.equals(type) || isFieldReference()) {
            exportMap.put("referenceName", name);
        }
    }

    /**
     * Adds count and sizeBytes as decimal strings after the reference attributes, replacing any
     * earlier values under those keys.
     */
    public void putSizedAttributes(Map<String, String> exportMap, long id, long methodId, int classSpecificOrdinal,
                              ClassLookup<ClassData> classLookup, ClassLookup<MethodInfo2> methodLookup,
                              ClassLookup<ThreadInfo2> threadLookup, long size, long count) {
        putAttributesById(exportMap, id, methodId, classSpecificOrdinal, classLookup, methodLookup, threadLookup);
        exportMap.put("count", String.valueOf(count));
        exportMap.put("sizeBytes", String.valueOf(size));
    }
}
