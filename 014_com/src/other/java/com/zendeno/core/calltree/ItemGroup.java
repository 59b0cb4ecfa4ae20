/*
 * Merges ClassRef items for display according to an AggregationLevel. JEE_SPRING filters to items
 * whose resolveStatus is neither null nor NONE, PACKAGE folds items into PackageGroup instances
 * keyed by a computed name, and any other level returns the input collection itself. A group is
 * itself a ClassRef whose type, computed name, status, collected values and item types are derived
 * from its members, so groups can stand wherever single items are shown. When a TableModelFactory
 * is supplied, each new group also receives a table model built from its member list.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.util.data.ValueSummary;
import com.zendeno.core.util.data.collect.Collector;
import com.zendeno.core.util.data.collect.ValueCollector;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.swing.table.TableModel;

public class ItemGroup extends ClassRef {
    public static ArrayList<? extends ClassRef> groupItems(ArrayList<? extends ClassRef> items, AggregationLevel aggregationLevel, ClassLookup<ClassData> classLookup, TableModelFactory tableModelFactory) {
        // Delegates to the Collection overload; the cast holds because each branch there returns
        // either a new ArrayList or the given collection, which here is an ArrayList.
        return (ArrayList<? extends ClassRef>)groupItems((Collection<? extends ClassRef>)items, aggregationLevel, classLookup, tableModelFactory);
    }

    public static Collection<? extends ClassRef> groupItems(Collection<? extends ClassRef> items, AggregationLevel aggregationLevel, ClassLookup<ClassData> classLookup, TableModelFactory tableModelFactory) {
        if (aggregationLevel == AggregationLevel.JEE_SPRING) {
            ArrayList<ClassRef> groupedItems = new ArrayList<ClassRef>();
            for (ClassRef classRef : items) {
                NodeKind type = classRef.resolveStatus(classLookup);
                if (type != null && type != NodeKind.NONE) {
                    groupedItems.add(classRef);
                }
            }
            return groupedItems;
        }

        else if (aggregationLevel == AggregationLevel.PACKAGE) {
            ArrayList<ClassRef> groupedItems = new ArrayList<ClassRef>();
            HashMap<String, ItemGroup> hash = new HashMap<String, ItemGroup>();

            for (ClassRef item : items) {
                String packageName;
                // CLASS items are all keyed as "java.lang"; every other item is keyed by the name
                // its computeName returns.
                if (item.getType() == HeapObjectType.CLASS) {
                    packageName = "java.lang";
                } else {
                    packageName = item.computeName(classLookup);
                }

                // Items whose key is null are left out of the result entirely.
                if (packageName != null) {
                    ItemGroup classGroup = hash.get(packageName);
                    // Groups are created on first sight of a key and added to the result then, so
                    // the result follows the order in which keys first appear.
                    if (classGroup == null) {
                        classGroup = new PackageGroup(packageName);

                        hash.put(packageName, classGroup);
                        groupedItems.add(classGroup);
                    }

                    classGroup.addItem(item);
                }
            }

            if (tableModelFactory != null) {
                // The raw cast is valid because this branch fills groupedItems only with
                // PackageGroup instances.
                applyTableModels((ArrayList)groupedItems, tableModelFactory);
            }
            return groupedItems;
        }

        // Levels other than JEE_SPRING and PACKAGE return the very collection passed in, not a
        // copy.
        return items;
    }

    private static void applyTableModels(ArrayList<ItemGroup> groups, TableModelFactory tableModelFactory)  {
        for (ClassRef object : groups) {
            // Runs after all items are added, so each model sees its group's full member list.
            ItemGroup group = (ItemGroup)object;
            group.tableModel = tableModelFactory.createTableModel(group.items);
        }
    }

    private String name;
    /**
     * Member list in insertion order; the first member decides getType and computeName.
     */
    private ArrayList<ClassRef> items = new ArrayList<ClassRef>();
    private TableModel tableModel;

    public ItemGroup(String name) {
        this.name = name;
    }

    @Override
    public String getName(ClassLookup<ClassData> classLookup) {
        return name;
    }

    /**
     * The group name is fixed at construction, so there is nothing to refresh.
     */
    @Override
    public void refreshName(ClassLookup<ClassData> metaData) {
    }

    @Override
    public boolean equals(Object object) {
        // Groups are equal by name alone, matching hashCode.
        if (object instanceof ItemGroup) {
            return ((ItemGroup)object).name.equals(name);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public List<ClassRef> getItems() {
        return items;
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    @Override
    public void addItem(ClassRef item) {
        // The inherited addItem runs first, then the item is also kept in this group's own list.
        super.addItem(item);
        items.add(item);
    }

    @Override
    public boolean isTrackable(ClassLookup<ClassData> classLookup) {
        for (ClassRef item : items) {
            if (item.isTrackable(classLookup)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public HeapObjectType getType() {
        // An empty group reports INSTANCE.
        if (items.size() > 0) {
            return items.get(0).getType();
        } else {
            return HeapObjectType.INSTANCE;
        }
    }

    @Override
    protected String computeName(ClassLookup<ClassData> classLookup) {
        if (items.size() > 0) {
            return items.get(0).computeName(classLookup);
        } else {
            return "";
        }
    }

    @Override
    public NodeKind resolveStatus(ClassLookup<ClassData> classLookup) {
        // Returns the first member status that differs from NONE, so member order decides the
        // result when members disagree.
        for (ClassRef classRef : items) {
            NodeKind type = classRef.resolveStatus(classLookup);
            if (type != NodeKind.NONE) {
                return type;
            }
        }
        return NodeKind.NONE;
    }

    @Override
    public ValueSummary collectValues() {
        // Sums each member's values into one collector, so a group reports the totals of its
        // members.
        Collector collector = new ValueCollector();
        for (ClassRef classRef : items) {
            collector.add(classRef.collectValues());
        }
        return collector;
    }

    @Override
    public Collection<HeapObjectType> getItemTypes() {
        // Concatenates the members' type lists in order without removing duplicates.
        List<HeapObjectType> result = new ArrayList<HeapObjectType>();
        for (ClassRef classRef : items) {
            result.addAll(classRef.getItemTypes());
        }
        return result;
    }

    public interface TableModelFactory {
        public TableModel createTableModel(ArrayList<ClassRef> items);
    }

    public static class PackageGroup extends ItemGroup {
        public PackageGroup(String packageName) {
            super(packageName);
        }
    }
}
