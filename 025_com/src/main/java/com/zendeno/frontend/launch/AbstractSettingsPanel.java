package com.zendeno.frontend.launch;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.InfoPane;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.ClasspathModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

/**
 * Base of the cards of the session settings page, one card for each attach mode. The constructor
 * calls the hooks createComponents, layoutComponents and addListeners in that order, before the
 * subclass's own field initializers have run.
 */
public abstract class AbstractSettingsPanel extends JPanel implements ActionListener, com.welneria.framework.gui.ErrorHandler {

    private final PanelContext context;
    private JresPanel jreChooser;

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

    /**
     * Cards that return true from allowEmpty() get the JRE chooser row of the settings page from
     * here, before their own rows.
     */
    protected void buildLayout() {
        if (allowEmpty()) {
            add(new JLabel(FrontendMessages.getMessage("java.vm.label")));
            add(getJreChooser());
        }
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

    /**
     * The session's page context, which holds the edited session configuration.
     */
    public com.zendeno.frontend.tags.PanelContext getSessionContext() {
        return context.getSessionContext();
    }

    /**
     * The JRE chooser of this card. It is created on first use and shares the JVM list of the
     * settings page, so every card shows the same JVM selection.
     */
    protected JresPanel getJreChooser() {
        if (jreChooser == null) {
            jreChooser = new JresPanel(context.getOwnerWindow(), context.getJvmModel());
        }
        return jreChooser;
    }

    /**
     * Whether the card lays out no JRE chooser of its own, so that buildLayout() adds the shared
     * one; false by default.
     */
    protected boolean allowEmpty() {
        return false;
    }

    /**
     * Whether the card is always required, whatever attach mode is selected; false by default.
     */
    protected boolean isRequired() {
        return false;
    }

    /**
     * The class path editor of the settings page.
     */
    protected ClasspathModel getClasspathModel() {
        return context.getClassPathPanel();
    }

    /**
     * The window of the settings page, also before the card is shown.
     */
    protected Window getParentWindow() {
        return context.getOwnerWindow();
    }

    /**
     * Lets the links of an info pane open: web links open in the browser.
     */
    protected void registerInfoPanel(InfoPane pane) {
        addLinkHandler(pane);
    }

    private static void addLinkHandler(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JEditorPane) {
                ((JEditorPane) component).addHyperlinkListener(e -> {
                    String href = e.getDescription();
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && href != null && href.startsWith("http")
                            && Desktop.isDesktopSupported()) {
                        try {
                            Desktop.getDesktop().browse(new URI(href));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else if (component instanceof Container) {
                addLinkHandler((Container) component);
            }
        }
    }

    protected JPanel createFieldPanel(JComponent field, JButton button) {
        return ButtonFactory.createFieldPanel(field, button);
    }

    protected JPanel createFieldWithButton(JComponent field, JButton button) {
        return ButtonFactory.createFieldWithButton(field, button);
    }
}
