/*
 * Collapses a collection of ClassStats according to a GroupingMode. JEE_SPRING keeps only items
 * with a classification, PACKAGE builds one HeapGroup per package name, and any other mode returns
 * the input unchanged. A group is itself a ClassStats whose counts are the sum of its children,
 * added one at a time through add. Kind, package, classification and ids are answered from those
 * children, and groups are identified by name alone. An optional ModelFactory then attaches a
 * TableModel to each package group.
 */
package com.zendeno.core.heap2;

import com.zendeno.core.data.ClassLookup;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import com.zendeno.core.messages.GroupingMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.swing.table.TableModel;

public class HeapGroup extends ClassStats {

    private String name;

    public static List<? extends ClassStats> groupList(List<? extends ClassStats> heapItems,
                                                       GroupingMode groupingMode, ClassLookup classDirectory,
                                                       ModelFactory modelFactory) {
        // The cast holds for the shown branches: both grouping modes return an ArrayList, and the
        // fallback returns the given list itself.
        return (List<? extends ClassStats>) group(heapItems, groupingMode, classDirectory, modelFactory);
    }

    public static Collection<? extends ClassStats> group(Collection<? extends ClassStats> heapItems,
                                                         GroupingMode groupingMode, ClassLookup classDirectory, ModelFactory modelFactory) {
        if (groupingMode == GroupingMode.JEE_SPRING) {
            ArrayList<ClassStats> result = new ArrayList<ClassStats>();
            for (ClassStats item : heapItems) {
                FrameType classification = item.getClassification(classDirectory);
                if (classification != null && classification != FrameType.NONE)
                    result.add(item);
            }
            return result;
        }
        if (groupingMode == GroupingMode.PACKAGE) {
            ArrayList<HeapGroup> groups = new ArrayList<HeapGroup>();
            HashMap<String, HeapGroup> packageMap = new HashMap<String, HeapGroup>();
            for (ClassStats item : heapItems) {
                String packageName;
                // Items of kind CLASS are all filed under java.lang rather than under their own
                // package.
                if (item.getKind() == HeapItemType.CLASS) {
                    packageName = "java.lang";
                } else {
                    packageName = item.getPackageName(classDirectory);
                }
                // An item whose package name comes back null joins no group.
                if (packageName != null) {
                    HeapGroup group = packageMap.get(packageName);
                    if (group == null) {
                        // The first item seen for a package supplies the group's owner record, and
                        // groups stay in first-seen order in the returned list.
                        group = new PackageGroup(packageName, item.getHeap());
                        packageMap.put(packageName, group);
                        groups.add(group);
                    }
                    group.add(item);
                }
            }
            if (modelFactory != null) {
                // Runs only after every item has been added, so each model is built from its
                // group's complete children list.
                assignModels(groups, modelFactory);
            }
            return groups;
        }

        return heapItems;
    }

    private static void assignModels(ArrayList<HeapGroup> groups, ModelFactory modelFactory) {
        for (HeapGroup group : groups) {
            group.model = modelFactory.createModel(group.children);
        }
    }

    private List<ClassStats> children = new ArrayList<ClassStats>();
    /**
     * Null unless the group came from PACKAGE grouping with a non-null ModelFactory.
     */
    private TableModel model;

    public HeapGroup(String name, ClassRecord owner) {
        super(owner);
        this.name = name;
    }

    public HeapGroup(ClassRecord heap) {
        this(heap.getJavaName(), heap);
    }

    public String getName(ClassLookup classLookup) {
        return name;
    }

    /**
     * Equality and hash use only the name, so two groups with the same name are equal regardless
     * of owner or contents.
     */
    public boolean equals(Object obj) {
        if (obj instanceof HeapGroup) {
            return ((HeapGroup) obj).name.equals(name);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return name.hashCode();
    }

    public List<ClassStats> getChildren() {
        return children;
    }

    public TableModel getModel() {
        return model;
    }

    /**
     * Sums the child's count and shallow size into this group, then keeps the child. Retained size
     * is not summed.
     */
    public void add(ClassStats heap) {
        super.add(heap);
        children.add(heap);
    }

    public boolean isIncluded(ClassLookup classLookup) {
        for (ClassStats item : children)
            if (item.isIncluded(classLookup))
                return true;
        return false;
    }

    /**
     * Taken from the first child; an empty group reports INSTANCE.
     */
    public HeapItemType getKind() {
        if (!children.isEmpty()) {
            return children.getFirst().getKind();
        }
        return HeapItemType.INSTANCE;
    }

    protected String getPackageName(ClassLookup classDirectory) {
        if (!children.isEmpty()) {
            return children.getFirst().getPackageName(classDirectory);
        } else {
            return "";
        }
    }

    /**
     * Returns the first classification other than NONE, in child order.
     */
    public FrameType getClassification(ClassLookup classDirectory) {
        for (ClassStats item : children) {
            FrameType classification = item.getClassification(classDirectory);
            if (classification != FrameType.NONE)
                return classification;
        }
        return FrameType.NONE;
    }

    public LongSet getObjectIds() {
        LongSet objectIds = new LongOpenHashSet();
        for (ClassStats item : children) {
            objectIds.addAll(item.getObjectIds());
        }
        return objectIds;
    }

    /**
     * Kinds are concatenated, so duplicates are kept: two instance children give INSTANCE twice.
     */
    public Collection<HeapItemType> getKinds() {
        List<HeapItemType> kinds = new ArrayList<HeapItemType>();
        for (ClassStats child : children) {
            kinds.addAll(child.getKinds());
        }
        return kinds;
    }

    public static interface ModelFactory {
        TableModel createModel(List<ClassStats> items);
    }

    public static class PackageGroup extends HeapGroup {

        public PackageGroup(String packageName, ClassRecord owner) {
            super(packageName, owner);
        }
    }

}
