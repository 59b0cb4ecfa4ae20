package com.welneria.framework.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * An explanatory note in a settings page or dialog: an information icon next to wrapping HTML
 * text.
 */
public class InfoPane extends JPanel {
    private static final Icon INFO_ICON = CommonIcons.loadCommonIcon("information_16.png");

    private final HtmlTextPane textPane;

    public InfoPane(String text) {
        super(new BorderLayout(6, 0));
        setOpaque(false);
        JLabel iconLabel = new JLabel(INFO_ICON);
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        iconLabel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        add(iconLabel, BorderLayout.WEST);
        textPane = new HtmlTextPane(text);
        add(textPane, BorderLayout.CENTER);
    }

    /**
     * A note on the given settings; like a {@link HelpLabel}, it follows their enabled state.
     */
    public InfoPane(String text, JComponent[] components) {
        this(text);
        for (JComponent component : components) {
            SwingLafUtils.bindEnabled(this, component);
        }
    }

    /**
     * Disabling the note greys out its text as well.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textPane.setEnabled(enabled);
    }
}
