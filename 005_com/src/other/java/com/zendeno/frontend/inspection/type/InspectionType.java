/*
 * Catalogues the heap inspections a user can pick. Each constant binds a backend InspectionKind, a
 * localized label, a UI category, the InspectionBase subclass that configures it, and an HTML
 * description. The remaining methods derive per-type behaviour from the constant itself:
 * availability from agent capabilities, whether a configured inspection may be grouped, a
 * threshold, whether results are sized, and the label and default of a minimum value. Most of
 * these rules are identity or switch checks on named constants, so a constant not named in a rule
 * takes that rule's default branch.
 */
package com.zendeno.frontend.inspection.type;

import com.zendeno.core.base.AgentCapabilities;
import com.zendeno.core.dataset.inspection.InspectionKind;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.inspection.panel.AbstractScriptPanel;
import com.zendeno.frontend.inspection.panel.ArrayTypeInspection;
import com.zendeno.frontend.inspection.panel.ArrayTypeWithMinimumInspection;
import com.zendeno.frontend.inspection.panel.ClassLoaderGroupInspection;
import com.zendeno.frontend.inspection.panel.ClassNameInspection;
import com.zendeno.frontend.inspection.panel.FilterScriptInspection;
import com.zendeno.frontend.inspection.panel.GroupingScriptInspection;
import com.zendeno.frontend.inspection.panel.HttpSessionInspection;
import com.zendeno.frontend.inspection.panel.InspectionBase;
import com.zendeno.frontend.inspection.panel.MinimumSizeInspection;
import com.zendeno.frontend.inspection.panel.PrimitiveWrapperTypePanel;
import com.zendeno.frontend.inspection.panel.ReferencedObjectsPanel;
import com.zendeno.frontend.inspection.panel.ThreadLocalReferencesPanel;
import com.zendeno.frontend.inspection.panel.ThreadReferencePanel;
import com.zendeno.frontend.inspection.panel.UnconfiguredInspection;
import com.zendeno.frontend.inspection.panel.WeakReferencePanel;
import com.zendeno.frontend.inspection.panel.WeakReferenceTypePanel;

public enum InspectionType {
  /**
   * Script-driven filter handled by FilterScriptInspection. It is not in the unsized list, so
   * isSized returns true, and its minimum label and default of 10 come from the default branches.
   */
  CUSTOM_FILTER(InspectionKind.CUSTOM_FILTER, HeapWalkerMessages.getString("inspection.type.custom.filter"),
                InspectionCategory.CUSTOM,
                FilterScriptInspection.class,
                HeapWalkerMessages.getHtml("inspection.type.custom.filter",
                                           "Filter all objects in the current object set with a code snippet. " +
                                           "Return <tt>true</tt> if an object should be added to the new object set " +
                                           "and <tt>false</tt> if it should be discarded." +
                                           "<p><b>Note: In the reference view, you can apply a filter to a selected outgoing chain of references.</b></p>")),

  /**
   * Script-driven grouping handled by GroupingScriptInspection. Like CUSTOM_FILTER, it is sized
   * and uses the default minimum label and value.
   */
  CUSTOM_GROUPING(InspectionKind.CUSTOM_GROUPING, HeapWalkerMessages.getString("inspection.type.custom.grouping"), InspectionCategory.CUSTOM,
                  GroupingScriptInspection.class,
                  HeapWalkerMessages.getHtml("inspection.type.custom.grouping",
                                             "Group the current object set with a code snippet. Return the key for each object as a " +
                                             "<tt>java.lang.String</tt> object. Objects with the same key will be in the same group." +
                                             "<p>After the inspection is calculated, you will see a statistics table at the top of all heap walker view " +
                                             "where you can select each group and analyze its members separately.</p>")),


