/*
 * Chooses call tree node icons on top of the inherited NodeIcons rules. Probe nodes always get the
 * probe icon. Nodes that would get the plain execution site icon but have an execution site of
 * their own get the combined call-and-execution-site icon instead.
 */
package com.zendeno.frontend.ui.tree;

import com.welneria.framework.gui.ThemedSvgIcon;
import com.zendeno.core.data.settings.GroupingMode;
import com.zendeno.core.data.transfer.NodeData;
import com.zendeno.core.model.NodeInfo;
import com.zendeno.core.model.ProfileNode;
import com.zendeno.core.model.TreeTarget;
import com.zendeno.frontend.calltree.payload.NodeIcons;
import com.zendeno.frontend.calltree.payload.NodeStyles;
import com.zendeno.frontend.calltree.payload.ProbeNode;

public class ThreadTreeStyleProvider extends NodeIcons<ProfileNode> {
    @Override
    public ThemedSvgIcon iconFor(NodeInfo nodeInfo, TreeTarget target, GroupingMode mode, boolean unlocked, boolean execS, short decorationType, ProfileNode child, NodeData cls) {
        // Checked first, so probe nodes never reach the inherited icon logic.
        if (child instanceof ProbeNode) {
            return NodeStyles.probeIcon;
        }
        ThemedSvgIcon icon = super.iconFor(nodeInfo, target, mode, unlocked, execS, decorationType, child, cls);
        // Identity comparison with the shared icon constant; child may be null here, hence the
        // guard.
        if (icon == NodeIcons.executionSiteIcon
            && child != null
            && child.getExecutionSite() != null) {
            return NodeIcons.callAndExecutionSiteIcon;
        }
        return icon;
    }
}
