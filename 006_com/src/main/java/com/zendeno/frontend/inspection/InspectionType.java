/*
 * Describes each heap inspection the front end offers and maps it to a core analysis kind, a
 * display label, a category, a parameter class and HTML help text. Every constant goes through the
 * five-argument constructor, either directly or through the four-argument one, which fills in
 * EmptyParameter as the parameter class. The query methods answer by checking the constant's
 * identity, its core kind or its parameter class. HTTP_SESSIONS reuses the core DERIVED_INSTANCES
 * kind, so anything that looks at getKind treats the two alike, while their parameter class, label
 * and text differ.
 */
package com.zendeno.frontend.inspection;

import com.zendeno.core.comm.AgentInterface;
import com.zendeno.frontend.inspection.parameter.ArrayTypeParameter;
import com.zendeno.frontend.inspection.parameter.ArrayTypeWithSizeParameter;
import com.zendeno.frontend.inspection.parameter.ClassNameParameter;
import com.zendeno.frontend.inspection.parameter.EmptyParameter;
import com.zendeno.frontend.inspection.parameter.FilterScriptParameter;
import com.zendeno.frontend.inspection.parameter.GroupingScriptParameter;
import com.zendeno.frontend.inspection.parameter.HttpSessionParameter;
import com.zendeno.frontend.inspection.parameter.MinimumSizeParameter;
import com.zendeno.frontend.inspection.parameter.PrimitiveWrapperTypeParameter;
import com.zendeno.frontend.inspection.parameter.ReferenceTypeInspection;
import com.zendeno.frontend.inspection.parameter.ScriptParameter;

/**
 * Constants pass four or five arguments; only the five-argument form names a parameter class, and
 * the description strings are HTML fragments using tt, p and b tags.
 */
