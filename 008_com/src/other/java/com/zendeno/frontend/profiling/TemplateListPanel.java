/*
 * List editor for ProfilingTemplate items; it gives the base list panel its item wording, an icon
 * (the custom-template icon from TemplateRenderer) and its key.
 */
package com.zendeno.frontend.profiling;

import com.welneria.framework.gui.BaseDialog;
import com.common.gui.lists.ListSettingsPanel;
import com.zendeno.model.ProfilingTemplate;

import javax.swing.Icon;

public class TemplateListPanel extends ListSettingsPanel<ProfilingTemplate> {
    private static final String TEMPLATES_KEY = "zendeno.sessions.profiling.templates";

    public TemplateListPanel(BaseDialog dialog) {
        super(dialog);
    }

    @Override
    protected String getItemLabel(boolean plural) {
        // The plural flag only chooses between the plural and singular wording.
        return plural ? "profiling setting templates" : "profiling setting template";
    }

    @Override
    protected Icon getItemIcon() {
        return TemplateRenderer.customIcon;
    }

    @Override
    protected String getKey() {
        return TEMPLATES_KEY;
    }
}
