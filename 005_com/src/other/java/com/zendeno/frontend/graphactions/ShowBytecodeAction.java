/*
 * Opens the bytecode of whatever class the heap-object provider currently supplies. It uses the
 * frontend context reached through the panel's heap walker, along with that context's session
 * configuration and source lookup. The action starts disabled, so other code must enable it. When
 * the provider returns null, a click does nothing.
 */
package com.zendeno.frontend.graphactions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.classbrowser.Icons;
import com.zendeno.frontend.references.view.HeapObjectProvider;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;

import java.awt.event.ActionEvent;

public class ShowBytecodeAction extends ToolbarAction
{
    private BaseViewPanel panel;
    private HeapObjectProvider viewer;

    public ShowBytecodeAction(BaseViewPanel panel, HeapObjectProvider viewer)
    {
        this.panel = panel;
        this.viewer = viewer;

        setName4(FrontendMessages.getMessage("show.bytecode.action"));
        putValue(SMALL_ICON, Icons.BYTECODE_ICON);
        // Starts disabled. It cannot fire until a caller enables it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // The class is read when the action fires, not when it is constructed, so the provider's
        // current object is used.
        ClassInfo info = viewer.getHeapObject();
        if (info != null) {
            // The session view's frontend context is cast to FrontendContext, which supplies the
            // session configuration and source lookup passed on below.
            FrontendContext context = (FrontendContext) panel.getHeapWalker().getSessionView().getFrontendContext();
            FrontendApplication.getInstance().showEntryBytecode(context, info, null,
                                                                context.getSessionConf(),
                                                                context.getSourceLookup());
        }
    }
}
