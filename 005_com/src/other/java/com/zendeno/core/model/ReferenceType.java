/*
 * Classifies how a heap object is held, from GC roots such as JNI references, stack frames and
 * monitors to field, array, collection and aggregate links. Each constant carries a numeric id for
 * forId, a localized name that is also its toString, an optional label and short and long
 * descriptions. Boolean switches group the constants for callers, targetClass resolves the class a
 * reference points into, and describe and fillProperties turn a type plus packed id slots into
 * styled text or a property map. Thread, class and method names come from the passed
 * FormatOptions, ClassDescProvider and SnapshotLookup, with fallbacks when these are null or miss.
 */
package com.zendeno.core.model;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.Messages2;
import com.zendeno.core.base.FormatOptions;
import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.core.snapshot.SnapshotLookup;
import com.zendeno.core.response.failure.Describable;

import java.util.List;
import java.util.Map;

public enum ReferenceType {
    /**
     * UNKNOWN passes a null label and empty descriptions, while the five aggregate constants at
     * the end leave label and both descriptions null.
     */
    UNKNOWN(51, Messages2.getString("reference.type.unknown"), null, "", ""),
    /**
     * Five-argument constants supply a label that differs from the name, here a short English tag,
     * while four-argument ones reuse the name as label; each long description passes a message key
     * together with an HTML English text.
     */
    JNI_GLOBAL(52, Messages2.getString("reference.type.jni.global"), "JNI global", Messages2.getString("reference.type.description.global"), Messages2.getString("reference.type.jni.global", "Native JNI code has created a <b>long-lived reference</b> that prevents the object from being garbage collected." +
            "Global JNI references must be freed explicitly." +
            "<p>No further localization is possible.</p>")),
    JNI_LOCAL(53, Messages2.getString("reference.type.jni.local"), "JNI local", Messages2.getString("reference.type.description.local"), Messages2.getString("reference.type.jni.local", "Native JNI code has created a <b>short-lived reference</b> that prevents the object from being garbage collected." +
            "Local JNI references are automatically deleted when their creating stack frame returns." +
            "<p>No further localization is possible.</p>")),
    JAVA_FRAME(54, Messages2.getString("reference.type.java.frame"), Messages2.getString("reference.type.description.frame"), Messages2.getString("reference.type.java.frame", "An object that is used in an active stack frame cannot be garbage collected. " +
            "Stack frames can be active permanently if a method calls never returns." +
            "<p>The thread and the method name of the stack frame are specified.</p>")),
    NATIVE_STACK(55, Messages2.getString("reference.type.native.stack"), Messages2.getString("reference.type.description.native.stack"), Messages2.getString("reference.type.native.stack", "The JVM maintains native stacks that can hold references to Java objects " +
            "and prevent them from being garbage collected." +
            "<p>The thread name is specified.</p>")),
    STICKY_CLASS(56, Messages2.getString("reference.type.sticky.class"), Messages2.getString("reference.type.description.sticky.class"), Messages2.getString("reference.type.sticky.class", "A sticky class is a class that the JVM will not garbage collect under any circumstance. For example, classes from the boot class path are sticky classes.")),
    THREAD_BLOCK(57, Messages2.getString("reference.type.thread.block"), Messages2.getString("reference.type.description.thread.block"), Messages2.getString("reference.type.thread.block", "A thread is waiting to enter the monitor of the referenced object." +
            "<p>The thread name is also specified.</p>")),
    MONITOR_USED(58, Messages2.getString("reference.type.monitor.used"), Messages2.getString("reference.type.description.monitor.used"), Messages2.getString("reference.type.monitor.used", "A synchronized block is using the monitor of the object, so it cannot be garbage collected.")),
    CONSTANT(59, Messages2.getString("reference.type.constant"), Messages2.getString("reference.type.description.constant"), Messages2.getString("reference.type.constant", "The constant pool of a class is a section of the class file defining constants " +
            "that are used by the bytecode. " +
            "It can contain references to certain objects like <tt>java.lang.String</tt> or <tt>java.lang.Class</tt> objects.")),
    STATIC_FIELD(60, Messages2.getString("reference.type.static.field"), Messages2.getString("reference.type.description.static.field"), Messages2.getString("reference.type.static.field", "The reference from a static field of a class prevents the object from being garbage collected.")),
    INSTANCE_FIELD(61, Messages2.getString("reference.type.instance.field"), Messages2.getString("reference.type.description.instance.field"), Messages2.getString("reference.type.instance.field", "The reference from a instance field of an object prevents the object from being garbage collected.")),
    OBJECT_ARRAY_CONTENT(62, Messages2.getString("reference.type.object.array.content"), Messages2.getString("reference.type.description.object.array.content"), Messages2.getString("reference.type.array.content", "An array element is set to the object and in this way prevents the object from being garbage collected.")),
    CLASS_LOADER(63, Messages2.getString("reference.type.class.loader"), Messages2.getString("reference.type.description.class.loader"), Messages2.getString("reference.type.class.loader", "A class loader references all its loaded classes. In that way, they cannot be garbage collected separately, but only together with their class loader.")),
    INTERFACES(64, Messages2.getString("reference.type.interfaces"), "interface", Messages2.getString("reference.type.description.interfaces"), Messages2.getString("reference.type.interfaces", "When a class implements an interface, the interface cannot be garbage collected.")),
    THREAD_OBJECT(65, Messages2.getString("reference.type.thread.object"), Messages2.getString("reference.type.description.thread.object"), Messages2.getString("reference.type.thread.object", "Live threads cannot be garbage collected. The thread name is specified.")),
    /**
     * Ids are not contiguous (51 to 65, then 100, 200 to 202 and 300 to 305), which is why forId
     * scans rather than indexing an array.
     */
    SUPERCLASS(100, Messages2.getString("reference.type.superclass"), Messages2.getString("reference.type.description.superclass"), Messages2.getString("reference.type.superclass", "If a class is derived from another class, the super class cannot be garbage collected.")),
    COLLECTION_CONTENT(200, Messages2.getString("reference.type.collection.content"), "collection", Messages2.getString("reference.type.description.collection.content"), Messages2.getString("reference.type.collection.content", "ZendeNo shortens the internal reference structure of standard collections in the <tt>java.util</tt> package" +
            " to help you interpret relationships on the heap. This reference type means that the object is held by a standard collection that " +
            "is derived from <tt>java.util.Collection</tt>.")),
    MAP_KEY(201, Messages2.getString("reference.type.map.key"), Messages2.getString("reference.type.description.map.key"), Messages2.getString("reference.type.map.key", "ZendeNo shortens the internal reference structure of standard maps in the <tt>java.util</tt> package" +
            " to help you interpret relationships on the heap. This reference type means that the object is a <b>" +
            " key in a map</b> that is derived from <tt>java.util.Map</tt>.")),
    MAP_VALUE(202, Messages2.getString("reference.type.map.value"), Messages2.getString("reference.type.description.map.value"), Messages2.getString("reference.type.map.value", "ZendeNo shortens the internal reference structure of standard maps in the <tt>java.util</tt> package" +
            " to help you interpret relationships on the heap. This reference type means that the object is a " +
            "<b>value in a map</b> that is derived from <tt>java.util.Map</tt>.")),
    INSTANCE_OF_CLASS(300, Messages2.getString("reference.type.instance.of.class"), Messages2.getString("reference.type.description.instance.of.class"), Messages2.getString("reference.type.instance.of.class", "Any instance of class prevents its class from being garbage collected")),
    /**
     * The two-argument form leaves label, description and long description null, so callers of
     * those getters must handle null for these five constants.
     */
    AGGREGATED_INSTANCE(301, Messages2.getString("reference.type.aggregated.instances")),
    AGGREGATED_CLASS(302, Messages2.getString("reference.type.aggregated.class")),
    AGGREGATED_CLASS_RECURSIVE(303, Messages2.getString("reference.type.aggregated.class.recursive")),
    DOMINATOR_ROOT(304, Messages2.getString("reference.type.dominator.root")),
    OBJECTS_IN_SET(305, Messages2.getString("reference.type.objects.in.set")),
    ;

