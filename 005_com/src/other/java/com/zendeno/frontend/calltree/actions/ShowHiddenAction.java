/*
 * Toolbar action that asks the owning call tree view to show its hidden elements; the view does
 * all of the work.
 */
package com.zendeno.frontend.calltree.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ShowHiddenAction extends ToolbarAction {
    public static final KeyStroke showHiddenKey = KeyStroke.getKeyStroke(83, 640);
    private static final Icon showHiddenIcon = DialogUtil.loadIcon("element_add_16.png");
    private static final Icon showHiddenLargeIcon = DialogUtil.loadIcon("element_add_24.png");

    private CallTreeContext view;

    /**
     * Left enabled at construction, unlike RestoreSubTreesAction and the root actions, which start
     * disabled.
     */
    public ShowHiddenAction(CallTreeContext view) {
        this.view = view;
        setName4(FrontendMessages.getMessage("show.hidden.action"));
        putValue("SmallIcon", showHiddenIcon);
        putValue("largeIcon", showHiddenLargeIcon);
        putValue("ShortDescription", CommonMessages.getString("show.hidden.description"));
        putValue("AcceleratorKey", showHiddenKey);
        setToolbarText(FrontendMessages.getMessage("show.hidden.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.view.showHiddenElements();
    }
}
