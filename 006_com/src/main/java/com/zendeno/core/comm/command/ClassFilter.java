/*
 * Describes which classes a request covers: an explicit class array resolved through a lookup, a
 * name pattern, or neither, meaning all classes. The constructors set either classes or pattern,
 * never both, and AbstractRequest2 writes whichever is present. The filter spec is an extra
 * attached node that equals ignores.
 */
package com.zendeno.core.comm.command;

import com.zendeno.core.comm.response.tree.PackageNode;
import com.zendeno.core.model.HeapItemClass;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.util.Arrays;

public class ClassFilter {

    private String pattern;
    private HeapItemClass[] classes;
    private ClassLookup scope;
    private PackageNode filterSpec;

    /**
     * Has neither classes nor pattern, so isAllClasses is true and toString returns
     * ALL_CLASSES_LABEL.
     */
    public static final ClassFilter ALL = new ClassFilter();
    public static final String ALL_CLASSES_LABEL = "All classes";

    private ClassFilter() {
    }

    public ClassFilter(String pattern) {
        this.pattern = pattern;
    }

    public ClassFilter(HeapItemClass[] classes, ClassLookup scope) {
        this.classes = classes;
        this.scope = scope;
    }

    public boolean hasClasses() {
        return classes != null;
    }

    public boolean hasPattern() {
        return pattern != null;
    }

    public boolean isAllClasses() {
        return !hasClasses() && !hasPattern();
    }

    public String getPattern() {
        return pattern;
    }

    public HeapItemClass[] getClasses() {
        return classes;
    }

    public String getDisplayName() {
        // Expects a non-empty array when classes are set, since it names only the first class.
        return hasClasses() ? classes[0].getName(scope) : null;
    }

    public PackageNode getFilterSpec() {
        return filterSpec;
    }

    public void setFilterSpec(PackageNode filterSpec) {
        this.filterSpec = filterSpec;
    }

    @Override
    public String toString() {
        if (hasClasses()) {
            return classes[0].getName(scope);
        } else if (hasPattern()) {
            // A pattern "com.app" displays as "com.app.*".
            return pattern + ".*";
        } else {
            return ALL_CLASSES_LABEL;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClassFilter classFilter = (ClassFilter) o;

        if (hasClasses() && classFilter.hasClasses()) {
            return Arrays.equals(classes, classFilter.classes);
        } else if (hasPattern() && classFilter.hasPattern()) {
            return pattern != null ? pattern.equals(classFilter.pattern) : classFilter.pattern == null;
        }
        // Two all-classes filters, or a class filter against a pattern filter, are unequal unless
        // they are the same instance.
        return false;
    }
}
