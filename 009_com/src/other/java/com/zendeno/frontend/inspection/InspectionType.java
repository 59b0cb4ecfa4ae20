/*
 * Enumerates the heap inspections, each constant bundling a grouping kind, a display label, a
 * category, a handler class and an HTML description. Per-type helpers answer whether a type is
 * available for an object source, whether it is relevant to a given handler, and what its default
 * threshold, customizability and minimum input label and value are. All of this per-type behavior
 * is chosen by identity comparisons and switch statements on the constant. A new constant
 * therefore gets the default branch of every helper unless it is added to them.
 */
package com.zendeno.frontend.inspection;

import com.zendeno.core.analysis.grouping.GroupingKind;
import com.zendeno.core.heap.NodeKind;
import com.zendeno.core.source.ObjectSource;
import com.zendeno.frontend.views.heapwalker.Messages;
import com.zendeno.frontend.k.c.e.e.inspection.ArrayTypeInspection;
import com.zendeno.frontend.k.c.e.e.inspection.ClassNameInspection;
import com.zendeno.frontend.k.c.e.e.inspection.DuplicateArrayInspection;
import com.zendeno.frontend.k.c.e.e.inspection.DuplicateWrapperInspection;
import com.zendeno.frontend.k.c.e.e.inspection.EmptyInspection;
import com.zendeno.frontend.k.c.e.e.inspection.FilterScriptInspection;
import com.zendeno.frontend.k.c.e.e.inspection.GroupClassesInspection;
import com.zendeno.frontend.k.c.e.e.inspection.GroupingScriptInspection;
import com.zendeno.frontend.k.c.e.e.inspection.HttpSessionInspection;
import com.zendeno.frontend.k.c.e.e.inspection.InspectionHandler;
import com.zendeno.frontend.k.c.e.e.inspection.InstanceInspection;
import com.zendeno.frontend.k.c.e.e.inspection.LiveFilterScriptInspection;
import com.zendeno.frontend.k.c.e.e.inspection.LiveGroupingScriptInspection;
import com.zendeno.frontend.k.c.e.e.inspection.ObjectGroupInspection;
import com.zendeno.frontend.k.c.e.e.inspection.RemoveStackReferencedInspection;
import com.zendeno.frontend.k.c.e.e.inspection.RemoveWeaklyReferencedInspection;
import com.zendeno.frontend.k.c.e.e.inspection.StackReferencedInspection;
import com.zendeno.frontend.k.c.e.e.inspection.ThreadLocalInspection;
import com.zendeno.frontend.k.c.e.e.inspection.WeaklyReferencedInspection;

/**
 * Constants are grouped by category. Each label and description is fetched with the same message
 * key, and the description call passes the HTML text as a second argument.
 */
public enum InspectionType {
    /**
     * The four script-based inspections share the CUSTOM category. Live and dump variants differ
     * in grouping kind and handler class, not in category.
     */
    CUSTOM_FILTER_LIVE(GroupingKind.CUSTOM_FILTER_LIVE, Messages.get("inspection.type.custom.filter.live"), InspectionCategory.CUSTOM, LiveFilterScriptInspection.class, Messages.get("inspection.type.custom.filter.live", "Filter all objects in the current object set by running a script on live objects. Return <tt>true</tt> if an object should be added to the new object set and <tt>false</tt> if it should be discarded.<p><b>Note: In the reference view, you can conveniently apply such a filter to a selected outgoing chain of references.</b></p>")),
    CUSTOM_FILTER_DUMP(GroupingKind.CUSTOM_FILTER_DUMP, Messages.get("inspection.type.custom.filter.dump"), InspectionCategory.CUSTOM, FilterScriptInspection.class, Messages.get("inspection.type.custom.filter.dump", "Filter all objects in the current object by running a script on dumped data. Return <tt>true</tt> if an object should be added to the new object set and <tt>false</tt> if it should be discarded.<p><b>Note: In the reference view, you can conveniently apply such a filter to a selected outgoing chain of references.</b></p>")),
    CUSTOM_GROUPING_LIVE(GroupingKind.CUSTOM_GROUPING_LIVE, Messages.get("inspection.type.custom.grouping.live"), InspectionCategory.CUSTOM, LiveGroupingScriptInspection.class, Messages.get("inspection.type.custom.grouping.live", "Group the current object set by running a script on live objects. Return the key for each object as a <tt>java.lang.String</tt> object. Objects with the same key will be in the same group.<p>After the inspection is calculated, you will see a statistics table at the top of all heap walker views where you can select each group and analyze its members separately.</p>")),
    CUSTOM_GROUPING_DUMP(GroupingKind.CUSTOM_GROUPING_DUMP, Messages.get("inspection.type.custom.grouping.dump"), InspectionCategory.CUSTOM, GroupingScriptInspection.class, Messages.get("inspection.type.custom.grouping.dump", "Group the current object set by running a script on dumped data. Return the key for each object as a <tt>java.lang.String</tt> object. Objects with the same key will be in the same group.<p>After the inspection is calculated, you will see a statistics table at the top of all heap walker views where you can select each group and analyze its members separately.</p>")),

