package com.zendeno.core.model.messages;

import com.zendeno.core.heap2.ClassRecord;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

/**
 * The classes an allocation view counts: given by class ids and/or a package or class name
 * prefix, with or without their subclasses. A filter with neither ids nor a name is disabled and
 * accepts every class.
 */
public class ClassFilter {

    private final LongSet classIds = new LongOpenHashSet();
    private final String name;
    private final boolean subclasses;

    public ClassFilter(long[] classIds, String name, boolean subclasses) {
        if (classIds != null) {
            for (long classId : classIds) {
                this.classIds.add(classId);
            }
        }
        this.name = name;
        this.subclasses = subclasses;
    }

    public boolean isDisabled() {
        return classIds.isEmpty() && name == null;
    }

    /**
     * A class without a record in the registry is accepted only by its id. With subclasses, a
     * class is accepted when it or one of its superclasses matches.
     */
    public boolean accepts(long classId, Long2ObjectMap<ClassRecord> classes) {
        if (isDisabled()) {
            return true;
        }
        ClassRecord record = classes.get(classId);
        if (record == null) {
            return classIds.contains(classId);
        }
        for (ClassRecord current = record; current != null; current = subclasses ? current.getSuperClass() : null) {
            if (matches(current)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(ClassRecord record) {
        if (classIds.contains(record.getClassId())) {
            return true;
        }
        String className = record.getClassName();
        // The name matches the class itself or any class in a package below it.
        return name != null && className != null && (className.equals(name) || className.startsWith(name + "."));
    }
}
