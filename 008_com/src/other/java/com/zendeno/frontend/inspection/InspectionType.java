/*
 * Catalog of the inspections offered in the heap walker. Each constant ties an InspectionKind of
 * the same name to a display label, a category for the tree, the Inspection class that
 * InspectionNode creates by reflection, and an HTML description. The tree model groups the
 * constants by getCategory. The remaining methods give per-type settings by testing the constant
 * itself: required JVMTI version, default depth, size unit, threshold and whether the type is
 * built in. A new constant appears in the tree without further registration, but it gets the
 * default branch of each of those methods unless it is added there.
 */
package com.zendeno.frontend.inspection;

import com.zendeno.core.comm.JvmtiVersion;
import com.zendeno.core.heap.query.InspectionKind;
import com.zendeno.frontend.heap.walker.views.inspection.impl.CustomFilterInspection;
import com.zendeno.frontend.heap.walker.views.inspection.impl.CustomGroupingInspection;
import com.zendeno.frontend.heap.walker.views.inspection.impl.CustomInspection;
import com.zendeno.frontend.heap.walker.views.inspection.impl.DuplicateArraysInspection;
import com.zendeno.frontend.heap.walker.views.inspection.impl.DuplicateWrappersInspection;
import com.zendeno.frontend.heap.walker.views.inspection.impl.Inspection;
import com.zendeno.frontend.heap.walker.views.inspection.impl.NullFieldsInspection;
import com.zendeno.frontend.heap.walker.views.inspection.impl.ValueStatisticsInspection;
import com.zendeno.frontend.heap.walker.views.inspection.impl.WeaklyReferencedInspection;
import com.zendeno.frontend.heap.walker.views.inspection.impl.ZeroLengthArraysInspection;