    /**
     * DUPLICATE_STRINGS shares ObjectGroupInspection with SPARSE_ARRAYS and HASH_MAP_DISTRIBUTION,
     * so the handler class alone does not tell these three apart; their grouping kinds do.
     */
    DUPLICATE_STRINGS(GroupingKind.DUPLICATE_STRINGS, Messages.get("inspection.type.duplicate.strings"), InspectionCategory.DUPLICATE, ObjectGroupInspection.class, Messages.get("inspection.type.duplicate.strings", "Find duplicate <tt>java.lang.String</tt> objects in the current object set.<p>After the inspection is calculated, you will see a statistics table at the top of all heap walker views where you can select each duplicate string value and analyze the corresponding string objects separately.</p><p>Note: If no <tt>java.lang.String</tt> objects are contained in the current object set, the inspection will return the empty object set.</p>")),
    DUPLICATE_PRIMITIVE_WRAPPERS(GroupingKind.DUPLICATE_PRIMITIVE_WRAPPERS, Messages.get("inspection.type.duplicate.primitive.wrappers"), InspectionCategory.DUPLICATE, DuplicateWrapperInspection.class, Messages.get("inspection.type.duplicate.primitive.wrappers", "Find duplicate primitive wrapper objects like <tt>java.lang.Integer</tt> in the current object set.<p>After the inspection is calculated, you will see a statistics table at the top of all heap walker views where you can select each duplicate primitive value and analyze the corresponding wrapper objects separately.</p><p>Note: If no wrapper objects of the selected type are contained in the current object set, the inspection will return the empty object set.</p>")),
    DUPLICATE_ARRAYS(GroupingKind.DUPLICATE_ARRAYS, Messages.get("inspection.type.duplicate.arrays"), InspectionCategory.DUPLICATE, DuplicateArrayInspection.class, Messages.get("inspection.type.duplicate.arrays", "Find duplicate arrays in the current object set.<p>After the inspection is calculated, you will see a statistics table at the top of all heap walker views where you can select each duplicate array value and analyze the corresponding arrays separately.</p><p>Note: If no arrays of the selected type are contained in the current object set, the inspection will return the empty object set.</p>")),

    /**
     * SPARSE_ARRAYS and ZERO_LENGTH_ARRAYS are the only types whose availability depends on the
     * object source, as checked in isAvailableFor.
     */
    SPARSE_ARRAYS(GroupingKind.SPARSE_ARRAYS, Messages.get("inspection.type.sparse.arrays"), InspectionCategory.COLLECTIONS, ObjectGroupInspection.class, Messages.get("inspection.type.sparse.arrays", "Find object arrays that contain a high percentage of <tt>null</tt> values.<p>After the inspection is calculated, the object group table will group arrays according to their percentage of null values. There is a cutoff below which no arrays are included in the object set.</p><p>Note: If no arrays of the selected type are contained in the current object set, the inspection will return the empty object set.</p>")),
    ZERO_LENGTH_ARRAYS(GroupingKind.ZERO_LENGTH_ARRAYS, Messages.get("inspection.type.zero.length.arrays"), InspectionCategory.COLLECTIONS, ArrayTypeInspection.class, Messages.get("inspection.type.zero.length.arrays", "Find object arrays whose length is zero. This may be an opportunity to use a <tt>null</tt> value to reduce memory consumption.<p>Note: If no arrays of the selected type are contained in the current object set, the inspection will return the empty object set.</p>")),
    HASH_MAP_DISTRIBUTION(GroupingKind.HASH_MAP_DISTRIBUTION, Messages.get("inspection.type.hash.map.distribution"), InspectionCategory.COLLECTIONS, ObjectGroupInspection.class, Messages.get("inspection.type.hash.map.distribution", "Find hash maps with a bad distribution of keys. This may be an opportunity to improve the <tt>hasCode()</tt> method of objects to speed up lookups in the map.<p>After the inspection is calculated, the object group table will group hash maps according to their distribution quality. There is a cutoff below which no hash maps are included in the object set. The objects with the highest hash map distribution quality will be at the top.</p>")),

