package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A help icon next to a group of components: its tool tip shows the help text (HTML, with links
 * to help topics) and it is enabled only while the first component of the group is. Without help
 * text it is a plain panel that holds a group of rows.
 */
public class ComponentGroup extends JPanel {

    /**
     * A renderer that shows a tool tip only when the point is over its hint area.
     */
    public interface ToolTipHitTarget {
        boolean isToolTipHit(Point point);
    }

    private final JLabel helpLabel;

    public ComponentGroup(String helpText, JComponent... components) {
        super(new MigLayout("insets 0"));
        setOpaque(false);
        helpLabel = new JLabel(CommonIcons.helpSmallIcon);
        helpLabel.setToolTipText(SwingLafUtils.toHtml(helpText));
        add(helpLabel);
        if (components.length > 0) {
            SwingUtils.bindEnabledState(helpLabel, components[0]);
        }
    }

    /**
     * A panel of rows, one per line when wrap is set.
     */
    public ComponentGroup(boolean wrap, boolean insets) {
        super(new MigLayout((insets ? "" : "insets 0") + (wrap ? (insets ? "wrap" : ", wrap") : "")));
        setOpaque(false);
        helpLabel = null;
    }

    /**
     * Lays out the group again after the rows of the component changed.
     */
    public void refreshComponents(Component component) {
        revalidate();
        repaint();
    }

    public String getHelpText() {
        return helpLabel == null ? null : helpLabel.getToolTipText();
    }

    /**
     * A link to the help topic with the given key.
     */
    public static String createHelpLink(String text, String helpKey) {
        return "<a href=\"" + helpKey + "\">" + text + "</a>";
    }

    public static String helpLink(String text, String helpKey) {
        return createHelpLink(text, helpKey);
    }

    public static String linkText(String text, String helpKey) {
        return createHelpLink(text, helpKey);
    }

    public static String createLink(String text, String target) {
        return createHelpLink(text, target);
    }

    /**
     * "For more information, see the help topic on ..." with a link to the topic.
     */
    public static String describeLearnMore(String topic, String helpKey) {
        return "For more information, see the help topic on " + createHelpLink(topic, helpKey) + ".";
    }

    public static String buildHint(String topic, String helpKey) {
        return describeLearnMore(topic, helpKey);
    }

    public static String helpText(String topic, String helpKey) {
        return describeLearnMore(topic, helpKey);
    }

    /**
     * A help icon that points to the help topic.
     */
    public static ComponentGroup create(String topic, String helpKey) {
        return new ComponentGroup(describeLearnMore(topic, helpKey));
    }
}
