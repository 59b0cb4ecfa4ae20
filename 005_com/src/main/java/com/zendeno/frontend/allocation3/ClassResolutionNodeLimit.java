/*
 * Gives a thread tree node the full available width when the context is a RecordingFlags with
 * object tracking or GC tracking switched off. In every other case, including a context that is
 * not RecordingFlags, the inherited width rule applies.
 */
package com.zendeno.frontend.allocation3;

import com.zendeno.frontend.allocation2.RecordingFlags;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.ThreadTreeNodeAdapter;

public class ClassResolutionNodeLimit extends ThreadTreeNodeAdapter
{
    public ClassResolutionNodeLimit(CallTreeContext context) {
        super(context);
    }

    @Override
    protected int getAllocatedWidth(int availableWidth) {
        CallTreeContext context = getContext();
        if (context instanceof RecordingFlags &&
                (!((RecordingFlags)context).isObjectTrackingEnabled() ||
                 !((RecordingFlags)context).isGcTrackingEnabled())) {
            return availableWidth;
        }
        return super.getAllocatedWidth(availableWidth);
    }
}
