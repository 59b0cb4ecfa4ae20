/*
 * Toolbar action that delegates entirely to the call-tree view's editHiddenNodes; it holds no
 * state besides the view.
 */
package com.zendeno.frontend.tree.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.calltree2.CallTreeView;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class ShowHiddenAction extends ToolbarAction
{
    /**
     * Same Ctrl+Alt+S combination as RestoreRemovedSubTreesAction.
     */
    public static final KeyStroke showHiddenKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK | InputEvent.ALT_MASK);

    /**
     * The icons are typed as Object because putValue accepts any value; the large one is stored
     * under the plain "largeIcon" key, like the other toolbar actions here.
     */
    private static final Object smallIcon = FrontendUtil.loadImage("element_add_16.png");
    private static final Object largeIcon = FrontendUtil.loadImage("element_add_24.png");
    private CallTreeView view;

    public ShowHiddenAction(CallTreeView view)
    {
        this.view = view;
        putValue(NAME, FrontendMessages.getMessage("show.hidden.action"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("show.hidden.description"));
        putValue(ACCELERATOR_KEY, showHiddenKeyStroke);
        setToolbarText(FrontendMessages.getMessage("show.hidden.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        view.editHiddenNodes();
    }

}
