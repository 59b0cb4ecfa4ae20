/*
 * A toolbar action labelled Export View that tells an ExportableView to run its export.
 */
package com.zendeno.frontend.view.detail.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.widgets.ExportableView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ExportViewAction extends ToolbarAction {
    
    public static final Icon exportIcon = IconLoader.loadIcon("export_16.png");

    private ExportableView view;

    public ExportViewAction(ExportableView view) {
        this.view = view;
        putValue(NAME, "Export View");
        putValue(SMALL_ICON, exportIcon);
        putValue(SHORT_DESCRIPTION, 
                "Export view or its data to an external format like HTML or XML");
        // Takes the shortcut from the ExportViewAction class of the same simple name in
        // views.actions, written fully qualified to tell the two apart, so both actions share one
        // keystroke.
        putValue(ACCELERATOR_KEY, 
                com.zendeno.frontend.views.actions.ExportViewAction.shortcut);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        view.runExport();
    }
    
}
