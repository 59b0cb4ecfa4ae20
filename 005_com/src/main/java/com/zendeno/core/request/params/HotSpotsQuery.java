/*
 * Serializes a hot-spots request as a type byte, the depth, the tracking set and a flag, followed
 * by a nested list of location groups. Unlike AllocationTreeQuery, groups here are bare lists with
 * no per-group flag, and the single flag sits before all groups.
 */
package com.zendeno.core.request.params;

import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.model.ObjectLocation;

import java.io.IOException;
import java.util.List;

public class HotSpotsQuery extends Query
{

    private static final int TYPE_CODE = 6;
    private List<List<ObjectLocation>> groups;
    private int depth;
    private final TrackingSet context;
    private boolean flag;

    public HotSpotsQuery(int type, List<List<ObjectLocation>> groups, int depth, TrackingSet context, boolean flag)
    {
        super(type);
        this.groups = groups;
        this.depth = depth;
        this.context = context;
        this.flag = flag;
    }

    @Override
    public void write(DataCursor out, int version) throws IOException
    {
        out.writeByte(TYPE_CODE);
        out.writeInt(depth);
        TrackingSet.writeSet(context, out);
        out.writeBoolean(flag);

        // Null groups become a count of 0; inner lists must be non-null, since each one's size is
        // written.
        if (groups == null)
        {
            out.writeShort(0);
        }
        else
        {
            out.writeShort(groups.size());
            for (List<ObjectLocation> group : groups)
            {
                // Each group carries its own short count: [[a,b],[c]] writes 2, then 2,a,b, then
                // 1,c.
                out.writeShort(group.size());
                for (ObjectLocation location : group)
                {
                    location.write(out, version);
                }
            }
        }
    }

}
