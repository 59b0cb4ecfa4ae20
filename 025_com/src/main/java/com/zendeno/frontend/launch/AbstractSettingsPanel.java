package com.zendeno.frontend.launch;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.InfoPane;
import com.zendeno.config.SessionConfig;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Base of the cards of the session settings page, one card for each attach mode. The constructor
 * calls the hooks createComponents, layoutComponents and addListeners in that order, before the
 * subclass's own field initializers have run.
 */
public abstract class AbstractSettingsPanel extends JPanel implements ActionListener {

    private final PanelContext context;

    public AbstractSettingsPanel(PanelContext context) {
        this.context = context;
        createComponents();
        layoutComponents();
        addListeners();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    /**
     * Called by the settings page for every card when a session is loaded.
     */
    public void load(SessionConfig sessionConfig) {
        loadSettings(sessionConfig);
    }

    /**
     * Called by the settings page for every card when the session is saved; showing tells whether
     * this card is the one of the selected attach mode. False stops the save.
     */
    public boolean apply(SessionConfig sessionConfig, boolean showing) {
        return saveSettings(sessionConfig, showing);
    }

    public void loadSettings(SessionConfig sessionConfig) {
    }

    public boolean saveSettings(SessionConfig sessionConfig, boolean showing) {
        return true;
    }

    /**
     * Called by the settings page for the card of the selected attach mode only.
     */
    public boolean validateInput() {
        return validateSettings();
    }

    public boolean validateSettings() {
        return true;
    }

    public void activate() {
    }

    public void deactivate() {
    }

    protected void createComponents() {
    }

    protected void layoutComponents() {
        buildLayout();
    }

    protected void buildLayout() {
    }

    protected void addListeners() {
    }

    /**
     * Shows the message through the settings page and points at the invalid component.
     */
    public void invalidData(String message, JComponent component) {
        context.invalidData(message, component);
    }

    protected Window getOwnerWindow() {
        return SwingUtilities.getWindowAncestor(this);
    }

    /**
     * An information note: the information icon, as an {@link InfoPane} shows it, next to the
     * given label.
     */
    protected JComponent createInfoPanel(HtmlLabel label) {
        JPanel panel = new JPanel(new BorderLayout(6, 0));
        panel.setOpaque(false);
        JLabel iconLabel = new JLabel(CommonIcons.loadCommonIcon("information_16.png"));
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        panel.add(iconLabel, BorderLayout.WEST);
        panel.add(label, BorderLayout.CENTER);
        return panel;
    }

    protected JPanel createFieldPanel(JComponent field, JButton button) {
        return ButtonFactory.createFieldPanel(field, button);
    }

    protected JPanel createFieldWithButton(JComponent field, JButton button) {
        return ButtonFactory.createFieldWithButton(field, button);
    }
}