    /**
     * Numeric key for forId, which returns the first match, so ids must stay unique.
     */
    private final int id;
    private final String label;
    private final String description;
    private final String longDescription;
    /**
     * Localized display text returned by toString and compared by forName; it is not the constant
     * identifier from name().
     */
    private final String name;
    /**
     * Built once from name in the constructor and returned by describe whenever a type has nothing
     * more specific to show.
     */
    private final StyledName presentation;

    /**
     * Linear scan over all constants; an unknown id such as 99 throws AssertionError rather than
     * returning null.
     */
    public static ReferenceType forId(int id) {
        for (ReferenceType t : values()) {
            if (t.getId() == id) {
                return t;
            }
        }
        throw new AssertionError("no reference type with id " + id + " found");
    }

    /**
     * Matches the localized name field, not the constant identifier, so a lookup only succeeds
     * with the text Messages2 produced when the enum initialized; a miss throws AssertionError.
     */
    public static ReferenceType forName(String name) {
        for (ReferenceType t : values()) {
            if (t.name.equals(name)) {
                return t;
            }
        }
        throw new AssertionError("no reference type with name " + name + " found");
    }

    /**
     * Id 0 or missing options give an empty string, and an id the options cannot find gives the
     * placeholder <system thread>.
     */
    public static String threadName(long threadId, FormatOptions fmtOpt) {
        if (threadId == 0 || fmtOpt == null) return "";
        ThreadRecord threadDesc = fmtOpt.findThread(threadId);
        return threadDesc == null ? "<system thread>" : threadDesc.getThreadName();
    }

