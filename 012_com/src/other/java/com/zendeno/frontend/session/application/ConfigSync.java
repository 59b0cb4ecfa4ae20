/*
 * Keeps the browser URL field enabled only while its check box is ticked. Values move between the
 * two components and a SessionConfig2 through loadSettings and saveSettings. validateUrl reports a
 * blank URL through the owning GeneralSettingsPanel.
 */
package com.zendeno.frontend.session.application;

import com.zendeno.frontend.classpath.SessionConfig2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * Check box and URL field for the "open browser" option.
 */
public class ConfigSync implements ActionListener {
	private GeneralSettingsPanel owner;

	private JCheckBox openBrowserCheckBox;
	private JTextField urlField;
	
	/**
	 * Creates the check box and the URL field.
	 */
	public ConfigSync(GeneralSettingsPanel owner) {
		this.owner = owner;

        createComponents();
        addListeners();
    }

    public JCheckBox getOpenBrowserCheckBox() {
        return openBrowserCheckBox;
    }

    public JTextField getUrlField() {
        return urlField;
    }

	public void actionPerformed(ActionEvent ev) {
		if (ev.getSource() == openBrowserCheckBox) {
			updateUrlEnabled();
		}
	}
	
	public void loadSettings(SessionConfig2 settings) {
		openBrowserCheckBox.setSelected(settings.isOpenBrowser());
		urlField.setText(settings.getBrowserUrl());
		
		// Setting the selection in code fires no action event, so the field's enabled state is
		// synchronised here by hand.
		updateUrlEnabled();
	}
	
	public void saveSettings(SessionConfig2 settings) {
		settings.setOpenBrowser(openBrowserCheckBox.isSelected());
		settings.setBrowserUrl(urlField.getText().trim());
	}
	
	public boolean validateUrl() {
		// An unticked box passes even with an empty URL; a ticked box whose URL is only whitespace
		// fails.
		if (openBrowserCheckBox.isSelected() && urlField.getText().trim().length() == 0) {
			owner.showError("Please enter the URL that should be opened in the browser", urlField);
			return false;
		}
		
		return true;
	}
	
	private void createComponents() {
        openBrowserCheckBox = new JCheckBox("Open browser with URL: ");
        urlField = new JTextField();
	}

    private void addListeners() {
        openBrowserCheckBox.addActionListener(this);
    }

    private void updateUrlEnabled() {
        urlField.setEnabled(openBrowserCheckBox.isSelected());
    }
}
