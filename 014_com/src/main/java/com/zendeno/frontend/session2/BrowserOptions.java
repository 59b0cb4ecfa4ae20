/*
 * Holds the open-browser option of a session editor: a checkbox, a URL field and an explanatory
 * group around that field, with the field and the group each passed through bindToToggle together
 * with the checkbox. loadSettings copies the flag and URL from a SessionConfig into the controls,
 * saveSettings writes them back, and validateUrl reports a missing URL through the owning
 * SessionTypeEditor.
 */
package com.zendeno.frontend.session2;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.undo.UndoableTextField;
import com.zendeno.settings.SessionConfig;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

import static com.welneria.framework.gui.SwingLafUtils.addColonToCheckBox;
import static com.welneria.framework.gui.SwingLafUtils.bindToToggle;

public class BrowserOptions {

    /**
     * Passed to setName for the checkbox and the URL field respectively.
     */
    public static final String BROWSER_CHECKBOX_NAME = "browserCheckbox";
    public static final String URL_FIELD_NAME = "urlTextField";

    private SessionTypeEditor editor;
    private JCheckBox browserCheckbox;
    private JTextField urlField;
    private final ComponentGroup hint;

    public BrowserOptions(SessionTypeEditor editor) {
        this.editor = editor;
        browserCheckbox = addColonToCheckBox(new JCheckBox("Open browser with URL"));
        browserCheckbox.setName(BROWSER_CHECKBOX_NAME);
        urlField = bindToToggle(new UndoableTextField(), browserCheckbox);
        urlField.setName(URL_FIELD_NAME);
        hint = bindToToggle(new ComponentGroup("ZendeNo polls the specified URL until it becomes available, " +
                "then a browser window is opened.", new JComponent[]{urlField}), browserCheckbox);
    }

    public JCheckBox getBrowserCheckbox() {
        return browserCheckbox;
    }

    public JTextField getUrlField() {
        return urlField;
    }

    public ComponentGroup getHint() {
        return hint;
    }

    public void loadSettings(final SessionConfig sc) {
        browserCheckbox.setSelected(sc.isOpenBrowser());
        urlField.setText(sc.getBrowserUrl());
    }

    public void saveSettings(final SessionConfig sc) {
        sc.setOpenBrowser(browserCheckbox.isSelected());
        // The URL is trimmed before storing, so input of only spaces is saved as an empty string.
        sc.setBrowserUrl(urlField.getText().trim());
    }

    public boolean validateUrl() {
        // A blank URL fails only while the checkbox is selected; with the box cleared any text,
        // even empty, passes and true is returned.
        if (browserCheckbox.isSelected() && urlField.getText().trim().length() == 0) {
            editor.showError("Please enter the URL that should be opened in the browser", urlField);
            return false;
        }
        return true;
    }

}