public enum InspectionType
{
    /**
     * Descriptions are HTML fragments joined by string concatenation, with paragraph tags
     * separating notes from the main text.
     */
    CUSTOM_FILTER(InspectionKind.CUSTOM_FILTER,
                  "Custom filter",
                  InspectionCategory.CUSTOM,
                  CustomFilterInspection.class,
                  "Filter all objects in the current object set with a code snippet. Return <tt>true</tt> if an object should be added to the new object set and <tt>false</tt> if it should be discarded." +
                  "<p>" +
                  "<b>Note: In the reference view, you can apply a filter to a selected outgoing chain of references.</b>"),
    /**
     * For these two constants, the result of isBuiltIn depends on whether their classes extend
     * CustomInspection.
     */
    CUSTOM_GROUPING(InspectionKind.CUSTOM_GROUPING,
                    "Custom grouping",
                    InspectionCategory.CUSTOM,
                    CustomGroupingInspection.class,
                    "Group the current object set with a code snippet. Return the key for each object as a <tt>java.lang.String</tt> object. Objects with the same key will be in the same group." +
                    "<p>" +
                    "After the inspection is calculated, you will see a statistics table at the top of all heap walker view where you can select each group and analyze its members separately."),
    /**
     * DUPLICATE_STRINGS, SPARSE_ARRAYS and HASH_MAP_DISTRIBUTION all map to
     * ValueStatisticsInspection; InspectionNode passes the type to its constructor, so each
     * instance receives its own constant.
     */
    DUPLICATE_STRINGS(InspectionKind.DUPLICATE_STRINGS,
                              "Duplicate strings",
                              InspectionCategory.DUPLICATE,
                              ValueStatisticsInspection.class,
                              "Find duplicate <tt>java.lang.String</tt> objects in the current object set." +
                              "<p>" +
                              "After the inspection is calculated, you will see a statistics table at the top of all heap walker view where you can select each duplicate string value and analyze the corresponding string objects separately." +
                              "<p>" +
                              "Note: If no <tt>java.lang.String</tt> objects are contained in the current object set, the inspection will return the empty object set."),
    DUPLICATE_PRIMITIVE_WRAPPERS(InspectionKind.DUPLICATE_PRIMITIVE_WRAPPERS,
                                 "Duplicate primitive wrappers",
                                 InspectionCategory.DUPLICATE,
                                 DuplicateWrappersInspection.class,
                                 "Find duplicate primitive wrapper objects like <tt>java.lang.Integer</tt> in the current object set." +
                                 "<p>" +
                                 "After the inspection is calculated, you will see a statistics table at the top of all heap walker view where you can select each duplicate primitive value and analyze the corresponding wrapper objects separately." +
                                 "<p>" +
                                 "Note: If no wrapper objects of the selected type are contained in the current object set, the inspection will return the empty object set."),
    DUPLICATE_ARRAYS(InspectionKind.DUPLICATE_ARRAYS,
                     "Duplicate arrays",
                     InspectionCategory.DUPLICATE,
                     DuplicateArraysInspection.class,
                     "Find duplicate arrays in the current object set." +
                     "<p>" +
                     "After the inspection is calculated, you will see a statistics table at the top of all heap walker view where you can select each duplicate array value and analyze the corresponding arrays separately." +
                     "<p>" +
                     "Note: If no arrays of the selected type are contained in the current object set, the inspection will return the empty object set."),
    /**
     * SPARSE_ARRAYS and ZERO_LENGTH_ARRAYS are the two types that getJvmtiVersion and
     * getDefaultDepth single out.
     */
    SPARSE_ARRAYS(InspectionKind.SPARSE_ARRAYS,
                  "Sparse arrays",
                  InspectionCategory.COLLECTIONS,
                  ValueStatisticsInspection.class,
                  "Find object arrays that contain a high percentage of <tt>null</tt> values." +
                  "<p>" +
                  "After the inspection is calculated, the reference view will show columns with the overhead in bytes and the percentage of null values. You can sort the arrays on both of these columns." +
                  "<p>" +
                  "Note: If no arrays of the selected type are contained in the current object set, the inspection will return the empty object set."),
    ZERO_LENGTH_ARRAYS(InspectionKind.ZERO_LENGTH_ARRAYS,
                       "Arrays with zero length",
                       InspectionCategory.COLLECTIONS,
                       ZeroLengthArraysInspection.class,
                       "Find object arrays whose length is zero. This may be an opportunity to use a <tt>null</tt> value in order to reduce memory consumption." +
                       "<p>" +
                       "Note: If no arrays of the selected type are contained in the current object set, the inspection will return the empty object set."
    ),
    HASH_MAP_DISTRIBUTION(InspectionKind.HASH_MAP_DISTRIBUTION,
                          "Hash maps with bad key distribution",
                          InspectionCategory.COLLECTIONS,
                          ValueStatisticsInspection.class,
                          "Find hash maps with a bad distribution of keys. This may be an opportunity to improve the <tt>hasCode()</tt> method of objects in order to speed up lookups in the map." +
                          "<p>" +
                          "After the inspection is calculated, the reference view will show a column with the distribution quality. The objects with the highest hash map distribution quality will be at the top."),
    NULL_FIELDS(InspectionKind.NULL_FIELDS,
                "Null fields",
                InspectionCategory.REFERENCE,
                NullFieldsInspection.class,
                "Find objects with fields that have a high percentage of null values. These fields could be moved to derived classes or aggregated objects."),
    WEAKLY_REFERENCED(InspectionKind.WEAKLY_REFERENCED,
                      "Weakly referenced objects",
                      InspectionCategory.REFERENCE,
                      WeaklyReferencedInspection.class,
                      "Find objects that are (transitively) referenced through a weak, soft of phantom reference." +
                      "<p>" +
                      "To analyze the reference paths, go to the \"Reference\" view after the inspection is calculated and show the path to the garbage collector root for selected objects."),
    /**
     * This constant and the two after it use the four-argument constructor, so their inspection
     * class is NullFieldsInspection, the same class as NULL_FIELDS.
     */
    RETAINED_BY_INNER_CLASS(InspectionKind.RETAINED_BY_INNER_CLASS,
                       "Objects retained by inner class",
                       InspectionCategory.REFERENCE,
                       "Find objects that only referenced implicitly by one of their non-static inner classes. Sometimes this can be the cause of a memory leak."),
    MANY_INCOMING_REFERENCES(InspectionKind.MANY_INCOMING_REFERENCES,
                             "Objects with many incoming references",
                             InspectionCategory.REFERENCE,
                             "Find objects that have many incoming references." +
                             "<p>" +
                             "After the inspection is calculated, the reference view will show a column with the incoming reference count. The objects with the most incoming references will be at the top."),
    SELF_REFERENCING_OBJECTS(InspectionKind.SELF_REFERENCING_OBJECTS,
                             "Objects that reference themselves",
                             InspectionCategory.REFERENCE,
                             "Find objects that reference themselves directly. This may be an opportunity to remove a field." +
                             "<p>" +
                             "After the inspection is calculated, the reference view will show a column with the self-reference count. The objects with the most self-references will be at the top.");

