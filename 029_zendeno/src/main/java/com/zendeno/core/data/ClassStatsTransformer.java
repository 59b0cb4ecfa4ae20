package com.zendeno.core.data;

import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.ClassStats;
import com.zendeno.core.heap2.HeapGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the class list read for one class count entry into one item per class: items of the same
 * class id are summed into a single item on the registry's current record for that id (a class
 * read again replaces its earlier record in the registry). Groups are kept as they are. The order
 * of first appearance is kept.
 */
final class ClassStatsTransformer {

    private ClassStatsTransformer() {
    }

    static Collection<ClassStats> transform(List<ClassStats> classes, ClassRegistry classRegistry) {
        List<ClassStats> result = new ArrayList<>(classes.size());
        Map<Long, ClassStats> byClassId = new HashMap<>();
        for (ClassStats cs : classes) {
            if (cs instanceof HeapGroup) {
                result.add(cs);
                continue;
            }
            long classId = cs.getHeap().getClassId();
            ClassStats sum = byClassId.get(classId);
            if (sum == null) {
                ClassRecord current = classRegistry.getClassDesc(classId);
                sum = new ClassStats(current != null ? current : cs.getHeap());
                byClassId.put(classId, sum);
                result.add(sum);
            }
            sum.addCounts(cs.getShallowSize(), cs.getInstanceCount());
        }
        return result;
    }
}
