/*
 * Builds a checkbox, a URL field and an info pane for opening a browser at a URL, and moves that
 * choice between these widgets and a SessionConfig. The field and the pane are both bound to the
 * checkbox through SwingLafUtils.bindEnabled. load fills the widgets from the config. save writes
 * them back with the URL trimmed. validate reports an empty URL to the host panel so it can be
 * caught before saving.
 */
package com.zendeno.frontend.launch;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.InfoPane;
import com.welneria.framework.gui.undo.UndoTextField;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class ActionButtons {

    public static final String CHECKBOX_NAME = "browserCheckbox";
    public static final String URL_FIELD_NAME = "urlTextField";

    /**
     * Receives the invalidData report when validate rejects the input.
     */
    private AbstractSettingsPanel host;
    private JCheckBox openCheckBox;
    private JTextField urlField;
    private final InfoPane panel;

    public ActionButtons(AbstractSettingsPanel host) {
        this.host = host;
        openCheckBox = new JCheckBox(FrontendMessages.getMessage("open.browser.with.url.checkbox"));
        openCheckBox.setName(CHECKBOX_NAME);
        urlField = SwingLafUtils.bindEnabled(new UndoTextField(), openCheckBox);
        urlField.setName(URL_FIELD_NAME);
        // The info pane wraps the URL field, so the field is shown inside the pane rather than on
        // its own.
        panel = SwingLafUtils.bindEnabled(new InfoPane(FrontendMessages.getText(
                "session.application.open.browser",
                "ZendeNo polls the specified URL until it becomes available, then a browser window is opened."),
                new JComponent[]{urlField}), openCheckBox);
    }

    public JCheckBox getCheckBox() {
        return openCheckBox;
    }

    public JTextField getUrlField() {
        return urlField;
    }

    public InfoPane getPanel() {
        return panel;
    }

    public void load(SessionConfig config) {
        openCheckBox.setSelected(config.isOpenBrowser());
        urlField.setText(config.getBrowserUrl());
    }

    public void save(SessionConfig config) {
        config.setOpenBrowser(openCheckBox.isSelected());
        // Surrounding spaces are dropped on save, so a URL typed as "  x  " is stored as "x".
        config.setBrowserUrl(urlField.getText().trim());
    }

    public boolean validate() {
        // A URL made only of spaces counts as empty, which matches the trim in save. When the
        // checkbox is cleared, any text passes, including an empty field.
        if (openCheckBox.isSelected() && urlField.getText().trim().length() == 0) {
            host.invalidData(FrontendMessages.getMessage("enter.browser.url.alert"), urlField);
            return false;
        }
        return true;
    }
}
