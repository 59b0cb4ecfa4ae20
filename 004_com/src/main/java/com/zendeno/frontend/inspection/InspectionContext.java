/*
 * Catalogs the heap-walker inspections the frontend offers. Each constant binds a core
 * InspectionType, a localized label, a category, the AbstractInspection subclass that handles it,
 * and an HTML description. Every one of these values is computed once, during enum class
 * initialization, because the constant arguments call FrontendMessages at that point, and no shown
 * code reassigns the fields afterwards. Callers take a constant, create its handler class, and ask
 * it per-constant questions: whether agent capabilities allow it, its limit, its minimum-size
 * label and default, and whether it is simple, groupable or derived. Most answers come from
 * identity checks or switches over named constants, so a new constant must be checked against each
 * of those methods.
 */
package com.zendeno.frontend.inspection;

import com.zendeno.core.config.AgentCapabilities;
import com.zendeno.core.events.ItemType;
import com.zendeno.core.inspection.InspectionType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.inspection.types.AbstractInspection;
import com.zendeno.frontend.inspection.types.ArrayTypeInspection;
import com.zendeno.frontend.inspection.types.ClassNameInspection;
import com.zendeno.frontend.inspection.types.FilterScriptInspection;
import com.zendeno.frontend.inspection.types.GroupClassesInspection;
import com.zendeno.frontend.inspection.types.GroupingScriptInspection;
import com.zendeno.frontend.inspection.types.HttpSessionInspection;
import com.zendeno.frontend.inspection.types.MinimumSizeInspection;
import com.zendeno.frontend.inspection.types.NoParameterInspection;
import com.zendeno.frontend.inspection.types.PrimitiveWrapperInspection;
import com.zendeno.frontend.inspection.types.RemoveStackReferencesInspection;
import com.zendeno.frontend.inspection.types.RemoveWeakReferencesInspection;
import com.zendeno.frontend.inspection.types.ScriptInspection;
import com.zendeno.frontend.inspection.types.SizedArrayTypeInspection;
import com.zendeno.frontend.inspection.types.StackReferencesInspection;
import com.zendeno.frontend.inspection.types.ThreadLocalInspection;
import com.zendeno.frontend.inspection.types.WeakReferencesInspection;