public enum InspectionType {
    /**
     * Whether isNotInstanceBased counts this constant as instance based depends only on whether
     * FilterScriptParameter is assignable to ScriptParameter.
     */
    CUSTOM_FILTER(com.zendeno.core.analysis2.InspectionType.CUSTOM_FILTER, "Custom filter", InspectionCategory.CUSTOM, FilterScriptParameter.class,
            "Filter all objects in the current object set with a code snippet. Return <tt>true</tt> if an object should be added to the new object set and <tt>false</tt> if it should be discarded." +
            "<p><b>Note: In the reference view, you can apply a filter to a selected outgoing chain of references.</b>"),
    CUSTOM_GROUPING(com.zendeno.core.analysis2.InspectionType.CUSTOM_GROUPING, "Custom grouping", InspectionCategory.CUSTOM, GroupingScriptParameter.class,
            "Group the current object set with a code snippet. Return the key for each object as a <tt>java.lang.String</tt> object. Objects with the same key will be in the same group." +
            "<p>After the inspection is calculated, you will see a statistics table at the top of all heap walker view where you can select each group and analyze its members separately."),
    /**
     * With MinimumSizeParameter, getSizeLabel gives "length" and getDefaultThreshold gives 20 for
     * this constant.
     */
    DUPLICATE_STRINGS(com.zendeno.core.analysis2.InspectionType.DUPLICATE_STRINGS, "Duplicate strings", InspectionCategory.DUPLICATE, MinimumSizeParameter.class,
            "Find duplicate <tt>java.lang.String</tt> objects in the current object set." +
            "<p>After the inspection is calculated, you will see a statistics table at the top of all heap walker view where you can select each duplicate string value and analyze the corresponding string objects separately." +
            "<p>Note: If no <tt>java.lang.String</tt> objects are contained in the current object set, the inspection will return the empty object set."),
    DUPLICATE_PRIMITIVE_WRAPPERS(com.zendeno.core.analysis2.InspectionType.DUPLICATE_PRIMITIVE_WRAPPERS, "Duplicate primitive wrappers", InspectionCategory.DUPLICATE, PrimitiveWrapperTypeParameter.class,
            "Find duplicate primitive wrapper objects like <tt>java.lang.Integer</tt> in the current object set." +
                    "<p>After the inspection is calculated, you will see a statistics table at the top of all heap walker view where you can select each duplicate primitive value and analyze the corresponding wrapper objects separately." +
                    "<p>Note: If no wrapper objects of the selected type are contained in the current object set, the inspection will return the empty object set."),
    DUPLICATE_ARRAYS(com.zendeno.core.analysis2.InspectionType.DUPLICATE_ARRAYS, "Duplicate arrays", InspectionCategory.DUPLICATE, ArrayTypeWithSizeParameter.class,
            "Find duplicate arrays in the current object set." +
            "<p>After the inspection is calculated, you will see a statistics table at the top of all heap walker view where you can select each duplicate array value and analyze the corresponding arrays separately." +
            "<p>Note: If no arrays of the selected type are contained in the current object set, the inspection will return the empty object set."),
    /**
     * This constant needs the JVMTI11 agent capability, has a default cutoff of 31, a default
     * threshold of 100 and the size label "shallow size in bytes".
     */
    SPARSE_ARRAYS(com.zendeno.core.analysis2.InspectionType.SPARSE_ARRAYS, "Sparse arrays", InspectionCategory.COLLECTIONS, MinimumSizeParameter.class,
            "Find object arrays that contain a high percentage of <tt>null</tt> values." +
            "<p>After the inspection is calculated, the object group table will group arrays according to their percentage of null values. There is a cutoff below which no arrays are included in the object set." +
            "<p>Note: If no arrays of the selected type are contained in the current object set, the inspection will return the empty object set."),
    /**
     * Like SPARSE_ARRAYS, this needs JVMTI11 and has a cutoff of 31, but its threshold falls to
     * the default of 10 and its size label to "size".
     */
    ZERO_LENGTH_ARRAYS(com.zendeno.core.analysis2.InspectionType.ZERO_LENGTH_ARRAYS, "Arrays with zero length", InspectionCategory.COLLECTIONS, ArrayTypeParameter.class,
            "Find object arrays whose length is zero. This may be an opportunity to use a <tt>null</tt> value in order to reduce memory consumption." +
            "<p>Note: If no arrays of the selected type are contained in the current object set, the inspection will return the empty object set."),
    /**
     * The threshold of 20 pairs with the size label "map size".
     */
    HASH_MAP_DISTRIBUTION(com.zendeno.core.analysis2.InspectionType.HASH_MAP_DISTRIBUTION, "Hash maps with bad key distribution", InspectionCategory.COLLECTIONS, MinimumSizeParameter.class,
            "Find hash maps with a bad distribution of keys. This may be an opportunity to improve the <tt>hasCode()</tt> method of objects in order to speed up lookups in the map." +
            "<p>After the inspection is calculated, the object group table will group hash maps according to their distribution quality. There is a cutoff below which no hash maps are included in the object set. The objects with the highest hash map distribution quality will be at the top."),
    /**
     * Passes no parameter class, so EmptyParameter.class is used.
     */
    NULL_FIELDS(com.zendeno.core.analysis2.InspectionType.NULL_FIELDS, "Null fields", InspectionCategory.REFERENCE,
            "Find objects with fields that have a high percentage of null values. These fields could be moved to derived classes or aggregated objects."),
    /**
     * The only constant with a default cutoff of 20.
     */
    WEAKLY_REFERENCED(com.zendeno.core.analysis2.InspectionType.WEAKLY_REFERENCED, "Weakly referenced objects", InspectionCategory.REFERENCE, ReferenceTypeInspection.class,
            "Find objects that are (transitively) referenced through a weak, soft of phantom reference." +
            "<p>To analyze the reference paths, go to the \"Reference\" view after the inspection is calculated and show the path to the garbage collector root for selected objects."),
    RETAINED_BY_INNER_CLASS(com.zendeno.core.analysis2.InspectionType.RETAINED_BY_INNER_CLASS, "Objects retained by inner class", InspectionCategory.REFERENCE,
            "Find objects that only referenced implicitly by one of their non-static inner classes. Sometimes this can be the cause of a memory leak."),
    MANY_INCOMING_REFERENCES(com.zendeno.core.analysis2.InspectionType.MANY_INCOMING_REFERENCES, "Objects with many incoming references", InspectionCategory.REFERENCE,
            "Find objects that have many incoming references." +
            "<p>After the inspection is calculated, the object group table will group instances according to their incoming reference count. There is a cutoff below which no instances are included in the object set. The objects with the most incoming references will be at the top."),
    SELF_REFERENCING_OBJECTS(com.zendeno.core.analysis2.InspectionType.SELF_REFERENCING_OBJECTS, "Objects that reference themselves", InspectionCategory.REFERENCE,
            "Find objects that reference themselves directly. This may be an opportunity to remove a field." +
            "<p>After the inspection is calculated, the object group table will group instances and classes according to how many of their (static) fields reference itself. The objects with the most self-references will be at the top."),
    DUPLICATE_CLASSES(com.zendeno.core.analysis2.InspectionType.DUPLICATE_CLASSES, "Classes with identical names", InspectionCategory.CLASSES,
            "Find classes with the same name that are loaded by different class loaders." +
            "<p>After the inspections is calculated, the object group table will show the class names and the counts of how many classes were loaded under that name. The inspection selects <tt>java.lang.Class</tt> objects, not instances. If you are interested in instances of a particular class," +
                    "switch to the \"Incoming references\" view and use the \"live instances\" reference to select all instances."),
    CLASS_LOADER_GROUPING(com.zendeno.core.analysis2.InspectionType.CLASS_LOADER_GROUPING, "Instances grouped by class loaders", InspectionCategory.CLASSES,
            "Partition all instances by the class loaders that loaded them." +
            "<p>After the inspection is calculated, the object group table shows the list of class loaders with their loaded instance counts. If you are interested in seeing the classes rather than the instances, switch to the \"Classes\" view after the inspection has completed."),
    DERIVED_INSTANCES(com.zendeno.core.analysis2.InspectionType.DERIVED_INSTANCES, "Instances of classes derived from specific base class", InspectionCategory.CLASSES, ClassNameParameter.class,
            "Find instances that are derived from a selected class or that implement a selected interface." +
            "<p>If you are interested in seeing the classes rather than the instances, switch to the \"Classes\" view after the inspection has completed."),
    /**
     * Its core kind is DERIVED_INSTANCES, not a kind of its own, so isNotDerivedInstances is false
     * here as well; the fixed interface comes from HttpSessionParameter rather than from a class
     * the user picks.
     */
    HTTP_SESSIONS(com.zendeno.core.analysis2.InspectionType.DERIVED_INSTANCES, "HTTP session objects", InspectionCategory.CLASSES, HttpSessionParameter.class,
            "Find all HTTP session objects. These are instances that implement <tt>javax.servlet.http.HttpSession</tt>." +
            "<p>This is a convenience inspection and has the same effect as running the \"Instances of classes derived from specific base class\" inspection with the above interface.");

