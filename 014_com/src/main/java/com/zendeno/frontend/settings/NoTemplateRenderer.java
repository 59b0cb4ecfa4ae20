/*
 * Template cell renderer whose placeholder icon is the no-template image, loaded once through
 * DialogUtil and shared by every instance.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.profilingsettings.TemplateCellRenderer;

import javax.swing.Icon;

public class NoTemplateRenderer extends TemplateCellRenderer {
    public static final Icon noTemplateIcon = DialogUtil.getIcon("no_template_16.png");

    @Override
    protected Icon getPlaceholderIcon() {
        return noTemplateIcon;
    }
}
