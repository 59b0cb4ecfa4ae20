/*
 * Toolbar action that asks the TrackView to remove the colorization for the hit stored through
 * setSelection. Its name, icon and tooltip are set in the constructor from Messages and Icons.
 */
package com.welneria.framework.gui.flame.action;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.flame.TrackItem;
import com.welneria.framework.gui.flame.TrackView;
import com.welneria.framework.gui.flame.TrackView.Hit;

public class RemoveColorizationAction<F extends TrackItem> extends ColorizationAction<F> {
    public RemoveColorizationAction(TrackView<F> graph) {
        super(graph);
        putValue(NAME, Messages.getString("remove.colorization.action"));
        putValue(SMALL_ICON, Icons.REMOVE);
        putValue(SHORT_DESCRIPTION, Messages.getString("remove.colorization.description"));
    }

    @Override
    protected void performOn(Hit<F> selection) {
        // Runs only for a non-null hit, because ColorizationAction checks for null first.
        getGraph().removeColorization(selection);
    }
}