    /**
     * Returned by getKind; each constant passes the InspectionKind of the same name.
     */
    private InspectionKind kind;
    /**
     * Returned by toString, which is the text the tree shows for the type's node.
     */
    private String label;
    /**
     * Decides which CategoryNode the tree model puts this type's node under.
     */
    private InspectionCategory category;
    /**
     * Needs a public constructor taking (InspectionType, HeapContext), because InspectionNode
     * creates instances only through that signature.
     */
    private Class<? extends Inspection> inspectionClass;
    /**
     * HTML text explaining the inspection, returned as is by getDescription.
     */
    private String description;

    /**
     * Delegates with NullFieldsInspection as the inspection class for constants that name none.
     */
    InspectionType(InspectionKind kind, String label, InspectionCategory category, String description)
    {
        this(kind, label, category, NullFieldsInspection.class, description);
    }

    InspectionType(InspectionKind kind, String label, InspectionCategory category, Class<? extends Inspection> inspectionClass, String description)
    {
        this.kind = kind;
        this.label = label;
        this.category = category;
        this.description = description;
        this.inspectionClass = inspectionClass;
    }

    public InspectionCategory getCategory()
    {
        return category;
    }

    public Class<? extends Inspection> getInspectionClass()
    {
        return inspectionClass;
    }

    public String getDescription()
    {
        return description;
    }

    public InspectionKind getKind()
    {
        return kind;
    }

    /**
     * Only SPARSE_ARRAYS and ZERO_LENGTH_ARRAYS report JVMTI11; every other type returns null, so
     * callers must handle null.
     */
    public JvmtiVersion getJvmtiVersion()
    {
        if (this == SPARSE_ARRAYS || this == ZERO_LENGTH_ARRAYS)
        {
            return JvmtiVersion.JVMTI11;
        }
        else
        {
            return null;
        }
    }

    public boolean isZeroLengthArrays()
    {
        return this == InspectionType.ZERO_LENGTH_ARRAYS;
    }

    /**
     * The two array inspections default to 31 and WEAKLY_REFERENCED to 20; every other type
     * returns 0.
     */
    public int getDefaultDepth()
    {
        if (this == InspectionType.SPARSE_ARRAYS || this == InspectionType.ZERO_LENGTH_ARRAYS)
        {
            return 31;
        }
        else if (this == InspectionType.WEAKLY_REFERENCED)
        {
            return 20;
        }
        else
        {
            return 0;
        }
    }

    /**
     * True unless the type's inspection class is CustomInspection or a subclass of it; for the
     * three constants built with the four-argument constructor, this follows NullFieldsInspection.
     */
    public boolean isBuiltIn()
    {
        return !CustomInspection.class.isAssignableFrom(getInspectionClass());
    }

    /**
     * Returns true for every type, so no constant is filtered out by this check.
     */
    public boolean isAvailable()
    {
        return true;
    }

    @Override
    public String toString()
    {
        return label;
    }

    /**
     * This and getDefaultThreshold switch on the same four constants, so each type gets matching
     * entries: DUPLICATE_STRINGS pairs 20 with length, SPARSE_ARRAYS and DUPLICATE_ARRAYS pair 100
     * with shallow size in bytes, and HASH_MAP_DISTRIBUTION pairs 20 with map size.
     */
    public String getSizeUnit()
    {
        switch (this)
        {
            case DUPLICATE_STRINGS:
                return "length";
            // SPARSE_ARRAYS falls through and shares the DUPLICATE_ARRAYS unit.
            case SPARSE_ARRAYS:
            case DUPLICATE_ARRAYS:
                return "shallow size in bytes";
            case HASH_MAP_DISTRIBUTION:
                return "map size";
            default:
                return "size";
        }
    }

    public int getDefaultThreshold()
    {
        switch (this)
        {
            case DUPLICATE_STRINGS:
                return 20;
            case SPARSE_ARRAYS:
            case DUPLICATE_ARRAYS:
                return 100;
            case HASH_MAP_DISTRIBUTION:
                return 20;
            // Any type not listed above, including both custom types, gets 10 together with the
            // plain size unit.
            default:
                return 10;
        }
    }
}
