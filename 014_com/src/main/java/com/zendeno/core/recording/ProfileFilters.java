/*
 * Collects filter state in two insertion-ordered sets, one of long ids and one of location lists.
 * It serializes them for a profiling request with the groups first and the ids second. Both sets
 * are synchronized wrappers, so each individual add, remove or toArray locks its set. Mutators
 * return this for chaining, and copy and copyFrom replace the whole contents.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.model.ObjectLocation;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ProfileFilters {
    /**
     * LinkedHashSet keeps insertion order, so ids are written in the order they were added, and
     * adding a duplicate is ignored.
     */
    private final Set<Long> ids = Collections.synchronizedSet(new LinkedHashSet<Long>());
    private final Set<List<ObjectLocation>> groups = Collections.synchronizedSet(new LinkedHashSet<List<ObjectLocation>>());

    public ProfileFilters addGroup(List<ObjectLocation> group) {
        groups.add(group);
        return this;
    }

    public ProfileFilters removeGroup(List<ObjectLocation> group) {
        groups.remove(group);
        return this;
    }

    public ProfileFilters addId(Long id) {
        ids.add(id);
        return this;
    }

    public ProfileFilters removeId(Long id) {
        ids.remove(id);
        return this;
    }

    public Set<Long> getIds() {
        return ids;
    }

    public Set<List<ObjectLocation>> getGroups() {
        return groups;
    }

    private void writeAll(AgentDataOutput out, int protocolVersion) throws IOException {
        // toArray on the synchronized wrapper takes a snapshot under its lock. The count written
        // therefore matches the number of elements that follow, even if another thread changes the
        // set during the write.
        Object[] g = groups.toArray();
        out.writeInt(g.length);
        for (Object group : g) writeGroup(out, protocolVersion, (List<ObjectLocation>)group);
        Object[] l = ids.toArray();
        out.writeInt(l.length);
        for (Object id : l) out.writeVarLong((Long)id);
    }

    private void writeGroup(AgentDataOutput out, int protocolVersion, List<ObjectLocation> group) throws IOException {
        out.writeInt(group.size());
        for (ObjectLocation filterItem : group) filterItem.write(out, protocolVersion);
    }

    // a missing instance is written as an empty one
    public static void writeTo(ProfileFilters filters, AgentDataOutput out, int protocolVersion) throws IOException {
        if (filters == null) new ProfileFilters().writeAll(out, protocolVersion);
        else filters.writeAll(out, protocolVersion);
    }

    public void clear() {
        ids.clear();
        groups.clear();
    }

    public boolean isEmpty() {
        return ids.isEmpty() && groups.isEmpty();
    }

    /**
     * Replaces rather than merges: both sets are cleared before the other filters' elements are
     * added. The group lists themselves are shared, not copied.
     */
    public ProfileFilters copyFrom(ProfileFilters other) {
        ids.clear();
        groups.clear();
        ids.addAll(other.ids);
        groups.addAll(other.groups);
        return this;
    }

    public ProfileFilters copy() {
        ProfileFilters copy = new ProfileFilters();
        copy.copyFrom(this);
        return copy;
    }

    /**
     * Equality compares the contents of the sets and ignores the order kept by LinkedHashSet, so
     * filters added in a different order are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProfileFilters that = (ProfileFilters) o;

        if (!ids.equals(that.ids)) return false;
        if (!groups.equals(that.groups)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = ids.hashCode();
        result = 31 * result + groups.hashCode();
        return result;
    }
}