    /**
     * Core analysis kind; the values are not unique across constants, because HTTP_SESSIONS and
     * DERIVED_INSTANCES share one.
     */
    private com.zendeno.core.analysis2.InspectionType kind;
    private String label;
    private InspectionCategory category;
    /**
     * Raw Class of the parameter type. It is never null for the constants declared here, because
     * the four-argument constructor puts EmptyParameter in its place.
     */
    private Class implementationClass;
    private String description;

    /**
     * Delegates so that parameterless inspections still carry a non-null parameter class that
     * isNotInstanceBased can test.
     */
    InspectionType(com.zendeno.core.analysis2.InspectionType kind, String label, InspectionCategory category, String description) {
        this(kind, label, category, EmptyParameter.class, description);
    }

    InspectionType(com.zendeno.core.analysis2.InspectionType kind, String label, InspectionCategory category, Class implementationClass, String description) {
        this.kind = kind;
        this.label = label;
        this.category = category;
        this.description = description;
        this.implementationClass = implementationClass;
    }

    public InspectionCategory getCategory() {
        return category;
    }

    public Class getImplementationClass() {
        return implementationClass;
    }

    public String getDescription() {
        return description;
    }

    public com.zendeno.core.analysis2.InspectionType getKind() {
        return kind;
    }

    /**
     * Returns null when no special agent capability is needed, which holds for every constant
     * except the two array inspections, so callers must check for null before using the result.
     */
    public AgentInterface getRequiredCapability() {
        if (this == SPARSE_ARRAYS || this == ZERO_LENGTH_ARRAYS) return AgentInterface.JVMTI11;
        return null;
    }

