/*
 * Holds the "open browser with URL" checkbox, the URL text field and a help label for a session
 * settings view, and copies their state to and from a SessionConfig2. The field and the help label
 * are both bound to the checkbox through SwingUtils.bindToToggleVisibility, so they follow its
 * selection. loadFromSession fills the widgets, validateUrl checks them and reports a problem
 * through the owning SessionSettingsPanel, and saveToSession writes them back.
 */
package com.zendeno.frontend.application;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.undo.BasePanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.SessionConfig2;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class BrowserUrlPanel {
    public static final String BROWSER_CHECKBOX_COMPONENT = "browserCheckbox";
    public static final String URL_FIELD_COMPONENT = "urlTextField";

    private SessionSettingsPanel owner;
    private JCheckBox openBrowserCheckBox;
    private JTextField urlField;
    private final HelpLabel urlHintPanel;

    public BrowserUrlPanel(SessionSettingsPanel owner) {
        this.owner = owner;
        openBrowserCheckBox = new JCheckBox(FrontendMessages.getMessage("open.browser.with.url.checkbox"));
        openBrowserCheckBox.setName(BROWSER_CHECKBOX_COMPONENT);
        // A BasePanel is assigned to the JTextField, so it serves as the URL input here; its
        // visibility is tied to the checkbox.
        urlField = SwingUtils.bindToToggleVisibility(new BasePanel(), openBrowserCheckBox);
        urlField.setName(URL_FIELD_COMPONENT);
        // The help label is given urlField as its related component and is bound to the same
        // checkbox, so label and field show and hide together.
        urlHintPanel = SwingUtils.bindToToggleVisibility(new HelpLabel(FrontendMessages.getText("session.application.open.browser",
                "ZendeNo polls the specified URL until it becomes available, then a browser window is opened."),
                new JComponent[] { urlField }), openBrowserCheckBox);
    }

    public JCheckBox getOpenBrowserCheckBox() {
        return openBrowserCheckBox;
    }

    public JTextField getUrlField() {
        return urlField;
    }

    public HelpLabel getUrlHintPanel() {
        return urlHintPanel;
    }

    public void loadFromSession(SessionConfig2 sessionConfig2) {
        openBrowserCheckBox.setSelected(sessionConfig2.isOpenBrowser());
        urlField.setText(sessionConfig2.getBrowserUrl());
    }

    public void saveToSession(SessionConfig2 sessionConfig2) {
        sessionConfig2.setOpenBrowser(openBrowserCheckBox.isSelected());
        // The URL is trimmed before it is stored, so surrounding spaces are not persisted;
        // loadFromSession puts the stored value back unchanged.
        sessionConfig2.setBrowserUrl(urlField.getText().trim());
    }

    public boolean validateUrl() {
        // An empty URL is only rejected while the checkbox is selected; a value of only spaces
        // counts as empty, e.g. "  " has a trimmed length of 0.
        if (openBrowserCheckBox.isSelected() && urlField.getText().trim().length() == 0) {
            // The alert goes through the owner, with urlField passed as the component at fault.
            owner.invalidData(FrontendMessages.getMessage("enter.browser.url.alert"), urlField);
            return false;
        }
        return true;
    }
}
