/*
 * Holds the set of MBean names reported by an agent, together with timing and flag data. Reading
 * picks one of three sources. A changed list is read in full, an unchanged one falls back to the
 * configured names, and an absent one becomes an empty set.
 */
package com.zendeno.core.b.mbean;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.data.ProfilingData;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class MBeanList extends ProfilingData {

    /**
     * Used as the names whenever the agent reports that the list is unchanged.
     */
    private final Set<String> configuredNames;

    private Set<String> names;

    private long elapsedNanos;
    private boolean nonNotifiableServers;
    private boolean changed;

    public MBeanList(Set<String> configuredNames) {
        this.configuredNames = configuredNames;
    }

    /**
     * Treats the given names as a fresh list, marking it changed and setting nonNotifiableServers
     * to true.
     */
    public MBeanList(Set<String> configuredNames, final Set<String> names) {
        this.configuredNames = configuredNames;
        this.names = names;
        this.changed = true;
        this.nonNotifiableServers = true;
    }

    @Override
    public void read(DataReader dataReader, int agentVersion) throws IOException {
        // Without a list, names becomes empty while elapsedNanos and the two flags keep their
        // earlier values.
        final boolean hasBeanNameList = dataReader.readBoolean();
        if (hasBeanNameList) {
            this.elapsedNanos = dataReader.readLong();
            this.nonNotifiableServers = dataReader.readBoolean();
            this.changed = dataReader.readBoolean();
            if (changed) {
                names = new HashSet<>();
                final int nameCount = dataReader.readInt();
                for (int i = 0; i < nameCount; i++) {
                    final String name = dataReader.readUTF();
                    // Empty names are skipped and duplicates collapse into one. For example, a
                    // count of 3 with "a", "" and "a" gives {"a"}.
                    if (!name.isEmpty()) {
                        names.add(name);
                    }
                }
                // Wrapped so that callers of getNames cannot change a list read from the agent.
                names = Collections.unmodifiableSet(names);
            } else {
                // Uses the configured set itself, not a copy, or an empty set when none was
                // configured.
                names = Objects.requireNonNullElse(configuredNames, Collections.emptySet());
            }
        } else {
            names = Collections.emptySet();
        }
    }

    public Set<String> getNames() {
        return names;
    }

    public long getElapsedNanos() {
        return elapsedNanos;
    }

    public boolean isNonNotifiableServers() {
        return nonNotifiableServers;
    }

    public boolean isChanged() {
        return changed;
    }

    @Override
    public boolean hasResult() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public String toString() {
        return "MBeanList{" + "names=" + names + ", elapsedNanos=" + elapsedNanos + ", nonNotifiableServers=" + nonNotifiableServers + ", changed=" + changed + '}';
    }
}
