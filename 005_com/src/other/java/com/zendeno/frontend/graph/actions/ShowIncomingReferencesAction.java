/*
 * Flagged action for showing incoming references, set up with its name, tooltip and previous-arrow
 * icons.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.graph.view.BasicFlaggedAction;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowIncomingReferencesAction extends BasicFlaggedAction
{
    private static final Icon largeIcon = DialogUtil.getIcon("element_previous_24.png");
    private static final Icon smallIcon = DialogUtil.getIcon("element_previous_16.png");

    public ShowIncomingReferencesAction() {
        // Passes the flag pair true, false to BasicFlaggedAction; ShowOutgoingReferencesAction
        // passes the reverse, and beyond that the two differ only in text and icons.
        super(true, false);
        setName4(HeapWalkerMessages.getString("show.incoming.references.action"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, HeapWalkerMessages.getString("show.incoming.references.description"));
    }
}
