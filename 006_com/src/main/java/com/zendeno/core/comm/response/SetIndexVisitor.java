/*
 * Tree visitor that passes one index to normalizeTimes on each CallNode it pre-visits and leaves
 * other node types unchanged. It always returns true.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.model.CallNode;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.core.util.DefaultVisitor;

class SetIndexVisitor extends DefaultVisitor {

    @Override
    public boolean preVisit(Object o)
    {
        return applyIndex((CallNodeData2)o);
    }

    public boolean applyIndex(CallNodeData2 entry)
    {
        if(entry instanceof CallNode)
        {
            CallNode cn = (CallNode)entry;
            cn.normalizeTimes(index);
        }
        return true;
    }

    final int index;
    final ResultTreeData owner;

    SetIndexVisitor(ResultTreeData hr, int index)
    {
        super();
        owner = hr;
        this.index = index;
    }
}
