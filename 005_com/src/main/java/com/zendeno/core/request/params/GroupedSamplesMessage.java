/*
 * Base for messages that send keyed groups of FlaggedLong members. addGroup appends a group, and
 * write emits the group count as an int followed by each group's key, member count and members.
 * Subclasses append their own fields after calling super.write, so the groups come first on the
 * wire. Reading is not supported at either level and throws UnsupportedOperationException.
 */
package com.zendeno.core.request.params;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.calltree.request.FlaggedLong;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class GroupedSamplesMessage implements ObjectReadable
{

    /**
     * Insertion order is kept and becomes wire order; getGroups returns this live list, so changes
     * made through it show up in the next write.
     */
    private List<Group> groups = new ArrayList<>();

    @Override
    public void read(AgentEvent event, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataCursor out, int version) throws IOException
    {
        out.writeInt(groups.size());
        for (Group group : groups)
        {
            group.write(out, version);
        }
    }

    /**
     * members is stored by reference and must be non-null by the time write runs, since
     * Group.write calls size on it.
     */
    public void addGroup(long groupKey, Collection<FlaggedLong> members)
    {
        groups.add(new Group(groupKey, members));
    }

    public List<Group> getGroups()
    {
        return groups;
    }

    public static class Group implements ObjectReadable
    {

        long key;
        Collection<FlaggedLong> members;

        public Group(long key, Collection<FlaggedLong> members)
        {
            this.key = key;
            this.members = members;
        }

        public long getKey()
        {
            return key;
        }

        public Collection<FlaggedLong> getMembers()
        {
            return members;
        }

        @Override
        public void read(AgentEvent event, int version) throws IOException
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void write(DataCursor out, int version) throws IOException
        {
            // The key is written as a long, before the int member count.
            out.writeLong(key);
            out.writeInt(members.size());
            for (FlaggedLong member : members)
            {
                member.writeTo(out, version);
            }
        }
    }

}
