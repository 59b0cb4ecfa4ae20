/*
 * Builds the checkbox, URL field and help label for opening a browser on a URL, and moves their
 * values between the widgets and a SessionConfig. The owning SessionSettingsPanel places the
 * components it gets from the getters. loadSettings fills them, validate checks them and reports a
 * problem back to the owner, and saveSettings writes them back.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HelpTextLabel;
import com.welneria.framework.gui.text.ExtendedTextField;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class BrowserUrlPanel {

    public static final String BROWSER_CHECKBOX_NAME = "browserCheckbox";
    public static final String URL_FIELD_NAME = "urlTextField";
    private SessionSettingsPanel owner;
    private JCheckBox browserCheckBox;
    private JTextField urlField;
    private final HelpTextLabel urlPanel;

    public BrowserUrlPanel(SessionSettingsPanel owner) {
        this.owner = owner;

        browserCheckBox = GuiUtils.addColonSuffix(new JCheckBox(FrontendMessages.getMessage("open.browser.with.url.checkbox")));
        browserCheckBox.setName(BROWSER_CHECKBOX_NAME);
        // The field and the help label are both passed through bindToToggle with the checkbox, and
        // the field is then handed to the help label as its embedded component, so the URL field
        // is displayed inside that label.
        urlField = SwingLafUtils.bindToToggle(new ExtendedTextField(), browserCheckBox);
        urlField.setName(URL_FIELD_NAME);
        urlPanel = SwingLafUtils.bindToToggle(
            new HelpTextLabel(FrontendMessages.getHtml("session.application.open.browser",
                "ZendeNo polls the specified URL until it becomes available, then a browser window is opened."),
                new JComponent[]{urlField}),
            browserCheckBox);
    }

    public JCheckBox getBrowserCheckBox() {
        return browserCheckBox;
    }

    public JTextField getUrlField() {
        return urlField;
    }

    public HelpTextLabel getUrlPanel() {
        return urlPanel;
    }

    public void loadSettings(SessionConfig session) {
        browserCheckBox.setSelected(session.isOpenBrowser());
        urlField.setText(session.getBrowserUrl());
    }

    public void saveSettings(SessionConfig session) {
        session.setOpenBrowser(browserCheckBox.isSelected());
        // Only the saved value is trimmed; loadSettings puts the stored text back unchanged, so
        // surrounding spaces never reach the session.
        session.setBrowserUrl(urlField.getText().trim());
    }

    public boolean validate() {
        // A blank URL fails only while the checkbox is selected: for example "   " trims to length
        // 0 and is reported through the owner with urlField as the focus target, while an
        // unchecked box accepts any text, including none.
        if (browserCheckBox.isSelected()
                && urlField.getText().trim().length() == 0) {
            owner.invalidData(FrontendMessages.getMessage("enter.browser.url.alert"), urlField);
            return false;
        }
        return true;
    }

}
