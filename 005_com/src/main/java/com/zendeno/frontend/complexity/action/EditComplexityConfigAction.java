/*
 * Toolbar action that opens the complexity recording configuration dialog for its panel. After
 * setVisible returns, it may update whether the panel's recording is enabled.
 */
package com.zendeno.frontend.complexity.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.complexity.ComplexityAnalysisPanel;
import com.zendeno.frontend.complexity.ComplexityRecordingsDialog;
import com.zendeno.frontend.cpu.view.CpuMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class EditComplexityConfigAction extends ToolbarAction {

    private static final Icon CONFIG_ICON_SMALL = DialogUtil.loadIcon("configure_16.png"); //$NON-NLS-1$
    private static final Icon CONFIG_ICON_LARGE = DialogUtil.loadIcon("configure_24.png"); //$NON-NLS-1$
    
    private ComplexityAnalysisPanel owner;
    /**
     * Created lazily on the first invocation and then reused, so the dialog's state carries over
     * between invocations.
     */
    private ComplexityRecordingsDialog configDialog;

    public EditComplexityConfigAction(ComplexityAnalysisPanel owner) {
        this.owner = owner;
        setActionName(CpuMessages.getString("edit.complexity.config.action")); //$NON-NLS-1$
        putValue(Action.SMALL_ICON, CONFIG_ICON_SMALL); 
        putValue("largeIcon", CONFIG_ICON_LARGE); //$NON-NLS-1$
        putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("edit.complexity.config.description")); //$NON-NLS-1$
        setToolbarText(CpuMessages.getString("edit.complexity.config.toolbar")); //$NON-NLS-1$
    }

    public void actionPerformed(ActionEvent e) {
        if (configDialog == null) {
            // The cast requires the panel's owner to be a FrontendContext. Any other owner throws
            // ClassCastException.
            configDialog = new ComplexityRecordingsDialog((FrontendContext) owner.getOwner());
        }
        configDialog.setVisible(true);
        // Only this combination of flags changes the panel. Every other state leaves recording as
        // it was.
        if (!configDialog.isReady() && configDialog.isConfigured()) {
            owner.setRecordingEnabled(configDialog.isChanged());
        }
    }
}
