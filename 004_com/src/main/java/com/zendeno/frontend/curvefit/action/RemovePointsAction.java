/*
 * Toolbar action that tells its curve chart to remove the currently selected points. Besides its
 * message-bundle texts, it carries small and large icons and registers the Delete key as its
 * accelerator, so the removal is also bound to a keystroke.
 */
package com.zendeno.frontend.curvefit.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.complexity.curvefit.CurveChart;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class RemovePointsAction extends ToolbarAction {

    private static final Icon REMOVE_SMALL_ICON = FrontendUtil.loadImage("remove_selection_16.png");
    private static final Icon REMOVE_LARGE_ICON = FrontendUtil.loadImage("remove_selection_24.png");

    /**
     * A modifier mask of 0 means the plain Delete key, pressed without Shift, Ctrl or Alt.
     */
    private static final KeyStroke DELETE_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

    private CurveChart chart;

    public RemovePointsAction(CurveChart chart) {
        this.chart = chart;
        putValue(NAME, FrontendMessages.getMessage("remove.selected.points.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("remove.selected.points.description"));
        putValue(SMALL_ICON, REMOVE_SMALL_ICON);
        putValue("largeIcon", REMOVE_LARGE_ICON);
        putValue(ACCELERATOR_KEY, DELETE_KEY);
        setToolbarText(FrontendMessages.getMessage("remove.selected.points.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        chart.removePoints();
    }

}
