package com.welneria.framework.gui;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Shows the current status of a running task as a key with its value, and a message below them.
 */
public class StatusPanel extends JPanel {

    private final JLabel keyLabel = new JLabel();
    private final JLabel valueLabel = new JLabel();
    private final JLabel messageLabel = new JLabel();

    /**
     * @param opaque whether the panel paints its background
     * @param gap the gap in pixels between the key and the value
     */
    public StatusPanel(boolean opaque, int gap) {
        super(new MigLayout("insets 0, wrap 2, hidemode 3", "[]" + gap + "[grow, fill]"));
        setOpaque(opaque);
        add(keyLabel);
        add(valueLabel);
        add(messageLabel, "span 2, growx");
    }

    public void setKey(String key) {
        keyLabel.setText(key);
    }

    public void setValue(String value) {
        valueLabel.setText(value);
    }

    public void setMessage(String message) {
        messageLabel.setText(message);
        messageLabel.setVisible(message != null && !message.isEmpty());
    }
}
