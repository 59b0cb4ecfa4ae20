/*
 * List cell renderer for template combo entries that marks each template with a system or custom
 * icon. Templates found in the configuration store's template list get the system icon, other
 * templates get the custom icon, and values that are not templates, such as strings, get the icon
 * from getDefaultIcon.
 */
package com.zendeno.frontend.profiling;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.DescribedItem;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class TemplateCellRenderer extends DefaultListCellRenderer {

    public static final Icon systemIcon = FrontendUtil.loadImage("system_template_16.png");

    public static final Icon customIcon = FrontendUtil.loadImage("custom_template_16.png");

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        // A null value, for example an empty selection, is drawn as placeholder text.
        if (value == null) {
            value = "[No template]";
        }
        // The inherited call sets text, colours and font first; the icon set below overrides the
        // one it chose.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // DescribedItem 元素单独处理，重写 icon
        if (value instanceof DescribedItem) {
            final DescribedItem template = (DescribedItem) value;
            // Membership in the store's system list decides the icon, so this uses DescribedItem
            // equality.
            if (ConfigStore.getInstance().getTemplates().contains(template)) {
                setIcon(systemIcon);
            } else {
                setIcon(customIcon);
            }
        } else {
            setIcon(getDefaultIcon());
        }
        return this;
    }

    /**
     * Icon for values that are not templates; subclasses can override it, and here it is the
     * custom icon.
     */
    protected Icon getDefaultIcon() {
        return TemplateCellRenderer.customIcon;
    }
}
