/*
 * Enumerates the kinds of heap references, each with a unique numeric id, a key that doubles as
 * its display string, and optional label and description texts. Static lookups map ids and keys
 * back to constants, and switch-based predicates group constants into categories such as GC roots,
 * class-level references or collection entries. describeReferenceAt turns a constant plus two
 * longs and an int slot into an ElementName with plain and styled text, resolving class, method
 * and thread names through the lookups passed in. fillMap stores that text in a string map.
 * describeReference, resolveHolder and fillMapFromGraph take those numbers from a StackFrame's
 * start time, end time and depth.
 */
package com.zendeno.core.heap2;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.profile.ThreadSource;
import com.zendeno.core.data.ClassLookup;
import com.zendeno.core.data.DescLookup;
import com.zendeno.core.model.frame.StackFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public enum ReferenceType {
    /**
     * UNKNOWN uses the five-argument constructor with a null label and empty description texts, so
     * callers of getLabel must allow null here.
     */
    UNKNOWN(51,
            CoreMessages.getString("reference.type.unknown"),
            null,
            "",
            ""
    ),
    JNI_GLOBAL(52,
            CoreMessages.getString("reference.type.jni.global"),
            "JNI global",
            CoreMessages.getString("reference.type.description.global"),
            CoreMessages.text("reference.type.jni.global", "Native JNI code has created a <b>long-lived reference</b> " +
                    "that prevents the object from being garbage collected." +
                    "Global JNI references must be freed explicitly." +
                    "<p>No further localization is possible.</p>")
    ),
    JNI_LOCAL(53,
            CoreMessages.getString("reference.type.jni.local"),
            "JNI local",
            CoreMessages.getString("reference.type.description.local"),
            CoreMessages.text("reference.type.jni.local", "Native JNI code has created a <b>short-lived reference</b> " +
                    "that prevents the object from being garbage collected." +
                    "Local JNI references are automatically deleted when their creating stack frame returns." +
                    "<p>No further localization is possible.</p>")
    ),
    /**
     * From here on the constants use the four-argument constructor, so the key also serves as the
     * label, the second text becomes the short description and the third the long one; INTERFACES
     * and COLLECTION_CONTENT go back to the explicit-label form.
     */
    JAVA_FRAME(54,
            CoreMessages.getString("reference.type.java.frame"),
            CoreMessages.getString("reference.type.description.frame"),
            CoreMessages.text("reference.type.java.frame", "An object that is used in an active stack frame cannot be garbage collected. " +
                    "Stack frames can be active permanently if a method calls never returns." +
                    "<p>The thread and the method name of the stack frame are specified.</p>")
    ),
    NATIVE_STACK(55,
            CoreMessages.getString("reference.type.native.stack"),
            CoreMessages.getString("reference.type.description.native.stack"),
            CoreMessages.text("reference.type.native.stack", "The JVM maintains native stacks that can hold references to Java objects " +
                    "and prevent them from being garbage collected." +
                    "<p>The thread name is specified.</p>")
    ),
    STICKY_CLASS(56,
            CoreMessages.getString("reference.type.sticky.class"),
            CoreMessages.getString("reference.type.description.sticky.class"),
            CoreMessages.text("reference.type.sticky.class", "A sticky class is a class that the JVM will not garbage collect under any " +
                    "circumstance. For example, classes from the boot class path are sticky classes.")
    ),
    THREAD_BLOCK(57,
            CoreMessages.getString("reference.type.thread.block"),
            CoreMessages.getString("reference.type.description.thread.block"),
            CoreMessages.text("reference.type.thread.block", "A thread is waiting to enter the monitor of the referenced object." +
                    "<p>The thread name is also specified.</p>")
    ),
    MONITOR_USED(58,
            CoreMessages.getString("reference.type.monitor.used"),
            CoreMessages.getString("reference.type.description.monitor.used"),
            CoreMessages.text("reference.type.monitor.used", "A synchronized block is using the monitor of the object, so it cannot be garbage collected.")
    ),
    CONSTANT(59,
            CoreMessages.getString("reference.type.constant"),
            CoreMessages.getString("reference.type.description.constant"),
            CoreMessages.text("reference.type.constant", "The constant pool of a class is a section of the class file defining constants that are " +
                    "used by the bytecode. It can contain references to certain objects like " +
                    "<tt>java.lang.String</tt> or <tt>java.lang.Class</tt> objects.")
    ),
    STATIC_FIELD(60,
            CoreMessages.getString("reference.type.static.field"),
            CoreMessages.getString("reference.type.description.static.field"),
            CoreMessages.text("reference.type.static.field", "The reference from a static field of a class prevents the object from being garbage collected.")
    ),
    INSTANCE_FIELD(61,
            CoreMessages.getString("reference.type.instance.field"),
            CoreMessages.getString("reference.type.description.instance.field"),
            CoreMessages.text("reference.type.instance.field", "The reference from a instance field of an object prevents the object from being garbage collected.")
    ),
    OBJECT_ARRAY_CONTENT(62,
            CoreMessages.getString("reference.type.object.array.content"),
            CoreMessages.getString("reference.type.description.object.array.content"),
            CoreMessages.text("reference.type.array.content", "An array element is set to the object and in this way prevents the object from being garbage collected.")
    ),
    CLASS_LOADER(63,
            CoreMessages.getString("reference.type.class.loader"),
            CoreMessages.getString("reference.type.description.class.loader"),
            CoreMessages.text("reference.type.class.loader", "A class loader references all its loaded classes. In that way, they cannot be garbage collected separately, but only together with their class loader.")
    ),
    INTERFACES(64,
            CoreMessages.getString("reference.type.interfaces"),
            "interface",
            CoreMessages.getString("reference.type.description.interfaces"),
            CoreMessages.text("reference.type.interfaces", "When a class implements an interface, the interface cannot be garbage collected.")
    ),
    THREAD_OBJECT(65,
            CoreMessages.getString("reference.type.thread.object"),
            CoreMessages.getString("reference.type.description.thread.object"),
            CoreMessages.text("reference.type.thread.object", "Live threads cannot be garbage collected. The thread name is specified.")
    ),
    SUPERCLASS(100,
            CoreMessages.getString("reference.type.superclass"),
            CoreMessages.getString("reference.type.description.superclass"),
            CoreMessages.text("reference.type.superclass", "If a class is derived from another class, the super class cannot be garbage collected.")
    ),
    COLLECTION_CONTENT(200,
            CoreMessages.getString("reference.type.collection.content"),
            "collection",
            CoreMessages.getString("reference.type.description.collection.content"),
            CoreMessages.text("reference.type.collection.content", "ZendeNo shortens the internal reference structure of standard " +
                    "collections in the <tt>java.util</tt> package to help you interpret " +
                    "relationships on the heap. This reference type means that the object is " +
                    "held by a standard collection that is derived from <tt>java.util.Collection</tt>.")
    ),
    MAP_KEY(201,
            CoreMessages.getString("reference.type.map.key"),
            CoreMessages.getString("reference.type.description.map.key"),
            CoreMessages.text("reference.type.map.key", "ZendeNo shortens the internal reference structure of standard " +
                    "maps in the <tt>java.util</tt> package to help you interpret " +
                    "relationships on the heap. This reference type means that the " +
                    "object is a <b> key in a map</b> that is derived from <tt>java.util.Map</tt>.")
    ),
    MAP_VALUE(202,
            CoreMessages.getString("reference.type.map.value"),
            CoreMessages.getString("reference.type.description.map.value"),
            CoreMessages.text("reference.type.map.value", "ZendeNo shortens the internal reference structure of standard maps " +
                    "in the <tt>java.util</tt> package to help you interpret relationships " +
                    "on the heap. This reference type means that the object is a " +
                    "<b>value in a map</b> that is derived from <tt>java.util.Map</tt>.")
    ),
    INSTANCE_OF_CLASS(300,
            CoreMessages.getString("reference.type.instance.of.class"),
            CoreMessages.getString("reference.type.description.instance.of.class"),
            CoreMessages.text("reference.type.instance.of.class", "Any instance of class prevents its class from being garbage collected")
    ),
    /**
     * The aggregated and synthetic constants from here on pass only an id and a key, leaving
     * label, description and long description null; their display and toString still use the key.
     */
    AGGREGATED_INSTANCE(301,
            CoreMessages.getString("reference.type.aggregated.instances")
    ),
    AGGREGATED_CLASS(302,
            CoreMessages.getString("reference.type.aggregated.class")
    ),
    AGGREGATED_CLASS_RECURSIVE(303,
                    CoreMessages.getString("reference.type.aggregated.class.recursive")
    ),
    DOMINATOR_ROOT(304,
            CoreMessages.getString("reference.type.dominator.root")
    ),
    OBJECTS_IN_SET(305,
            CoreMessages.getString("reference.type.objects.in.set")
    ),
    COLLAPSED_REFERENCES(306,
            CoreMessages.getString("reference.type.collapsed")
    )
    ;

    /**
     * Looked up by fromId, which returns the first constant with a matching id, so ids must stay
     * unique across the enum.
     */
    private final int typeId;
    private final String label;
    private final String description;
    private final String longDescription;
    /**
     * Localized name that toString returns, so concatenating a constant yields this text; it is
     * also what fromKey matches against.
     */
    private final String key;
    /**
     * Built once per constant from the key alone and returned as the fallback description when no
     * more specific text applies.
     */
    private final ElementName display;

    /**
     * Linear scan over values(); an id with no match throws AssertionError instead of returning
     * null.
     */
    public static ReferenceType fromId(int id) {
        for (ReferenceType type: values()) {
            if (type.getTypeId() == id) {
                return type;
            }
        }
        throw new AssertionError("no reference type with id " + id + " found");
    }

    /**
     * Compares each key with equals, so a null argument or any string not equal to a key throws
     * AssertionError.
     */
    public static ReferenceType fromKey(String key) {
        for (ReferenceType type: values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        throw new AssertionError("no reference type with name " + key + " found");
    }

    /**
     * Returns an empty string for id 0 or a missing source, and the placeholder <system thread>
     * when the source has no thread with that id.
     */
    public static String threadName(long threadId, ThreadSource source) {
        if (threadId == 0 || source == null) {
            return "";
        }
        ThreadRecord thread = source.getThread(threadId);
        return thread == null ? "<system thread>" : thread.getThreadName();
    }

    /**
     * Adds the prefix "of " only for a nonzero id; for example, id 7 for a thread named main gives
     * "of main", while id 0 gives an empty string.
     */
    private static String ofThreadName(long threadId, ThreadSource source) {
        return (threadId == 0 ? "" : "of ") + threadName(threadId, source);
    }

    public static String describeClass(long classId, ClassLookup source) {
        return describeClassOrDefault(classId, source, "<invalid type>");
    }

    /**
     * Id 0 yields the caller's default. Any other id is resolved by classNameOf, which answers
     * <unknown class> when the lookup is null or knows no such class.
     */
    public static String describeClassOrDefault(long classId, ClassLookup source, String defaultString) {
        if (classId != 0) {
            return classNameOf(classId, source);
        } else {
            return defaultString;
        }
    }

    private static String classNameOf(long classId, ClassLookup source) {
        ClassRecord classDesc = source == null ? null : source.getClassDesc(classId);
        return classDesc == null ? "<unknown class>" : classDesc.getJavaName();
    }

    /**
     * Joins the thread and method parts: thread T and method M give "of T in M", only a thread
     * gives "of T", only a method gives "in M", and neither gives an empty string.
     */
    private static String describeOwner(long methodId, long threadId, DescLookup methodSource, ThreadSource threadSource) {
        StringBuilder buffer = new StringBuilder();
        if (threadId != 0) {
            buffer.append("of ").append(threadName(threadId, threadSource));
        }
        String methodName = describeMethod(methodId, methodSource);
        if (!buffer.isEmpty() && !methodName.isEmpty()) {
            buffer.append(' ');
        }
        if (!methodName.isEmpty()) {
            buffer.append("in ").append(methodName);
        }
        return buffer.toString();
    }

    /**
     * Writes the same text to both buffers. In the styled buffer a non-null style wraps the text
     * as {text:style}, so "size" with style bold becomes {size:bold}, while a null style copies
     * the text unchanged.
     */
    private static void appendSegment(String string, StringBuffer plain, StringBuffer styled, String style) {
        plain.append(string);
        if (style != null) {
            styled.append('{');
        }
        styled.append(string);
        if (style != null) {
            styled.append(':').append(style).append('}');
        }
    }

    /**
     * Builds the declaring class name, a dot, the method name and the verbose argument list parsed
     * from the signature. Returns an empty string for id 0, a null source or an unknown method,
     * and omits the class prefix when no declaring class is recorded.
     */
    private static String describeMethod(long methodId, DescLookup methodSource) {
        if (methodId == 0 || methodSource == null) {
            return "";
        }
        FrameRef methodDesc = methodSource.getMethodDesc(methodId);
        if (methodDesc == null) {
            return "";
        }
        return (methodDesc.getDeclaringClass() == null ? "" : methodDesc.getDeclaringClass().getClassName() + ".") +
               methodDesc.getMethodName() + SignatureParser.getVerboseArguments(methodDesc.getMethodSignature());
    }

    /**
     * Two-argument form for constants without texts: label, description and long description stay
     * null.
     */
    ReferenceType(int typeId, String key) {
        this(typeId, key, null, null, null);
    }

    /**
     * Reuses the key as label and shifts the parameters named label and description into the
     * description and long description slots.
     */
    ReferenceType(int typeId, String key, String label, String description) {
        this(typeId, key, key, label, description);
    }

    ReferenceType(int typeId, String key, String label, String description, String longDescription) {
        this.typeId = typeId;
        this.key = key;
        this.label = label;
        this.description = description;
        this.longDescription = longDescription;
        // display depends only on the key, so changing a key changes both toString and the default
        // ElementName.
        display = new ElementName(key);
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

    public int getTypeId() {
        return typeId;
    }

    public ElementName getDisplay() {
        return display;
    }

    public boolean isCollapsedReferences() {
        return switch (this) {
            case COLLAPSED_REFERENCES -> true;
            default -> false;
        };
    }

    /**
     * Covers the aggregation and set constants, including DOMINATOR_ROOT, which isGcRoot also
     * counts.
     */
    public boolean isAggregated() {
        return switch (this) {
            case AGGREGATED_INSTANCE, AGGREGATED_CLASS, AGGREGATED_CLASS_RECURSIVE, DOMINATOR_ROOT, OBJECTS_IN_SET -> true;
            default -> false;
        };
    }

    /**
     * UNKNOWN and DOMINATOR_ROOT count as roots here alongside the JVM root kinds;
     * isNamedReference falls back to this method for the constants it does not list.
     */
    public boolean isGcRoot() {
        return switch (this) {
            case UNKNOWN,
                    JNI_GLOBAL, JNI_LOCAL, JAVA_FRAME, NATIVE_STACK,
                    STICKY_CLASS, THREAD_BLOCK, MONITOR_USED, THREAD_OBJECT, DOMINATOR_ROOT -> true;
            default -> false;
        };
    }

    public boolean isClassHeld() {
        return switch (this) {
            case STATIC_FIELD, CONSTANT, CLASS_LOADER, AGGREGATED_CLASS -> true;
            default -> false;
        };
    }

    /**
     * Together with the GC roots reached through the default branch, this returns true for every
     * constant except COLLAPSED_REFERENCES.
     */
    public boolean isNamedReference() {
        return switch (this) {
            case STATIC_FIELD, CONSTANT,
                    INSTANCE_FIELD, OBJECT_ARRAY_CONTENT, CLASS_LOADER,
                    INTERFACES, SUPERCLASS, COLLECTION_CONTENT, MAP_KEY, MAP_VALUE, INSTANCE_OF_CLASS,
                    AGGREGATED_INSTANCE, AGGREGATED_CLASS, AGGREGATED_CLASS_RECURSIVE, OBJECTS_IN_SET -> true;
            default -> isGcRoot();
        };
    }

    public boolean isCollectionEntry() {
        return switch (this) {
            case COLLECTION_CONTENT, MAP_KEY, MAP_VALUE -> true;
            default -> false;
        };
    }

    /**
     * The isClassLevel set plus AGGREGATED_INSTANCE and AGGREGATED_CLASS_RECURSIVE;
     * isFieldOrClassRef adds INSTANCE_FIELD on top of this set.
     */
    public boolean isStrongClassRef() {
        return switch (this) {
            case STATIC_FIELD, CONSTANT,
                    CLASS_LOADER, INTERFACES, SUPERCLASS,
                    AGGREGATED_INSTANCE, AGGREGATED_CLASS, AGGREGATED_CLASS_RECURSIVE -> true;
            default -> false;
        };
    }

    public boolean isFieldOrClassRef() {
        return switch (this) {
            case STATIC_FIELD, CONSTANT,
                    INSTANCE_FIELD, CLASS_LOADER, INTERFACES, SUPERCLASS,
                    AGGREGATED_INSTANCE, AGGREGATED_CLASS, AGGREGATED_CLASS_RECURSIVE -> true;
            default -> false;
        };
    }

    /**
     * Equals the isClassHeld set plus INTERFACES and SUPERCLASS.
     */
    public boolean isClassLevel() {
        return switch (this) {
            case STATIC_FIELD, CONSTANT,
                    CLASS_LOADER, INTERFACES, SUPERCLASS, AGGREGATED_CLASS -> true;
            default -> false;
        };
    }

    /**
     * THREAD_BLOCK is not included, although describeReferenceAt also resolves a thread name for
     * it.
     */
    public boolean isThreadRelated() {
        return switch (this) {
            case JNI_LOCAL, JAVA_FRAME, NATIVE_STACK, THREAD_OBJECT -> true;
            default -> false;
        };
    }

    /**
     * Returns the key; string concatenation in styled and describeReferenceAt relies on this.
     */
    @Override
    public String toString() {
        return key;
    }

    /**
     * fillMap uses this to emit a referenceName for field references even when the text equals the
     * key.
     */
    public boolean isFieldReference() {
        return switch (this) {
            case INSTANCE_FIELD, STATIC_FIELD -> true;
            default -> false;
        };
    }

    /**
     * Reads the class id from the frame's start time and the field slot from its depth.
     */
    public ClassRecord resolveHolder(StackFrame self, ClassLookup lookup) {
        return resolveClass(self.getStartTime(), self.getDepth(), lookup);
    }

    /**
     * For the listed class-side types, referenceExtra is a class id resolved directly. For
     * INSTANCE_FIELD it names the owning class, and referenceSlot indexes that class's full field
     * list to return the class declaring that field. Every other type yields null. classSource
     * must be non-null for the listed types.
     */
    public ClassRecord resolveClass(long referenceExtra, int referenceSlot, ClassLookup classSource) {
        switch (this) {
            case STATIC_FIELD:
            case CONSTANT:
            case OBJECT_ARRAY_CONTENT:
            case CLASS_LOADER:
            case INTERFACES:
            case SUPERCLASS:
            case INSTANCE_OF_CLASS:
            case AGGREGATED_INSTANCE:
            case AGGREGATED_CLASS:
            case AGGREGATED_CLASS_RECURSIVE:
                return classSource.getClassDesc(referenceExtra);

            case INSTANCE_FIELD:
                // Id 0 returns null at once without consulting the lookup.
                ClassRecord cd = referenceExtra == 0 ? null : classSource.getClassDesc(referenceExtra);
                if (cd == null) {
                    return null;
                } else {
                    ArrayList<FieldInfo> fields = cd.getAllFields();
                    // The slot must be a valid index into getAllFields; when the class has no
                    // field list, the owning class itself is returned.
                    return fields != null ? fields.get(referenceSlot).getDefiningClass() : cd;
                }

            default:
                return null;
        }
    }

    /**
     * Maps the frame's start time to referenceExtra, its end time to the second long and its depth
     * to the slot.
     */
    public ElementName describeReference(StackFrame graph, ClassLookup classDescProvider, DescLookup methodSource, ThreadSource threadSource) {
        return describeReferenceAt(graph.getStartTime(), graph.getEndTime(), graph.getDepth(), classDescProvider, methodSource, threadSource);
    }

    /**
     * Collection entries return the key with a bold styled form. The remaining types build their
     * text from the ids, and unlisted types fall back to the plain display.
     */
    public ElementName describeReferenceAt(long referenceExtra, long startTime, int referenceSlot, ClassLookup classDescProvider, DescLookup methodSource, ThreadSource threadSource) {
        if (isCollectionEntry()) {
            return new ElementName(toString(), "{" + this + ":bold}");
        } else {
            switch (this) {
                // Here referenceExtra is passed as the thread id and startTime as the method id,
                // giving for example "K of T in M" for key K.
                case JNI_LOCAL, JAVA_FRAME, THREAD_OBJECT:
                    return styled(describeOwner(startTime, referenceExtra, methodSource, threadSource));
                // Only the thread is named; with thread id 0 the suffix is empty and the result is
                // just the key.
                case NATIVE_STACK, THREAD_BLOCK:
                    return styled(ofThreadName(referenceExtra, threadSource));
                case INSTANCE_OF_CLASS:
                    // Id 0 or an empty resolved name falls back to the plain display; otherwise
                    // the plain text is "instance of Name", with Name bolded in the styled form.
                    if (referenceExtra == 0) {
                        return getDisplay();
                    } else {
                        String name = describeClassOrDefault(referenceExtra, classDescProvider, "");
                        return name.isEmpty() ? getDisplay() : new ElementName("instance of " + name, "instance of {" + name + ":bold}");
                    }
                case STATIC_FIELD:
                    return describeField(referenceExtra, referenceSlot, true, classDescProvider);
                case INSTANCE_FIELD:
                    return describeField(referenceExtra, referenceSlot, false, classDescProvider);
                // Id 0 is described as <invalid type> and an unresolved class as <unknown class>.
                case CLASS_LOADER, INTERFACES, SUPERCLASS, AGGREGATED_CLASS:
                    return styled(describeClass(referenceExtra, classDescProvider));
                case OBJECT_ARRAY_CONTENT:
                    // The empty default means id 0 yields only the key, without a class phrase.
                    String name = describeClassOrDefault(referenceExtra, classDescProvider, "");
                    return styled(name.isEmpty() ? "" : CoreMessages.getString("of.class.0.label", name));
                case CONSTANT:
                    // Unlike OBJECT_ARRAY_CONTENT, id 0 still produces a class phrase, built from
                    // <invalid type>.
                    name = describeClass(referenceExtra, classDescProvider);
                    return styled(CoreMessages.getString("of.class.0.label", name));
                case AGGREGATED_INSTANCE, AGGREGATED_CLASS_RECURSIVE:
                    name = describeClass(referenceExtra, classDescProvider);
                    // The plain text comes from the localized label, while the styled text is
                    // assembled directly as "of {Name:bold}".
                    return new ElementName(CoreMessages.getString("of.class.0.label", name), "of {" + name + ":bold}");
                default:
                    return getDisplay();
            }
        }
    }

    /**
     * Resolves the class, then picks the field by index from its static fields or from all fields;
     * a missing class, a missing field list or an out-of-range index each yields a fixed fallback
     * text. Example: with key K, field size at index 2 of a.B gives plain "K size of a.B" and
     * styled "K {size:bold} of a.B".
     */
    private ElementName describeField(long classId, int fieldIndex, boolean staticField, ClassLookup classSource) {
        ClassRecord classDesc = classSource == null ? null : classSource.getClassDesc(classId);
        if (classDesc == null) {
            return new ElementName("<unknown class>");
        } else {
            List<FieldInfo> fields = staticField ? classDesc.getStaticFields() : classDesc.getAllFields();
            if (fields == null) {
                // Without a field list only the owning class is named, prefixed with "class " for
                // static fields.
                return new ElementName((staticField ? "class " : "") + "reference of " + classDesc.getJavaName());
            } else {
                if (fieldIndex >= 0 && fieldIndex < fields.size()) {
                    FieldInfo fieldInfo = fields.get(fieldIndex);

                    StringBuffer plain = new StringBuffer();
                    StringBuffer styled = new StringBuffer();

                    appendSegment(toString(), plain, styled, null);
                    appendSegment(" ", plain, styled, null);
                    appendSegment(fieldInfo.getName(), plain, styled, "bold");
                    appendSegment(" of ", plain, styled, null);
                    appendSegment(classDesc.getJavaName(), plain, styled, null);

                    ClassRecord definingClass = fieldInfo.getDefiningClass();
                    // When the field's defining class differs from classId, a parenthesised
                    // declared-by note in its own style is appended.
                    if (classId != definingClass.getClassId()) {
                        appendSegment(" ", plain, styled, null);
                        appendSegment("(" + CoreMessages.getString("declared.by.0.label", definingClass.getJavaName()) + ")", plain, styled, "f:(128,128,128)");
                    }

                    return new ElementName(plain.toString(), styled.toString());
                } else {
                    return new ElementName("<unknown field> " + " of " + classDesc.getJavaName());
                }
            }
        }
    }

    /**
     * Appends the name after a space only when it is non-empty, so key K with "of main" gives "K
     * of main" and with an empty name gives just "K".
     */
    private ElementName styled(String name) {
        return new ElementName(this + (name.isEmpty() ? "" : " " + name));
    }

    /**
     * Uses the same frame-to-argument mapping as describeReference.
     */
    public void fillMapFromGraph(Map<String, String> map, StackFrame graph, ClassLookup classDescProvider, DescLookup methodSource, ThreadSource threadSource) {
        fillMap(map, graph.getStartTime(), graph.getEndTime(), graph.getDepth(), classDescProvider, methodSource, threadSource);
    }

    /**
     * Always stores referenceType as the key. referenceName is added only when the description
     * text differs from the key or the type is a field reference, so a bare fallback description
     * adds no entry.
     */
    public void fillMap(Map<String, String> map, long referenceExtra, long startTime, int referenceSlot, ClassLookup classDescProvider, DescLookup methodSource, ThreadSource threadSource) {
        String key = toString();
        map.put("referenceType", key);
        ElementName display = describeReferenceAt(referenceExtra, startTime, referenceSlot, classDescProvider, methodSource, threadSource);
        String displayName = display.getText();
        if (!displayName.equals(key) || isFieldReference()) {
            map.put("referenceName", displayName);
        }
    }

    /**
     * Runs fillMap first, then stores absoluteSize under count and size under sizeBytes, replacing
     * any earlier values for those keys.
     */
    public void fillMapWithStats(Map<String, String> map, long referenceExtra, long startTime, int referenceSlot, ClassLookup classDescProvider, DescLookup methodSource, ThreadSource threadSource, long size, long absoluteSize) {
        fillMap(map, referenceExtra, startTime, referenceSlot, classDescProvider, methodSource, threadSource);
        map.put("count", String.valueOf(absoluteSize));
        map.put("sizeBytes", String.valueOf(size));
    }
}
