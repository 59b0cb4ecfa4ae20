package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.data.CallNode;
import com.zendeno.core.model.HeapItem;

import java.io.IOException;
import java.util.List;

/**
 * Shared prefix of the object-scoped tree commands with a class filter; subclasses append their
 * own fields after super.write. Only sent, never read.
 */
public abstract class ProfileCommand implements Streamable
{
    private boolean inclusive;
    private ProfileScope scope;
    private ObjectScope objectScope;
    private CallNode callNode;
    private List<CallNode.NodeInfo> nodeInfos;
    private boolean continuation;
    private ClassFilter classFilter;

    public ProfileCommand(boolean inclusive, ProfileScope scope, ObjectScope objectScope,
            CallNode callNode, List<CallNode.NodeInfo> nodeInfos, boolean continuation,
            ClassFilter classFilter)
    {
        this.inclusive = inclusive;
        this.scope = scope;
        this.objectScope = objectScope;
        this.callNode = callNode;
        this.nodeInfos = nodeInfos;
        this.continuation = continuation;
        this.classFilter = classFilter;
    }

    public void readFrom(DataReader in) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void writeTo(DataWriter out) throws IOException
    {
        write(out);
    }

    /**
     * Wire order: inclusive flag, scope id, object scope code, call node, node infos, continuation
     * flag, the filter's class ids, the filter's pattern.
     */
    public void write(DataWriter out) throws IOException
    {
        out.writeBoolean(inclusive);
        out.writeInt(scope.getId());
        out.writeInt(objectScope.getCode());

        writeNode(out, callNode, nodeInfos);

        out.writeBoolean(continuation);

        // No filter, or a pattern filter, sends no class ids.
        HeapItem[] classes = (classFilter != null && classFilter.hasClasses()) ? classFilter.getClasses() : null;
        if (classes == null)
        {
            out.writeInt(0);
        }
        else
        {
            out.writeInt(classes.length);
            for (HeapItem item : classes)
                out.writePointer(item.getObjectId());
        }

        // The pattern is always present on the wire; no pattern is an empty string.
        String pattern = (classFilter != null && classFilter.hasPattern()) ? classFilter.getPattern() : null;
        out.writeUTF(pattern == null ? "" : pattern);
    }

    static void writeNode(DataWriter out, CallNode callNode, List<CallNode.NodeInfo> nodeInfos) throws IOException
    {
        ScopedCommand.writeNode(out, callNode, nodeInfos);
    }
}