    private static String describeThread(long threadId, FormatOptions fmtOpt) {
        // The of prefix is added only for a nonzero id, so a thread named main becomes of main.
        return (threadId == 0 ? "" : "of ") + threadName(threadId, fmtOpt);
    }

    public static String describeClass(long typeId, ClassDescProvider classDescs) {
        return describeClassOr(typeId, classDescs, "<invalid type>");
    }

    /**
     * A zero type id never reaches the lookup and yields defaultValue, which is <invalid type>
     * through describeClass; callers passing an empty default can test the length to detect id 0.
     */
    public static String describeClassOr(long typeId, ClassDescProvider classDescs, String defaultValue) {
        if (typeId != 0) {
            return classNameOf(typeId, classDescs);
        }
        return defaultValue;
    }

    private static String classNameOf(long typeId, ClassDescProvider classDescs) {
        // A missing provider and a class id the provider does not know both give <unknown class>.
        ClassInfo ci = classDescs == null ? null : classDescs.getClassDesc(typeId);
        return ci == null ? "<unknown class>" : ci.getTypeName();
    }

    /**
     * Joins thread and method parts with one space only when both are present: thread main with
     * method text M gives of main in M, only the thread gives of main, and neither gives an empty
     * string.
     */
    private static String describeLocation(long methodId, long threadId, SnapshotLookup snapshotLookup, FormatOptions fmtOpt) {
        StringBuilder sb = new StringBuilder();
        if (threadId != 0) {
            sb.append("of ").append(threadName(threadId, fmtOpt));
        }
        String method = methodDescription(methodId, snapshotLookup);
        if (sb.length() > 0 && method.length() > 0) {
            sb.append(' ');
        }
        if (method.length() > 0) {
            sb.append("in ").append(method);
        }
        return sb.toString();
    }

    // Appends the text to the plain content and, wrapped in {text:styles} if styles are given, to the markup.
    private static void appendMarkup(String s, StringBuffer content, StringBuffer markup, String styles) {
        content.append(s);
        if (styles != null) {
            markup.append('{');
        }
        markup.append(s);
        if (styles != null) {
            markup.append(':').append(styles).append('}');
        }
    }

    /**
     * Returns empty when the id is 0, no lookup is given or the method is unknown; otherwise the
     * declaring class name plus a dot (omitted without a declaring class), the method name and
     * arguments rendered from the method signature.
     */
    private static String methodDescription(long methodId, SnapshotLookup lookup) {
        if (methodId == 0 || lookup == null) {
            return "";
        }
        MethodDescriptor2 md = lookup.findMethodDesc(methodId);
        if (md == null) {
            return "";
        }
        return (md.getDeclaringClass() == null ? "" : (md.getDeclaringClass().getClassName() + ".")) +
               md.getMethodName() + SignatureParser.getVerboseArguments(md.getMethodSignature());
    }

