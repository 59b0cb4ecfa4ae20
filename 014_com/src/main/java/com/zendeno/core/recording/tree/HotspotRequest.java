/*
 * Requests hotspot data. TreeRequestBase writes the shared tree fields, and this class appends a
 * limit and an optional class selection. Its own enabled field is set only by setEnabled and
 * drives isSummarized. It is separate from the enabled value passed to the base constructor.
 */
package com.zendeno.core.recording.tree;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.ClassFilter;
import com.zendeno.core.recording.ObjectScope;

import java.io.IOException;
import java.util.List;

public class HotspotRequest extends TreeRequestBase<HotspotRequest> {
    private boolean enabled;
    private int limit;
    private ClassSelection classFilter;

    public HotspotRequest(boolean anEnabled, AggregationLevel aContext, ObjectScope aScope,
                          CallTreeNode anExpandedPath, List<CallTreeNode> aRoots, boolean aDetailed,
                          ClassFilter aClassFilter, int aLimit, List<ObjectLocation> filters) {
        super(anEnabled, aContext, aScope, anExpandedPath, aRoots, aDetailed, aClassFilter, filters);
        this.limit = aLimit;
    }

    public HotspotRequest(boolean anEnabled, AggregationLevel aContext, ObjectScope aScope,
                          CallTreeNode anExpandedPath, List<CallTreeNode> aRoots, boolean aDetailed,
                          ClassFilter aClassFilter, boolean withDefaultLimit, List<ObjectLocation> filters) {
        // withDefaultLimit chooses a limit of 10000 and false chooses 0.
        this(anEnabled, aContext, aScope, anExpandedPath, aRoots, aDetailed, aClassFilter, withDefaultLimit ? 10000 : 0, filters);
    }

    public HotspotRequest setEnabled(boolean anEnabled) {
        this.enabled = anEnabled;
        return this;
    }

    @Override
    protected boolean isSummarized() {
        // Stays false until setEnabled(true) is called, because the field defaults to false.
        return enabled;
    }

    @Override
    public void write(AgentDataOutput aDataOutput, int aVersion) throws IOException {
        super.write(aDataOutput, aVersion);
        aDataOutput.writeInt(limit);
        // A presence flag comes first: a missing selection is a single false, and a present one is
        // true followed by the selection.
        if (classFilter == null)
            aDataOutput.writeBoolean(false);
        else {
            aDataOutput.writeBoolean(true);
            ClassSelection.writeTo(classFilter, aDataOutput);
        }
    }

    public HotspotRequest setClassFilter(ClassSelection aClassFilter) {
        this.classFilter = aClassFilter;
        return this;
    }

    public ClassSelection getClassFilter() {
        return classFilter;
    }
}
