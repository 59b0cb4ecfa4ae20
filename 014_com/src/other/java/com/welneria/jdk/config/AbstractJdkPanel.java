/*
 * Shows a choice between the values of an enum plus, for the default value only, a JDK picked from
 * the provider's environment, and keeps both in step with an external selection model and the
 * provider's settings. The constructor stores its collaborators and can defer building the widgets
 * to a subclass. reload copies the stored state into the widgets and applyChanges writes it back.
 * Clicks on the radio group or the combo notify the ModifiedListener. The configure button opens a
 * JdkDialog that is created once and reused, then saves the environment and rebuilds the combo.
 */
package com.welneria.jdk.config;

import com.welneria.editor.javacode.model.ClassPathBuilder;
import com.welneria.editor.javacode.model.EnumSelection;
import com.welneria.editor.javacode.model.Environment;
import com.welneria.editor.javacode.model.EnvironmentProvider;
import com.welneria.editor.javacode.model.EnvironmentSettings;
import com.welneria.framework.FrameworkApplication;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.util.ModifiedListener;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractJdkPanel<C extends ClassPathBuilder, M extends Enum<M>>
	extends JPanel
	implements EnumSelection<M>, ActionListener
{
	private EnvironmentProvider<C>	jdkProvider;
	private Window					owner;
	/**
	 * External model of the enum choice, read by reload and written by applyChanges; between those
	 * calls the radio group alone holds the edited value.
	 */
	private EnumSelection<M>		selection;
	private ModifiedListener		listener;
	private String					label;

	private RadioButtonGroup<M>		selectionCombo;
	private JdkComboBox<C>		jdkCombo;
	private JButton					configureButton;
	/**
	 * Created on the first click of the configure button and reused afterwards, so its table and
	 * pending name survive between openings.
	 */
	private JdkDialog<C>			configDialog;

	protected AbstractJdkPanel(Window owner, EnvironmentProvider<C> jdkProvider, EnumSelection<M> selection,
		ModifiedListener listener, String label, boolean initialize)
	{
		this.owner = owner;
		this.jdkProvider = jdkProvider;
		this.selection = selection;
		this.listener = listener;
		this.label = label;
		// Passing false lets a subclass assign its own fields first and call buildUi itself,
		// because buildUi calls the abstract hooks, which may read those fields.
		if (initialize)
			buildUi();
	}

	protected void buildUi()
	{
		// Order matters: layout adds the components created here, and the listeners attach to
		// them.
		createComponents();
		layoutComponents();
		addListeners();
	}

	protected abstract Class<M> getEnumClass();

	/**
	 * The returned rows come before a final "[]" row, which holds the radio group, the JDK combo
	 * and the configure button.
	 */
	protected abstract String getRowConstraints();

	protected abstract void addContent();

	/**
	 * This value is the one that enables the JDK combo and the configure button and makes
	 * validateSelection require a configured JDK.
	 */
	protected abstract M getDefaultSelection();

	public void reload()
	{
		final EnvironmentSettings settings = jdkProvider.getSettings();
		// With null settings only the radio group and the enabled state are refreshed; the combo
		// keeps its current entries.
		selectionCombo.select(selection.getSelection());
		if (settings != null)
			jdkCombo.setJdk(settings.getJdkName(), settings.getJdkHome());
		updateEnabled();
	}

	public boolean applyChanges()
	{
		final EnvironmentSettings settings = jdkProvider.getSettings();
		final M proposed = selectionCombo.getSelected();
		String name = jdkCombo.getSelectedName();
		// Only the JDK name is compared, so a JDK whose home changed under the same name counts as
		// unchanged and false is returned.
		if (selection.getSelection() == proposed && settings.getJdkName().equals(name))
			return false;
		selection.setSelection(proposed);
		// getSelectedJdk is null when the combo shows the placeholder or an unconfigured name, so
		// settings may receive null here.
		settings.setJdk(jdkCombo.getSelectedJdk());
		return true;
	}

	@Override
	public M getSelection()
	{
		// Reads the widget, not the stored selection model, so it reflects edits that applyChanges
		// has not yet written.
		return selectionCombo.getSelected();
	}

	@Override
	public void setSelection(M selection)
	{
		selectionCombo.select(selection);
		updateEnabled();
	}

	public String getJdkName()
	{
		return jdkCombo.getSelectedName();
	}

	public String getJdkHome()
	{
		// A null JDK means the placeholder or an unconfigured name is selected, and null is
		// returned.
		C jdk = jdkCombo.getSelectedJdk();
		if (jdk != null)
			return jdk.getJdkHome();
		return null;
	}

	public void setJdk(C jdk)
	{
		// Rebuilds the combo list from the environment and selects the matching entry; jdk must
		// not be null.
		jdkCombo.setJdk(jdk.getName(), jdk.getJdkHome());
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		if (source == configureButton)
			configureJdks();
		else if (selectionCombo.contains(source))
		{
			// Enabled state is updated before listeners are told, so they see the combo state that
			// goes with the new mode.
			updateEnabled();
			fireModified();
		}
		else if (source == jdkCombo)
			fireModified();
	}

	protected EnvironmentProvider<C> getJdkProvider()
	{
		return jdkProvider;
	}

	public RadioButtonGroup<M> getSelectionCombo()
	{
		return selectionCombo;
	}

	private void createComponents()
	{
		selectionCombo = new RadioButtonGroup<>(getEnumClass().getEnumConstants());
		jdkCombo = new JdkComboBox<>(jdkProvider);
		configureButton = new JButton("Configure JDKs");
	}

	private void layoutComponents()
	{
		// Three columns: leading widgets, the growing JDK combo, and the configure button.
		setLayout(new MigLayout("insets 0", "[][grow][]", getRowConstraints() + "[]"));
		addContent();
		selectionCombo.addTo(this, getDefaultSelection(), "newline|");
		add(jdkCombo, "growx");
		add(configureButton);
		SwingLafUtils.setTitledBorder(this, "JDK For Code Editor");
	}

	private void addListeners()
	{
		configureButton.addActionListener(this);
		selectionCombo.addActionListener(this);
		jdkCombo.addActionListener(this);
	}

	private void configureJdks()
	{
		// Lazily created on first use; the same dialog is reused on later calls.
		if (configDialog == null)
			configDialog = new JdkDialog<>(owner, jdkProvider, label);
		Environment environment = jdkProvider.getEnvironment();
		// Size, name and home are captured before the dialog opens so the code after it can detect
		// what changed.
		int oldSize = environment.getJdks().size();
		String oldName = jdkCombo.getSelectedName();
		String oldPath = jdkCombo.getSelectedHome();
		// A non-empty name with no JDK object means a name that is referenced but not configured;
		// the dialog then offers to configure it when shown.
		if (oldName.length() > 0 && jdkCombo.getSelectedJdk() == null)
			configDialog.setPendingJdkName(oldName);
		configDialog.setVisible(true);
		// On cancel nothing is saved and the combo is left as it was.
		if (configDialog.isCancelled())
			return;
		environment.save();
		String path = jdkCombo.getSelectedHome();
		List<? extends ClassPathBuilder> jdks = environment.getJdks();
		// a first JDK configured from scratch becomes the selection
		if (oldSize == 0 && jdks.size() == 1)
			path = jdks.get(0).getJdkHome();
		// Rebuilds the list from the saved JDKs. Home is matched first, so a JDK renamed in the
		// dialog stays selected; for example, with no JDKs before and one added at /opt/jdk, path
		// becomes /opt/jdk and that JDK is selected.
		jdkCombo.setJdk(jdkCombo.getSelectedName(), path);
		// Listeners are notified only if the selected name or home differs from the snapshot taken
		// before the dialog.
		if (!oldName.equals(jdkCombo.getSelectedName()) || !oldPath.equals(jdkCombo.getSelectedHome()))
			fireModified();
	}

	private void updateEnabled()
	{
		// The JDK widgets are usable only while the default mode is selected.
		final boolean enabled = selectionCombo.getSelected() == getDefaultSelection();
		jdkCombo.setEnabled(enabled);
		configureButton.setEnabled(enabled);
	}

	private void fireModified()
	{
		if (listener != null)
			listener.modified();
	}

	public boolean validateSelection()
	{
		// Only the default mode needs a concrete JDK; an unconfigured name counts as missing here.
		if (selectionCombo.getSelected() == getDefaultSelection() && jdkCombo.getSelectedJdk() == null)
		{
			FrameworkApplication.getInstance().showMessage(this, "Please select a JDK.", null,
				JOptionPane.WARNING_MESSAGE);
			jdkCombo.requestFocus();
			return false;
		}
		return true;
	}

	public void refreshJdkList()
	{
		// Re-selects the current name and home against the current environment list, so JDKs added
		// or removed elsewhere show up.
		jdkCombo.setJdk(jdkCombo.getSelectedName(), jdkCombo.getSelectedHome());
	}
}
