/*
 * Catalogues each heap inspection as an enum constant that ties a core InspectionType to a display
 * title, an InspectionCategory, the BaseInspection subclass that defines its options, and an HTML
 * description. Six constants use the shorter constructor and so get SimpleInspection as their
 * options class. The other methods derive per-inspection defaults and flags from the constant's
 * identity alone, through comparisons or switch statements. A constant added later therefore falls
 * into each switch's default branch unless it is listed explicitly. toString returns the title,
 * and that is the only way the title is exposed.
 */
package com.zendeno.frontend.inspection.type;

import com.zendeno.core.analysis.report.InspectionType;
import com.zendeno.frontend.inspection.options.ArrayTypeInspection;
import com.zendeno.frontend.inspection.options.ArrayTypeWithSizeInspection;
import com.zendeno.frontend.inspection.options.BaseInspection;
import com.zendeno.frontend.inspection.options.ClassNameInspection;
import com.zendeno.frontend.inspection.options.FieldInspection;
import com.zendeno.frontend.inspection.options.FilterScriptInspection;
import com.zendeno.frontend.inspection.options.GroupingScriptInspection;
import com.zendeno.frontend.inspection.options.HttpSessionInspection;
import com.zendeno.frontend.inspection.options.MinimumSizeInspection;
import com.zendeno.frontend.inspection.options.PrimitiveWrapperInspection;
import com.zendeno.frontend.inspection.options.ScriptInspection;
import com.zendeno.frontend.inspection.options.SetInspection;
import com.zendeno.frontend.inspection.options.SimpleInspection;
import com.zendeno.frontend.inspection.options.StackReferenceInspection;
import com.zendeno.frontend.inspection.options.ThreadLocalInspection;
import com.zendeno.frontend.inspection.options.WeakReferenceInspection;

