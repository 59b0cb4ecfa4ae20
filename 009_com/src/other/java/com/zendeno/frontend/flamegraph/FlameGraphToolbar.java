/*
 * Toolbar for the flame graph header. It holds the set-root button, spanning two cells, and the
 * zoom component, both at button height and both taken from the view's controller.
 */
package com.zendeno.frontend.flamegraph;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.LayoutConstants;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.views.analysis.calltree.ViewToolbar;

import javax.swing.AbstractButton;

/** Specialization of the tool toolbar for a flame graph result view. */
public class FlameGraphToolbar extends ViewToolbar {

    public FlameGraphToolbar(MainFrame frontend, FlameGraphView flameGraphView) {
        super(frontend, null, false);

        add(ButtonFactory.createToolbarButton((AbstractButton) flameGraphView.getController()
                        .getSetRootAction().createButton(false)), "spanx 2, h " + LayoutConstants.BUTTON_HEIGHT);
        add(flameGraphView.getController().getZoomAction().getComponent(), "h " + LayoutConstants.BUTTON_HEIGHT);
    }

}