  /**
   * Shares MinimumSizeInspection with SPARSE_ARRAYS and HASH_MAP_DISTRIBUTION. What sets it apart
   * is the minimum: getMinimumLabel gives the minimum length label, and getDefaultMinimum gives
   * 20.
   */
  DUPLICATE_STRINGS(InspectionKind.DUPLICATE_STRINGS, HeapWalkerMessages.getString("inspection.type.duplicate.strings"),
                    InspectionCategory.DUPLICATE, MinimumSizeInspection.class, HeapWalkerMessages.getHtml("inspection.type.duplicate.strings",
                                                                    "Find duplicate <tt>java.lang.String</tt> objects in the current object set." +
                                                                    "<p>After the inspection is calculated, you will see a statistics table at the top of all heap walker view " +
                                                                    "where you can select each duplicate string value and analyze the corresponding string objects separately." +
                                                                    "</p><p>Note: If no <tt>java.lang.String</tt> objects are contained in the current object set, " +
                                                                    "the inspection will return the empty object set.</p>")),

  /**
   * Configured through PrimitiveWrapperTypePanel. It is listed as unsized and keeps the generic
   * minimum label with a default of 10.
   */
  DUPLICATE_PRIMITIVE_WRAPPERS(InspectionKind.DUPLICATE_PRIMITIVE_WRAPPERS, HeapWalkerMessages.getString("inspection.type.duplicate.primitive.wrappers"),
                               InspectionCategory.DUPLICATE, PrimitiveWrapperTypePanel.class, HeapWalkerMessages.getHtml("inspection.type.duplicate.primitive.wrappers",
                                                               "Find duplicate primitive wrapper objects like <tt>java.lang.Integer</tt> in the current object set." +
                                                               "<p>After the inspection is calculated, you will see a statistics table at the top of all heap walker view " +
                                                               "where you can select each duplicate primitive value and analyze the corresponding wrapper objects separately." +
                                                               "</p><p>Note: If no wrapper objects of the selected type are contained in the current object set, " +
                                                               "the inspection will return the empty object set.</p>")),

  /**
   * Handled by ArrayTypeWithMinimumInspection, with the minimum shallow size label and a default
   * minimum of 100.
   */
  DUPLICATE_ARRAYS(InspectionKind.DUPLICATE_ARRAYS, HeapWalkerMessages.getString("inspection.type.duplicate.arrays"),
                   InspectionCategory.DUPLICATE,
                   ArrayTypeWithMinimumInspection.class, HeapWalkerMessages.getHtml("inspection.type.duplicate.arrays",
                                                                    "Find duplicate arrays in the current object set." +
                                                                    "<p>After the inspection is calculated, you will see a statistics table at the top of all heap walker view " +
                                                                    "where you can select each duplicate array value and analyze the corresponding arrays separately." +
                                                                    "</p><p>Note: If no arrays of the selected type are contained in the current object set, " +
                                                                    "the inspection will return the empty object set.</p>")),


  /**
   * Offered only when the agent reports array statistics. Its threshold is 31, and its minimum
   * defaults to 100 under the shallow size label.
   */
  SPARSE_ARRAYS(InspectionKind.SPARSE_ARRAYS, HeapWalkerMessages.getString("inspection.type.sparse.arrays"), InspectionCategory.COLLECTIONS,
                MinimumSizeInspection.class, HeapWalkerMessages.getHtml("inspection.type.sparse.arrays",
                                                                          "Find object arrays that contain a high percentage of <tt>null</tt> values." +
                                                                          "<p>After the inspection is calculated, the object group table will group arrays according to " +
                                                                          "their percentage of null values. There is a cutoff below which no arrays are included in the object set.</p>" +
                                                                          "<p>Note: If no arrays of the selected type are contained in the current object set, " +
                                                                          "the inspection will return the empty object set.</p>")),


  /**
   * Needs both array statistics and length data and has threshold 31. It is the only type for
   * which acceptsGroup can return true.
   */
  ZERO_LENGTH_ARRAYS(InspectionKind.ZERO_LENGTH_ARRAYS, HeapWalkerMessages.getString("inspection.type.zero.length.arrays"), InspectionCategory.COLLECTIONS,
                     ArrayTypeInspection.class, HeapWalkerMessages.getHtml("inspection.type.zero.length.arrays",
                                                                        "Find object arrays whose length is zero. " +
                                                                        "This may be an opportunity to use a <tt>null</tt> value in order to reduce memory consumption." +
                                                                        "<p>Note: If no arrays of the selected type are contained in the current object set, " +
                                                                        "the inspection will return the empty object set.</p>")),

