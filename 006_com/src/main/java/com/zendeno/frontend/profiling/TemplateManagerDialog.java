/*
 * Template manager dialog for profiling setting templates, supplying the item wording, the custom
 * template icon and a help key to its base dialog.
 */
package com.zendeno.frontend.profiling;

import com.welneria.framework.templates.TemplateDialogBase;
import com.welneria.framework.gui.AppDialog;

import javax.swing.Icon;

public class TemplateManagerDialog extends TemplateDialogBase {

    private static final String settingsTemplatesKey = "zendeno.sessions.profiling.templates";

    public TemplateManagerDialog(AppDialog ownerDialog) {
        super(ownerDialog);
    }

    /**
     * The flag picks the plural wording when true and the singular one when false.
     */
    @Override
    protected String getItemLabel(boolean capitalized) {
        return capitalized ? "profiling setting templates" : "profiling setting template";
    }

    @Override
    protected Icon getDialogIcon() {
        return TemplateCellRenderer.customIcon;
    }

    @Override
    protected String getHelpKey() {
        return settingsTemplatesKey;
    }

}
