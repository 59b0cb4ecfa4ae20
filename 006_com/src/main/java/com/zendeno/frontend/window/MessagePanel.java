/*
 * Shows a one-line message below a horizontal separator, and falls back to the license state when
 * the message is empty. The constructor creates the label, lays out the panel and then calls
 * onInitialized, so subclasses can hook in through onLayoutComplete and onInitialized. Subclasses
 * can also add components after the message bar with addContent.
 */
package com.zendeno.frontend.window;

import com.welneria.framework.gui.ActionLabel;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.ProbeSettings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Panel that shows a message, or the license state if no message is given.
 */
public abstract class MessagePanel extends JPanel {
    private BaseFrame window;
    private ActionLabel messageLabel;

    public static String getEvalMessage(int days) {
        return "unlicensed copy for evaluation purposes, " + days + " days remaining";
    }

    protected MessagePanel(BaseFrame window) {
        this.window = window;
        createMessageLabel();
        layoutPanel();
        onInitialized();
    }

    public void setMessage(String message) {
        setMessage(message, null);
    }

    protected BaseFrame getWindow() {
        return window;
    }

    public void setMessage(String message, Action action) {
        // A null or empty message is replaced by the license state and any action is dropped.
        // Evaluation and temporary licenses show the days remaining, e.g. "unlicensed copy for
        // evaluation purposes, 12 days remaining"; other types show a single space.
        if (message == null || message.length() == 0) {
            action = null;
            ProbeSettings settings = ConfigStore.getInstance().getSettings();
            switch (settings.getType()) {
                case EVAL:
                    message = getEvalMessage(settings.getDaysRemaining());
                    break;
                case TEMPORARY:
                    message = "temporary license key, " + settings.getDaysRemaining() + " days remaining";
                    break;
                default:
                    message = " ";
            }
        }
        messageLabel.setText(message);
        messageLabel.setAction(action);
        // The action's small icon is shown next to the text; without an action, the icon is
        // cleared.
        messageLabel.setIcon(action == null ? null : (Icon)action.getValue(Action.SMALL_ICON));
        messageLabel.revalidate();
    }

    protected void createMessageLabel() {
        messageLabel = new ActionLabel(" ");
        messageLabel.setName("message");
        // limit the height to the initial preferred height
        messageLabel.setMaxHeight(messageLabel.getPreferredSize().height);
        messageLabel.setIconTextGap(8);
    }

    protected void layoutPanel() {
        setLayout(new MigLayout("insets 0"));
        // A one-pixel separator spanning the whole row, with no gap before the next row.
        add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, growx, wrap 0, h 1");
        add(createMessageBar(), "growx, pushx");

        onLayoutComplete();
    }

    protected void onInitialized() {
    }

    protected void onLayoutComplete() {
    }

    protected void addContent(JComponent comp) {
        // Each added component follows a vertical separator in the same row as the message bar.
        add(new JSeparator(SwingConstants.VERTICAL), "growy, gaptop 0");
        add(comp);
    }

    private JPanel createMessageBar() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        // WEST with weight 1 keeps the label at the left while its cell takes the extra width.
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1;
        panel.add(messageLabel, constraints);
        return panel;
    }
}
