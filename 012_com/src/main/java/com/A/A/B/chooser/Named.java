package com.A.A.B.chooser;

// Entry with name.
public interface Named {
    /**
     * Used for display, lookup and uniqueness checks.
     */
    public String getName();
    public void setName(String name);
}
