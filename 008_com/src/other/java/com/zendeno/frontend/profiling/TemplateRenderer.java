/*
 * Renders profiling-template list entries: a null entry appears as "[No template]", a template in
 * the system list gets the system icon, and any other template gets the custom icon.
 */
package com.zendeno.frontend.profiling;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.config.ConfigManager;
import com.zendeno.model.ProfilingTemplate;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class TemplateRenderer extends DefaultListCellRenderer {
    public static final Icon systemIcon = GuiHelper.loadIcon("system_template_16.png");
    public static final Icon customIcon = GuiHelper.loadIcon("custom_template_16.png");

    @Override
    public Component getListCellRendererComponent(JList list, Object objT, int i, boolean b, boolean b1) {
        // The null entry is replaced before the superclass call, so the placeholder is what gets
        // rendered as text.
        if (objT==null) objT="[No template]";
        // For values that are not icons the superclass sets the text and clears the icon, so the
        // icon has to be set after this call.
        super.getListCellRendererComponent(list, objT, i, b, b1);
        if (objT instanceof ProfilingTemplate) {
            ProfilingTemplate t=(ProfilingTemplate) objT;
            // Checked by contains on the configuration's system template list.
            if (ConfigManager.getInstance().getSystemTemplates().contains(t))
                setIcon(systemIcon);
            else setIcon(customIcon);
        } else setIcon(getDefaultIcon());
        return this;
    }

    protected Icon getDefaultIcon() {
        return customIcon;
    }
}
