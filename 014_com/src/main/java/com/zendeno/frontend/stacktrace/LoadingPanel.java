/*
 * A white waiting panel with a wait icon, a progress panel, an optional Skip button and an
 * optional HTML message row below them. The constructor creates the components before laying them
 * out. The button and the message start hidden, and callers reveal them through setSkipVisible and
 * setMessage. Progress is reported through the panel returned by getProgress.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.ProgressPanel;
import com.zendeno.frontend.DialogUtil;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class LoadingPanel extends JPanel {
    
    private static final Icon WAIT_ICON = DialogUtil.loadIcon("gear_time_32.png");
    
    private ProgressPanel progress;
    private JButton skipButton;
    /**
     * Read only when Skip is pressed, so it can be set or replaced at any time; while null, the
     * button does nothing.
     */
    private Runnable skipAction;
    private HtmlTextPane messageLabel;

    public LoadingPanel() {
        initComponents();
        layoutComponents();
    }

    public ProgressPanel getProgress() {
        return progress;
    }
    
    public void setSkipAction(Runnable skipAction) {
        this.skipAction = skipAction;
    }
    
    private void initComponents() {
        progress = new ProgressPanel(false);
        progress.setBackground(Color.WHITE);
        skipButton = new JButton("Skip");
        skipButton.setVisible(false);
        skipButton.addActionListener(event -> {
            if (skipAction != null) {
                skipAction.run();
            }
        });
        // Created with a single space and kept hidden until setMessage receives a non-null text.
        messageLabel = new HtmlTextPane(" ");
        messageLabel.setVisible(false);
    }
    
    private void layoutComponents() {
        setBackground(Color.WHITE);
        // Three columns: icon, progress and Skip, with a 10 px gap after the icon; the first row
        // centres its contents vertically.
        setLayout(new MigLayout("insets 5", "[]10[][]", "[align 50%][]"));
        add(new JLabel(WAIT_ICON));
        add(progress);
        add(skipButton, "aligny bottom");
        // "newline" starts the second row and "skip" leaves the icon column empty, so the message
        // sits under the progress panel and grows from a 100 px base width.
        add(messageLabel, "newline, growx, w 100, skip");
    }
    
    public void setSkipVisible(boolean skipVisible) {
        skipButton.setVisible(skipVisible);
    }

    public void setMessage(String message) {
        // Null hides the row instead of showing an empty line; the previous text stays in the pane
        // but is not visible.
        if (message == null) {
            messageLabel.setVisible(false);
        } else {
            messageLabel.setVisible(true);
            messageLabel.setText(message);
        }
    }

}