public enum InspectionDefinition
{
    /**
     * Arguments are, in order: the core inspection type, the title returned by toString, the
     * category, optionally the options class, and a description. The description is built from
     * HTML fragments such as <tt>, <p> and <b>, so it has to be rendered as HTML rather than as
     * plain text.
     */
    CUSTOM_FILTER(InspectionType.CUSTOM_FILTER, "Custom filter", InspectionCategory.CUSTOM, FilterScriptInspection.class,
                  "Filter all objects in the current object set with a code snippet. Return <tt>true</tt> if an " +
                  "object should be added to the new object set and <tt>false</tt> if it should be discarded." +
                  "<p><b>Note: In the reference view, you can apply a filter to a selected outgoing chain of " +
                  "references.</b>"),
    CUSTOM_GROUPING(InspectionType.CUSTOM_GROUPING, "Custom grouping", InspectionCategory.CUSTOM,
                    GroupingScriptInspection.class,
                    "Group the current object set with a code snippet. Return the key for each object as a <tt>java" +
                    ".lang.String</tt> object. Objects with the same key will be in the same group." +
                    "<p>After the inspection is calculated, you will see a statistics table at the top of all heap " +
                    "walker view where you can select each group and analyze its members separately."),
    /**
     * DUPLICATE_STRINGS, SPARSE_ARRAYS and HASH_MAP_DISTRIBUTION all use MinimumSizeInspection for
     * their options. Yet getUnitLabel and getDefaultSampleSize give them different values:
     * "length" and 20, "shallow size in bytes" and 100, and "map size" and 20.
     */
    DUPLICATE_STRINGS(InspectionType.DUPLICATE_STRINGS, "Duplicate strings", InspectionCategory.DUPLICATE, MinimumSizeInspection.class,
                      "Find duplicate <tt>java.lang.String</tt> objects in the current object set." +
                      "<p>After the inspection is calculated, you will see a statistics table at the top of all " +
                      "heap walker view where you can select each duplicate string value and analyze the " +
                      "corresponding string objects separately." +
                      "<p>Note: If no <tt>java.lang.String</tt> objects are contained in the current object set, " +
                      "the inspection will return the empty object set."),
    DUPLICATE_PRIMITIVE_WRAPPERS(InspectionType.DUPLICATE_PRIMITIVE_WRAPPERS, "Duplicate primitive wrappers",
                                 InspectionCategory.DUPLICATE, PrimitiveWrapperInspection.class,
                                 "Find duplicate primitive wrapper objects like <tt>java.lang.Integer</tt> in the " +
                                 "current object set." +
                                 "<p>After the inspection is calculated, you will see a statistics table at the top " +
                                 "of all heap walker view where you can select each duplicate primitive value and " +
                                 "analyze the corresponding wrapper objects separately." +
                                 "<p>Note: If no wrapper objects of the selected type are contained in the current " +
                                 "object set, the inspection will return the empty object set."),
    DUPLICATE_ARRAYS(InspectionType.DUPLICATE_ARRAYS, "Duplicate arrays", InspectionCategory.DUPLICATE, ArrayTypeWithSizeInspection.class,
                     "Find duplicate arrays in the current object set." +
                     "<p>After the inspection is calculated, you will see a statistics table at the top of all " +
                     "heap walker view where you can select each duplicate array value and analyze the " +
                     "corresponding arrays separately." +
                     "<p>Note: If no arrays of the selected type are contained in the current object set, " +
                     "the inspection will return the empty object set."),
    /**
     * SPARSE_ARRAYS and ZERO_LENGTH_ARRAYS are the only constants that getRequiredCapability ties
     * to JvmVersion.JVMTI11, and both get a default cutoff of 31.
     */
    SPARSE_ARRAYS(InspectionType.SPARSE_ARRAYS, "Sparse arrays", InspectionCategory.COLLECTIONS, MinimumSizeInspection.class,
                  "Find object arrays that contain a high percentage of <tt>null</tt> values." +
                  "<p>After the inspection is calculated, the object group table will group arrays according to " +
                  "their percentage of null values. There is a cutoff below which no arrays are included in the " +
                  "object set." +
                  "<p>Note: If no arrays of the selected type are contained in the current object set, " +
                  "the inspection will return the empty object set."),
    ZERO_LENGTH_ARRAYS(InspectionType.ZERO_LENGTH_ARRAYS, "Arrays with zero length", InspectionCategory.COLLECTIONS,
                       ArrayTypeInspection.class,
                       "Find object arrays whose length is zero. This may be an opportunity to use a <tt>null</tt> " +
                       "value in order to reduce memory consumption." +
                       "<p>Note: If no arrays of the selected type are contained in the current object set, " +
                       "the inspection will return the empty object set."),
    HASH_MAP_DISTRIBUTION(InspectionType.HASH_MAP_DISTRIBUTION, "Hash maps with bad key distribution", InspectionCategory.COLLECTIONS,
                          MinimumSizeInspection.class,
                          "Find hash maps with a bad distribution of keys. This may be an opportunity to improve " +
                          "the <tt>hasCode()</tt> method of objects in order to speed up lookups in the map." +
                          "<p>After the inspection is calculated, the object group table will group hash maps " +
                          "according to their distribution quality. There is a cutoff below which no hash maps are " +
                          "included in the object set. The objects with the highest hash map distribution quality " +
                          "will be at the top."),
    /**
     * No options class is passed here, so the four-argument constructor supplies SimpleInspection.
     * The same holds for RETAINED_BY_INNER_CLASS, MANY_INCOMING_REFERENCES,
     * SELF_REFERENCING_OBJECTS, DUPLICATE_CLASSES and CLASS_LOADER_GROUPING.
     */
    NULL_FIELDS(InspectionType.NULL_FIELDS, "Null fields", InspectionCategory.REFERENCE, "Find objects with fields that have a high " +
                                                                      "percentage of null values. These fields " +
                                                                      "could be moved to derived classes or " +
                                                                      "aggregated objects."),
    /**
     * WEAKLY_REFERENCED is the only constant whose default cutoff is 20.
     */
    WEAKLY_REFERENCED(InspectionType.WEAKLY_REFERENCED, "Select weakly referenced objects", InspectionCategory.WEAK_REFERENCES,
                      WeakReferenceInspection.class,
                      "Find objects that are referenced through a weak, soft or phantom reference." +
                      "<p>To analyze the reference paths, go to the \"Reference\" view after the inspection is " +
                      "calculated and show the path to the garbage collector root for selected objects." +
                      "<p>This will only work for weak reference types that you have not removed when taking the " +
                      "heap snapshot."),
    REMOVE_WEAKLY_REFERENCED(InspectionType.REMOVE_WEAKLY_REFERENCED, "Remove objects retained by weak references",
                             InspectionCategory.WEAK_REFERENCES, FieldInspection.class,
                             "Remove objects that are retained through a weak, soft or phantom reference." +
                             "<p>This will only work for weak reference types that you have not removed when taking " +
                             "the heap snapshot."),
    STACK_REFERENCED(InspectionType.STACK_REFERENCED, "Select objects referenced by the stack", InspectionCategory.STACK_REFERENCES,
                     StackReferenceInspection.class,
                     "Find objects that are referenced through a reference from the Java stack." +
                     "<p>To analyze the reference paths, go to the \"Reference\" view after the inspection is " +
                     "calculated and show the path to the garbage collector root for selected objects."),
    REMOVE_STACK_REFERENCED(InspectionType.REMOVE_STACK_REFERENCED, "Remove objects retained by stack references",
                            InspectionCategory.STACK_REFERENCES, SetInspection.class,
                            "Remove objects that are retained through a reference from the Java stack."),
    THREAD_LOCAL(InspectionType.THREAD_LOCAL, "Objects referenced by ThreadLocals", InspectionCategory.THREAD_LOCALS,
                 ThreadLocalInspection.class,
                 "Find objects that are referenced through a ThreadLocal."),
    RETAINED_BY_INNER_CLASS(InspectionType.RETAINED_BY_INNER_CLASS, "Objects retained by inner class", InspectionCategory.REFERENCE,
                            "Find objects that only referenced implicitly by one of their non-static inner classes. " +
                            "Sometimes this can be the cause of a memory leak."),
    MANY_INCOMING_REFERENCES(InspectionType.MANY_INCOMING_REFERENCES, "Objects with many incoming references",
                             InspectionCategory.REFERENCE,
                             "Find objects that have many incoming references." +
                             "<p>After the inspection is calculated, the object group table will group instances " +
                             "according to their incoming reference count. There is a cutoff below which no " +
                             "instances are included in the object set. The objects with the most incoming " +
                             "references will be at the top."),
    SELF_REFERENCING_OBJECTS(InspectionType.SELF_REFERENCING_OBJECTS, "Objects that reference themselves",
                             InspectionCategory.REFERENCE,
                             "Find objects that reference themselves directly. This may be an opportunity to " +
                             "remove a field." +
                             "<p>After the inspection is calculated, the object group table will group instances " +
                             "and classes according to how many of their (static) fields reference itself. The " +
                             "objects with the most self-references will be at the top."),
    DUPLICATE_CLASSES(InspectionType.DUPLICATE_CLASSES, "Classes with identical names", InspectionCategory.CLASSES,
                      "Find classes with the same name that are loaded by different class loaders." +
                      "<p>After the inspections is calculated, the object group table will show the class names " +
                      "and the counts of how many classes were loaded under that name. The inspection selects " +
                      "<tt>java.lang.Class</tt> objects, not instances. If you are interested in instances of a " +
                      "particular class,switch to the \"Incoming references\" view and use the \"live instances\" " +
                      "reference to select all instances."),
    CLASS_LOADER_GROUPING(InspectionType.CLASS_LOADER_GROUPING, "Instances grouped by class loaders", InspectionCategory.CLASSES,
                          "Partition all instances by the class loaders that loaded them." +
                          "<p>After the inspection is calculated, the object group table shows the list of class " +
                          "loaders with their loaded instance counts. If you are interested in seeing the classes " +
                          "rather than the instances, switch to the \"Classes\" view after the inspection has " +
                          "completed."),
    DERIVED_INSTANCES(InspectionType.DERIVED_INSTANCES, "Instances of classes derived from specific base class",
            InspectionCategory.CLASSES, ClassNameInspection.class,
            "Find instances that are derived from a selected class or that implement a selected interface." +
            "<p>If you are interested in seeing the classes rather than the instances, switch to the \"Classes\" " +
            "view after the inspection has completed."),
    /**
     * HTTP_SESSIONS reuses InspectionType.DERIVED_INSTANCES as its core type, so getProfilerType
     * cannot tell it apart from DERIVED_INSTANCES, and isNotDerivedInstances returns false for
     * both. Only the constant itself, its options class and its texts differ.
     */
    HTTP_SESSIONS(InspectionType.DERIVED_INSTANCES, "HTTP session objects", InspectionCategory.CLASSES,
                  HttpSessionInspection.class,
                  "Find all HTTP session objects. These are instances that implement " +
                  "<tt>javax.servlet.http.HttpSession</tt>." +
                  "<p>This is a convenience inspection and has the same effect as running the \"Instances of " +
                  "classes derived from specific base class\" inspection with the above interface.");

