/*
 * Button action that calls showHiddenElements on the call tree view it was given. The constructor
 * sets its name, icons, tooltip, toolbar text and a Ctrl+Alt+S accelerator.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.CallTreeView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ShowHiddenAction extends ButtonSpec {
    // Ctrl + Alt + S
    public static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(83, 128 | 512); 
    
    private static final Icon smallIcon = Resources.getIcon("element_add_16.png");
    private static final Icon largeIcon = Resources.getIcon("element_add_24.png");

    /**
     * The view this action was created for, and every invocation forwards to it.
     */
    private CallTreeView callTreeView;
    
    public ShowHiddenAction(CallTreeView callTreeView) {
        this.callTreeView = callTreeView;
        
        setActionName(FrontendMessages.getMessage("show.hidden.action"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, CommonViewsMessages.getString("show.hidden.description"));
        putValue(Action.ACCELERATOR_KEY, acceleratorKey);
        setToolbarText(FrontendMessages.getMessage("show.hidden.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event is ignored, so menu, toolbar and keyboard triggers all behave the same.
        callTreeView.showHiddenElements();
    }
}