  /**
   * Uses the minimum map size label with a default of 20, the same default as DUPLICATE_STRINGS.
   */
  HASH_MAP_DISTRIBUTION(InspectionKind.HASH_MAP_DISTRIBUTION, HeapWalkerMessages.getString("inspection.type.hash.map.distribution"), InspectionCategory.COLLECTIONS,
                        MinimumSizeInspection.class, HeapWalkerMessages.getHtml("inspection.type.hash.map.distribution",
                                                                       "Find hash maps with a bad distribution of keys. " +
                                                                       "This may be an opportunity to improve the <tt>hasCode()</tt> method of objects in order to speed " +
                                                                       "up lookups in the map." +
                                                                       "<p>After the inspection is calculated, the object group table will group hash maps " +
                                                                       "according to their distribution quality. There is a cutoff below which no hash maps are included " +
                                                                       "in the object set. The objects with the highest hash map distribution quality will be at the top.</p>")),


  /**
   * No handler class is given, so the four-argument constructor substitutes
   * UnconfiguredInspection. The type is listed as unsized.
   */
  NULL_FIELDS(InspectionKind.NULL_FIELDS, HeapWalkerMessages.getString("inspection.type.null.fields"),
              InspectionCategory.REFERENCE, HeapWalkerMessages.getHtml("inspection.type.null.fields",
                                             "Find objects with fields that have a high percentage of null values. " +
                                             "These fields could be moved to derived classes or aggregated objects.")),

  /**
   * Handled by WeakReferencePanel. getThreshold returns 20 for this type and for no other.
   */
  WEAKLY_REFERENCED(InspectionKind.WEAKLY_REFERENCED, HeapWalkerMessages.getString("inspection.type.weakly.referenced"),
                    InspectionCategory.WEAK_REFERENCES, WeakReferencePanel.class, HeapWalkerMessages.getHtml("inspection.type.weakly.referenced",
                                           "Find objects that are referenced through a weak, soft or phantom reference." +
                                           "<p>To analyze the reference paths, go to the \"Reference\" view after the inspection is calculated " +
                                           "and show the path to the garbage collector root for selected objects.</p>" +
                                           "<p>This will only work for weak reference types that you have not removed when taking the heap snapshot.</p>")),

  /**
   * Handled by WeakReferenceTypePanel. Unlike WEAKLY_REFERENCED, it is absent from the isSized
   * list, so isSized returns true.
   */
  REMOVE_WEAKLY_REFERENCED(InspectionKind.REMOVE_WEAKLY_REFERENCED, HeapWalkerMessages.getString("inspection.type.remove.weakly.referenced"),
                 InspectionCategory.WEAK_REFERENCES, WeakReferenceTypePanel.class, HeapWalkerMessages.getHtml("inspection.type.remove.weakly.referenced",
                                        "Remove objects that are retained through a weak, soft or phantom reference." +
                                        "<p>This will only work for weak reference types that you have not removed when taking the heap snapshot.</p>")),

  /**
   * Handled by ReferencedObjectsPanel and listed as unsized.
   */
  STACK_REFERENCED(InspectionKind.STACK_REFERENCED, HeapWalkerMessages.getString("inspection.type.stack.referenced"),
                   InspectionCategory.STACK_REFERENCES, ReferencedObjectsPanel.class, HeapWalkerMessages.getHtml("inspection.type.stack.referenced",
                                          "Find objects that are referenced through a reference from the Java stack." +
                                          "<p>To analyze the reference paths, go to the \"Reference\" view after the inspection is calculated " +
                                          "and show the path to the garbage collector root for selected objects.</p>")),

  /**
   * Handled by ThreadReferencePanel and sized, unlike STACK_REFERENCED.
   */
  REMOVE_STACK_REFERENCED(InspectionKind.REMOVE_STACK_REFERENCED, HeapWalkerMessages.getString("inspection.type.remove.stack.referenced"), InspectionCategory.STACK_REFERENCES,
                    ThreadReferencePanel.class, HeapWalkerMessages.getHtml("inspection.type.remove.stack.referenced",
                                            "Remove objects that are retained through a reference from the Java stack.")),