    /**
     * True only for ZERO_LENGTH_ARRAYS, checked by identity.
     */
    public boolean isZeroLengthArrays() {
        return (this == ZERO_LENGTH_ARRAYS);
    }

    /**
     * For example, SPARSE_ARRAYS and ZERO_LENGTH_ARRAYS return 31, WEAKLY_REFERENCED returns 20,
     * and every other constant, DUPLICATE_STRINGS included, returns 0.
     */
    public int getDefaultCutoff() {
        if (this == SPARSE_ARRAYS || this == ZERO_LENGTH_ARRAYS) return 31;
        else if (this == WEAKLY_REFERENCED) return 20;
        else return 0;
    }

    /**
     * Decided only by the parameter class. Constants that share one, as DUPLICATE_STRINGS,
     * SPARSE_ARRAYS and HASH_MAP_DISTRIBUTION share MinimumSizeParameter, always get the same
     * answer, so changing a parameter class can change this result.
     */
    public boolean isNotInstanceBased() {
        return !ScriptParameter.class.isAssignableFrom(getImplementationClass());
    }

    /**
     * Compares the core kind rather than the constant, so both DERIVED_INSTANCES and HTTP_SESSIONS
     * return false and all fifteen others return true.
     */
    public boolean isNotDerivedInstances() {
        return getKind() != com.zendeno.core.analysis2.InspectionType.DERIVED_INSTANCES;
    }

    /**
     * Eleven constants are listed as false. The remaining six (CUSTOM_FILTER, CUSTOM_GROUPING,
     * RETAINED_BY_INNER_CLASS, MANY_INCOMING_REFERENCES, SELF_REFERENCING_OBJECTS and
     * DUPLICATE_CLASSES) reach the default and return true, so any constant added later supports
     * object groups unless it is added to this list.
     */
    public boolean supportsObjectGroups() {
        switch (this) {
            case DUPLICATE_ARRAYS:
            case DUPLICATE_STRINGS:
            case NULL_FIELDS:
            case CLASS_LOADER_GROUPING:
            case HASH_MAP_DISTRIBUTION:
            case DUPLICATE_PRIMITIVE_WRAPPERS:
            case DERIVED_INSTANCES:
            case ZERO_LENGTH_ARRAYS:
            case SPARSE_ARRAYS:
            case HTTP_SESSIONS:
            case WEAKLY_REFERENCED:
                return false;

            default:
                return true;
        }
    }

    @Override
    public String toString() {
        // Returns the human-readable label rather than the constant name, so valueOf cannot turn
        // this text back into a constant; use name() when a stable identifier is needed.
        return label;
    }

    /**
     * Names the unit that the threshold from getDefaultThreshold is measured in; the two switches
     * list the same special cases and should be kept in step.
     */
    public String getSizeLabel() {
        switch (this) {
            case DUPLICATE_ARRAYS:
            case SPARSE_ARRAYS:
                return "shallow size in bytes";

            case DUPLICATE_STRINGS:
                return "length";

            case HASH_MAP_DISTRIBUTION:
                return "map size";

            default:
                return "size";
        }
    }

    /**
     * For example, DUPLICATE_ARRAYS starts at 100 bytes of shallow size, DUPLICATE_STRINGS at a
     * length of 20, HASH_MAP_DISTRIBUTION at a map size of 20, and every other constant falls back
     * to 10 with the generic "size" label.
     */
    public int getDefaultThreshold() {
        switch (this) {
            case DUPLICATE_ARRAYS:
            case SPARSE_ARRAYS:
                return 100;

            case DUPLICATE_STRINGS:
                return 20;

            case HASH_MAP_DISTRIBUTION:
                return 20;

            default:
                return 10;
        }
    }
}
