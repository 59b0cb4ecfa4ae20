/*
 * Builds each JreComboBox cell as styled text: a JVM's name followed by its description in
 * brackets, or a red marker for any other value.
 */
package com.zendeno.frontend.sessionsettings;

import com.welneria.jdk.settings.JdkComboBox;
import com.welneria.framework.gui.hyperlink.HyperlinkListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.export.JreInstall;

import java.awt.Color;

import javax.swing.JList;

/**
 * Renders JVM configurations with their details in gray.
 */
class JvmListRenderer extends HyperlinkListCellRenderer {
    JvmListRenderer(JreComboBox owner) {
        this.owner = owner;
    }

    @Override
    protected void customizeBuilder(StyledLabelBuilder builder, JList list, Object value, int index, boolean isSelected,
                                    boolean cellHasFocus) {
        // Non-JreInstall values, including null when nothing is selected, render as a red
        // "[not configured]" marker.
        if (value instanceof JreInstall) {
            JreInstall jvm = (JreInstall) value;
            // For example, a JVM named "jdk" with description "64-bit" renders as "jdk [64-bit]".
            // The brackets and description use the gray color passed through enabledColor.
            builder.add(jvm.getName());
            Color gray2Color = enabledColor(JdkComboBox.GRAY_COLOR);
            builder.add(" [", gray2Color);
            builder.add(jvm.getDescription(), gray2Color);
            builder.add("]", gray2Color);
        } else {
            builder.add("[not configured]", JdkComboBox.RED_COLOR);
        }
    }

    final JreComboBox owner;
}