public enum InspectionContext {
    /**
     * The label and the description read the same message key. Only the description call also
     * receives inline HTML text. Because the handler is FilterScriptInspection, the answer from
     * isNotGroupable depends on whether that class is assignable to ScriptInspection.
     */
    CUSTOM_FILTER(InspectionType.CUSTOM_FILTER,
                  FrontendMessages.getMessage("inspection.type.custom.filter"),
                  InspectionCategory.CUSTOM,
                  FilterScriptInspection.class,
                  FrontendMessages.getHtml("inspection.type.custom.filter",
                   "Filter all objects in the current object set with a code snippet. Return <tt>true</tt> if an object " +
                   "should be added to the new object set and <tt>false</tt> if it should be discarded." +
                   "<p><b>Note: In the reference view, you can apply a filter to a selected outgoing chain of references.</b></p>")),
    /**
     * This constant is not listed in isSimpleInspection, so that method returns true for it, as it
     * does for CUSTOM_FILTER.
     */
    CUSTOM_GROUPING(InspectionType.CUSTOM_GROUPING,
                    FrontendMessages.getMessage("inspection.type.custom.grouping"),
                    InspectionCategory.CUSTOM,
                    GroupingScriptInspection.class,
                    FrontendMessages.getHtml("inspection.type.custom.grouping",
                     "Group the current object set with a code snippet. Return the key for each object as a <tt>java.lang.String</tt> " +
                     "object. Objects with the same key will be in the same group." +
                     "<p>After the inspection is calculated, you will see a statistics table at the top of all " +
                     "heap walker view where you can select each group and analyze its members separately.</p>")),
    /**
     * This constant shares MinimumSizeInspection with SPARSE_ARRAYS and HASH_MAP_DISTRIBUTION. Its
     * size prompt is the "minimum.length.label" message, and getDefaultMinimumSize returns 20 for
     * it.
     */
    DUPLICATE_STRINGS(InspectionType.DUPLICATE_STRINGS,
                      FrontendMessages.getMessage("inspection.type.duplicate.strings"),
                      InspectionCategory.DUPLICATE,
                      MinimumSizeInspection.class,
                      FrontendMessages.getHtml("inspection.type.duplicate.strings",
                       "Find duplicate <tt>java.lang.String</tt> objects in the current object set." +
                       "<p>After the inspection is calculated, you will see a statistics table at the top of all " +
                       "heap walker view where you can select each duplicate string value and analyze the " +
                       "corresponding string objects separately.</p>" +
                       "<p>Note: If no <tt>java.lang.String</tt> objects are contained in the current object set, the " +
                       "inspection will return the empty object set.</p>")),
    /**
     * No case in getMinimumSizeLabel or getDefaultMinimumSize names this constant. It therefore
     * gets the generic "minimum.size.label" prompt and a default of 10.
     */
    DUPLICATE_PRIMITIVE_WRAPPERS(InspectionType.DUPLICATE_PRIMITIVE_WRAPPERS,
                                 FrontendMessages.getMessage("inspection.type.duplicate.primitive.wrappers"),
                                 InspectionCategory.DUPLICATE,
                                 PrimitiveWrapperInspection.class,
                                 FrontendMessages.getHtml("inspection.type.duplicate.primitive.wrappers",
                                  "Find duplicate primitive wrapper objects like <tt>java.lang.Integer</tt> in the current object set." +
                                  "<p>After the inspection is calculated, you will see a statistics table at the top of all " +
                                  "heap walker view where you can select each duplicate primitive value and analyze the " +
                                  "corresponding wrapper objects separately.</p>" +
                                  "<p>Note: If no wrapper objects of the selected type are contained in the current object set, " +
                                  "the inspection will return the empty object set.</p>")),
    /**
     * Handled by SizedArrayTypeInspection. The switches pair it with SPARSE_ARRAYS: both use the
     * "minimum.shallow.size.label" prompt and a default minimum of 100.
     */
    DUPLICATE_ARRAYS(InspectionType.DUPLICATE_ARRAYS,
                     FrontendMessages.getMessage("inspection.type.duplicate.arrays"),
                     InspectionCategory.DUPLICATE,
                     SizedArrayTypeInspection.class,
                     FrontendMessages.getHtml("inspection.type.duplicate.arrays",
                      "Find duplicate arrays in the current object set." +
                      "<p>After the inspection is calculated, you will see a statistics table at the top of all " +
                      "heap walker view where you can select each duplicate array value and analyze the " +
                      "corresponding arrays separately.</p>" +
                      "<p>Note: If no arrays of the selected type are contained in the current object set, " +
                      "the inspection will return the empty object set.</p>")),
    /**
     * isSelectable offers this constant only when the agent reports array-inspection support.
     * getLimit returns 31 for it, the same value as for ZERO_LENGTH_ARRAYS.
     */
    SPARSE_ARRAYS(InspectionType.SPARSE_ARRAYS,
                  FrontendMessages.getMessage("inspection.type.sparse.arrays"),
                  InspectionCategory.COLLECTIONS,
                  MinimumSizeInspection.class,
                  FrontendMessages.getHtml("inspection.type.sparse.arrays",
                   "Find object arrays that contain a high percentage of <tt>null</tt> values." +
                   "<p>After the inspection is calculated, the object group table will group arrays according to their percentage of null values. " +
                   "There is a cutoff below which no arrays are included in the object set.</p>" +
                   "<p>Note: If no arrays of the selected type are contained in the current object set, " +
                   "the inspection will return the empty object set.</p>")),
    /**
     * This is the only constant for which acceptsObject can return true, and it inspects the
     * ArrayTypeInspection handler declared here. isSelectable requires both array and empty-array
     * support from the agent.
     */
    ZERO_LENGTH_ARRAYS(InspectionType.ZERO_LENGTH_ARRAYS,
                       FrontendMessages.getMessage("inspection.type.zero.length.arrays"),
                       InspectionCategory.COLLECTIONS,
                       ArrayTypeInspection.class,
                       FrontendMessages.getHtml("inspection.type.zero.length.arrays",
                        "Find object arrays whose length is zero. This may be an opportunity to use a " +
                        "<tt>null</tt> value in order to reduce memory consumption." +
                        "<p>Note: If no arrays of the selected type are contained in the current object set, " +
                        "the inspection will return the empty object set.</p>")),
    /**
     * Uses the "minimum.map.size.label" prompt with a default of 20, the same default as
     * DUPLICATE_STRINGS.
     */
    HASH_MAP_DISTRIBUTION(InspectionType.HASH_MAP_DISTRIBUTION,
                          FrontendMessages.getMessage("inspection.type.hash.map.distribution"),
                          InspectionCategory.COLLECTIONS,
                          MinimumSizeInspection.class,
                          FrontendMessages.getHtml("inspection.type.hash.map.distribution",
                           "Find hash maps with a bad distribution of keys. This may be an opportunity to improve the <tt>hasCode()</tt> " +
                           "method of objects in order to speed up lookups in the map." +
                           "<p>After the inspection is calculated, the object group table will group hash " +
                           "maps according to their distribution quality. There is a cutoff below which no " +
                           "hash maps are included in the object set. The objects with the highest hash map " +
                           "distribution quality will be at the top.</p>")),
    /**
     * Built with the four-argument constructor, so its handler is NoParameterInspection.
     * RETAINED_BY_INNER_CLASS, MANY_INCOMING_REFERENCES, SELF_REFERENCING_OBJECTS,
     * DUPLICATE_CLASSES and GROUP_INSTANCES_BY_LOADER are built the same way.
     */
    NULL_FIELDS(InspectionType.NULL_FIELDS,
                FrontendMessages.getMessage("inspection.type.null.fields"),
                InspectionCategory.REFERENCE,
                FrontendMessages.getHtml("inspection.type.null.fields",
                 "Find objects with fields that have a high percentage of null values. These fields "
                 + "could be moved to derived classes or aggregated objects.")),
    /**
     * This is the only constant for which getLimit returns 20. isSimpleInspection lists it as not
     * simple, while REMOVE_WEAKLY_REFERENCED in the same category falls to the simple default.
     */
    WEAKLY_REFERENCED(InspectionType.WEAKLY_REFERENCED,
                      FrontendMessages.getMessage("inspection.type.weakly.referenced"),
                      InspectionCategory.WEAK_REFERENCES,
                      WeakReferencesInspection.class,
                      FrontendMessages.getHtml("inspection.type.weakly.referenced",
                       "Find objects that are referenced through a weak, soft or phantom reference." +
                       "<p>To analyze the reference paths, go to the \"Reference\" view after the inspection is " +
                       "calculated and show the path to the garbage collector root for selected objects.</p>" +
                       "<p>This will only work for weak reference types that you have not removed when " +
                       "taking the heap snapshot.</p>")),
    /**
     * Shares the WEAK_REFERENCES category with WEAKLY_REFERENCED but has its own handler, and
     * getLimit returns 0 for it.
     */
    REMOVE_WEAKLY_REFERENCED(InspectionType.REMOVE_WEAKLY_REFERENCED,
                             FrontendMessages.getMessage("inspection.type.remove.weakly.referenced"),
                             InspectionCategory.WEAK_REFERENCES,
                             RemoveWeakReferencesInspection.class,
                             FrontendMessages.getHtml("inspection.type.remove.weakly.referenced",
                              "Remove objects that are retained through a weak, soft or phantom reference." +
                              "<p>This will only work for weak reference types that you have not removed when " +
                              "taking the heap snapshot.</p>")),
    /**
     * Listed as not simple in isSimpleInspection. REMOVE_STACK_REFERENCED, its partner in the
     * STACK_REFERENCES category, is simple.
     */
    STACK_REFERENCED(InspectionType.STACK_REFERENCED,
                     FrontendMessages.getMessage("inspection.type.stack.referenced"),
                     InspectionCategory.STACK_REFERENCES,
                     StackReferencesInspection.class,
                     FrontendMessages.getHtml("inspection.type.stack.referenced",
                      "Find objects that are referenced through a reference from the Java stack." +
                      "<p>To analyze the reference paths, go to the \"Reference\" view after the inspection is " +
                      "calculated and show the path to the garbage collector root for selected objects.</p>")),
    REMOVE_STACK_REFERENCED(InspectionType.REMOVE_STACK_REFERENCED,
                            FrontendMessages.getMessage("inspection.type.remove.stack.referenced"),
                            InspectionCategory.STACK_REFERENCES,
                            RemoveStackReferencesInspection.class,
                            FrontendMessages.getHtml("inspection.type.remove.stack.referenced",
                             "Remove objects that are retained through a reference from the Java stack.")),
    /**
     * This is the only constant in the THREAD_LOCALS category. It takes every default answer:
     * selectable, limit 0 and simple.
     */
    THREAD_LOCAL(InspectionType.THREAD_LOCAL,
                 FrontendMessages.getMessage("inspection.type.thread.local"),
                 InspectionCategory.THREAD_LOCALS,
                 ThreadLocalInspection.class,
                 FrontendMessages.getHtml("inspection.type.thread.local",
                        "Find objects that are referenced through a ThreadLocal.")),
    RETAINED_BY_INNER_CLASS(InspectionType.RETAINED_BY_INNER_CLASS,
                            FrontendMessages.getMessage("inspection.type.retained.by.inner.class"),
                            InspectionCategory.REFERENCE,
                            FrontendMessages.getHtml("inspection.type.retained.by.inner.class",
                             "Find objects that only referenced implicitly by one of their " +
                             "non-static inner classes. Sometimes this can be the cause of a memory leak.")),
    MANY_INCOMING_REFERENCES(InspectionType.MANY_INCOMING_REFERENCES,
                             FrontendMessages.getMessage("inspection.type.many.incoming.references"),
                             InspectionCategory.REFERENCE,
                             FrontendMessages.getHtml("inspection.type.many.incoming.references",
                              "Find objects that have many incoming references." +
                              "<p>After the inspection is calculated, the object group table will group " +
                              "instances according to their incoming reference count. There is a cutoff " +
                              "below which no instances are included in the object set. The objects with the " +
                              "most incoming references will be at the top.</p>")),
    SELF_REFERENCING_OBJECTS(InspectionType.SELF_REFERENCING_OBJECTS,
                             FrontendMessages.getMessage("inspection.type.self.referencing.objects"),
                             InspectionCategory.REFERENCE,
                             FrontendMessages.getHtml("inspection.type.self.referencing.objects",
                              "Find objects that reference themselves directly. This may be an " +
                              "opportunity to remove a field." +
                              "<p>After the inspection is calculated, the object group table will group " +
                              "instances and classes according to how many of their (static) fields reference " +
                              "itself. The objects with the most self-references will be at the top.</p>")),
    DUPLICATE_CLASSES(InspectionType.DUPLICATE_CLASSES,
                      FrontendMessages.getMessage("inspection.type.duplicate.classes"),
                      InspectionCategory.CLASSES,
                      FrontendMessages.getHtml("inspection.type.duplicate.classes",
                       "Find classes with the same name that are loaded by different class loaders." +
                       "<p>After the inspections is calculated, the object group table will show the class " +
                       "names and the counts of how many classes were loaded under that name. The inspection " +
                       "selects <tt>java.lang.Class</tt> objects, not instances. If you are interested in " +
                       "instances of a particular class,switch to the \"Incoming references\" view and use the " +
                       "\"live instances\" reference to select all instances.</p>")),
    /**
     * The message key used for this label is read again by GROUP_CLASSES_BY_LOADER to fill its
     * description. Changing that message changes both displays.
     */
    GROUP_INSTANCES_BY_LOADER(InspectionType.GROUP_INSTANCES_BY_LOADER,
                              FrontendMessages.getMessage("inspection.type.class.loader.grouping"),
                              InspectionCategory.CLASSES,
                              FrontendMessages.getHtml("inspection.type.class.loader.grouping",
                               "Partition all instances by the class loaders that loaded them." +
                               "<p>After the inspection is calculated, the object group table shows the list of class loaders " +
                               "with their loaded instance counts. If you are interested in seeing the classes rather than the " +
                               "instances, switch to the \"Classes\" view after the inspection has completed.</p>")),
    /**
     * buildHtml is called here instead of getHtml, and its result is then formatted. The "{0}" in
     * the text receives the "inspection.type.class.loader.grouping" message, which is
     * GROUP_INSTANCES_BY_LOADER's label. As a result, the description names that inspection
     * exactly as it is displayed.
     */
    GROUP_CLASSES_BY_LOADER(InspectionType.GROUP_CLASSES_BY_LOADER,
                            FrontendMessages.getMessage("inspection.type.group.classes.by.loader"),
                            InspectionCategory.CLASSES,
                            GroupClassesInspection.class,
                            FrontendMessages.buildHtml("inspection.type.group.classes.by.loader",
                             "Partition all <tt>java.lang.Class</tt> objects by class loaders." +
                             "<p>After the inspection is calculated, the object group table shows the list of class loaders " +
                             "with their loaded class counts. The contained objects are of the single type <tt>java.lang.Class</tt> " +
                             "and can also contain classes without instances (as opposed to the \"{0}\" inspection).</p>")
                            .format(FrontendMessages.getMessage("inspection.type.class.loader.grouping"))),
    /**
     * Handled by ClassNameInspection. Its core type is DERIVED_INSTANCES, which makes isNotDerived
     * return false for this constant.
     */
    DERIVED_INSTANCES(InspectionType.DERIVED_INSTANCES,
                      FrontendMessages.getMessage("inspection.type.derived.instances"),
                      InspectionCategory.CLASSES,
                      ClassNameInspection.class,
                      FrontendMessages.getHtml("inspection.type.derived.instances",
                                               "Find instances that are derived from a selected class or that implement a selected interface." +
                                               "<p>If you are interested in seeing the classes rather than the " +
                                               "instances, switch to the \"Classes\" view after the inspection has completed.</p>")),
    /**
     * The core type passed here is InspectionType.DERIVED_INSTANCES. getCoreType therefore returns
     * the same value as for DERIVED_INSTANCES, and isNotDerived is false for both. The two
     * constants differ only in label, handler class (HttpSessionInspection here) and description.
     */
    HTTP_SESSIONS(InspectionType.DERIVED_INSTANCES,
                  FrontendMessages.getMessage("inspection.type.http.sessions"),
                  InspectionCategory.CLASSES,
                  HttpSessionInspection.class,
                  FrontendMessages.getHtml("inspection.type.http.sessions",
                                           "Find all HTTP session objects. These are instances that implement " +
                                           "<tt>javax.servlet.http.HttpSession</tt>." +
                                           "<p>This is a convenience inspection and has the same effect as running " +
                                           "the \"Instances of classes derived from specific base class\" " +
                                           "inspection with the above interface.</p>"));

