/*
 * Takes a collection of heap item summaries and, depending on the grouping type, either filters it
 * to J2EE components, folds it into per-package groups, or returns it unchanged. A group is itself
 * a summary that keeps its own child list and answers kind, package and component queries by
 * looking at its children. Package groups are built first, and table models are attached only
 * after every item has been added, so each model is created over the complete child list.
 */
package com.zendeno.core.model;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.TableModel;

public class HeapItemGroup extends HeapItemSummary {

    /** Filter or group the list according to the supplied GroupingType */
    public static ArrayList groupOrFilterList(ArrayList items, GroupingType groupingType,
                                              ClassLookup classNameMap, TableModelFactory tableModelFactory,
                                              boolean includeDollarSign) {
        // The cast holds because both grouping branches build an ArrayList, and the pass-through
        // branch returns the same ArrayList it was given.
        return (ArrayList) groupOrFilter((Collection) items, groupingType, classNameMap, tableModelFactory, includeDollarSign);
    }

    /** Filter or group the list according to the supplied GroupingType */
    public static Collection groupOrFilter(Collection items, GroupingType groupingType,
                                           ClassLookup classNameMap, TableModelFactory tableModelFactory,
                                           boolean includeDollarSign) {
        // Keeps items whose component type is neither null nor NONE, in their original order,
        // without grouping them.
        if (groupingType == GroupingType.J2EE_COMPONENTS) {
            ArrayList filteredItems = new ArrayList();
            for (Iterator iterator = items.iterator(); iterator.hasNext();) {
                HeapItemSummary heapItem = (HeapItemSummary) iterator.next();
                ComponentType componentType = heapItem.getComponentType(classNameMap);
                if (componentType != null && componentType != ComponentType.NONE) {
                    filteredItems.add(heapItem);
                }
            }
            return filteredItems;
        } else if (groupingType == GroupingType.PACKAGE) {
            ArrayList groupItems = new ArrayList();
            // The map finds an existing group by package name, while groupItems keeps groups in
            // the order their packages were first seen.
            HashMap map = new HashMap();
            for (Iterator iterator = items.iterator(); iterator.hasNext();) {
                String packageName;
                HeapItemSummary heapItem = (HeapItemSummary) iterator.next();
                // Every concrete-class item is placed in the "java.lang" group whatever its own
                // package is.
                if (heapItem.getKind() == HeapItemType.CONCRETE_CLASS) {
                    packageName = "java.lang";
                } else {
                    packageName = heapItem.getPackageName(classNameMap, includeDollarSign);
                }
                // Items whose package name is null are left out of the result entirely.
                if (packageName != null) {
                    HeapItemGroup group = (HeapItemGroup) map.get(packageName);
                    if (group == null) {
                        group = new PackageGroup(packageName);
                        map.put(packageName, group);
                        groupItems.add(group);
                    }
                    group.add(heapItem);
                }
            }
            // Runs after the loop so that each model is built from a group's full child list.
            if (tableModelFactory != null) {
                assignTableModels(groupItems, tableModelFactory);
            }
            return groupItems;
        } else {
            // Any other grouping type returns the input collection itself, not a copy.
            return items;
        }
    }

    private static void assignTableModels(ArrayList groups, TableModelFactory tableModelFactory) {
        for (Iterator iterator = groups.iterator(); iterator.hasNext();) {
            HeapItemGroup heapItemGroup = (HeapItemGroup) iterator.next();
            heapItemGroup.tableModel = tableModelFactory.createTableModel(heapItemGroup.children);
        }
    }

    private String name;
    private ArrayList children;
    private TableModel tableModel;

    public HeapItemGroup(String name) {
        this.children = new ArrayList();
        this.name = name;    
    }

    @Override
    public String getName(ClassLookup classNameMap) {
        return name;
    }

    /**
     * Left empty because a group's name is fixed at construction and does not come from a class
     * lookup.
     */
    @Override
    public void resolveName(ClassLookup classNameMap) {
    }

    /**
     * Two groups are equal when their names match, regardless of subclass or children. hashCode
     * uses the name to stay consistent with this.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof HeapItemGroup) {
            HeapItemGroup otherGroup = (HeapItemGroup) obj;
            return otherGroup.name.equals(name);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return name.hashCode(); 
    }

    public List getChildren() {
        return children;
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    /**
     * Runs the superclass's add and also records the item as a child, which the child-based
     * queries below rely on.
     */
    @Override
    public void add(HeapItemSummary item) {
        super.add(item);
        children.add(item);
    }

    @Override
    public boolean hasResolvableClass(ClassLookup classNameMap) {
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            HeapItemSummary heapItem = (HeapItemSummary) iterator.next();
            if (heapItem.hasResolvableClass(classNameMap)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Taken from the first child, so a group that mixes item kinds reports only the first one. An
     * empty group reports INSTANCE_OF_CLASS.
     */
    @Override
    public HeapItemType getKind() {
        if (children.size() > 0) {
            return ((HeapItemSummary) children.get(0)).getKind();
        }
        return HeapItemType.INSTANCE_OF_CLASS;
    }

    @Override
    protected String getPackageName(ClassLookup classNameMap, boolean includeDollarSign) {
        if (children.size() > 0) {
            return ((HeapItemSummary) children.get(0)).getPackageName(classNameMap, includeDollarSign);
        }
        return "";
    }

    /**
     * Returns the first child component type that is not NONE, in insertion order, or NONE if no
     * child has one.
     */
    @Override
    public ComponentType getComponentType(ClassLookup classNameMap) {
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            HeapItemSummary heapItem = (HeapItemSummary) iterator.next();
            ComponentType componentType = heapItem.getComponentType(classNameMap);
            if (componentType != ComponentType.NONE) {
                return componentType;
            }
        }
        return ComponentType.NONE;
    }

    /**
     * Concatenates the ids of all children in child order, keeping any duplicates.
     */
    @Override
    public Collection getClassIds() {
        List result = new ArrayList();
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            HeapItemSummary heapItem = (HeapItemSummary) iterator.next();
            result.addAll(heapItem.getClassIds());
        }
        return result;
    }

    @Override
    public Collection getTypeIds() {
        List result = new ArrayList();
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            HeapItemSummary heapItem = (HeapItemSummary) iterator.next();
            result.addAll(heapItem.getTypeIds());
        }
        return result;
    }

}
