/*
 * Panel that shows an icon, a progress indicator, an optional Skip button and an optional HTML
 * message, all on a white background. Callers drive it through getProgressBar(), setSkipAction,
 * setSkipVisible and setMessage.
 */
package com.zendeno.frontend.filter;

import com.welneria.framework.gui.HtmlPane;
import com.shared.framework.gui.ProgressIndicator;
import com.zendeno.frontend.GuiHelper;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class DetailView extends JPanel {
    private static final Icon ICON = GuiHelper.loadIcon("gear_time_32.png");
    private ProgressIndicator progressBar;
    private JButton skipButton;
    /**
     * Read at click time, so it may be set or replaced after construction; while it is null,
     * clicks do nothing.
     */
    private Runnable skipAction;
    private HtmlPane messageLabel;

    public DetailView() {
        initComponents();
        layoutComponents();
    }

    public ProgressIndicator getProgressBar() {
        return progressBar;
    }

    public void setSkipAction(Runnable skipAction) {
        this.skipAction = skipAction;
    }

    private void initComponents() {
        progressBar = new ProgressIndicator(false);
        progressBar.setBackground(Color.WHITE);
        skipButton = new JButton("Skip");
        // Hidden until setSkipVisible(true).
        skipButton.setVisible(false);
        skipButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Null check lets the button be shown before any skip action has been supplied.
                if (skipAction != null) {
                    skipAction.run();
                }
            }
        });
        messageLabel = new HtmlPane(" ");
        // Hidden until setMessage gets a non-null message.
        messageLabel.setVisible(false);
    }

    private void layoutComponents() {
        setBackground(Color.WHITE);
        // Three columns (icon, then a 10 px gap, then progress bar and Skip button); the first row
        // is centred vertically and the message takes the second row.
        setLayout(new MigLayout("insets 5", "[]10[][]", "[align 50%][]"));
        add(new JLabel(ICON));
        add(progressBar);
        add(skipButton, "aligny bottom");
        // "skip" leaves the icon column empty, so the message starts under the progress bar and
        // grows across the rest of the row.
        add(messageLabel, "newline, growx, w 100, skip");
    }

    public void setSkipVisible(boolean visible) {
        skipButton.setVisible(visible);
    }

    public void setMessage(String message) {
        // Null hides the pane and leaves its old text in place; any non-null string shows it.
        if (message == null) {
            messageLabel.setVisible(false);
        } else {
            messageLabel.setVisible(true);
            messageLabel.setText(message);
        }
    }
}