    /**
     * Exposed through getCoreType. HTTP_SESSIONS and DERIVED_INSTANCES hold the same value, so
     * this field does not identify a constant uniquely.
     */
    private InspectionType type;
    /**
     * Only toString reads this field. No getter exists, so callers obtain the label by converting
     * the constant to a string.
     */
    private String label;
    private InspectionCategory category;
    /**
     * For every shown constant this holds a class and never null, because the four-argument
     * constructor substitutes NoParameterInspection. isNotGroupable depends on this, since
     * Class.isAssignableFrom throws NullPointerException for a null argument.
     */
    private Class<? extends AbstractInspection> handlerClass;
    private String description;

    /**
     * Used by constants that need no handler parameters. It delegates so that every field
     * assignment stays in one constructor.
     */
    InspectionContext(InspectionType inspectionType, String label, InspectionCategory category, String description) {
        this(inspectionType, label, category, NoParameterInspection.class, description);
    }

    /**
     * Stores its arguments as given, with no null or consistency checks. Each constant is
     * responsible for passing a matching type, category and handler.
     */
    InspectionContext(InspectionType type,
                      String label,
                      InspectionCategory category,
                      Class<? extends AbstractInspection> handlerClass,
                      String description) {
        this.type = type;
        this.label = label;
        this.category = category;
        this.description = description;
        this.handlerClass = handlerClass;
    }

