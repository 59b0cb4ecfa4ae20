/*
 * Supplies the open-browser checkbox and URL field, which the owning session panel places in its
 * own layout, and moves their values to and from FilterSettings. The URL field is enabled only
 * while the checkbox is ticked; load and each checkbox click keep this in sync. validate reports a
 * blank URL through the owner's showError, but only when the checkbox is ticked.
 */
package com.zendeno.frontend.sessionpanels;

import com.zendeno.model.FilterSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class BrowserOptionsPanel
        implements ActionListener {

    /**
     * Used only to report validation errors next to the URL field.
     */
    private SessionPanel owner;

    // components
    private JCheckBox browserCheckBox;
    private JTextField urlField;


    public BrowserOptionsPanel(SessionPanel owner) {
        this.owner = owner;

        // The components must exist before the listener is attached to the checkbox.
        createComponents();
        addListeners();
    }

    public JCheckBox getBrowserCheckBox() {
        return browserCheckBox;
    }

    public JTextField getUrlField() {
        return urlField;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source == browserCheckBox) {
            updateUrlEnabled();
        }
    }

    public void load(FilterSettings settings) {
        browserCheckBox.setSelected(settings.isOpenBrowser());
        urlField.setText(settings.getBrowserUrl());
        // Without this, the enabled state would still reflect the checkbox as it was before
        // loading.
        updateUrlEnabled();
    }

    public void save(FilterSettings settings) {
        settings.setOpenBrowser(browserCheckBox.isSelected());
        settings.setBrowserUrl(urlField.getText().trim());
    }

    public boolean validate() {
        if (browserCheckBox.isSelected()) {
            if (urlField.getText().trim().length() == 0) {
                owner.showError("Please enter the URL that should be opened in the browser", urlField);
                return false;
            }
        }

        return true;
    }

    // private methods

    private void createComponents() {
        browserCheckBox = new JCheckBox("Open browser with URL: ");
        urlField = new JTextField();
    }

    private void addListeners() {
        browserCheckBox.addActionListener(this);
    }

    private void updateUrlEnabled() {
        urlField.setEnabled(browserCheckBox.isSelected());
    }
}
