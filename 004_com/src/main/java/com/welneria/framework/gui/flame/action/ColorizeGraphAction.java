/*
 * Toolbar action that calls editColorizations on the whole TrackView and so needs no selection.
 * Its 16- and 24-pixel icons are loaded once into static fields shared by every instance.
 */
package com.welneria.framework.gui.flame.action;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.flame.TrackView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ColorizeGraphAction extends ToolbarAction {
    public final static Icon smallIcon = Icons.load("colorize_16.png");
    public final static Icon largeIcon = Icons.load("colorize_24.png");

    private TrackView<?> graph;

    public ColorizeGraphAction(TrackView<?> graph) {
        this.graph = graph;
        putValue(NAME, Messages.getString("colorize.graph.action"));
        putValue(SMALL_ICON, smallIcon);
        // "largeIcon" is a plain key of its own, separate from Swing's Action.LARGE_ICON_KEY.
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, Messages.getString("colorize.flame.graph.action"));
        setToolbarText(Messages.getString("colorize.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        graph.editColorizations();
    }
}
