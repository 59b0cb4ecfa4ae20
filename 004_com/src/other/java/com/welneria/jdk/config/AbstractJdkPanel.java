/*
 * Lets the user pick how a JDK is chosen, through a choice model over an enum, and which
 * configured JDK the drop down holds, with a button that opens the JDK list dialog. Subclasses
 * supply the enum type, extra layout rows, extra components and the default choice. The drop down
 * and button are enabled only while that default choice is selected. apply() loads the stored
 * choice and the project JDK into the widgets, saveIfChanged() writes them back, and each user
 * change is reported through the modification listener. buildUi() must have run before apply,
 * saveIfChanged or the selection methods, since they use the components it creates.
 */
package com.welneria.jdk.config;

import com.welneria.bundle.Messages;
import com.welneria.bundle.jdk.model.Jdk;
import com.welneria.bundle.jdk.model.JdkManager;
import com.welneria.bundle.jdk.model.JdkSelection;
import com.welneria.bundle.jdk.model.JdkStore;
import com.welneria.bundle.jdk.model.ProjectSettings;
import com.welneria.framework.ApplicationContext;
import com.welneria.framework.gui.ChoiceModel;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.util.ModificationListener;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A panel that allows the configuration of JDKs.
 */
public abstract class AbstractJdkPanel<C extends Jdk,M extends Enum<M>> 
		extends JPanel implements JdkSelection<M>,ActionListener {
	
//	----------------------------------------------------------------------------------------
	
	public static final String CONFIGURE_JDK_BUTTON_NAME = "configureJdkButton";
	
	public static final String JDK_DROP_DOWN_NAME = "jdkDropDown";

//	----------------------------------------------------------------------------------------

	private Window owner;

	/**
	 * Source of the JDK store and of the project settings that hold the chosen JDK's name and id.
	 */
	private JdkManager<C> jdkSource;
	
	/**
	 * Holds the persisted enum choice; apply() reads it and saveIfChanged() writes it.
	 */
	private JdkSelection<M> selectionSource;

	/**
	 * May be null, in which case markModified() does nothing.
	 */
	private ModificationListener modifiedListener;
	
	/**
	 * settingName and settingKey are handed to JdkDialog as its description and hint when
	 * showConfigureDialog() first creates it.
	 */
	private String settingName;
	private String settingKey;

	private ChoiceModel<M> choiceModel;
	private JdkComboBox<C> jdkCombo;
	private JButton configureButton;
	/**
	 * Created on the first configure click and reused for every later click.
	 */
	private JdkDialog<C> configureDialog;

//	----------------------------------------------------------------------------------------
	
	protected AbstractJdkPanel(Window owner, JdkManager<C> jdkSource, JdkSelection<M> selectionSource, 
			ModificationListener modifiedListener, String settingName, String settingKey, boolean buildUi) {
		this.owner = owner;
		this.jdkSource = jdkSource;
		this.selectionSource = selectionSource;
		this.modifiedListener = modifiedListener;
		this.settingName = settingName;
		this.settingKey = settingKey;
		// A subclass whose hooks read its own fields passes false and calls buildUi() itself,
		// because those fields are still unset while this constructor runs.
		if(buildUi) {
			buildUi();
		}
	}
	
	/**
	 * Order matters: the components must exist before layoutComponents() adds them and before
	 * registerListeners() attaches this panel to them.
	 */
	protected void buildUi() {
		createComponents();
		layoutComponents();
		registerListeners();
	}

//	----------------------------------------------------------------------------------------
	
	protected abstract Class<M> getEnumType();
	
	/**
	 * The returned row constraints are prepended to one final "[]" row that holds the default
	 * choice, the drop down and the configure button.
	 */
	protected abstract String getLayoutRows();
	
	protected abstract void addComponents();
	
	protected abstract M getDefaultChoice();
	
//	----------------------------------------------------------------------------------------

	public void apply() {
		// When there are no project settings, the drop down keeps its current contents and only
		// the choice is reloaded.
		ProjectSettings settings = jdkSource.getProjectSettings();
		choiceModel.setSelected(selectionSource.getSelection());
		if(settings != null) {
			jdkCombo.refresh(settings.getJdkName(), settings.getJdkId());
		}
		updateEnabled();
	}

	/**
	 * @return true if the JDK or selection was modified.
	 */
	public boolean saveIfChanged() {
		ProjectSettings settings = jdkSource.getProjectSettings();
		M selection = choiceModel.getSelected();
		String nameOfJdk = jdkCombo.getSelectedName();
		// Enum choices are compared by identity and JDK names with equals; a change in either
		// writes both the choice and the JDK.
		if(selectionSource.getSelection() != selection || !settings.getJdkName().equals(nameOfJdk)) {
			selectionSource.setSelection(selection);
			// getSelectedJdk() yields null while the drop down shows the placeholder or an
			// unconfigured name, so null is what reaches the settings then.
			settings.setJdk(jdkCombo.getSelectedJdk());
			return true;
		}
		return false;
	}
	
//	----------------------------------------------------------------------------------------

	@Override
	public M getSelection() {
		return choiceModel.getSelected();
	}	

	@Override
	public void setSelection(M choice) {
		choiceModel.setSelected(choice);
		updateEnabled();
	}
	
	/**
	 * @return the name of the selected JDK.
	 */
	public String getSelectedName() {
		return jdkCombo.getSelectedName();
	}
	
	/**
	 * @return the id of the selected JDK, or null if no configured JDK is selected.
	 */
	public String getSelectedHome() {
		Jdk selected = jdkCombo.getSelectedJdk();
		return selected != null ? selected.getId() : null;
	}

	/**
	 * Sets the JDK selected by the drop down
	 * @param jdk the JDK in the drop down
	 */
	public void setSelectedJdk(C jdk) {
		jdkCombo.refresh(jdk.getName(), jdk.getId());
	}
	
//	----------------------------------------------------------------------------------------

	@Override
	public void actionPerformed(ActionEvent e) {
		// Dispatches by event source: the button opens the dialog, a choice change re-evaluates
		// enablement and marks the panel modified, and a drop down change only marks it modified.
		Object source = e.getSource();
		if(source == configureButton) {
			showConfigureDialog();
		}
		else if(choiceModel.isSource(source)) {
			updateEnabled();
			markModified();
		}
		else if(source == jdkCombo) {
			markModified();
		}
	}

	protected JdkManager<C> getJdkSource() {
		return jdkSource;
	}

	public ChoiceModel<M> getChoiceModel() {
		return choiceModel;
	}

	private void createComponents() {
		Class<M> enumType = getEnumType();
		// The choice model is built from all constants of the subclass's enum type, in declaration
		// order.
		choiceModel = new ChoiceModel<>(enumType.getEnumConstants());
		jdkCombo = new JdkComboBox<>(jdkSource);
		jdkCombo.setName(JDK_DROP_DOWN_NAME);
		configureButton = new JButton(Messages.get("configure.jdks.action"));
		configureButton.setName(CONFIGURE_JDK_BUTTON_NAME);
	}

	private void layoutComponents() {
		// Three columns in the last row: the default choice, the drop down in the growing middle
		// column, then the button.
		setLayout(new MigLayout("insets 0", "[][grow][]", getLayoutRows() + "[]"));
		addComponents();
		// The default choice starts a new row, so the drop down and button that follow share its
		// row.
		choiceModel.addChoice(this, getDefaultChoice(), "newline|");
		add(jdkCombo, "growx");
		add(configureButton);
		GuiUtils.setHintBorder(this, Messages.get("jdk.for.code.editor.title"), getTitleText());
	}
	
	/**
	 * Subclasses may return text for the hint border's title; null here.
	 */
	protected String getTitleText() {
		return null;
	}

	private void registerListeners() {
		configureButton.addActionListener(this);
		choiceModel.addActionListener(this);
		jdkCombo.addActionListener(this);
	}
	
	private void showConfigureDialog() {
		if(configureDialog == null) {
			configureDialog = new JdkDialog<C>(owner, jdkSource, settingName, settingKey);
		}
		// The JDK count is taken before the dialog opens so that a first JDK added in it can be
		// detected afterwards.
		JdkStore jdkStore = jdkSource.getStore();
		int jdkCount = jdkStore.getJdks().size();
		String nameBeforeDialog = jdkCombo.getSelectedName();
		String homeBeforeDialog = jdkCombo.getSelectedId();
		// A non-empty name without a configured JDK means the drop down shows an unconfigured
		// name; the dialog then offers, when it becomes active, to configure a JDK under that
		// name.
		if(nameBeforeDialog.length() > 0 && jdkCombo.getSelectedJdk() == null) {
			configureDialog.setPendingName(nameBeforeDialog);
		}
		configureDialog.setVisible(true);
		// On cancel nothing is saved and the drop down is left as it was.
		if(!configureDialog.isCanceled()) {
			jdkStore.save();
			String newHome = jdkCombo.getSelectedId();
			List<C> jdks = jdkStore.getJdks();
			// select the first JDK automatically if it is the only one
			if(jdkCount == 0 && jdks.size() == 1) {
				newHome = jdks.get(0).getId();
			}
			// Rebuilds the list from the saved store; refresh matches by id first, then by name,
			// so a pending name configured in the dialog now resolves to its JDK. Example: the
			// store was empty and one JDK is added, so its id is used, the drop down moves from
			// the placeholder to that JDK, and the name change below marks the panel modified.
			jdkCombo.refresh(jdkCombo.getSelectedName(), newHome);
			if(!nameBeforeDialog.equals(jdkCombo.getSelectedName()) || !homeBeforeDialog.equals(jdkCombo.getSelectedId())) {
				markModified();
			}
		}
	}
	
	private void updateEnabled() {
		// Any choice other than the default disables both the drop down and the button.
		boolean enabled = choiceModel.getSelected() == getDefaultChoice();
		jdkCombo.setEnabled(enabled);
		configureButton.setEnabled(enabled);
	}
	
	private void markModified() {
		if(modifiedListener != null) {
			modifiedListener.modified();
		}
	}
	
	public boolean validateSelection() {
		// Fails only when the default choice is active and the drop down holds the placeholder or
		// an unconfigured name; focus then moves to the drop down.
		if(choiceModel.getSelected() == getDefaultChoice() && jdkCombo.getSelectedJdk() == null) {
			ApplicationContext.getInstance().showMessage(this, Messages.get("select.jdk.alert"), null, 2);
			jdkCombo.requestFocus();
			return false;
		}
		return true;
	}
	
	/**
	 * Rebuilds the drop down from the store while keeping the current name and id, for use after
	 * the store has changed.
	 */
	public void refreshSelection() {
		jdkCombo.refresh(jdkCombo.getSelectedName(), jdkCombo.getSelectedId());
	}

}
