/*
 * Describes which classes a profiling view is limited to, in one of three forms. The forms are a
 * list of class items resolved through a lookup, a name with an option to include subclasses, or
 * no restriction at all. toString and equals check the item form before the name form. writeTo
 * flattens any form, including null, into a count of items, a name string and a boolean.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassItem;
import com.zendeno.core.profiling.model.tree.ProfilingTreeNode;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

public class ClassFilter {
    /**
     * ALL uses the private constructor, so it has neither specs nor a name, and isAll returns true
     * for it.
     */
    public final static ClassFilter ALL = new ClassFilter();

    public final static String ALL_CLASSES_LABEL = "All classes";

    private String name;
    private ProfilingTreeNode target;
    private boolean subclasses;
    private ClassItem[] specs;
    private ClassLookup<ClassData> resolver;

    private ClassFilter() {
    }

    public ClassFilter(String name) {
        // A name alone includes subclasses by default.
        this(name, true);
    }

    public ClassFilter(String name, boolean subclasses) {
        this.name = name;
        this.subclasses = subclasses;
    }

    public ClassFilter(ClassItem[] specs, ClassLookup<ClassData> resolver) {
        this.specs = specs;
        this.resolver = resolver;
    }

    public boolean hasSpecs() {
        return specs != null;
    }

    public boolean hasName() {
        return name != null;
    }

    public boolean isAll() {
        return !hasSpecs() && !hasName();
    }

    public String getName() {
        return name;
    }

    public ClassItem[] getSpecs() {
        return specs;
    }

    /**
     * Reads only the first item and resolves its name through the stored lookup, so the array must
     * not be empty.
     */
    public String getFirstSpecName() {
        if (hasSpecs()) return specs[0].getName(resolver);
        return null;
    }

    public boolean isSubclasses() {
        return subclasses;
    }

    public ProfilingTreeNode getTarget() {
        return target;
    }

    public void setTarget(ProfilingTreeNode target) {
        this.target = target;
    }

    @Override
    public String toString() {
        // A name filter "com.example" displays as "com.example.*", and ALL displays as "All
        // classes".
        if (hasSpecs()) return specs[0].getName(resolver);
        else if (hasName()) return name + ".*";
        return ALL_CLASSES_LABEL;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClassFilter other;
        other = (ClassFilter) o;
        // Two filters are equal only when both use specs with equal arrays, or both use names with
        // equal strings. Mixed forms compare unequal, and so do two distinct filters that have no
        // restriction.
        if (hasSpecs() && other.hasSpecs()) {
            return Arrays.equals(specs, other.specs);
        } else if (hasName() && other.hasName()) {
            return Objects.equals(name, other.name);
        } else {
            return false;
        }
    }

    public static void writeTo(ClassFilter profilingClassFilter, AgentDataOutput out, int protocolVersion) throws IOException {
        ClassItem[] classItems = profilingClassFilter != null && profilingClassFilter.hasSpecs() ?
                profilingClassFilter.getSpecs() : null;
        if (classItems == null) {
            out.writeInt(0);
        } else {
            out.writeInt(classItems.length);
            for (ClassItem classItem : classItems) classItem.write(out, protocolVersion);
        }
        // A filter without a name, or a null filter, is sent as the empty string, and subclasses
        // is written as false for a null filter.
        String name = profilingClassFilter != null && profilingClassFilter.hasName() ? profilingClassFilter.getName() : "";
        if (name == null) name = "";
        out.writeUTF(name);
        out.writeBoolean(profilingClassFilter != null && profilingClassFilter.subclasses);
    }
}
