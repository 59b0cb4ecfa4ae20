package com.welneria.framework.gui;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A help icon next to the settings it explains: its tool tip is the help text, and it follows the
 * enabled state of those settings.
 */
public class HelpIcon extends JLabel {

    public HelpIcon(String helpText, JComponent... components) {
        super(CommonIcons.helpSmallIcon);
        setToolTipText(SwingLafUtils.toHtml(helpText));
        for (JComponent component : components) {
            SwingLafUtils.bindEnabled(this, component);
        }
    }

    /**
     * A link to a topic of the documentation, to be put into a help text.
     */
    public static String documentationLink(String text, String topic) {
        return HelpLabel.createHelpLink(text, topic);
    }

    public static String withHelpTopic(String text, String topic) {
        return HelpLabel.createHelpLink(text, topic);
    }

    public static String createLinkText(String text, String topic) {
        return HelpLabel.createHelpLink(text, topic);
    }
}
