/*
 * Reshapes a collection of per-class heap statistics for display, according to an
 * AggregationSettings value. FILTERED keeps the classes whose ClassInfo is known and not EXCLUDED.
 * PACKAGES folds each class into a PackageHeapStats keyed by the part of its class name before the
 * last dot, passing it to the inherited add and recording it as a member. Any other setting
 * returns the input unchanged. Each package group can get a TableModel, built from its members by
 * a caller-supplied factory.
 */
package com.zendeno.core.model;

import com.zendeno.core.comm.settings.AggregationSettings;
import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.core.comm.messages.LoadState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

public class PackageHeapStats extends ClassHeapStats {
    private String packageName;
    private ArrayList<ClassHeapStats> members = new ArrayList<ClassHeapStats>();
    private TableModel tableModel;

    /**
     * The cast holds for FILTERED and PACKAGES, which build ArrayLists, and for every other
     * setting because the input itself is returned and is an ArrayList.
     */
    public static ArrayList<? extends ClassHeapStats> groupForDisplay(ArrayList<? extends ClassHeapStats> aggregated, AggregationSettings aggregationSettings,
                                                                      Map<Long, ClassInfo> heapClassInfos, TableModelFactory tableModelFactory) {
        return (ArrayList<? extends ClassHeapStats>) group(aggregated, aggregationSettings, heapClassInfos, tableModelFactory);
    }

    /**
     * In both the FILTERED and PACKAGES branches, a class with no entry in heapClassInfos is
     * dropped from the output.
     */
    public static Collection<? extends ClassHeapStats> group(Collection<? extends ClassHeapStats> aggregated, AggregationSettings aggregationSettings, Map<Long, ClassInfo> heapClassInfos,
                                                             TableModelFactory tableModelFactory) {
        if (aggregationSettings == AggregationSettings.FILTERED) {
            ArrayList<ClassHeapStats> result = new ArrayList<ClassHeapStats>();
            for (ClassHeapStats classHeapStats : aggregated) {
                ClassInfo classInfo = heapClassInfos.get(classHeapStats.getId());
                if (classInfo != null && classInfo.getKind() != LoadState.EXCLUDED) {
                    result.add(classHeapStats);
                }
            }
            return result;
        } else if (aggregationSettings == AggregationSettings.PACKAGES) {
            ArrayList<ClassHeapStats> result = new ArrayList<ClassHeapStats>();
            // Maps each package name to its group so that each package gets exactly one
            // PackageHeapStats; result keeps the groups in the order their first class appeared.
            HashMap<String, PackageHeapStats> states = new HashMap<String, PackageHeapStats>();
            for (ClassHeapStats classHeapStats : aggregated) {
                ClassInfo classInfo = heapClassInfos.get(classHeapStats.getId());
                String packagePart = packageOf(classInfo);
                if (packagePart != null) {
                    PackageHeapStats packageHeapStats = states.get(packagePart);
                    if (packageHeapStats == null) {
                        packageHeapStats = new PackageHeapStats(packagePart);
                        states.put(packagePart, packageHeapStats);
                        result.add(packageHeapStats);
                    }
                    packageHeapStats.add(classHeapStats);
                }
            }

            // Without a factory this is skipped and every group's tableModel stays null; the raw
            // cast is sound because this branch adds only PackageHeapStats.
            if (tableModelFactory != null) applyTableModels((ArrayList) result, tableModelFactory);

            return result;
        } else {
            return aggregated;
        }
    }

    private static void applyTableModels(ArrayList<PackageHeapStats> packageHeapStatses, TableModelFactory tableModelFactory) {
        for (Object packageHeapStats1 : packageHeapStatses) {
            PackageHeapStats packageHeapStats = (PackageHeapStats) packageHeapStats1;
            packageHeapStats.tableModel = tableModelFactory.createTableModel(packageHeapStats.members);
        }
    }

    /**
     * Takes everything before the last dot, so "java.util.HashMap" gives "java.util". A name with
     * no dot gives "[default package]", and a missing ClassInfo gives null, which makes the caller
     * skip the class.
     */
    private static String packageOf(ClassInfo classInfo) {
        if (classInfo != null) {
            final String className = classInfo.getName();
            int pos = className.lastIndexOf('.');
            if (pos == -1) {
                return "[default package]";
            } else {
                return className.substring(0, pos);
            }
        } else {
            return null;
        }
    }

    public PackageHeapStats(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Returns the stored package name and ignores the map; resolveName below is empty because
     * there is nothing to look up.
     */
    public String getName(Map<Long, ClassInfo> heapClassInfos) {
        return packageName;
    }

    public void resolveName(Map<Long, ClassInfo> heapClassInfos) {
    }

    /**
     * Equality and hash use only packageName, so two groups for the same package are equal
     * whatever their members.
     */
    public boolean equals(Object other) {
        if (other instanceof PackageHeapStats) {
            return ((PackageHeapStats) other).packageName.equals(packageName);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return packageName.hashCode();
    }

    public List<ClassHeapStats> getMembers() {
        return members;
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    /**
     * The inherited add runs before the class is listed as a member; adding the same class twice
     * lists it twice.
     */
    public void add(ClassHeapStats classInfo) {
        super.add(classInfo);
        members.add(classInfo);
    }

    /**
     * Callback to create table models for groupings of packages.
     */
    public interface TableModelFactory {
        /**
         * Receives the group's own members list, not a copy, so later adds to the group show up in
         * it.
         */
        TableModel createTableModel(ArrayList<ClassHeapStats> classHeapStatses);
    }
}
