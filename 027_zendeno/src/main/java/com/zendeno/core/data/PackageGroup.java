/*
 * Regroups per-class heap statistics according to a ProfileScope. For J2EE component scope it
 * keeps only classes the index marks as components. For package scope it folds each class into a
 * PackageGroup keyed by package label, summing totals through the inherited add and keeping a
 * member list. Any other scope returns the input unchanged. A PackageGroup is itself a
 * ClassHeapStats, named by its label instead of by an index lookup, with an optional table model
 * built from its members.
 */
package com.zendeno.core.data;

import com.zendeno.core.util.collections.index.HeapIndex;
import com.zendeno.core.comm.message.ProfileScope;
import com.zendeno.core.model.ComponentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

public class PackageGroup extends ClassHeapStats {
    private static final String DEFAULT_PACKAGE_LABEL = "[default package]";
    private static final String PRIMITIVE_ARRAYS_LABEL = "[primitive arrays]";
    private static final String ARRAYS_LABEL = "[arrays]";

    public interface TableModelProvider {
        TableModel createTableModel(ArrayList<ClassHeapStats> members);
    }

    /**
     * Casts the result of group back to ArrayList. This holds because both grouping scopes build
     * ArrayLists and any other scope returns the given list itself.
     */
    public static ArrayList<? extends ClassHeapStats> groupList(ArrayList<? extends ClassHeapStats> classHeapStats,
                                                                ProfileScope profileScope, HeapIndex<ClassData> classIndex, TableModelProvider tableModelProvider, boolean separateArrays) {
        return (ArrayList<? extends ClassHeapStats>) group(classHeapStats, profileScope, classIndex, tableModelProvider, separateArrays);
    }


    public static Collection<? extends ClassHeapStats> group(Collection<? extends ClassHeapStats> classHeapStats,
                                                             ProfileScope profileScope, HeapIndex<ClassData> classIndex, TableModelProvider tableModelProvider, boolean separateArrays) {
        // Classes missing from the index, or whose component kind is NONE, are dropped.
        if (profileScope == ProfileScope.J2EE_COMPONENTS) {
            ArrayList<ClassHeapStats> result = new ArrayList<ClassHeapStats>();
            for (ClassHeapStats classStats : classHeapStats) {
                ClassData classData = classIndex.findClass(classStats.getId());
                if (classData != null && classData.getKind() != ComponentType.NONE) {
                    result.add(classStats);
                }
            }
            return result;
        } else if (profileScope == ProfileScope.PACKAGE) {
            // Result keeps groups in first-seen order, while map finds the existing group for a
            // label.
            ArrayList<PackageGroup> result = new ArrayList<PackageGroup>();
            Map<String, PackageGroup> map = new HashMap<String, PackageGroup>();
            for (ClassHeapStats classStats : classHeapStats) {
                // java.lang.Class objects are grouped under java.lang
                String pkg;
                if (classStats.getKind() == TypeTag.CONCRETE_CLASS) {
                    pkg = "java.lang";
                } else {
                    ClassData classData = classIndex.findClass(classStats.getId());
                    pkg = packageOf(classData, separateArrays);
                }
                // The way packageOf is written, it never returns null, so each class lands in some
                // group.
                if (pkg != null) {
                    PackageGroup pg = map.get(pkg);
                    if (pg == null) {
                        pg = new PackageGroup(pkg);
                        map.put(pkg, pg);
                        result.add(pg);
                    }
                    // Adds the class's count and size to the group's totals and records the class
                    // as a member.
                    pg.add(classStats);
                }
            }
            // Table models are built only after every class is grouped, so each model sees the
            // complete member list.
            if (tableModelProvider != null) {
                attachTableModels(result, tableModelProvider);
            }
            return result;
        } else {
            return classHeapStats;
        }
    }


    private static void attachTableModels(ArrayList<PackageGroup> packageGroups, TableModelProvider tableModelProvider) {
        for (PackageGroup packageGroup : packageGroups) {
            packageGroup.tableModel = tableModelProvider.createTableModel(packageGroup.members);
        }
    }

    public static boolean isArrayLabel(String text) {
        return PRIMITIVE_ARRAYS_LABEL.equals(text) || ARRAYS_LABEL.equals(text);
    }


    /**
     * A name without a dot goes to the default package if it contains "[L", to an array label if
     * it contains "[", and otherwise to the default package. With a dot, the text before the last
     * dot is kept, minus everything up to its last "[L", so "[Ljava.util.Map;" gives "java.util".
     * A null class gives an array label.
     */
    private static String packageOf(ClassData classData, boolean separateArrays) {
        if (classData != null) {
            String className = classData.getName();
            int idx = className.lastIndexOf('.');
            if (idx == -1) {
                if (className.indexOf("[L") > -1) {
                    return DEFAULT_PACKAGE_LABEL;
                } else if (className.indexOf('[') != -1) {
                    // The separateArrays flag picks which of the two array labels is used.
                    return separateArrays ? ARRAYS_LABEL : PRIMITIVE_ARRAYS_LABEL;
                } else {
                    return DEFAULT_PACKAGE_LABEL;
                }
            } else {
                String pkg = className.substring(0, idx);
                idx = pkg.lastIndexOf("[L");
                if (idx == -1) {
                    return pkg;
                } else {
                    return pkg.substring(idx + 2);
                }
            }
        }
        return separateArrays ? ARRAYS_LABEL : PRIMITIVE_ARRAYS_LABEL;
    }

    public static boolean isDefaultPackageLabel(String text) {
        return DEFAULT_PACKAGE_LABEL.equals(text);
    }

    /**
     * Members and the inherited totals change together through add, so the list and the sums stay
     * in step.
     */
    private String packageName;
    private ArrayList<ClassHeapStats> members = new ArrayList<ClassHeapStats>();
    private TableModel tableModel;

    public PackageGroup(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Ignores the index and returns the package label, so no class lookup happens.
     */
    public String getName(HeapIndex<ClassData> classIndex) {
        return packageName;
    }


    /**
     * Left empty so resolution inherited from HeapObjectRef cannot replace the package label.
     */
    public void resolveName(HeapIndex<ClassData> classIndex) {
    }


    /**
     * Equality and hashing use only the package name, not kind and id, so groups built from
     * different lists for the same package are equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof PackageGroup) {
            return ((PackageGroup) obj).packageName.equals(this.packageName);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return this.packageName.hashCode();
    }

    /**
     * Returns the live member list, so changes made through it bypass the totals.
     */
    public List<ClassHeapStats> getMembers() {
        return members;
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    public void add(ClassHeapStats classHeapStats) {
        super.add(classHeapStats);
        members.add(classHeapStats);
    }
}
