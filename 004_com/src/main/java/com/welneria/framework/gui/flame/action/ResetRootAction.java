/*
 * Toolbar action that calls goHome on the TrackView to reset the graph to its home root. Its 16-
 * and 24-pixel icons are loaded once through IconLoader into shared static fields.
 */
package com.welneria.framework.gui.flame.action;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.flame.TrackView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ResetRootAction extends ToolbarAction {
    public final static Icon smallIcon = IconLoader.getIcon("home_16.png");
    public final static Icon largeIcon = IconLoader.getIcon("home_24.png");

    private TrackView<?> graph;

    public ResetRootAction(TrackView<?> graph) {
        this.graph = graph;
        putValue(NAME, Messages.getString("reset.root.action"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, Messages.getString("reset.flame.graph.root" +
                ".description"));
        setToolbarText(Messages.getString("reset.root.toolbar"));
        // The action is created with setButtonVisible(false), so its button starts hidden until
        // other code changes that.
        setButtonVisible(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        graph.goHome();
    }
}
