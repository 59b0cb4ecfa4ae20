/*
 * Shows a warning icon, a message that a size cap was reached and an "adjust" link, laid out in
 * one row with no insets. The panel starts hidden and transparent, and the owner reveals it with
 * setVisible(true). Clicking the link opens the owner's session settings at the cap settings page.
 */
package com.zendeno.frontend.controlobject;

import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.Icons;
import com.zendeno.frontend.actions.SessionSettingsAction;
import com.zendeno.frontend.settings.session.CapSettingsPage;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A warning panel that shows a warning message and an "adjust" button that opens
 * the cap settings. The component is hidden initially and can be made visible by invoking 
 * {@link #setVisible(boolean)}. 
 */

public class CapWarningPanel extends JPanel {
    private static final ThemedSvgIcon WARNING_ICON = Icons.load("warning.svg").withColor(ThemeColors.WARNING_COLOR);

    private final Frontend owner;

    private JLabel messageLabel;
    private HyperlinkButton adjustButton;

    public CapWarningPanel(Frontend owner, boolean usesControlObjects) {
        this.owner = owner;
        // The message key depends on usesControlObjects, choosing between the control-object text
        // and the event text; the choice is fixed for the panel's lifetime.
        messageLabel = new JLabel(ProbeMessages.getString(usesControlObjects ?
                "control.objects.file.size.cap.reached.label" :
                "events.file.size.cap.reached.label"));
        messageLabel.setIcon(WARNING_ICON);
        adjustButton = new HyperlinkButton(ProbeMessages.getString("adjust.cap.action"), e -> openAdjustSettings());
        setLayout(new MigLayout("insets 0"));
        add(messageLabel);
        add(adjustButton);
        setOpaque(false);
        // Hidden until the caller shows it, so adding the panel to a layout takes no visible
        // space.
        setVisible(false);
    }

    /**
     * Sets the page class on the shared settings action before firing it, so the dialog opens on
     * the cap page. The event carries this panel as its source, id 0 and a null command.
     */
    private void openAdjustSettings() {
        SessionSettingsAction action = owner.getSessionSettings();
        action.setPageClass(CapSettingsPage.class);
        action.actionPerformed(new ActionEvent(this, 0, null));
    }
}
