/*
 * Builds a titled panel where the user picks a kind from an enum radio group and, only when the
 * default kind is picked, a JDK from a combo box, with a button that opens a JDK configuration
 * dialog. Subclasses supply the enum class, the row constraints and the default kind, and they add
 * their own leading radio button. build creates, lays out and wires the components in that order.
 * reset loads the kind and JDK from the shared settings, applyChanges writes them back and reports
 * any difference, and the panel itself handles events from all three components.
 */
package com.welneria.b.b.javadoc;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.listener.ModifiedListener;
import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.JavaProjectSettings;
import com.welneria.b.b.settings.JavadocConfig;
import com.welneria.b.b.settings.JavadocSettings;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.codeeditor.EditorMessages;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class BaseJdkPanel<C extends JavadocConfig,M extends Enum<M>> extends JPanel implements 
EnumSelector<M>, ActionListener {
	/**
	 * Names set on the button and the combo so they can be found by component name.
	 */
	public static final String CONFIGURE_JDK_BUTTON_NAME="configureJdkButton";
	public static final String JDK_DROP_DOWN_NAME="jdkDropDown";
	
	/** Owner window of the JDK configuration dialog */
	private Window owner;
	/** Selects between available JDKs */
	private JdkComboBox<C> jdkCombo;
	
	/** Brings up the JDK configuration dialog */
	private JButton configureButton;
	/** Configures the available JDKs */
	private JdkConfigDialog jdkDialog;
	/** Help key for the JDK configuration dialog */
	private String hint;
	/**
	 * Optional listener told of user edits through fireModified; may be null.
	 */
	private ModifiedListener modificationListener;
	/**
	 * Radio group over every constant of getEnumClass; buttons are added to it one by one during
	 * layout.
	 */
	private EnumRadioButtonGroup<M> kindCombo;
	/** Settings model */
	private SettingsHolder<C> settings;
	/**
	 * Shared kind selection that reset reads from and applyChanges writes to.
	 */
	private EnumSelector<M> kindSelection;
	/** Hint shown in the JDK configuration dialog, may be null */
	private String title;
	
	/**
	 * Passing build as false lets a subclass store its own fields before calling build itself,
	 * since layout calls overridable methods such as getHeaderText.
	 */
	protected BaseJdkPanel(Window owner,
		SettingsHolder<C> settings,
		EnumSelector<M> kindSelection,
		ModifiedListener modificationListener,
		String hint,
		String title,
		boolean build) {
		this.owner = owner;
		this.settings=settings;
		this.kindSelection = kindSelection;
		this.modificationListener = modificationListener;
		this.hint = hint;
		this.title = title;
		if (build) {
			build();
		}
	}
	
	/**
	 * Order matters: layout and listener wiring both use the components that createComponents
	 * makes.
	 */
	protected void build() {
		createComponents();
		layoutComponents();
		addListeners();
	}
	protected abstract Class<M> getEnumClass();
	
	protected abstract String getGridStyle();
	
	protected abstract void addKindSelector();

	protected abstract M getDefaultKind();

	/** Resets this panel with the project settings */
	public void reset() {
		JavadocSettings jdocSettings = settings.getJavadocSettings();
		// The kind is set before updateEnabled so that the combo and button enablement matches the
		// loaded kind.
		kindCombo.setSelected(kindSelection.getSelected());
		if (jdocSettings!=null) {
			jdkCombo.refresh(jdocSettings.getUrl(), jdocSettings.getDirectory());
		}
		updateEnabled();
	}
	
	/** Applies settings to the project settings */
	public boolean applyChanges() {
		JavadocSettings jdocSettings=settings.getJavadocSettings();
		boolean modified=false;
		M lcs=kindCombo.getSelected();
		String jdk=jdkCombo.getSelectedName();
		// The assignment inside the condition records the result; kinds are compared by identity,
		// which holds for enum constants. On a change, the stored config is the selected one, or
		// null when the placeholder or an unconfigured name is selected.
		if (modified=(kindSelection.getSelected()!=lcs
				|| !jdocSettings.getUrl().equals(jdk))) {
			kindSelection.setSelected(lcs);
			jdocSettings.setConfig(jdkCombo.getSelectedJdk());
		}
		return modified;
	}

	/** Gets the selected kind */
	@Override
	public M getSelected() {
		return kindCombo.getSelected();
	}

	@Override
	public void setSelected(M mode) {
		kindCombo.setSelected(mode);
		updateEnabled();
	}

	/** Gets the name of the selected JDK, or the empty string if none */
	public String getJdkName() {
		return jdkCombo.getSelectedName();
	}
	/**
	 * Gets the home directory for the selected JDK, or null if none.
	 */
	public String getJdkHome() {
		// Returns the selected config's title; null when the placeholder or an unconfigured name
		// string is selected.
		JavadocConfig jdkConfig=jdkCombo.getSelectedJdk();
		if (jdkConfig!=null) {
			return jdkConfig.getTitle();
		}
		return null;
	}
	public void setJdk(C jdk) {
		// refresh looks for a config whose title matches first, then for one whose name matches;
		// an unmatched non-empty name is added as an unconfigured entry.
		jdkCombo.refresh(jdk.getName(), jdk.getTitle());
	}
	
	/** Notification by sub-components */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source=e.getSource();
		// Only kind changes alter enablement; combo changes merely count as an edit.
		if (source==configureButton) {
			showConfigDialog();
		} else if (kindCombo.isSource(source)) {
			updateEnabled();
			fireModified();
		} else if (source==jdkCombo) { 
			fireModified();
		}
	}
	protected SettingsHolder<C> getSettings() {
		return settings;
	}
	public EnumRadioButtonGroup<M> getKindCombo() {
		return kindCombo;
	}

	/** Creates the sub-components for this control */
	private void createComponents() {
		// The group holds all constants, but only the buttons added in layoutComponents appear.
		kindCombo = new EnumRadioButtonGroup<>(getEnumClass().getEnumConstants());
		
		jdkCombo = new JdkComboBox<>(settings);
		jdkCombo.setName(JDK_DROP_DOWN_NAME);
		configureButton = new JButton(EditorMessages.getString("configure.jdks.action")); //$NON-NLS-1$
		configureButton.setName(CONFIGURE_JDK_BUTTON_NAME);
	}
	/** Layout-out the sub-components */
	private void layoutComponents() {
		// Three columns: kind button, growing JDK combo and configure button. The rows are the
		// subclass's constraints plus one more row for the default kind's line.
		setLayout(new MigLayout("insets 0", //$NON-NLS-1$
				"[][grow][]",  //$NON-NLS-1$
				getGridStyle()+"[]")); //$NON-NLS-1$
		addKindSelector();
		// The default kind's button starts a new row, so it shares that row with the combo and the
		// configure button.
		kindCombo.addButton(this, getDefaultKind(), "newline|"); //$NON-NLS-1$
		add(jdkCombo, "growx"); //$NON-NLS-1$
		add(configureButton);
		// The help text comes from getHeaderText, which is null here unless a subclass overrides
		// it.
		SwingUtils.setTitledBorderWithHelp(this, EditorMessages.getString("jdk.for.code.editor.title"), getHeaderText());
	}
	
	protected String getHeaderText() {
		return null;
	}

	/** Adds listeners to components */
	private void addListeners() {
		configureButton.addActionListener(this);
		kindCombo.addActionListener(this);
		jdkCombo.addActionListener(this);
	}
	
	/**
	 * Shows the configuration dialog
	 */
	private void showConfigDialog() {
		// Created lazily on first use, then reused for later openings.
		if (jdkDialog==null) {
			jdkDialog = new JdkConfigDialog<>(owner, settings, hint, title);
		}
		JavaProjectSettings projectSettings = settings.getProjectSettings();
		// The count taken before the dialog lets the code detect that the first JDK was just
		// added.
		int numConfigs=projectSettings.getProjects().size();
		String originalName=jdkCombo.getSelectedName();
		String originalHome=jdkCombo.getSelectedHome();
		// A non-empty name with no matching config is an unconfigured entry; handing it to the
		// dialog lets it offer to configure that name.
		if (originalName.length()>0
				&& jdkCombo.getSelectedJdk()==null) {
			jdkDialog.setPendingName(originalName);
		}
		jdkDialog.setVisible(true);
		// On cancel the combo keeps its state and no edit is reported.
		if (jdkDialog.isCanceled()) {
			return;
		}
		projectSettings.refresh();
		String home = jdkCombo.getSelectedHome();
		List<C> availableJdks = projectSettings.getProjects();
		// Example: with zero configs before and exactly one after, that config's title is used so
		// refresh selects the newly added JDK.
		if (numConfigs==0 && availableJdks.size()==1) {
			home = availableJdks.get(0).getTitle();
		}
		jdkCombo.refresh(jdkCombo.getSelectedName(),home);
		// An edit is reported only if the selected name or home differs from the values taken
		// before the dialog opened.
		if (!originalName.equals(jdkCombo.getSelectedName())
				|| !originalHome.equals(jdkCombo.getSelectedHome())) {
			fireModified();
		}
	}
	
	/** Updates the enabled status of the combo box and config button */
	private void updateEnabled() {
		// Only the default kind uses a JDK, so the combo and button are disabled for every other
		// kind.
		boolean enabled=kindCombo.getSelected()==getDefaultKind();
		jdkCombo.setEnabled(enabled);
		configureButton.setEnabled(enabled);
	}

	private void fireModified() {
		if (modificationListener!=null) {
			modificationListener.modified();
		}
	}

	/**
	 * Fails only when the default kind is selected with no configured JDK selected; it then alerts
	 * and moves focus to the combo.
	 */
	public boolean validateJdk() {
		if (kindCombo.getSelected()==getDefaultKind()
				&& jdkCombo.getSelectedJdk()==null) {
			Dialogs.getInstance().showAlert(this, EditorMessages.getString("select.jdk.alert"), null, 2);
			jdkCombo.requestFocus();
			return false;
		}
		return true;
	}

	public void refresh() {
		// Rebuilds the combo list from the current project settings, keeping the selection by its
		// name and home.
		jdkCombo.refresh(jdkCombo.getSelectedName(), jdkCombo.getSelectedHome());
	}
}
