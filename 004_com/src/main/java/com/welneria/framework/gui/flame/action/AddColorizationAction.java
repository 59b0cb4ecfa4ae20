/*
 * Toolbar action that asks the TrackView to add a colorization for the hit stored through
 * setSelection. Its name, icon and tooltip are set once in the constructor from Messages and
 * Icons.
 */
package com.welneria.framework.gui.flame.action;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.flame.TrackItem;
import com.welneria.framework.gui.flame.TrackView;
import com.welneria.framework.gui.flame.TrackView.Hit;

public class AddColorizationAction<F extends TrackItem> extends ColorizationAction<F> {
    public AddColorizationAction(TrackView<F> graph) {
        super(graph);
        putValue(NAME, Messages.getString("add.colorization.action"));
        putValue(SMALL_ICON, Icons.ADD);
        putValue(SHORT_DESCRIPTION, Messages.getString("add.colorization.selection" +
                ".description"));
    }

    @Override
    protected void performOn(Hit<F> selection) {
        // Called only with a non-null hit, because ColorizationAction checks for null first.
        getGraph().addColorization(selection);
    }
}
