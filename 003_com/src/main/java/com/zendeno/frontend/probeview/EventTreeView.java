/*
 * Decides whether the event action applies to the first selected node of a Swing tree.
 * isShowEventsEnabled takes the last node of the first selection path and passes it to
 * isEventNode. isEventNode climbs through payload nodes to their parents. It accepts probe nodes,
 * and call tree nodes whose method's class has a recording status other than unrecorded or
 * filtered stack. A null tree or an empty selection yields false.
 */
package com.zendeno.frontend.probeview;

import com.zendeno.core.model.ClassDescriptor2;
import com.zendeno.core.model.MethodRef;
import com.zendeno.core.model.RecordingStatus;
import com.zendeno.frontend.calltree.CallTreeNode;
import com.zendeno.frontend.analysis.common.calltree.PayloadNode;
import com.zendeno.frontend.analysis.probeview.hotspots.HotSpotRootNode;
import com.zendeno.frontend.hotspot.nested.SortableProbeNode;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public interface EventTreeView extends ProbeView
{
    void updateView();

    static boolean isShowEventsEnabled(JTree tree)
    {
        if (tree == null)
            return false;

        TreePath[] paths = tree.getSelectionPaths();

        if (paths == null || paths.length == 0)
            return false;

        // Only the first selected path is examined; any further selected paths are ignored.
        TreeNode last = (TreeNode) paths[0].getLastPathComponent();

        return isEventNode(last);
    }

    private static boolean isEventNode(TreeNode last)
    {
        // A payload node inherits the answer of its parent, so chained payload nodes recurse
        // upward until a non-payload ancestor decides; a null parent fails every instanceof test
        // and yields false.
        if (last instanceof PayloadNode && isEventNode(last.getParent()))
            return true;

        if (last instanceof CallTreeNode node) {
            if (last instanceof SortableProbeNode sortable) {
                // A sortable node that wraps a hot spot root is rejected before the probe check,
                // even if it reports itself as a probe.
                if (node.getNodeContent() instanceof HotSpotRootNode) {
                    return false;
                }

                if (sortable.isProbe())
                    return true;
            }

            MethodRef method = node.getNodeName();

            if (method == null)
                return false;

            ClassDescriptor2 clazz = method.getDescriptor();

            // A missing class descriptor rejects the node, as do the statuses UNRECORDED and
            // FILTERED_STACK; every other status accepts it.
            if (clazz != null && clazz.getStatus() != RecordingStatus.UNRECORDED &&
                    clazz.getStatus() != RecordingStatus.FILTERED_STACK)
                return true;
        }

        return false;
    }
}
