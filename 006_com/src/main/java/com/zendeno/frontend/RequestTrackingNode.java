/*
 * Checkable tree item tied to one HandoffKind. The kind's toString and description are passed to
 * the item as its texts, and the item draws no icon.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.tree.EditableTreeItem;
import com.zendeno.core.comm.command.HandoffKind;

import javax.swing.Icon;
import javax.swing.tree.DefaultTreeModel;

public class RequestTrackingNode extends EditableTreeItem
{
    private HandoffKind mode;

    public RequestTrackingNode(DefaultTreeModel model, boolean status, HandoffKind mode)
    {
        super(model, status, mode.toString(), mode.getDescription());
        this.mode = mode;
    }

    public HandoffKind getTrackingMode()
    {
        return mode;
    }

    @Override
    public Icon getIcon()
    {
        // Returning null leaves the row without an icon.
        return null;
    }
}