    /**
     * Core type handed on through getProfilerType. It is not unique across constants, because
     * HTTP_SESSIONS and DERIVED_INSTANCES share one.
     */
    private com.zendeno.core.analysis.report.InspectionType profilerType;
    /**
     * Read only through toString; there is no separate getter.
     */
    private String title;
    private InspectionCategory category;
    /**
     * Held as a Class object, not an instance. isClassInspection tests it with isAssignableFrom,
     * so subclasses of ScriptInspection count the same as ScriptInspection itself.
     */
    private Class<? extends BaseInspection> inspectorClass;
    private String description;

    /**
     * Used by inspections without options of their own: delegates to the full constructor with
     * SimpleInspection.class inserted before the description.
     */
    InspectionDefinition(com.zendeno.core.analysis.report.InspectionType profilerType,
                         String title, InspectionCategory category, String description)
    {
        this(profilerType, title, category, SimpleInspection.class, description);
    }

    /**
     * Stores the arguments unchanged, without null checks. Every constant passes a non-null
     * options class, and isClassInspection depends on that, since it calls isAssignableFrom on
     * this value.
     */
    InspectionDefinition(com.zendeno.core.analysis.report.InspectionType profilerType,
                         String title, InspectionCategory category,
                         Class<? extends BaseInspection> inspectorClass, String description)
    {
        this.profilerType = profilerType;
        this.title = title;
        this.category = category;
        this.description = description;
        this.inspectorClass = inspectorClass;
    }

