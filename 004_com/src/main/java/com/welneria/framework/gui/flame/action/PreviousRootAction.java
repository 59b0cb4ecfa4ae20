/*
 * Toolbar action that calls goBack on the TrackView to return to the previous graph root. Its 16-
 * and 24-pixel icons are loaded once through IconLoader into shared static fields.
 */
package com.welneria.framework.gui.flame.action;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.flame.TrackView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class PreviousRootAction extends ToolbarAction {
    public final static Icon smallIcon = IconLoader.getIcon("root_reset_16.png");
    public final static Icon largeIcon = IconLoader.getIcon("root_reset_24.png");

    private TrackView<?> graph;

    public PreviousRootAction(TrackView<?> graph) {
        this.graph = graph;
        putValue(NAME, Messages.getString("previous.root.action"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, Messages.getString("previous.flame.graph.root" +
                ".description"));
        setToolbarText(Messages.getString("previous.root.toolbar"));
        // The action is created with setButtonVisible(false), so its button starts hidden until
        // other code changes that.
        setButtonVisible(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        graph.goBack();
    }
}