  /**
   * Handled by ThreadLocalReferencesPanel. It is sized and uses the default minimum settings.
   */
  THREAD_LOCAL(InspectionKind.THREAD_LOCAL, HeapWalkerMessages.getString("inspection.type.thread.local"), InspectionCategory.THREAD_LOCALS,
               ThreadLocalReferencesPanel.class, HeapWalkerMessages.getHtml("inspection.type.thread.local",
                                     "Find objects that are referenced through a ThreadLocal.")),

  /**
   * Built with the four-argument constructor, so its handler is UnconfiguredInspection. It is
   * sized.
   */
  RETAINED_BY_INNER_CLASS(InspectionKind.RETAINED_BY_INNER_CLASS, HeapWalkerMessages.getString("inspection.type.retained.by.inner.class"),
                          InspectionCategory.REFERENCE,
                          HeapWalkerMessages.getHtml("inspection.type.retained.by.inner.class",
                                                     "Find objects that only referenced implicitly by one of their non-static inner classes. " +
                                                     "Sometimes this can be the cause of a memory leak.")),


  /**
   * Built with the four-argument constructor, so its handler is UnconfiguredInspection. It is
   * sized.
   */
  MANY_INCOMING_REFERENCES(InspectionKind.MANY_INCOMING_REFERENCES, HeapWalkerMessages.getString("inspection.type.many.incoming.references"),
                           InspectionCategory.REFERENCE,
                           HeapWalkerMessages.getHtml("inspection.type.many.incoming.references",
                                                      "Find objects that have many incoming references." +
                                                      "<p>After the inspection is calculated, the object group table " +
                                                      "will group instances according to their incoming reference count. " +
                                                      "There is a cutoff below which no instances are included in the object set. " +
                                                      "The objects with the most incoming references will be at the top.</p>")),

  /**
   * Built with the four-argument constructor, so its handler is UnconfiguredInspection. It is
   * sized.
   */
  SELF_REFERENCING_OBJECTS(InspectionKind.SELF_REFERENCING_OBJECTS,
                           HeapWalkerMessages.getString("inspection.type.self.referencing.objects"),
                           InspectionCategory.REFERENCE,
                           HeapWalkerMessages.getHtml("inspection.type.self.referencing.objects",
                                                      "Find objects that reference themselves directly. " +
                                                      "This may be an opportunity to remove a field." +
                                                      "<p>After the inspection is calculated, the object group table " +
                                                      "will group instances and classes according to how many of their (static) fields reference itself. " +
                                                      "The objects with the most self-references will be at the top.</p>")),


  /**
   * Built with the four-argument constructor, so its handler is UnconfiguredInspection. It is
   * sized.
   */
  DUPLICATE_CLASSES(InspectionKind.DUPLICATE_CLASSES, HeapWalkerMessages.getString("inspection.type.duplicate.classes"),
                    InspectionCategory.CLASSES,
                    HeapWalkerMessages.getHtml("inspection.type.duplicate.classes",
                                               "Find classes with the same name that are loaded by different class loaders." +
                                               "<p>After the inspections is calculated, the object group table will show the class names " +
                                               "and the counts of how many classes were loaded under that name. " +
                                               "The inspection selects <tt>java.lang.Class</tt> objects, not instances. " +
                                               "If you are interested in instances of a particular class," +
                                               "switch to the \"Incoming references\" view and use the \"live instances\" reference to " +
                                               "select all instances.</p>")),

  /**
   * No handler class is given. Its label key is fetched again as the {0} argument of the
   * GROUP_CLASSES_BY_LOADER description.
   */
  GROUP_INSTANCES_BY_LOADER(InspectionKind.GROUP_INSTANCES_BY_LOADER, HeapWalkerMessages.getString("inspection.type.class.loader.grouping"),
                            InspectionCategory.CLASSES,
                            HeapWalkerMessages.getHtml("inspection.type.class.loader.grouping",
                                                        "Partition all instances by the class loaders that loaded them." +
                                                        "<p>After the inspection is calculated, the object group table shows the list " +
                                                        "of class loaders with their loaded instance counts. " +
                                                        "If you are interested in seeing the classes rather than the instances, " +
                                                        "switch to the \"Classes\" view after the inspection has completed.</p>")),

