/*
 * Flagged action for showing outgoing references, set up with its name, tooltip and next-arrow
 * icons.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.graph.view.BasicFlaggedAction;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowOutgoingReferencesAction extends BasicFlaggedAction
{
    private static final Icon largeIcon = DialogUtil.getIcon("element_next_24.png");
    private static final Icon smallIcon = DialogUtil.getIcon("element_next_16.png");

    public ShowOutgoingReferencesAction() {
        // The flag pair false, true mirrors the true, false passed by
        // ShowIncomingReferencesAction.
        super(false, true);
        setName4(HeapWalkerMessages.getString("show.outgoing.references.action"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, HeapWalkerMessages.getString("show.outgoing.references.description"));
    }
}
