/*
 * Toolbar action that, when performed, tells the curve chart it was built with to restore its
 * original data. Its name and tooltip come from the message bundle, and the small icon slot holds
 * the shared spacer icon.
 */
package com.zendeno.frontend.curvefit.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.complexity.curvefit.CurveChart;

import java.awt.event.ActionEvent;

public class RestoreOriginalDataAction extends ToolbarAction {

    private CurveChart chart;

    public RestoreOriginalDataAction(CurveChart chart){
        this.chart = chart;
        putValue(NAME, FrontendMessages.getMessage("restore.original.data.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("restore.original.data.description"));
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        chart.restoreOriginalData();
    }

}
