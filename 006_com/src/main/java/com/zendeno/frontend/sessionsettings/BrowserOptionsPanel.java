/*
 * Holds a check box and a URL field for opening a browser without being a component itself, so its
 * owner places them through the getters. loadSettings fills them from a Session, validateInput
 * checks them, and saveSettings writes them back. The URL field is enabled only while the check
 * box is ticked.
 */
package com.zendeno.frontend.sessionsettings;

import com.zendeno.session.Session;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class BrowserOptionsPanel implements ActionListener {

	private SettingsPanel 	owner;
	private JCheckBox 		openBrowserCheckBox;
	private JTextField 		urlField;

	
	public BrowserOptionsPanel(SettingsPanel owner) {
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


	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource()==openBrowserCheckBox) {
			updateUrlEnabled();
		}
	}
	
	
	public void loadSettings(Session config) {
		openBrowserCheckBox.setSelected(config.isOpenBrowser());
		urlField.setText(config.getBrowserUrl());
		// This call is needed because setSelected does not fire an action event, so
		// actionPerformed would not update the field here.
		updateUrlEnabled();
	}


	public void saveSettings(Session config) {
		config.setOpenBrowser(openBrowserCheckBox.isSelected());
		// The URL is saved trimmed, even when the check box is off.
		config.setBrowserUrl(urlField.getText().trim());
	}
	

	public boolean validateInput() {
		if (openBrowserCheckBox.isSelected() && urlField.getText().trim().length()==0) {
			owner.addTitledComponent("Please enter the URL that should be opened in the browser", urlField);
			return false;
		}
		
		return true;
	}


	private void createComponents() {
		openBrowserCheckBox=new JCheckBox("Open browser with URL: ");
		urlField=new JTextField();
	}

	
	private void addListeners() {
		openBrowserCheckBox.addActionListener(this);
	}
	

	private void updateUrlEnabled() {
		urlField.setEnabled(openBrowserCheckBox.isSelected());
	}
}
