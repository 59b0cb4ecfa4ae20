package com.zendeno.core.dump.analysis;

import com.zendeno.core.model.ClassRecord;
import com.zendeno.core.model.HeapRecord;
import com.zendeno.core.snapshot.DumpVisitor;

import java.util.Set;

/**
 * Finds the classes of a dump whose instances match an instance-of query: the class of the given
 * name and, on request, every class derived from it.
 */
public class InstanceCollector {
    private final DumpVisitor dump;

    public InstanceCollector(DumpVisitor dump) {
        this.dump = dump;
    }

    public void collect(Set<HeapRecord> result, String className, boolean includeSubclasses) {
        for (ClassRecord classRecord : dump.getClassMap().values()) {
            HeapRecord heapRecord = classRecord.getHeapRecord();
            if (matches(heapRecord, className, includeSubclasses)) {
                result.add(heapRecord);
            }
        }
    }

    private static boolean matches(HeapRecord heapRecord, String className, boolean includeSubclasses) {
        if (className.equals(heapRecord.getName())) {
            return true;
        }
        if (includeSubclasses) {
            for (HeapRecord superClass = heapRecord.getSuperClass(); superClass != null; superClass = superClass.getSuperClass()) {
                if (className.equals(superClass.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
