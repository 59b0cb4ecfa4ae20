package com.zendeno.frontend.tags;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.LayoutConstants;
import com.zendeno.config.SessionConfig;

import java.awt.Window;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

/**
 * A page of the session settings dialog. The dialog loads a page with loadSettings() when it is
 * shown and stores it with save() when the dialog is confirmed; a page that returns false from
 * save() keeps the dialog open. Pages report edits that differ from the stored values with
 * checkChanged(), which marks the dialog as modified.
 */
public abstract class ConfigPanel extends JPanel {

    /**
     * Left gap of a control placed below a check box, so it lines up with the check box text.
     */
    protected static final int checkBoxIndent = LayoutConstants.CHECKBOX_INDENT;
    /**
     * Left gap of a control placed below a radio button, so it lines up with the button text.
     */
    protected static final int radioButtonIndent = LayoutConstants.CHECKBOX_INDENT;
    /**
     * Left gap of an indented group of controls.
     */
    protected static final int indentGap = LayoutConstants.INDENT;
    /**
     * Left gap of a field that belongs to the control above it.
     */
    protected static final int gapLeft = LayoutConstants.INDENT;

    private final PanelContext context;

    protected ConfigPanel(PanelContext context) {
        this.context = context;
    }

    public abstract String getTitle();

    /**
     * @return a help text shown with the page, or null for none
     */
    public String getHelpText() {
        return null;
    }

    public PanelContext getSessionContext() {
        return context;
    }

    public PanelContext getSession() {
        return context;
    }

    public PanelContext getFrontend() {
        return context;
    }

    public PanelContext getContext() {
        return context;
    }

    /**
     * @return the configuration of the edited session
     */
    protected SessionConfig getConfig() {
        return context.getSessionConf();
    }

    public Window getOwnerWindow() {
        Window window = context.getWindow();
        return window != null ? window : SwingUtilities.getWindowAncestor(this);
    }

    /**
     * Makes the page visible in front of the user, for example before a message about one of its
     * fields.
     */
    public void bringToFront() {
        Window window = getOwnerWindow();
        if (window != null) {
            window.toFront();
        }
        scrollRectToVisible(getVisibleRect());
        requestFocusInWindow();
    }

    /**
     * Fills the controls from the configuration. The default calls load().
     */
    public void loadSettings() {
        load();
    }

    public void load() {
    }

    /**
     * Reloads the page when the settings it shows have changed elsewhere.
     */
    public void refresh() {
    }

    /**
     * Stores the controls in the configuration. The default calls applySettings().
     *
     * @return false to keep the dialog open, for example after invalid input
     */
    protected boolean save() {
        return applySettings();
    }

    /**
     * Stores what a page keeps apart from a full save, so it is kept when the settings are saved
     * without save().
     */
    protected boolean saveSettings() {
        return true;
    }

    /**
     * The default calls applyChanges().
     */
    protected boolean applySettings() {
        return applyChanges();
    }

    protected boolean applyChanges() {
        return true;
    }

    /**
     * Called when the dialog is closed while the page is open.
     *
     * @return false to keep the dialog open
     */
    protected boolean onClose() {
        return true;
    }

    public void onActivate() {
    }

    public void onDeactivate() {
    }

    /**
     * @return the names of the definitions this page offers, none by default
     */
    public List<String> getDefinitionNames() {
        return Collections.emptyList();
    }

    /**
     * Marks the settings as modified if an edited value differs from the stored one.
     */
    protected void checkChanged(Object newValue, Object oldValue) {
        if (!Objects.equals(newValue, oldValue)) {
            context.setModified(true);
        }
    }

    protected void checkModified(Object newValue, Object oldValue) {
        checkChanged(newValue, oldValue);
    }

    protected void recordChange(Object newValue, Object oldValue) {
        checkChanged(newValue, oldValue);
    }

    /**
     * Removes a validation mark from the page before a new check reports its own problem.
     */
    protected void clearValidation() {
        putClientProperty("validationError", null);
    }

    /**
     * A spinner for whole numbers of at least 1.
     */
    protected JSpinner createSpinner(int columns, String name) {
        return createSpinner(columns, 1, name);
    }

    /**
     * A spinner for whole numbers of at least minimum, with an editor the given number of columns
     * wide.
     */
    protected JSpinner createSpinner(int columns, int minimum, String name) {
        SpinnerNumberModel model = new SpinnerNumberModel();
        model.setMinimum(minimum);
        JSpinner spinner = new JSpinner(model);
        ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().setColumns(columns);
        spinner.setName(name);
        return spinner;
    }

    /**
     * A spinner for a cap row: a limit of recorded entries.
     */
    protected JSpinner addCapRowSpinner(int columns, String name) {
        return createSpinner(columns, name);
    }

    protected JSpinner addCapRowSpinner(int columns, int minimum, String name) {
        return createSpinner(columns, minimum, name);
    }

    /**
     * Lets an HTML label wrap its text to the width of the page.
     */
    protected JComponent wrapHtmlLabel(HtmlLabel label) {
        label.setWordWrap(true);
        return label;
    }

    /**
     * Opens the links of an HTML label: a link names the class of the settings page it leads to,
     * which is brought to the front if it is shown in the same dialog.
     */
    protected HtmlLabel withLinkHandler(HtmlLabel label) {
        label.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                ConfigPanel page = findPage(e.getDescription());
                if (page != null) {
                    page.bringToFront();
                }
            }
        });
        return label;
    }

    private ConfigPanel findPage(String className) {
        if (context.getDialog() == null || className == null) {
            return null;
        }
        return findPage(context.getDialog().getContentPane(), className);
    }

    private static ConfigPanel findPage(java.awt.Container container, String className) {
        for (java.awt.Component component : container.getComponents()) {
            if (component instanceof ConfigPanel && component.getClass().getName().equals(className)) {
                return (ConfigPanel)component;
            }
            if (component instanceof java.awt.Container) {
                ConfigPanel page = findPage((java.awt.Container)component, className);
                if (page != null) {
                    return page;
                }
            }
        }
        return null;
    }
}