  /**
   * Built with buildHtml(...).withArgument, which puts the localized GROUP_INSTANCES_BY_LOADER
   * label into the {0} placeholder. That label is read by the same message key rather than from
   * the constant.
   */
  GROUP_CLASSES_BY_LOADER(InspectionKind.GROUP_CLASSES_BY_LOADER, HeapWalkerMessages.getString("inspection.type.group.classes.by.loader"),
                            InspectionCategory.CLASSES, ClassLoaderGroupInspection.class,
                          HeapWalkerMessages.buildHtml("inspection.type.group.classes.by.loader",
                                                       "Partition all <tt>java.lang.Class</tt> objects by class loaders." +
                                                       "<p>After the inspection is calculated, the object group table shows the list " +
                                                       "of class loaders with their loaded class counts. The contained objects are of the " +
                                                       "single type <tt>java.lang.Class</tt> and can also contain classes without instances " +
                                                       "(as opposed to the \"{0}\" inspection).</p>")
                                       .withArgument(HeapWalkerMessages.getString("inspection.type.class.loader.grouping"))),

  /**
   * Handled by ClassNameInspection. Its kind makes supportsGrouping return false.
   */
  DERIVED_INSTANCES(InspectionKind.DERIVED_INSTANCES, HeapWalkerMessages.getString("inspection.type.derived.instances"), InspectionCategory.CLASSES,
                    ClassNameInspection.class, HeapWalkerMessages.getHtml("inspection.type.derived.instances",
                                                "Find instances that are derived from a selected class or that implement a selected interface." +
                                                "<p>If you are interested in seeing the classes rather than the instances, " +
                                                "switch to the \"Classes\" view after the inspection has completed.</p>")),

  /**
   * Reuses InspectionKind.DERIVED_INSTANCES rather than a kind of its own. getKind therefore
   * equals that of DERIVED_INSTANCES and supportsGrouping also returns false; only the label,
   * description and HttpSessionInspection handler differ.
   */
  HTTP_SESSIONS(InspectionKind.DERIVED_INSTANCES, HeapWalkerMessages.getString("inspection.type.http.sessions"), InspectionCategory.CLASSES,
                    HttpSessionInspection.class, HeapWalkerMessages.getHtml("inspection.type.http.sessions",
                                       "Find all HTTP session objects. These are instances that implement <tt>javax.servlet.http.HttpSession</tt>." +
                                       "<p>This is a convenience inspection and has the same effect as running the \"Instances " +
                                       "of classes derived from specific base class\" inspection with the above interface.</p>"));

  /**
   * Backend kind. It is not unique across constants, since HTTP_SESSIONS and DERIVED_INSTANCES
   * share the same value.
   */
  private final InspectionKind kind;
  private final String label;
  private final InspectionCategory category;
  /**
   * InspectionBase subclass that configures the inspection. It is UnconfiguredInspection when the
   * constant supplies none.
   */
  private final Class<? extends InspectionBase> handlerClass;
  /**
   * HTML text built once at enum initialization from the message key and the text given with it.
   */
  private final String description;

  /**
   * Used by constants without a handler class. It delegates with UnconfiguredInspection, so
   * handlerClass is non-null for those constants too.
   */
  private InspectionType(InspectionKind kind, String label,
                         InspectionCategory category, String description) {
    this(kind, label, category, UnconfiguredInspection.class, description);
  }

  private InspectionType(InspectionKind kind, String label,
                         InspectionCategory category, Class<? extends InspectionBase> handlerClass, String description) {
    this.kind = kind;
    this.label = label;
    this.category = category;
    this.description = description;
    this.handlerClass = handlerClass;
  }

  public InspectionCategory getCategory() {
    return category;
  }

  public Class<? extends InspectionBase> getHandlerClass() {
    return handlerClass;
  }

  public String getDescription() {
    return description;
  }

  public InspectionKind getKind() {
    return kind;
  }

