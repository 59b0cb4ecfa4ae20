/*
 * Decodes an agent reply listing MBean names, with an elapsed time and two flags, falling back to
 * a caller-supplied default set when the agent reports no change.
 */
package com.zendeno.core.mbeandata;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.snapshot.ProfilingData;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class MBeanList extends ProfilingData {
    private Set<String> names;
    /**
     * May be null; when a reply is unchanged this set itself is returned, not a copy.
     */
    private final Set<String> defaultNames;
    private long elapsedNanos;
    private boolean nonNotifiableServers;
    private boolean changed;

    public MBeanList(Set<String> defaultNames) {
        this.defaultNames = defaultNames;
    }

    @Override
    public void readData(AgentEvent in, int subMode) throws IOException {
        boolean response = in.readBoolean();
        // Without a response the names become empty and the other fields keep their prior values,
        // zero and false on a new instance.
        if (response) {
            this.elapsedNanos = in.readLong();
            this.nonNotifiableServers = in.readBoolean();
            this.changed = in.readBoolean();
            if (this.changed) {
                this.names = new HashSet<>();
                int size = in.readInt();

                // Empty names are skipped and duplicates collapse: a count of 3 with "a", "", "a"
                // yields {a}.
                for(int i = 0; i < size; ++i) {
                    String name = in.readUTF();
                    if (!name.isEmpty()) {
                        this.names.add(name);
                    }
                }

                // Wrapped so callers cannot change the decoded names.
                this.names = Collections.unmodifiableSet(this.names);
            } else {
                this.names = Objects.requireNonNullElse(this.defaultNames, Collections.emptySet());
            }
        } else {
            this.names = Collections.emptySet();
        }

    }

    public Set<String> getNames() {
        return this.names;
    }

    public long getElapsedNanos() {
        return this.elapsedNanos;
    }

    public boolean isNonNotifiableServers() {
        return this.nonNotifiableServers;
    }

    public boolean isChanged() {
        return this.changed;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public String toString() {
        return "MBeanList{names=" + this.names + ", elapsedNanos=" + this.elapsedNanos + ", nonNotifiableServers=" + this.nonNotifiableServers + ", changed=" + this.changed + "}";
    }
}