    ReferenceType(int id, String name) {
        this(id, name, null, null, null);
    }

    ReferenceType(int id, String name, String description, String longDescription) {
        // Uses the name as the label as well.
        this(id, name, name, description, longDescription);
    }

    ReferenceType(int id, String name, String label, String description, String longDescription) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.description = description;
        this.longDescription = longDescription;
        presentation = new StyledName(name);
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public int getId() {
        return id;
    }

    public StyledName getPresentation() {
        return presentation;
    }

    /**
     * Exactly the five constants built with the two-argument constructor.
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
     * DOMINATOR_ROOT and UNKNOWN count as roots alongside the VM root kinds, while STATIC_FIELD
     * and the other field kinds do not; isTraceable falls back to this method.
     */
    public boolean isGcRoot() {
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

    public boolean isClassLevel() {
        // These class-oriented switches each pick a different subset: SUPERCLASS and INTERFACES
        // are class-linked, direct and class references but not class level, and AGGREGATED_CLASS
        // is the only aggregate kind counted as class level.
        switch (this) {
            case AGGREGATED_CLASS:
            case CONSTANT:
            case CLASS_LOADER:
            case STATIC_FIELD:
                return true;
        }
        return false;
    }

    public boolean isTraceable() {
        switch (this) {
            case AGGREGATED_INSTANCE:
            case AGGREGATED_CLASS:
            case AGGREGATED_CLASS_RECURSIVE:
            case OBJECTS_IN_SET:
            case CONSTANT:
            case CLASS_LOADER:
            case STATIC_FIELD:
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
        // Unlisted constants fall through to isGcRoot, and checked one by one, all 25 declared
        // constants end up true either way, so a new constant is traceable only if added here or
        // to isGcRoot.
        return isGcRoot();
    }

    /**
     * describe renders these three as their bold name alone and ignores the id slots.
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

    public boolean isClassLinked() {
        switch (this) {
            case AGGREGATED_INSTANCE:
            case AGGREGATED_CLASS:
            case AGGREGATED_CLASS_RECURSIVE:
            case CONSTANT:
            case CLASS_LOADER:
            case STATIC_FIELD:
            case SUPERCLASS:
            case INTERFACES:
                return true;
        }
        return false;
    }

    /**
     * Unlike isClassLinked this includes INSTANCE_FIELD; OBJECT_ARRAY_CONTENT and the collection
     * kinds are in neither set.
     */
    public boolean isDirectReference() {
        switch (this) {
            case AGGREGATED_INSTANCE:
            case AGGREGATED_CLASS:
            case AGGREGATED_CLASS_RECURSIVE:
            case CONSTANT:
            case CLASS_LOADER:
            case STATIC_FIELD:
            case INSTANCE_FIELD:
            case SUPERCLASS:
            case INTERFACES:
                return true;
        }
        return false;
    }

    public boolean isClassReference() {
        switch (this) {
            case AGGREGATED_CLASS:
            case CONSTANT:
            case CLASS_LOADER:
            case STATIC_FIELD:
            case SUPERCLASS:
            case INTERFACES:
                return true;
        }
        return false;
    }

    /**
     * Three of these, all but NATIVE_STACK, are also rendered by describe with a thread and method
     * location; NATIVE_STACK shows only a thread.
     */
    public boolean isThreadBound() {
        switch (this) {
            case JNI_LOCAL:
            case JAVA_FRAME:
            case NATIVE_STACK:
            case THREAD_OBJECT:
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * fillProperties always records a referenceName for these two, even when the description
     * equals the name.
     */
    public boolean isField() {
        switch (this) {
            case STATIC_FIELD:
            case INSTANCE_FIELD:
                return true;
        }
        return false;
    }

    public ClassInfo targetOf(Describable node, ClassDescLookup classDescLookup) {
        // Reads the class id from the node's estimated-size slot and the field index from its
        // depth slot.
        return targetClass(node.getEstimatedSize(), node.getDepth(), classDescLookup);
    }

    public ClassInfo targetClass(long classId, int index, ClassDescLookup classDescLookup) {
        // Class-linked kinds plus OBJECT_ARRAY_CONTENT and INSTANCE_OF_CLASS look up the class id
        // itself; all other kinds, such as the GC roots, OBJECTS_IN_SET and the collection kinds,
        // give null.
        switch (this) {
            case AGGREGATED_INSTANCE:
            case AGGREGATED_CLASS:
            case AGGREGATED_CLASS_RECURSIVE:
            case CONSTANT:
            case CLASS_LOADER:
            case STATIC_FIELD:
            case OBJECT_ARRAY_CONTENT:
            case SUPERCLASS:
            case INTERFACES:
            case INSTANCE_OF_CLASS:
                return classDescLookup.getClassDesc(classId);
            case INSTANCE_FIELD:
                // For instance fields, class id 0 or an unknown class gives null, a class without
                // a field list resolves to itself, and otherwise the result is the declaring class
                // of the field at index; an index outside the list makes List.get throw.
                ClassInfo ci = classId == 0 ? null : classDescLookup.getClassDesc(classId);
                if (ci == null) return null;
                List<FieldDescriptor> allFields = ci.getAllFields();
                return allFields == null ? ci : allFields.get(index).getDeclaringClass();
        }
        return null;
    }

    public StyledName describe(Describable node, ClassDescProvider classDescs, SnapshotLookup snapshotLookup,
                               FormatOptions fmtOpt) {
        // Unpacks the node as estimated size to typeId, retained size to threadId and depth to
        // fieldIndex; fillProperties unpacks a Describable the same way.
        return describe(node.getEstimatedSize(), node.getRetainedSize(), node.getDepth(), classDescs, snapshotLookup, fmtOpt);
    }

    /**
     * The slots mean different things per type: typeId is a class id for class and field kinds but
     * a thread id for NATIVE_STACK and THREAD_BLOCK, and for JNI_LOCAL, JAVA_FRAME and
     * THREAD_OBJECT typeId carries the thread and threadId the method id, matching
     * describeLocation's parameter order.
     */
    public StyledName describe(long typeId, long threadId, int fieldIndex, ClassDescProvider classDescs,
                               SnapshotLookup snapshotLookup, FormatOptions fmtOpt) {
        if (isCollectionEntry()) {
            // Markup is the name wrapped as {name:bold}, so the whole text is styled.
            return new StyledName(toString(), '{' + toString() + ":bold}");
        }
        switch (this) {
            case AGGREGATED_INSTANCE:
            case AGGREGATED_CLASS_RECURSIVE:
                String clazz = describeClass(typeId, classDescs);
                // The text comes from the of.class.0.label message while the markup is built
                // directly, e.g. of {Foo:bold} for class Foo.
                return new StyledName(Messages2.getString("of.class.0.label", new Object[]{clazz}), "of {" + clazz + ":bold}");

            case AGGREGATED_CLASS:
            case CLASS_LOADER:
            case SUPERCLASS:
            case INTERFACES:
                return labelWith(describeClass(typeId, classDescs));

            case JNI_LOCAL:
            case JAVA_FRAME:
            case THREAD_OBJECT:
                return labelWith(describeLocation(threadId, typeId, snapshotLookup, fmtOpt));

            case NATIVE_STACK:
            case THREAD_BLOCK:
                return labelWith(describeThread(typeId, fmtOpt));

            case CONSTANT:
                String cname = describeClass(typeId, classDescs);
                return labelWith(Messages2.getString("of.class.0.label", new Object[]{cname}));

            case STATIC_FIELD:
                return describeField(typeId, fieldIndex, true, classDescs);

            case INSTANCE_FIELD:
                return describeField(typeId, fieldIndex, false, classDescs);

            case OBJECT_ARRAY_CONTENT:
                // The empty default lets typeId 0 produce the bare name through labelWith instead
                // of showing <invalid type>.
                String objectArray = describeClassOr(typeId, classDescs, "");
                return labelWith(objectArray.length() > 0 ? Messages2.getString("of.class.0.label", new Object[]{objectArray}) : "");

            case INSTANCE_OF_CLASS:
                // Only a nonzero id with a non-empty class name gives instance of plus a bold
                // class name; otherwise the plain presentation is returned.
                if (typeId != 0) {
                    String classname = describeClassOr(typeId, classDescs, "");
                    if (classname.length() > 0) {
                        return new StyledName("instance of " + classname, "instance of {" + classname + ":bold}");
                    }
                }
                return getPresentation();
        }
        // Kinds without a case, such as UNKNOWN, JNI_GLOBAL, STICKY_CLASS, MONITOR_USED,
        // DOMINATOR_ROOT and OBJECTS_IN_SET, show the presentation built from the name.
        return getPresentation();
    }

    /**
     * Static fields are indexed in the class's static field list, instance fields in its full
     * field list. Without a provider or class the text is <unknown class>, without a field list it
     * is reference of T (class reference of T for statics), and an index outside the list gives
     * <unknown field>  of T. Otherwise the text reads name, field, of and the class, with only the
     * field name bolded in the markup.
     */
    private StyledName describeField(long classId, int fieldIndex, boolean staticField, ClassDescProvider classDescs) {
        ClassInfo classDesc = classDescs == null ? null : classDescs.getClassDesc(classId);
        if (classDesc == null) {
            return new StyledName("<unknown class>");
        }
        List<? extends FieldDescriptor> fields = staticField ? classDesc.getStaticFields() : classDesc.getAllFields();
        if (fields == null) {
            return new StyledName((staticField ? "class " : "") + "reference of " + classDesc.getTypeName());
        }
        if (fieldIndex < 0 || fieldIndex >= fields.size()) {
            return new StyledName("<unknown field>  of " + classDesc.getTypeName());
        }
        FieldDescriptor fieldDesc = fields.get(fieldIndex);
        StringBuffer content = new StringBuffer();
        StringBuffer markup = new StringBuffer();
        appendMarkup(toString(), content, markup, null);
        appendMarkup(" ", content, markup, null);
        appendMarkup(fieldDesc.getName(), content, markup, "bold");
        appendMarkup(" of ", content, markup, null);
        appendMarkup(classDesc.getTypeName(), content, markup, null);
        ClassInfo declaringClass = fieldDesc.getDeclaringClass();
        // Only a field declared by another class than classId gets the gray declared-by note, so a
        // field of Foo declared in Foo shows none.
        if (classId != declaringClass.getClassId()) {
            appendMarkup(" ", content, markup, null);
            appendMarkup("(" + Messages2.getString("declared.by.0.label", new Object[]{declaringClass.getTypeName()}) + ")", content, markup, "f:(128,128,128)");
        }
        return new StyledName(content.toString(), markup.toString());
    }

    private StyledName labelWith(String ext) {
        // Appends ext after a single space, or returns the bare name when ext is empty, as for an
        // empty location.
        return new StyledName(this + (ext.length() > 0 ? " " + ext : ""));
    }

    public void fillProperties(Map<String, String> map, Describable describable, ClassDescProvider classDescs,
                               SnapshotLookup snapshotLookup, FormatOptions fmtOpt) {
        fillProperties(map, describable.getEstimatedSize(), describable.getRetainedSize(), describable.getDepth(),
                classDescs, snapshotLookup, fmtOpt);
    }

    public void fillProperties(Map<String, String> map, long typeId, long threadId, int fieldIndex,
                               ClassDescProvider classDescs, SnapshotLookup snapshotLookup, FormatOptions fmtOpt) {
        // referenceType is always the localized name; referenceName is added only when the
        // described text differs from it or the type is a field, so a description that adds
        // nothing to the name is left out.
        String typeName = toString();
        map.put("referenceType", typeName);
        String description = describe(typeId, threadId, fieldIndex, classDescs, snapshotLookup, fmtOpt).getText();
        if (!description.equals(typeName) || isField()) {
            map.put("referenceName", description);
        }
    }

    public void fillProperties(Map<String, String> map, long typeId, long threadId, int fieldIndex,
                               ClassDescProvider classDescs, SnapshotLookup snapshotLookup, FormatOptions fmtOpt,
                               long estimatedSize, long count) {
        // Same entries as the base overload plus count and sizeBytes as decimal strings, both
        // taken straight from the arguments.
        fillProperties(map, typeId, threadId, fieldIndex, classDescs, snapshotLookup, fmtOpt);
        map.put("count", String.valueOf(count));
        map.put("sizeBytes", String.valueOf(estimatedSize));
    }
}