  /**
   * Only the two array types are gated. SPARSE_ARRAYS needs hasArrayStatistics, and
   * ZERO_LENGTH_ARRAYS also needs hasLengthData. Every other type returns true without reading
   * capabilities. Example: an agent with array statistics but no length data gets SPARSE_ARRAYS
   * but not ZERO_LENGTH_ARRAYS.
   */
  public boolean isAvailableFor(AgentCapabilities capabilities) {
    if (this == SPARSE_ARRAYS) {
      return capabilities.hasArrayStatistics();
    }
    else if (this == ZERO_LENGTH_ARRAYS) {
      return capabilities.hasArrayStatistics() && capabilities.hasLengthData();
    }
    return true;
  }

  /**
   * Returns false for every type except ZERO_LENGTH_ARRAYS. For that type, an ArrayTypeInspection
   * is accepted unless its array type is OBJECT_ARRAY, and any other InspectionBase is accepted.
   * Example: ZERO_LENGTH_ARRAYS with an inspection set to OBJECT_ARRAY returns false.
   */
  public boolean acceptsGroup(InspectionBase inspection) {
    if (this == ZERO_LENGTH_ARRAYS) {
      if (inspection instanceof ArrayTypeInspection) {
        return ((ArrayTypeInspection)inspection).getArrayType() != HeapObjectType.OBJECT_ARRAY;
      }
      else {
        return true;
      }
    }
    else {
      return false;
    }
  }

  /**
   * Three fixed values keyed by constant: 31 for SPARSE_ARRAYS and ZERO_LENGTH_ARRAYS, 20 for
   * WEAKLY_REFERENCED, and 0 for all others.
   */
  public int getThreshold() {
    if (this == SPARSE_ARRAYS || this == ZERO_LENGTH_ARRAYS) {
      return 31;
    }
    else if (this == WEAKLY_REFERENCED) {
      return 20;
    }
    else {
      return 0;
    }
  }

  public boolean isInstanceLevel() {
    // Decided from the handler class alone. A handler that is AbstractScriptPanel or a subclass of
    // it makes the type not instance level; any other handler makes it instance level.
    return !AbstractScriptPanel.class.isAssignableFrom(getHandlerClass());
  }

  public boolean supportsGrouping() {
    // Compares the kind rather than the constant, so both DERIVED_INSTANCES and HTTP_SESSIONS
    // report no grouping support.
    return getKind() != InspectionKind.DERIVED_INSTANCES;
  }

  public boolean isSized() {
    // The thirteen types listed here return false. The other nine, and any constant not listed,
    // reach the default branch and return true.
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
    // Returns the localized label, so the constant shows as that label wherever it is rendered
    // through toString.
    return label;
  }

  public String getMinimumLabel() {
    // Follows the same type split as getDefaultMinimum, so a type given its own label here is
    // worth checking there too. DUPLICATE_ARRAYS and SPARSE_ARRAYS use the shallow size label,
    // DUPLICATE_STRINGS the length label, HASH_MAP_DISTRIBUTION the map size label, and all others
    // the generic size label.
    switch (this) {
      case DUPLICATE_ARRAYS:
      case SPARSE_ARRAYS:
        return HeapWalkerMessages.getString("minimum.shallow.size.label");
      case DUPLICATE_STRINGS:
        return HeapWalkerMessages.getString("minimum.length.label");
      case HASH_MAP_DISTRIBUTION:
        return HeapWalkerMessages.getString("minimum.map.size.label");
      default: return HeapWalkerMessages.getString("minimum.size.label");
    }
  }

  public int getDefaultMinimum() {
    // Example: HASH_MAP_DISTRIBUTION and DUPLICATE_STRINGS both return 20 although their labels
    // differ. DUPLICATE_ARRAYS and SPARSE_ARRAYS return 100, and every other type returns 10.
    switch (this) {
      case DUPLICATE_ARRAYS:
      case SPARSE_ARRAYS:
        return 100;
      case DUPLICATE_STRINGS:
      case HASH_MAP_DISTRIBUTION:
        return 20;
      default: return 10;
    }
  }
}