    /**
     * NULL_FIELDS uses the four-argument constructor, so its handler class is EmptyInspection. The
     * same holds for RETAINED_BY_INNER_CLASS, MANY_INCOMING_REFERENCES, SELF_REFERENCING_OBJECTS,
     * DUPLICATE_CLASSES and GROUP_INSTANCES_BY_LOADER.
     */
    NULL_FIELDS(GroupingKind.NULL_FIELDS, Messages.get("inspection.type.null.fields"), InspectionCategory.REFERENCE, Messages.get("inspection.type.null.fields", "Find objects with fields that have a high percentage of null values. These fields could be moved to derived classes or aggregated objects.")),

    /**
     * This pair shares a category but has separate handlers. Only WEAKLY_REFERENCED gets a
     * non-zero default threshold and is excluded from customization.
     */
    WEAKLY_REFERENCED(GroupingKind.WEAKLY_REFERENCED, Messages.get("inspection.type.weakly.referenced"), InspectionCategory.WEAK_REFERENCES, WeaklyReferencedInspection.class, Messages.get("inspection.type.weakly.referenced", "Find objects that are referenced through a weak, soft or phantom reference.<p>To analyze the reference paths, go to the \"Reference\" view after the inspection is calculated and show the path to the garbage collector root for selected objects.</p><p>This will only work for weak reference types that you have not removed when taking the heap snapshot.</p>")),
    REMOVE_WEAKLY_REFERENCED(GroupingKind.REMOVE_WEAKLY_REFERENCED, Messages.get("inspection.type.remove.weakly.referenced"), InspectionCategory.WEAK_REFERENCES, RemoveWeaklyReferencedInspection.class, Messages.get("inspection.type.remove.weakly.referenced", "Remove objects that are retained through a weak, soft or phantom reference.<p>This will only work for weak reference types that you have not removed when taking the heap snapshot.</p>")),

    /**
     * Of this pair only STACK_REFERENCED is listed as non-customizable; REMOVE_STACK_REFERENCED
     * falls through to true.
     */
    STACK_REFERENCED(GroupingKind.STACK_REFERENCED, Messages.get("inspection.type.stack.referenced"), InspectionCategory.STACK_REFERENCES, StackReferencedInspection.class, Messages.get("inspection.type.stack.referenced", "Find objects that are referenced through a reference from the Java stack.<p>To analyze the reference paths, go to the \"Reference\" view after the inspection is calculated and show the path to the garbage collector root for selected objects.</p>")),
    REMOVE_STACK_REFERENCED(GroupingKind.REMOVE_STACK_REFERENCED, Messages.get("inspection.type.remove.stack.referenced"), InspectionCategory.STACK_REFERENCES, RemoveStackReferencedInspection.class, Messages.get("inspection.type.remove.stack.referenced", "Remove objects that are retained through a reference from the Java stack.")),

    /**
     * THREAD_LOCAL appears in none of the helper switches, so it is customizable and has a default
     * threshold of 0.
     */
    THREAD_LOCAL(GroupingKind.THREAD_LOCAL, Messages.get("inspection.type.thread.local"), InspectionCategory.THREAD_LOCALS, ThreadLocalInspection.class, Messages.get("inspection.type.thread.local", "Find objects that are referenced through a ThreadLocal.")),

    RETAINED_BY_INNER_CLASS(GroupingKind.RETAINED_BY_INNER_CLASS, Messages.get("inspection.type.retained.by.inner.class"), InspectionCategory.REFERENCE, Messages.get("inspection.type.retained.by.inner.class", "Find objects that only referenced implicitly by one of their non-static inner classes. Sometimes this can be the cause of a memory leak.")),
    MANY_INCOMING_REFERENCES(GroupingKind.MANY_INCOMING_REFERENCES, Messages.get("inspection.type.many.incoming.references"), InspectionCategory.REFERENCE, Messages.get("inspection.type.many.incoming.references", "Find objects that have many incoming references.<p>After the inspection is calculated, the object group table will group instances according to their incoming reference count. There is a cutoff below which no instances are included in the object set. The objects with the most incoming references will be at the top.</p>")),
    SELF_REFERENCING_OBJECTS(GroupingKind.SELF_REFERENCING_OBJECTS, Messages.get("inspection.type.self.referencing.objects"), InspectionCategory.REFERENCE, Messages.get("inspection.type.self.referencing.objects", "Find objects that reference themselves directly. This may be an opportunity to remove a field.<p>After the inspection is calculated, the object group table will group instances and classes according to how many of their (static) fields reference itself. The objects with the most self-references will be at the top.</p>")),

