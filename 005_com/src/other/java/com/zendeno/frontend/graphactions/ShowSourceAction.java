/*
 * Opens the source of whatever class the heap-object provider currently supplies. It uses the
 * frontend context reached through the panel's heap walker, along with that context's session
 * configuration and source lookup. The action carries a keyboard accelerator and starts disabled.
 * When the provider returns null, a click does nothing.
 */
package com.zendeno.frontend.graphactions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.classbrowser.Icons;
import com.zendeno.frontend.desktop.source.editor.keys.KeyStrokes;
import com.zendeno.frontend.references.view.HeapObjectProvider;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;

import java.awt.event.ActionEvent;

public class ShowSourceAction extends ToolbarAction
{
    private BaseViewPanel panel;
    private HeapObjectProvider viewer;

    public ShowSourceAction(BaseViewPanel panel, HeapObjectProvider viewer)
    {
        this.panel = panel;
        this.viewer = viewer;

        setName4(FrontendMessages.getMessage("show.source.action"));
        putValue(SMALL_ICON, Icons.SOURCE_ICON);
        // The accelerator takes effect only where a menu item or key binding is built from this
        // action.
        putValue(ACCELERATOR_KEY, KeyStrokes.SHOW_SOURCE);
        // Starts disabled. Other code has to enable it before either the button or the accelerator
        // can fire it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // The class is read when the action fires, so the source shown always matches the
        // provider's current object.
        ClassInfo info = viewer.getHeapObject();
        if (info != null) {
            FrontendContext context = (FrontendContext) panel.getHeapWalker().getSessionView().getFrontendContext();
            FrontendApplication.getInstance().showEntrySource(context, info, null,
                                                              context.getSessionConf(),
                                                              context.getSourceLookup());
        }
    }
}
