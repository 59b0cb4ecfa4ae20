/*
 * Describes which classes a view covers, in one of three forms: ALL with nothing set, a name
 * pattern, or an array of heap classes resolved through a class map. toString and equals both
 * check classes before pattern. The source node is extra state set after construction and plays no
 * part in equality or display.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.calltree.PathNode;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapItem;

import java.util.Arrays;
import java.util.Map;

public class ClassFilter {
    public static final ClassFilter ALL = new ClassFilter();

    private String pattern;
    private PathNode source;
    private HeapItem[] classes;
    private Map<Long, ClassInfo> classMap;

    private ClassFilter() {
    }

    public ClassFilter(String pattern) {
        this.pattern = pattern;
    }

    public ClassFilter(HeapItem[] classes, Map<Long, ClassInfo> classMap) {
        this.classes = classes;
        this.classMap = classMap;
    }

    public boolean hasClasses() {
        return classes != null;
    }

    public boolean hasPattern() {
        return pattern != null;
    }

    public String getPattern() {
        return pattern;
    }

    public HeapItem[] getClasses() {
        return classes;
    }

    public PathNode getSource() {
        return source;
    }

    public void setSource(PathNode source) {
        this.source = source;
    }

    public String toString() {
        if (hasClasses()) {
            // Shows only the first class, named through classMap, so the array must have at least
            // one element.
            return classes[0].getName(classMap);
        }
        if (hasPattern()) {
            // For example, the pattern "com.foo" displays as "com.foo.*".
            return pattern + ".*";
        }

        return "All classes";
    }

    /**
     * Two filters are equal only when both hold classes with equal arrays, or both hold equal
     * patterns. ALL matches only itself, through the identity check, and a pattern filter never
     * equals a class filter.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ClassFilter that = (ClassFilter) o;

        if (hasClasses() && that.hasClasses()) {
            return Arrays.equals(classes, that.classes);
        } else if (hasPattern() && that.hasPattern()) {
            return pattern != null ? pattern.equals(that.pattern) : that.pattern == null;
        }

        return false;
    }
}
