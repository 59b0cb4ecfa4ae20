/*
 * Serializes an allocation-tree request. write emits a type byte, the depth and the tracking set,
 * then a short-counted list of groups. Each group writes its own subclass flag and then its own
 * short-counted list of locations. The type passed to the constructor goes only to Query and is
 * never written: the wire type is always TYPE_CODE.
 */
package com.zendeno.core.request.params;

import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.calltree.request.PayloadList;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.model.ObjectLocation;

import java.io.IOException;
import java.util.List;

public class AllocationTreeQuery extends Query
{

    /**
     * Marker byte written first by write, fixed whatever type the constructor receives.
     */
    private static final int TYPE_CODE = 4;
    private final List<Group> groups;
    private final int depth;
    private final TrackingSet context;

    public AllocationTreeQuery(int type, List<Group> groups, int depth, TrackingSet context)
    {
        super(type);
        this.groups = groups;
        this.depth = depth;
        this.context = context;
    }

    @Override
    public void write(DataCursor out, int version) throws IOException
    {
        out.writeByte(TYPE_CODE);
        out.writeInt(depth);
        TrackingSet.writeSet(context, out);

        // A null group list is sent as a count of 0, the same bytes an empty list produces.
        if (groups == null)
        {
            out.writeShort(0);
        }
        else
        {
            out.writeShort(groups.size());
            for (Group group : groups)
            {
                group.writeTo(out, version);
            }
        }
    }

    public static class Group
    {

        private List<ObjectLocation> items;
        private boolean flag;

        public Group(List<ObjectLocation> items, boolean includeSubclasses)
        {
            // items is stored after passing through PayloadList.orEmptyPayloads, and writeTo
            // iterates it with no null check of its own.
            this.items = PayloadList.orEmptyPayloads(items);
            this.flag = includeSubclasses;
        }

        public void writeTo(DataCursor out, int version) throws IOException
        {
            // The flag precedes the count, so each group on the wire is flag, short count, then
            // locations.
            out.writeBoolean(flag);
            out.writeShort(items.size());
            for (ObjectLocation item : items)
            {
                item.write(out, version);
            }
        }
    }

}
