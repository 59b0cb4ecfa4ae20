/*
 * Maps tree rows one to one for hot spot views: mapRow returns its input, so row 5 stays row 5.
 */
package com.zendeno.frontend.hotspots;

import com.zendeno.frontend.calltree.node.CallTreeView;
import com.zendeno.frontend.toplevel.common.calltree.RowMapperBase;

public class HotSpotRowMapper extends RowMapperBase
{
    public HotSpotRowMapper (CallTreeView view)
    {
        super(view);
    }

    @Override
    protected int mapRow (int row)
    {
        return row;
    }
}
