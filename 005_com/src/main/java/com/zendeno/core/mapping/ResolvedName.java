package com.zendeno.core.mapping;

/**
 * A method's name and descriptor after mapping; both are the given ones when the mapping knows
 * the method under no other name.
 */
public class ResolvedName {

    private final String newName;
    private final String newDescriptor;

    public ResolvedName(String newName, String newDescriptor) {
        this.newName = newName;
        this.newDescriptor = newDescriptor;
    }

    public String getNewName() {
        return newName;
    }

    public String getNewDescriptor() {
        return newDescriptor;
    }
}
