/*
 * Toolbar action that, when performed, tells the curve chart it was built with to clear its
 * selection. Its name and tooltip come from the message bundle, and the shared spacer icon fills
 * the small icon slot.
 */
package com.zendeno.frontend.curvefit.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.complexity.curvefit.CurveChart;

import java.awt.event.ActionEvent;

public class ClearSelectionAction extends ToolbarAction {

    private CurveChart chart;

    public ClearSelectionAction(CurveChart chart){
        this.chart = chart;
        putValue(NAME, FrontendMessages.getMessage("clear.selection.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("clear.selection.in.graph.description"));
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        chart.clearSelection();
    }

}
