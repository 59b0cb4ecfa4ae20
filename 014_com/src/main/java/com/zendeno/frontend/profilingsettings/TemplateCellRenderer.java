/*
 * Renders template entries in a list or combo box with an icon. A null value shows as "[No
 * template]". A SessionDescription found among ProfilerConfig's templates gets the system icon,
 * and any other SessionDescription gets the custom icon. Values that are not descriptions get the
 * icon from getPlaceholderIcon, which subclasses can override.
 */
package com.zendeno.frontend.profilingsettings;

import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionDescription;
import com.zendeno.frontend.DialogUtil;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class TemplateCellRenderer extends DefaultListCellRenderer
{
    public static final Icon SYSTEM_ICON = DialogUtil.loadIcon("system_template_16.png");
    public static final Icon CUSTOM_ICON = DialogUtil.loadIcon("custom_template_16.png");

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        if (value == null)
            value = "[No template]";

        // The default renderer sets the text, colours and focus state on this component first, and
        // the icon chosen below is set on that same component.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        if (value instanceof SessionDescription)
        {
            SessionDescription desc = (SessionDescription) value;
            // Membership is decided by contains on the system template list, so SessionDescription
            // equality picks between the two icons.
            if (ProfilerConfig.getInstance().getTemplates().contains(desc))
                setIcon(SYSTEM_ICON);
            else
                setIcon(CUSTOM_ICON);
        }
        else
            setIcon(getPlaceholderIcon());

        return this;
    }

    protected Icon getPlaceholderIcon()
    {
        return CUSTOM_ICON;
    }
}
