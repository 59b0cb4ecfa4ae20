/*
 * Groups entries under a long id; equality, hashing and ordering depend on the id alone, so the
 * entries play no part in equals or compareTo.
 */
package com.zendeno.core.model;

import java.util.ArrayList;
import java.util.List;

public class ObjectGroup implements Comparable<ObjectGroup> {
    private long id;
    /**
     * The constructor replaces this list with the list it is given, storing that reference rather
     * than a copy.
     */
    private List<GroupEntry> entries = new ArrayList<GroupEntry>();

    public ObjectGroup(long id, List<GroupEntry> entries) {
        this.id = id;
        this.entries = entries;
    }

    public long getId() {
        return id;
    }

    public List<GroupEntry> getEntries() {
        return entries;
    }

    /**
     * Linear scan returning the first entry with the given id, or null when none matches or the
     * list is empty.
     */
    public GroupEntry findEntry(long id) {
        for (GroupEntry entry : entries) {
            if (entry.getId() == id) {
                return entry;
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        ObjectGroup other = (ObjectGroup) obj;

        if (id != other.id) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int compareTo(ObjectGroup other) {
        if (id - other.id > 0) {
            return 1;
        } else if (id - other.id < 0) {
            return -1;
        }

        return 0;
    }
}
