/*
 * Draws the three kinds of combo entries: an unconfigured name in red with a marker, a configured
 * JDK as its name followed by its home in gray brackets, and the placeholder.
 */
package com.welneria.jdk.settings;

import com.welneria.editor.settings.JavaOptions;
import com.welneria.framework.gui.hyperlink.HyperlinkListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;

import javax.swing.JList;

/**
 * Renderer for the JDK combo box.
 */
class JdkComboRenderer
    extends HyperlinkListCellRenderer
{
    final JdkComboBox combo;

    /**
     * Constructor.
     */
    JdkComboRenderer(JdkComboBox combo)
    {
        this.combo = combo;
    }

    /**
     * Customize the renderer.
     */
    protected void customizeBuilder(StyledLabelBuilder builder,
                                              JList list,
                                              Object value,
                                              int index,
                                              boolean isSelected,
                                              boolean hasFocus)
    {
        // Plain strings are names that reloadModel added because no configured JDK matched them.
        if (value instanceof String)
        {
            Color color = enabledColor(JdkComboBox.RED_COLOR);

            builder.add((String)value, color);
            builder.add(" [not configured]", color);

            return;
        }

        if (value instanceof JavaOptions)
        {
            JavaOptions jdk = (JavaOptions)value;

            builder.add(jdk.getName());

            Color color = enabledColor(JdkComboBox.GRAY_COLOR);

            // Only the bracketed home uses the gray color; the name is added with the builder's
            // default style.
            builder.add(" [", color);
            builder.add(jdk.getJavaHome(), color);
            builder.add("]", color);

            return;
        }

        // Identity check against the shared sentinel object; any other value adds no text.
        if (value == JdkComboBox.SELECT_ONE)
        {
            builder.add("[Select one]");
        }
    }
}