    DUPLICATE_CLASSES(GroupingKind.DUPLICATE_CLASSES, Messages.get("inspection.type.duplicate.classes"), InspectionCategory.CLASSES, Messages.get("inspection.type.duplicate.classes", "Find classes with the same name that are loaded by different class loaders.<p>After the inspection is calculated, the object group table will show the class names and the counts of how many classes were loaded under that name. The inspection selects <tt>java.lang.Class</tt> objects, not instances. If you are interested in instances of a particular class,switch to the \"Incoming references\" view and use the \"live instances\" reference to select all instances.</p>")),
    GROUP_INSTANCES_BY_LOADER(GroupingKind.GROUP_INSTANCES_BY_LOADER, Messages.get("inspection.type.class.loader.grouping"), InspectionCategory.CLASSES, Messages.get("inspection.type.class.loader.grouping", "Partition all instances by the class loaders that loaded them.<p>After the inspection is calculated, the object group table shows the list of class loaders with their loaded instance counts. If you are interested in seeing the classes rather than the instances, switch to the \"Classes\" view after the inspection has completed.</p>")),
    /**
     * The {0} placeholder in this description is filled with the label of
     * GROUP_INSTANCES_BY_LOADER, so the text names the other loader grouping by the label it is
     * shown under.
     */
    GROUP_CLASSES_BY_LOADER(GroupingKind.GROUP_CLASSES_BY_LOADER, Messages.get("inspection.type.group.classes.by.loader"), InspectionCategory.CLASSES, GroupClassesInspection.class, Messages.format("inspection.type.group.classes.by.loader", "Partition all <tt>java.lang.Class</tt> objects by class loaders.<p>After the inspection is calculated, the object group table shows the list of class loaders with their loaded class counts. The contained objects are of the single type <tt>java.lang.Class</tt> and can also contain classes without instances (as opposed to the \"{0}\" inspection).</p>").with(Messages.get("inspection.type.class.loader.grouping"))),
    DERIVED_INSTANCES(GroupingKind.DERIVED_INSTANCES, Messages.get("inspection.type.derived.instances"), InspectionCategory.CLASSES, ClassNameInspection.class, Messages.get("inspection.type.derived.instances", "Find instances that are derived from a selected class or that implement a selected interface.<p>If you are interested in seeing the classes rather than the instances, switch to the \"Classes\" view after the inspection has completed.</p>")),
    /**
     * HTTP_SESSIONS reuses the DERIVED_INSTANCES grouping kind with its own handler class, so
     * getKind cannot tell the two apart and isFilterable returns false for both.
     */
    HTTP_SESSIONS(GroupingKind.DERIVED_INSTANCES, Messages.get("inspection.type.http.sessions"), InspectionCategory.CLASSES, HttpSessionInspection.class, Messages.get("inspection.type.http.sessions", "Find all HTTP session objects. These are instances that implement <tt>javax.servlet.http.HttpSession</tt>.<p>This is a convenience inspection and has the same effect as running the \"Instances of classes derived from specific base class\" inspection with the above interface.</p>"));

    private final GroupingKind kind;
    private final String label;
    private final InspectionCategory category;
    private final Class<? extends InspectionHandler> handlerClass;
    private final String description;

    /**
     * Delegates with EmptyInspection as the handler class, for inspections that have no dedicated
     * handler.
     */
    InspectionType(GroupingKind kind, String label, InspectionCategory category, String description) {
        this(kind, label, category, EmptyInspection.class, description);
    }

    /**
     * Stores all five values as given, without any null checks.
     */
    InspectionType(GroupingKind kind, String label, InspectionCategory category, Class<? extends InspectionHandler> handlerClass, String description) {
        this.kind = kind;
        this.label = label;
        this.category = category;
        this.description = description;
        this.handlerClass = handlerClass;
    }

    public InspectionCategory getCategory() {
        return category;
    }

    public Class<? extends InspectionHandler> getHandlerClass() {
        return handlerClass;
    }

    public String getDescription() {
        return description;
    }

    public GroupingKind getKind() {
        return kind;
    }

