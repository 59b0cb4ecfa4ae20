package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A tip or warning above a view, with a button that dismisses it.
 */
public class TipPanel extends JPanel {

    private final DetailLabel messageLabel = new DetailLabel();
    private final JButton dismissButton = new JButton("\u00d7");

    public TipPanel(String message) {
        super(new BorderLayout(SwingUtils.LARGE_GAP, 0));
        Insets padding = getPadding();
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(padding.top, padding.left, padding.bottom, padding.right)));
        Insets messageInsets = getMessageInsets();
        messageLabel.setBorder(BorderFactory.createEmptyBorder(messageInsets.top, messageInsets.left, messageInsets.bottom, messageInsets.right));
        dismissButton.setBorderPainted(false);
        dismissButton.setContentAreaFilled(false);
        dismissButton.setToolTipText("Dismiss");
        dismissButton.addActionListener(e -> dismiss());
        add(new JLabel(CommonIcons.helpSmallIcon), BorderLayout.WEST);
        add(messageLabel, BorderLayout.CENTER);
        add(dismissButton, BorderLayout.EAST);
        setMessage(message);
    }

    public void setMessage(String message) {
        messageLabel.setText(message);
    }

    /**
     * Hides the tip; subclasses remember that it was dismissed.
     */
    protected void dismiss() {
        setVisible(false);
    }

    protected Insets getPadding() {
        return new Insets(SwingUtils.SMALL_GAP, SwingUtils.SMALL_GAP, SwingUtils.SMALL_GAP, SwingUtils.SMALL_GAP);
    }

    protected Insets getMessageInsets() {
        return new Insets(0, 0, 0, 0);
    }
}
