/*
 * Builds groupings of heap objects and classes for a snapshot: classes that share a name, objects
 * or classes grouped by the id of their class loader, objects selected by one loader id, and
 * objects whose class derives from a named class. Loader ids come from ClassStats.loader() of an
 * object's owner class, with -1 when there is none; both loader groupings fill a
 * Long2ObjectRBTreeMap and share buildClassLoaderResult, which names each loader and sorts the
 * groups by size. Methods that walk a group report progress from 0 to 100.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.dump.HeapDump;
import com.zendeno.core.dump.ObjectGroup;
import com.zendeno.core.dump.analysis.DerivedClassFinder;
import com.zendeno.core.dump.model.HeapEntry;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.ClassStats;
import com.zendeno.core.heap.NodeKind;
import com.zendeno.core.source.result.GroupedResult;
import com.zendeno.core.source.result.MessageResult;
import com.zendeno.core.source.result.SessionEvent;
import com.zendeno.core.source.progress.ProgressMessage;
import com.zendeno.core.source.request.heap.grouping.ContainmentMode;
import com.zendeno.core.util.collections.IdIterator;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectRBTreeMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HeapGroupBuilder {
    private final HeapDump snapshot;
    private final DerivedClassFinder finder;

    public HeapGroupBuilder(HeapDump snapshot) {
        this.snapshot = snapshot;
        finder = new DerivedClassFinder(snapshot);
    }

    public SessionEvent groupByClass(ObjectGroup group) {
        Map<String, List<ClassStats>> groups = new HashMap<>();

        // Mode 0 takes every class in the snapshot; other modes use the group's included classes
        // and then its excluded classes, which are added only when their stats are not already
        // listed.
        if (group.mode() == 0) {
            Collection<Map.Entry<ClassDescriptor2, ClassStats>> classes = snapshot.classes().entrySet();
            for (Map.Entry<ClassDescriptor2, ClassStats> entry : classes) {
                addToGroup(groups, entry.getKey(), entry.getValue(), false);
            }

        } else {
            Collection<ClassDescriptor2> included = group.includedClasses();
            for (ClassDescriptor2 cd : included) {
                addToGroup(groups, cd, snapshot.classes().get(cd), false);
            }

            Collection<ClassDescriptor2> excluded = group.excludedClasses();
            for (ClassDescriptor2 cd : excluded) {
                addToGroup(groups, cd, snapshot.classes().get(cd), true);
            }
        }

        MessageResult result = new MessageResult(CoreMessages.getString("heap.dump.set.empty.no.duplicate.classes"));
        for (Map.Entry<String, List<ClassStats>> entry : groups.entrySet()) {
            // A name held by one class is not a duplicate, so only names shared by two or more
            // classes become groups.
            if (entry.getValue().size() > 1) {
                ObjectGroup objectGroup = snapshot.newGroup(false);
                for (ClassStats stats : entry.getValue()) {
                    // Each class is added as its stats, with its instance count cast to int as the
                    // second argument.
                    objectGroup.add(stats, (int) stats.instances());
                }
                result.add(entry.getKey(), objectGroup);
            }
        }

        // largest groups first, ties ordered by label
        result.groups().sort((o1, o2) -> {
            int result1 = Integer.compare(o2.group().count(), o1.group().count());
            if (result1 == 0) {
                result1 = o1.label().compareTo(o2.label());
            }
            return result1;
        });

        return result.withColumn(CoreMessages.getString("class.name.column"));
    }



    /**
     * Skips classes missing from the snapshot's class map, where stats comes back null; unique
     * keeps the same stats from being listed twice under one key.
     */
    private void addToGroup(Map<String, List<ClassStats>> groups, ClassDescriptor2 cd, ClassStats stats, boolean unique) {
        if (cd == null || stats == null) {
            return;
        }

        List<ClassStats> list = groups.get(cd.key());
        if (list == null) {
            list = new ArrayList<>(1);
            groups.put(cd.name(), list);
        }

        if (!unique || !list.contains(stats)) {
            list.add(stats);
        }
    }

    public ObjectGroup selectByRetainerId(long id) throws IOException {
        ObjectGroup output = snapshot.newGroup(false);

        // Walks snapshot group 0 rather than a group supplied by the caller.
        final int max = snapshot.group(0).size();
        long count = 0;
        IdIterator iterator = snapshot.group(0).iterator();
        while (iterator.hasNext()) {
            snapshot.report(ProgressMessage.CREATING_DATA_SET, ++count * 100 / max);

            int nodeIndex = iterator.next();
            HeapEntry heapEntry = snapshot.entry(nodeIndex);
            // Stays -1 when the object has no owner, or the owner has no stats or no loader, so an
            // id of -1 selects all such objects.
            long retainerId = -1;
            if (heapEntry.owner() != null) {
                ClassStats classStats = snapshot.classes().get(heapEntry.owner());
                if (classStats != null) {
                    if (classStats.loader() != null) {
                        retainerId = classStats.loader().id();
                    }
                }
            }
            if (retainerId == id) {
                output.add(heapEntry, nodeIndex);
            }
        }

        return output;
    }

    public SessionEvent groupByContainment(ObjectGroup group, ContainmentMode mode) throws IOException {
        Long2ObjectRBTreeMap<ObjectGroup> groups = new Long2ObjectRBTreeMap<>();
        // CONTAINED with mode 0 uses every class, CONTAINED with any other mode uses the excluded
        // classes, and every other mode uses the included classes.
        if (mode == ContainmentMode.CONTAINED) {
            if (group.mode() == 0) {
                for (Map.Entry<ClassDescriptor2, ClassStats> entry : snapshot.classes().entrySet()) {
                    ClassDescriptor2 cd = entry.getKey();
                    ClassStats stats = entry.getValue();
                    addObject(groups, cd, stats);
                }
            } else {
                Collection<ClassDescriptor2> classes = group.excludedClasses();
                for (ClassDescriptor2 cd : classes) {
                    ClassStats stats = snapshot.classes().get(cd);
                    addObject(groups, cd, stats);
                }
            }
        } else {
            Collection<ClassDescriptor2> classes = group.includedClasses();
            for (ClassDescriptor2 cd : classes) {
                ClassStats stats = snapshot.classes().get(cd);
                addObject(groups, cd, stats);
            }
        }

        return buildClassLoaderResult(groups);
    }

    private void addObject(Long2ObjectMap<ObjectGroup> groups, ClassDescriptor2 cd, ClassStats stats) {
        if (stats == null) {
            return;
        }

        // -1 stands for the default class loader
        long containerId = -1;
        if (stats.loader() != null) {
            containerId = stats.loader().id();
        }

        // Groups are created on first use of a loader id; each class becomes one CLASS row
        // carrying its instance count and its shallow and retained sizes.
        ObjectGroup containerGroup = groups.get(containerId);
        if (containerGroup == null) {
            containerGroup = snapshot.newGroup(false);
            groups.put(containerId, containerGroup);
        }
        containerGroup.add((int) stats.instances(), NodeKind.CLASS, cd, stats.shallow(), stats.retained(), stats.extra());
    }

    public SessionEvent groupByClassLoader(ObjectGroup group) throws IOException {
        Long2ObjectMap<ObjectGroup> groups = new Long2ObjectRBTreeMap<>();
        final int max = group.size();
        long count = 0;
        for (IdIterator idit = group.iterator(); idit.hasNext(); ) {
            snapshot.report(ProgressMessage.CREATING_DATA_SET, ++count * 100 / max);

            int nodeIndex = idit.next();
            HeapEntry heapEntry = snapshot.entry(nodeIndex);
            // Same loader lookup as selectByRetainerId, so every object lands in exactly one
            // loader group, the -1 group included.
            long containerId = -1;
            if (heapEntry.owner() != null) {
                ClassStats classStats = snapshot.classes().get(heapEntry.owner());
                if (classStats != null) {
                    if (classStats.loader() != null) {
                        containerId = classStats.loader().id();
                    }
                }
            }
            ObjectGroup containerGroup = groups.get(containerId);
            if (containerGroup == null) {
                containerGroup = snapshot.newGroup(false);
                groups.put(containerId, containerGroup);
            }
            containerGroup.add(heapEntry, nodeIndex);
        }

        return buildClassLoaderResult(groups);
    }

    private MessageResult buildClassLoaderResult(Long2ObjectMap<ObjectGroup> groups) throws IOException {
        MessageResult messageResult = new MessageResult();
        // The tree map yields ids in ascending order, so -1 comes first; List.sort is stable, so
        // groups of equal count keep this order.
        groups.forEach((containerId, containerGroup) -> {
            String containerName = "Default class loader";
            if (containerId != -1) {
                // A loader id other than -1 is used as the entry index of the loader object
                // itself; id 255 gives the owner's name followed by " (0xff)", or just "(0xff)"
                // when the owner is null.
                HeapEntry heapObject = snapshot.entry((int) (long) containerId);
                if (heapObject.owner() != null) {
                    containerName = heapObject.owner().name() + " ";
                }
                containerName += "(0x" + Integer.toHexString((int) (long) containerId) + ")";
            }
            messageResult.add(containerName, containerGroup, containerId);
        });
        // Largest groups first.
        messageResult.groups().sort((o1, o2) -> Integer.compare(o2.group().count(), o1.group().count()));

        messageResult.setHeader(CoreMessages.getString("class.loader.column"));
        return messageResult.withColumn(CoreMessages.getString("class.loader.column"));
    }

    public SessionEvent groupDerivedFrom(ObjectGroup group, String name) throws IOException {
        // collect fills an identity-based set, so the membership test below compares descriptors
        // by identity, not by equals.
        Set<ClassDescriptor2> collected = finder.collect(Collections.newSetFromMap(new IdentityHashMap<>()), name, true);

        ObjectGroup derived = snapshot.newGroup(false);
        final int max = group.size();
        long count = 0;
        IdIterator idit = group.iterator();
        while (idit.hasNext()) {
            snapshot.report(ProgressMessage.CREATING_DATA_SET, ++count * 100 / max);

            int nodeIndex = idit.next();
            HeapEntry instance = snapshot.entry(nodeIndex);
            ClassDescriptor2 cdx = instance.owner();
            // Class objects are matched through snapshot.owningClass() instead of their own owner.
            if (instance.kind() == NodeKind.CLASS) {
                cdx = snapshot.owningClass();
            }

            if (collected.contains(cdx)) {
                derived.add(instance, nodeIndex);
            }
        }

        // An empty selection becomes a message naming the class instead of an empty group.
        if (derived.isEmpty()) {
            return new MessageResult(CoreMessages.getString("heap.dump.set.empty.no.instances.derived from.0", name));
        }

        return new GroupedResult(derived);
    }
}
