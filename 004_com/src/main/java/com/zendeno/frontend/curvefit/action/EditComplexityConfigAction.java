/*
 * Toolbar action that opens a curve-fit settings dialog owned by the panel's window and hands the
 * confirmed settings to the panel. The dialog is created on the first call and reused on later
 * calls, so the same dialog instance and its state carry over between openings.
 */
package com.zendeno.frontend.curvefit.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.complexity.curvefit.CurveFitDialog;
import com.zendeno.frontend.views.complexity.curvefit.CurveFitPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class EditComplexityConfigAction extends ToolbarAction {

    private static final Icon SMALL_ICON = FrontendUtil.loadImage("configure_16.png");
    private static final Icon LARGE_ICON = FrontendUtil.loadImage("configure_24.png");

    private CurveFitPanel panel;

    /**
     * Dialog is lazily created
     */
    private CurveFitDialog dialog;

    public EditComplexityConfigAction(CurveFitPanel panel) {
        this.panel = panel;
        putValue(NAME, FrontendMessages.getMessage("edit.complexity.config.action"));
        putValue(Action.SMALL_ICON, SMALL_ICON);
        putValue("largeIcon", LARGE_ICON);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("edit.complexity.config.description"));
        setToolbarText(FrontendMessages.getMessage("edit.complexity.config.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The owner window is cast to MainWindow, so a panel hosted in any other window type makes
        // this throw ClassCastException on the first call.
        if (dialog == null){
            dialog = new CurveFitDialog((MainWindow) panel.getOwnerWindow());
        }
        dialog.setVisible(true);
        // The result is read as soon as setVisible returns, and settings are applied only when the
        // dialog is both not cancelled and confirmed.
        if (!dialog.isCancelled() && dialog.isConfirmed()){
            panel.applyFitSettings(dialog.getSettings());
        }
    }

}
