/*
 * Decodes nested, flag-terminated lists from an agent event into lock groups, each a ThreadStack
 * keyed by a group id and holding one ThreadDump per reporting entry. Dumps are bucketed by group
 * key in a map, then turned into stacks and sorted once all input is consumed.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadDump;
import com.zendeno.core.model.ThreadStack;
import com.zendeno.core.model.ThreadStatus2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class LockGroupData extends ProfilingData {
    private List<ThreadStack> lockGroups = new ArrayList<ThreadStack>();

    public List<ThreadStack> getLockGroups() {
        return this.lockGroups;
    }

    public LockGroupData(final List<ThreadStack> lockGroups) {
        this.lockGroups = lockGroups;
    }

    public LockGroupData() {
    }

    @Override
    public void read(final AgentEvent agentEvent, final int n) throws IOException {
        // Maps each group key to its list of dumps; the raw types are cast at each use.
        final Map m = new HashMap<Object, Object>();
        while (agentEvent.readBoolean()) {
            final long outerId = agentEvent.readLong();
            while (agentEvent.readBoolean()) {
                final long groupKey = agentEvent.readLong();
                final int statusId = agentEvent.readInt();
                // Entries with the same group key share one list even under different outer ids,
                // so outer ids 7 and 8 both naming key 5 produce one stack with two dumps.
                final List<ThreadDump> list = (List<ThreadDump>) m.computeIfAbsent(groupKey, (Function<Long, List>) (key -> new ArrayList<Object>()));
                final ArrayList<ObjectLocation> list2 = new ArrayList<ObjectLocation>();
                while (agentEvent.readBoolean()) {
                    final ObjectLocation objectLocation = new ObjectLocation();
                    objectLocation.read(agentEvent, n);
                    list2.add(objectLocation);
                }
                // Locations are reversed from stream order before the dump is built.
                Collections.reverse(list2);
                list.add(new ThreadDump(outerId, ThreadStatus2.fromId(statusId), list2));
            }
        }
        // Stacks are appended, so a second read adds to rather than replaces existing groups;
        // sorting uses ThreadStack's natural order.
        for (final Map.Entry entry : (Set<Map.Entry>) m.entrySet()) {
            this.lockGroups.add(new ThreadStack(((Long) entry.getKey()).longValue(), (List<ThreadDump>) entry.getValue()));
        }
        Collections.sort(this.lockGroups);
    }

    @Override
    public boolean supportsStreaming() {
        return true;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public boolean isRequest() {
        return false;
    }
}
