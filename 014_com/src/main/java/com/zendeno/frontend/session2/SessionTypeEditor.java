package com.zendeno.frontend.session2;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.ButtonLayoutUtils;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.ProceedOption;
import com.welneria.framework.gui.StackedDialog;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.session.JarClassPathChooser;
import com.zendeno.settings.SessionConfig;
import com.zendeno.export.JreInstall;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

/**
 * The base class for all application settings sub-panels.
 */
public abstract class SessionTypeEditor extends JPanel implements ErrorReporter, ActionListener {
    protected static final String WIZARD_LINK = "wizard";

    private SessionEditor host;
    private JreConfigPanel settingsBinder;

    /**
     * The host is set before the three build steps below because createComponents reads it through
     * getOwnerWindow and the JDK model.
     */
    public SessionTypeEditor(SessionEditor host) {
        this.host = host;
        // These overridable steps run inside the superclass constructor, before any subclass field
        // initializers. A subclass field assigned in them must have no initializer, not even "=
        // null", or it is reset once this constructor returns.
        createComponents();
        buildLayout();
        bindListeners();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // to be overridden
    }

    /**
     * Returns true if the current state of this panel is acceptable. The default implementation returns true.
     *
     * @return true if the current state of this panel is acceptable
     */
    public boolean isInputValid() {
        return true;
    }

    /**
     * Save the values of the panel to a session.
     *
     * @param session the session
     * @param quiet   the quiet flag
     * @return true if the settings were saved correctly
     */
    public boolean saveTo(SessionConfig session, boolean quiet) {
        // to be overridden
        return true;
    }

    /**
     * To be overridden.
     */
    public void onShow() {
        // to be overridden
    }

    /**
     * To be overridden.
     */
    public void onHide() {
        // to be overridden
    }

    /**
     * Load the values from a session into the editor form.
     *
     * @param session the session to load the values from.
     */
    public void loadFrom(SessionConfig session) {
        // to be overridden
    }

    /**
     * Create the components of this panel. The default implementation creates the JRE settings binder. Sub-classes
     * should call this superclass method.
     */
    protected void createComponents() {
        // usesBinder is called during construction, so overrides must return a constant and must
        // not read subclass fields.
        if (usesBinder()) {
            settingsBinder = new JreConfigPanel(getOwnerWindow(), host.getJdkModel());
        }
    }

    /**
     * Configure the panel according to the given JRE install.
     *
     * @param jvmInstall the JRE install to use
     */
    public void configure(JreInstall jvmInstall) {
        // Without the binder this does nothing, since settingsBinder stays null.
        if (usesBinder()) {
            settingsBinder.setSelectedJre(jvmInstall);
        }
    }

    /**
     * Lay out the components of this panel. The default implementation is empty.
     */
    protected void buildLayout() {
        // to be overridden
    }

    /**
     * Add listeners to components. The default implementation is empty.
     */
    protected void bindListeners() {
        // to be overridden
    }

    /**
     * Return true if this panel intends to use the JRE binder. Sub-classes can override this.
     *
     * @return true if this panel intends to use the JRE binder
     */
    protected boolean usesBinder() {
        return false;
    }

    /**
     * Return the settings binder that may have been created in <code>createComponents()</code>. This
     * returns <code>null</code> if the subclass has not indicated that it uses the settings binder.
     *
     * @return the settings binder or <code>null</code>
     */
    protected JreConfigPanel getSettingsBinder() {
        return settingsBinder;
    }

    /**
     * Allow sub-panels to report errors.
     *
     * @param message   the error message
     * @param component an optional component to which the error refers
     */
    @Override
    public void showError(String message, JComponent component) {
        host.showError(message, component);
    }

    /**
     * Return the dialog window to which this tab belongs.
     *
     * @return the dialog window to which this tab belongs
     */
    protected StackedDialog getOwnerWindow() {
        return host.getParentTab();
    }

    protected SessionFrame getSettingsPage() {
        return host.getContext();
    }

    protected JarClassPathChooser getClasspathSettings() {
        return host.getClassPathPanel();
    }

    protected JPanel wrapWithButton(JTextField textField, JButton button) {
        // There is no gap between the growing text column and the button column, so the button
        // sits flush against the field.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]0[]"));
        Dimension preferredSize = button.getPreferredSize();
        // The button keeps its own width but takes the text field's height, so both line up in one
        // row. The size is then locked so later layout passes keep it.
        preferredSize.height = textField.getPreferredSize().height;
        button.setPreferredSize(preferredSize);
        ButtonLayoutUtils.lockPreferredSize((JComponent) button);
        panel.add(textField, "grow");
        panel.add(button);
        return panel;
    }

    protected HtmlTextPane addWizardLink(HtmlTextPane htmlTextPane) {
        htmlTextPane.addHyperlinkListener(e -> {
            // Only activated links whose description is exactly WIZARD_LINK are handled; other
            // link events are ignored.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getDescription().equals(WIZARD_LINK)) {
                if (IconLoader.showEnumOption(this, "Run integration wizard", "Would you like to discard all changes to this session and run an integration wizard?\n\nIntegration wizards can also be invoked by selecting\n\nSession->Integration Wizards->New Server Integration\n\nfrom the main menu.", ProceedOption.PROCEED, ProceedOption.CANCEL, JOptionPane.QUESTION_MESSAGE).isProceed()) {
                    ((AbstractDialog) getSettingsPage().getDialogParent()).close();
                    IconLoader.runOnEventThread(() ->
                        getSettingsPage().getContentModel().getSessionActions().actionPerformed(new ActionEvent(this, 0, null)));
                }
            }
        });
        return htmlTextPane;
    }
}
