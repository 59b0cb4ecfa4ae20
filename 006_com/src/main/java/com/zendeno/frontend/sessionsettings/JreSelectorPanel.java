package com.zendeno.frontend.sessionsettings;

import com.zendeno.frontend.jvmsearch.JreConfigDialog;
import com.zendeno.session.ConfigStore;
import com.zendeno.settings.GeneralSettings;
import com.zendeno.export.JreInstall;

import java.awt.Window;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * a panel that includes a {@link JreComboBox} and a button to configure the JREs available.
 */
public class JreSelectorPanel extends JPanel {

	private Window 				owner;
	private DefaultComboBoxModel 	jreModel;
	private JButton 				configureButton;
	private JreComboBox 			jreCombo;
	private JreConfigDialog 		jreDialog;


	/**
	 * create a selector panel with a JRE configuration button that uses the default combo box model
	 */
	public JreSelectorPanel(Window owner) {
		this(owner, null);
	}
	
	
	/**
	 * create a selector panel with a JRE configuration button.
	 * @param owner the window invoking the dialog that configures the JREs.
	 * @param model the combo box model that contains the JREs, or null to use the default combo box model.
	 */
	public JreSelectorPanel(Window owner, DefaultComboBoxModel model) {
		this.owner = owner;
		this.jreModel = model;
		createComponents();
		layoutComponents();
		addListeners();
	}


	private void createComponents() {
		jreCombo = new JreComboBox();
		// With a model from the caller, the combo shows that shared model, and refreshJres leaves
		// refreshing it to the caller.
		if (jreModel != null) jreCombo.setModel(jreModel);
		configureButton = new JButton("Configure JREs");
		configureButton.setName("configureJres");
	}


	private void layoutComponents() {
		setLayout(new MigLayout("insets 0", "[grow][]"));
		add(jreCombo, "growx");
		add(configureButton);
	}


	private void addListeners() {
		configureButton.addActionListener(new ConfigureJresListener(this));
	}
	

	/* called by the action listener of the configure button. */
	final void showConfigureDialog() {
		GeneralSettings options = ConfigStore.getInstance().getOptionsStore();
		// Counted before the dialog opens so the first-JRE case can be detected afterwards.
		int numberOfJres = options.getJvmConfigurations().size();
		if (jreDialog == null) {
			// Created once on first use, then reused for every later click.
			jreDialog = JreConfigDialog.create(owner);
		}
		jreDialog.setVisible(true);
		// A cancelled dialog leaves the combo and its selection untouched.
		if (!jreDialog.isConfirmed()) return;
		jreCombo.refresh();
		
		// select the first JRE if it is the only one and none existed before
		if (numberOfJres == 0 && options.getJvmConfigurations().size() == 1) {
			jreCombo.setSelectedItem(options.getJvmConfigurations().get(0));
		}
	}


	public void refreshJres() {
		// Refreshes only the panel's own model; a shared model is left to its owner.
		if (jreModel == null) {
			jreCombo.refresh();
		}
	}


	public void setSelectedJre(JreInstall config) {
		jreCombo.setSelectedItem(config);
	}


	public JreInstall getSelectedJre() {
		return (JreInstall) jreCombo.getSelectedItem();
	}
	
	
	public JComponent getJreComboComponent() {
		return jreCombo;
	}
}
