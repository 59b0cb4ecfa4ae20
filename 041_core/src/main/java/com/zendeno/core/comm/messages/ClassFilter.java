package com.zendeno.core.comm.messages;

import com.zendeno.core.model.ClassFilterEntry;

import java.util.Collection;

/**
 * The class filter of the allocation requests: either entries chosen from the agent's class
 * descriptors, or a class name filter text, or neither (EMPTY, sent as no filter).
 */
public class ClassFilter {

    public static final ClassFilter EMPTY = new ClassFilter();

    private ClassFilterEntry[] entries;
    private String name;
    private Collection<?> descriptors;

    private ClassFilter() {
    }

    public ClassFilter(String name) {
        this.name = name;
    }

    /**
     * The descriptors are the agent's instance descriptors the entries were chosen from.
     */
    public ClassFilter(ClassFilterEntry[] entries, Collection<?> descriptors) {
        this.entries = entries;
        this.descriptors = descriptors;
    }

    public boolean isEnabled() {
        return entries != null || name != null;
    }

    public ClassFilterEntry[] getEntries() {
        return entries;
    }

    public boolean hasName() {
        return name != null;
    }

    public String getName() {
        return name;
    }
}
