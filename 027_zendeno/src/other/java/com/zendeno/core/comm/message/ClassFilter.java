/*
 * Describes which classes a view covers, in one of three forms: every class, all classes in one
 * package, or an explicit array of class references with a ClassData index used to name them.
 * hasClasses and hasPackageName tell the forms apart, and toString gives a short label for each.
 * equals compares two filters only when they use the same form. The source PackageNode can be
 * attached later and is not part of equality.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.util.IndexHolder.Index.HeapIndex;
import com.zendeno.core.comm.reply.tree.PackageNode;
import com.zendeno.core.data.ClassData;
import com.zendeno.core.data.HeapObjectRef;

import java.util.Arrays;

public class ClassFilter {

    /**
     * Shared all-classes instance. With every field null, it equals only itself.
     */
    public static final ClassFilter ALL = new ClassFilter();

    private String packageName;
    private PackageNode sourceFilter;
    private HeapObjectRef[] classes;
    private HeapIndex<ClassData> loaderFilter;

    /**
     * All classes
     */
    private ClassFilter() {

    }

    /**
     * All classes in given package
     */
    public ClassFilter(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Set of classes given by classes
     */
    public ClassFilter(HeapObjectRef[] classes, HeapIndex<ClassData> loaderFilter) {
        this.classes = classes;
        this.loaderFilter = loaderFilter;
    }

    public boolean hasClasses() {
        return classes != null;
    }

    public boolean hasPackageName() {
        return packageName != null;
    }

    public String getPackageName() {
        return packageName;
    }

    public HeapObjectRef[] getClasses() {
        return classes;
    }

    public PackageNode getSourceFilter() {
        return sourceFilter;
    }

    public void setSourceFilter(PackageNode sourceFilter) {
        this.sourceFilter = sourceFilter;
    }

    public String toString() {
        if (hasClasses()) {
            // Labels the filter by its first class alone, named through loaderFilter; a package
            // filter for java.util prints as java.util.*.
            return classes[0].getName(loaderFilter);
        }
        if (hasPackageName()) {
            return packageName + ".*";
        }
        return "All classes";
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClassFilter other = (ClassFilter) o;

        if (hasClasses() && other.hasClasses()) {
            return Arrays.equals(classes, other.classes);
        } else if (hasPackageName() && other.hasPackageName()) {
            return packageName != null ? packageName.equals(other.packageName) : other.packageName == null;
        } else {
            return false;
        }
    }

}
