/*
 * A removable tree node that exposes the MBean snapshot entry it shows.
 */
package com.zendeno.frontend.k.mbeannode;

import com.welneria.framework.gui.tree.RemovableNode;
import com.zendeno.core.source.mbean.MBeanSnapshotResult;

public interface SnapshotSource extends RemovableNode
{
    MBeanSnapshotResult.SnapshotEntry getSnapshot();
}
