/*
 * Template list renderer whose placeholder icon is the no-template icon loaded by this class.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.settings.templates.TemplateRenderer;
import com.zendeno.frontend.GuiHelper;

import javax.swing.Icon;

public class TemplateCellRenderer extends TemplateRenderer {
    public static final Icon ICON = GuiHelper.loadIcon("no_template_16.png");

    @Override
    protected Icon getPlaceholderIcon() {
        return ICON;
    }
}