    public InspectionCategory getCategory() {
        return category;
    }

    public Class<? extends AbstractInspection> getHandlerClass() {
        return handlerClass;
    }

    public String getDescription() {
        return description;
    }

    public InspectionType getCoreType() {
        return type;
    }

    /**
     * Only SPARSE_ARRAYS and ZERO_LENGTH_ARRAYS depend on agent capabilities. Every other constant
     * returns true without touching the argument, so a null capabilities object fails only for
     * those two.
     */
    public boolean isSelectable(AgentCapabilities capabilities) {
        if (this == SPARSE_ARRAYS) {
            return capabilities.supportsArrayInspections();
        }
        if (this == ZERO_LENGTH_ARRAYS) {
            // Both flags must be set. For example, an agent that supports array inspections but
            // not empty-array inspections can still offer SPARSE_ARRAYS but not this constant.
            return capabilities.supportsArrayInspections() && capabilities.supportsEmptyArrayInspections();
        }
        return true;
    }

    /**
     * Every constant except ZERO_LENGTH_ARRAYS returns false regardless of the argument. For
     * ZERO_LENGTH_ARRAYS, an inspection that is not an ArrayTypeInspection, including null
     * (instanceof is false for null), returns true.
     */
    public boolean acceptsObject(AbstractInspection inspection) {
        if (this == ZERO_LENGTH_ARRAYS) {
            if (inspection instanceof ArrayTypeInspection) {
                // An ArrayTypeInspection whose array type is ItemType.OBJECT_ARRAY yields false.
                // Any other array type yields true.
                return ((ArrayTypeInspection)inspection).getArrayType() != ItemType.OBJECT_ARRAY;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns 31 for the two array constants, 20 for WEAKLY_REFERENCED, and 0 for every other
     * constant.
     */
    public int getLimit() {
        if (this == SPARSE_ARRAYS || this == ZERO_LENGTH_ARRAYS) {
            return 31;
        }
        if (this == WEAKLY_REFERENCED) {
            return 20;
        }
        return 0;
    }

    /**
     * The isAssignableFrom test is true for ScriptInspection itself and for any subtype. So a
     * constant counts as groupable only when its handler class is ScriptInspection or one of its
     * subtypes, and every other handler yields true here.
     */
    public boolean isNotGroupable() {
        return !ScriptInspection.class.isAssignableFrom(getHandlerClass());
    }

    /**
     * Compares core types, not constants. Both DERIVED_INSTANCES and HTTP_SESSIONS therefore
     * return false, and every other constant returns true.
     */
    public boolean isNotDerived() {
        return getCoreType() != InspectionType.DERIVED_INSTANCES;
    }

    /**
     * Thirteen constants are listed as not simple. The remaining nine return true: CUSTOM_FILTER,
     * CUSTOM_GROUPING, REMOVE_WEAKLY_REFERENCED, REMOVE_STACK_REFERENCED, THREAD_LOCAL,
     * RETAINED_BY_INNER_CLASS, MANY_INCOMING_REFERENCES, SELF_REFERENCING_OBJECTS and
     * DUPLICATE_CLASSES. A new constant is treated as simple unless it is added to the case list.
     */
    public boolean isSimpleInspection() {
        switch (this) {
            case DUPLICATE_ARRAYS:
            case DUPLICATE_STRINGS:
            case NULL_FIELDS:
            case GROUP_INSTANCES_BY_LOADER:
            case GROUP_CLASSES_BY_LOADER:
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

    @Override
    public String toString() {
        // Anything that renders a constant through toString shows the localized label. name() and
        // valueOf still use the constant identifier, so the label cannot be used to look a
        // constant up.
        return label;
    }

    /**
     * Picks the message key for the size prompt. The four named constants each get a specific
     * wording and all others share "minimum.size.label". For example, HASH_MAP_DISTRIBUTION reads
     * "minimum.map.size.label".
     */
    public String getMinimumSizeLabel() {
        switch (this) {
            case DUPLICATE_ARRAYS:
            case SPARSE_ARRAYS:
                return FrontendMessages.getMessage("minimum.shallow.size.label");
            case DUPLICATE_STRINGS:
                return FrontendMessages.getMessage("minimum.length.label");
            case HASH_MAP_DISTRIBUTION:
                return FrontendMessages.getMessage("minimum.map.size.label");
            default:
                return FrontendMessages.getMessage("minimum.size.label");
        }
    }

    /**
     * Its cases line up with getMinimumSizeLabel, so each prompt has a matching default.
     * DUPLICATE_ARRAYS and SPARSE_ARRAYS get 100, DUPLICATE_STRINGS and HASH_MAP_DISTRIBUTION get
     * 20, and every other constant gets 10.
     */
    public int getDefaultMinimumSize() {
        switch (this) {
            case DUPLICATE_ARRAYS:
            case SPARSE_ARRAYS:
                return 100;
            case DUPLICATE_STRINGS:
            case HASH_MAP_DISTRIBUTION:
                return 20;
            default:
                return 10;
        }
    }
}