    public boolean isAvailableFor(ObjectSource source) {
        // Only the two array inspections consult the source, so for every other type the source is
        // never dereferenced. ZERO_LENGTH_ARRAYS needs both arrays and empty arrays. For example,
        // a source with arrays but no empty ones makes it unavailable, while SPARSE_ARRAYS stays
        // available.
        if (this == SPARSE_ARRAYS)
            return source.hasArrays();
        else if (this == ZERO_LENGTH_ARRAYS)
            return source.hasArrays() && source.hasEmptyArrays();
        else
            return true;
    }

    public boolean isRelevantTo(InspectionHandler inspectionHandler) {
        // Only ZERO_LENGTH_ARRAYS can be relevant. With an ArrayTypeInspection handler it is
        // relevant unless the selected array type is OBJECT_ARRAY, and with any other handler,
        // including null, it is relevant. Every other type returns false whatever the handler is.
        if (this == ZERO_LENGTH_ARRAYS) {
            if (inspectionHandler instanceof ArrayTypeInspection)
                return ((ArrayTypeInspection)inspectionHandler).getArrayType() != NodeKind.OBJECT_ARRAY;
            else
                return true;
        }
        else
            return false;
    }

    public int getDefaultThreshold() {
        // Both array inspections default to 31 and WEAKLY_REFERENCED to 20. Every other type,
        // including REMOVE_WEAKLY_REFERENCED, defaults to 0.
        if (this == SPARSE_ARRAYS || this == ZERO_LENGTH_ARRAYS)
            return 31;
        else if (this == WEAKLY_REFERENCED)
            return 20;
        else
            return 0;
    }

    public boolean isInstanceBased() {
        // Decided only by the handler class. The result is true exactly when that class is neither
        // InstanceInspection nor a subtype of it, since isAssignableFrom also matches subclasses.
        return !InstanceInspection.class.isAssignableFrom(getHandlerClass());
    }

    public boolean isFilterable() {
        // Compares grouping kinds rather than constants, so DERIVED_INSTANCES and HTTP_SESSIONS
        // are both not filterable and every other type is.
        return getKind() != GroupingKind.DERIVED_INSTANCES;
    }

    public boolean isCustomizable() {
        // The thirteen listed types return false. The other eleven fall through to true: the four
        // script inspections, the two removal inspections, THREAD_LOCAL, RETAINED_BY_INNER_CLASS,
        // MANY_INCOMING_REFERENCES, SELF_REFERENCING_OBJECTS and DUPLICATE_CLASSES. A newly added
        // constant is customizable unless it is listed here.
        switch (this) {
            case DUPLICATE_STRINGS:
            case DUPLICATE_PRIMITIVE_WRAPPERS:
            case DUPLICATE_ARRAYS:
            case SPARSE_ARRAYS:
            case ZERO_LENGTH_ARRAYS:
            case HASH_MAP_DISTRIBUTION:
            case NULL_FIELDS:
            case WEAKLY_REFERENCED:
            case STACK_REFERENCED:
            case GROUP_INSTANCES_BY_LOADER:
            case GROUP_CLASSES_BY_LOADER:
            case DERIVED_INSTANCES:
            case HTTP_SESSIONS:
                return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Returns the label rather than the constant name, so any display that converts a constant
        // to a string shows its label.
        return label;
    }

    public String getMinimumLabel() {
        String result;
        // Chooses the message key for the minimum input label, and every unlisted type, such as
        // DUPLICATE_PRIMITIVE_WRAPPERS, gets the generic size label. The grouping here differs
        // from getMinimumValue, where DUPLICATE_STRINGS pairs with HASH_MAP_DISTRIBUTION, so both
        // switches must be edited together when a type's minimum changes.
        switch (this) {
            case DUPLICATE_STRINGS:
                result = Messages.get("minimum.length.label");
                break;

            case DUPLICATE_ARRAYS:
            case SPARSE_ARRAYS:
                result = Messages.get("minimum.shallow.size.label");
                break;

            case HASH_MAP_DISTRIBUTION:
                result = Messages.get("minimum.map.size.label");
                break;

            default:
                result = Messages.get("minimum.size.label");
        }

        return result;
    }

    public int getMinimumValue() {
        int result;

        // DUPLICATE_STRINGS yields 20 with its length label, and SPARSE_ARRAYS yields 100 with the
        // shallow size label. NULL_FIELDS falls to the default of 10 with the generic size label.
        switch (this) {
            case DUPLICATE_STRINGS:
            case HASH_MAP_DISTRIBUTION:
                result = 20;
                break;

            case DUPLICATE_ARRAYS:
            case SPARSE_ARRAYS:
                result = 100;
                break;

            default:
                result = 10;
        }

        return result;
    }
}
