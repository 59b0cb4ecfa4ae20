/*
 * Toolbar action that calls drillInto on the TrackView to make the stored hit the new root. It
 * takes its selection handling from ColorizationAction, so it does nothing while no hit is set.
 */
package com.welneria.framework.gui.flame.action;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.flame.TrackItem;
import com.welneria.framework.gui.flame.TrackView;
import com.welneria.framework.gui.flame.TrackView.Hit;
import com.welneria.framework.gui.Icons;

import javax.swing.Icon;

public class SetAsRootAction<F extends TrackItem> extends ColorizationAction<F> {
    /**
     * Loaded once and shared by every instance; the large icon goes under the custom "largeIcon"
     * key.
     */
    public final static Icon smallIcon = Icons.load("root_set_16.png");
    public final static Icon largeIcon = Icons.load("root_set_24.png");

    public SetAsRootAction(TrackView<F> graph) {
        super(graph);
        putValue(NAME, Messages.getString("set.as.root.action"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, Messages.getString("set.as.flame.graph.root" +
                ".description"));
    }

    @Override
    protected void performOn(Hit<F> selection) {
        getGraph().drillInto(selection);
    }
}
