package com.zendeno.frontend.detail.tree;

/**
 * A thread group offered for selection next to the single threads; {@link #NONE} stands for all
 * thread groups and is recognized by identity.
 */
public class ThreadGroupEntry {
    public static final ThreadGroupEntry NONE = new ThreadGroupEntry(null);

    private String groupName;

    public ThreadGroupEntry(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }
}