    public InspectionCategory getCategory()
    {
        return category;
    }

    public Class<? extends BaseInspection> getInspectorClass()
    {
        return inspectorClass;
    }

    public String getDescription()
    {
        return description;
    }

    public com.zendeno.core.analysis.report.InspectionType getProfilerType()
    {
        return profilerType;
    }

    /**
     * Returns JvmVersion.JVMTI11 only for SPARSE_ARRAYS and ZERO_LENGTH_ARRAYS, and null for every
     * other constant, so callers must handle a null result.
     */
    public com.zendeno.core.jvm.JvmVersion getRequiredCapability()
    {
        // The negated test returns null early for the nineteen other constants.
        if (this != SPARSE_ARRAYS && this != ZERO_LENGTH_ARRAYS)
        {
            return null;
        }
        return com.zendeno.core.jvm.JvmVersion.JVMTI11;
    }

    public boolean isZeroLengthArrays()
    {
        return this == ZERO_LENGTH_ARRAYS;
    }

    /**
     * Picks the default cutoff by constant: 31 for the two array inspections that need JVMTI11, 20
     * for WEAKLY_REFERENCED, and 0 for the rest. For example, HASH_MAP_DISTRIBUTION matches
     * neither test and gets 0.
     */
    public int getDefaultCutoff()
    {
        if (this == SPARSE_ARRAYS || this == ZERO_LENGTH_ARRAYS)
        {
            return 31;
        }
        if (this == WEAKLY_REFERENCED)
        {
            return 20;
        }
        return 0;
    }

    /**
     * True unless the options class is ScriptInspection or a subtype of it, because
     * isAssignableFrom returns true both for the class itself and for any subclass.
     */
    public boolean isClassInspection()
    {
        return !ScriptInspection.class.isAssignableFrom(getInspectorClass());
    }

    /**
     * Compares the core type rather than the constant. DERIVED_INSTANCES and HTTP_SESSIONS
     * therefore both yield false, and every other constant yields true.
     */
    public boolean isNotDerivedInstances()
    {
        return getProfilerType() != com.zendeno.core.analysis.report.InspectionType.DERIVED_INSTANCES;
    }

    /**
     * Returns false for the twelve listed constants and true for the other nine. A constant added
     * later also returns true, through the default branch, unless it is added to this list.
     */
    public boolean isPlainObjectInspection()
    {
        switch (this)
        {
        // The flag does not follow the options class. Of the six SimpleInspection constants,
        // NULL_FIELDS and CLASS_LOADER_GROUPING are listed here and return false, while the other
        // four return true.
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
        case STACK_REFERENCED: 
            return false;

        default:
            return true;
        }
    }

    /**
     * The title doubles as the string form. For example, InspectionOption's display value for a
     * wrapped definition is this title, so HTTP_SESSIONS displays as "HTTP session objects".
     */
    @Override
    public String toString()
    {
        return title;
    }

    /**
     * Chooses the unit text by constant: "shallow size in bytes" for DUPLICATE_ARRAYS and
     * SPARSE_ARRAYS, "length" for DUPLICATE_STRINGS, "map size" for HASH_MAP_DISTRIBUTION, and
     * "size" for every other constant. It uses the same case groups as getDefaultSampleSize.
     */
    public String getUnitLabel()
    {
        switch (this)
        {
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
     * Returns 100 for DUPLICATE_ARRAYS and SPARSE_ARRAYS, 20 for DUPLICATE_STRINGS and
     * HASH_MAP_DISTRIBUTION, and 10 for every other constant. The two 20 cases are kept separate,
     * matching the separate labels in getUnitLabel.
     */
    public int getDefaultSampleSize()
    {
        switch (this)
        {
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
