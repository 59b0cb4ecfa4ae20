package com.A.B.C.jdk;

import com.welneria.framework.AppContext;
import com.sylanex.settings.SettingsModel;
import com.zaldevex.editor.model.DelegateView;
import com.zaldevex.editor.model.JdkInfo;
import com.zaldevex.editor.model.JdkRegistry;
import com.zaldevex.editor.model.ProjectJdkSettings;
import com.zaldevex.editor.model.ValueSelector;
import com.sylanex.widgets.EnumRadioGroup;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel for selecting the JDK used by the code editor.
 *
 * @param <J>   the JDK info type
 * @param <M>   the ValueModel selection enum
 */
public abstract class JdkSelectorPanel<J extends JdkInfo, M extends Enum<M>> extends JPanel implements ActionListener, ValueSelector<M>
{
	private Window					_window;
	private JdkRegistry<J>			_jdkStore;
	private ValueSelector<M>		_target;
	private SettingsModel			_listener;
	private String					_projectName;
	
	private EnumRadioGroup<M>		_enumSelector;
	private JdkComboBox<J>			_jdkChooser;
	private JButton					_configureButton;
	private JdkConfigDialog			_configDialog;

	/**
	 * @param window		the window
	 * @param configStore	the JDKs configuration
	 * @param target		the ValueSelector property which controls the radio buttons
	 * @param listener		notified when the selection changes
	 * @param projectName	the project name
	 * @param initialize	true if the panel is to be initialized by the superclass
	 */
	protected JdkSelectorPanel(Window window, JdkRegistry<J> configStore, ValueSelector<M> target, SettingsModel listener, 
			String projectName, boolean initialize)
	{
		_window = window;
		_jdkStore = configStore;
		_target = target;
		_listener = listener;
		_projectName = projectName;
		
		// Pass false when a subclass must assign its own fields before the abstract hooks run;
		// that subclass then calls initialize itself.
		if (initialize)
			initialize();
	}
	
	/**
	 * Creates and configures the components and registers the listeners.
	 */
	protected void initialize()
	{
		// Components must exist before layout adds them and before listeners are attached to them.
		createComponents();
		layoutComponents();
		registerListeners();
	}

	/**
	 * @return the class object for the enum class
	 */
	protected abstract Class<M> getEnumClass();
	
	/**
	 * @return the row constraints for the grid layout
	 */
	protected abstract String getRowConstraints();
	
	/**
	 * Adds custom components to the panel.
	 */
	protected abstract void addCustomComponents();
	
	/**
	 * @return the default radio button value
	 */
	protected abstract M getDefaultValue();
	
	/**
	 * Loads the JDK and target selection settings into the panel.
	 * The JDK settings may be null.
	 */
	public void load()
	{
		ProjectJdkSettings settings = _jdkStore.getSettings();
				
		// The radio selection comes from the target; the JDK combo is only touched when stored
		// settings exist.
		_enumSelector.setSelected(_target.getSelectedValue());
				
		if (settings != null)
			_jdkChooser.selectJdk(settings.getJdkName(), settings.getJdkHome());

		// Runs after both selections are applied so the chooser and button match the loaded radio
		// value.
		updateEnabledState();
	}
	
	/**
	 * Saves the panel values into the settings.
	 * @return true if the current settings were changed
	 */
	public boolean save()
	{
		ProjectJdkSettings settings = _jdkStore.getSettings();
						
		M compilerTarget = _enumSelector.getSelected();
		String jdkName = _jdkChooser.getSelectedName();
		
		// Enum constants compare by identity. When neither the radio value nor the JDK name
		// differs, nothing is written and false is returned.
		if (_target.getSelectedValue() == compilerTarget && settings.getJdkName().equals(jdkName))
			return false;
		
		_target.setSelectedValue(compilerTarget);
		
		settings.setJdk(_jdkChooser.getSelectedJdk());
		return true;
	}
	
	public M getSelectedValue()
	{
		return _enumSelector.getSelected();
	}

	public void setSelectedValue(M value)
	{
		_enumSelector.setSelected(value);
		updateEnabledState();
	}
	
	/**
	 * @return the name of the current JDK
	 */
	public String getSelectedJdkName()
	{
		return _jdkChooser.getSelectedName();
	}
	
	/**
	 * Returns the home path of the selected JDK.
	 * @return the home path of the selected JDK
	 */
	public String getHomePath()
	{
		J selected = _jdkChooser.getSelectedJdk();
		
		return selected != null ?  selected.getHome() : null;
	}
	
	/**
	 * Programmatically selects a JDK.  
	 * @param jdk the JDK
	 */
	public void selectJdk(J jdk)
	{
		_jdkChooser.selectJdk(jdk.getName(), jdk.getHome());
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		
		if (source == _configureButton)
			showConfigureDialog();
		else if (_enumSelector.isSource(source))
		{
			// The enabled state is updated before listeners are told, so they see a consistent
			// panel.
			updateEnabledState();
			notifyChanged();
		}
		else if (source == _jdkChooser)
		{
			notifyChanged();
		}
	}

	/**
	 * 
	 * @return the JDK store
	 */
	protected JdkRegistry<J> getJdkStore()
	{
		return _jdkStore;
	}
	
	/**
	 * @return the enumerated type selector
	 */
	public EnumRadioGroup<M> getEnumSelector()
	{
		return _enumSelector;
	}
	
	/**
	 * Creates the components.
	 */
	private void createComponents()
	{
		// The unchecked cast holds because getEnumClass returns Class<M>. The constants come in
		// declaration order.
		_enumSelector = new EnumRadioGroup<M>((M[])getEnumClass().getEnumConstants());
		_jdkChooser = new JdkComboBox<J>(_jdkStore);
		_configureButton = new JButton("Configure JDKs");
	}

	/**
	 * Layout components.
	 */
	private void layoutComponents()
	{
		// Columns hold the radio button, the growing chooser and the configure button. One row is
		// appended after the subclass rows for the default option.
		setLayout(new MigLayout("insets 3", "[][grow][]", getRowConstraints() + "[]"));
		addCustomComponents();
	    // The default-value radio button starts a new row and shares it with the chooser and the
	    // configure button.
	    add(_enumSelector.getButton(getDefaultValue()), "newline");
	    add(_jdkChooser, "growx");
	    add(_configureButton);
	    setBorder(BorderFactory.createTitledBorder("JDK For Code Editor"));
	}

	/**
	 * Register the listeners.
	 */
	private void registerListeners()
	{
		_configureButton.addActionListener(this);
		_enumSelector.addActionListener(this);
		_jdkChooser.addActionListener(this);
	}
	
	/**
	 * Show the JDKs configuration dialog.
	 */
	private void showConfigureDialog()
	{
		// The dialog is created once and then reused for later calls.
		if (_configDialog == null)
		{
			_configDialog = JdkConfigDialog.create(_window, _jdkStore, _projectName);
		}	

		DelegateView<J> registry = _jdkStore.getDelegateView();
		// The count is taken before the dialog opens, so an empty registry that gains exactly one
		// JDK can select it automatically.
		int count = registry.getJdks().size();
		String name = _jdkChooser.getSelectedName();
		String selectedHome = _jdkChooser.getSelectedHome();
		
		// A non-empty name with no matching JDK is handed to the dialog as a pending entry.
		if (name.length() > 0 && _jdkChooser.getSelectedJdk() == null)
			_configDialog.setPendingName(name);
		
		_configDialog.setVisible(true);
		
		// Cancelling leaves the combo unchanged and sends no notification.
		if (_configDialog.wasCancelled())
			return;

		registry.refresh();
		
		String path = _jdkChooser.getSelectedHome();
		List<J> jdks = registry.getJdks();
		
		// automatically select the only added JDK
		if (count == 0 && jdks.size() == 1)
			path = jdks.get(0).getHome();
		
		// reselect the JDK against the refreshed list
		_jdkChooser.selectJdk(_jdkChooser.getSelectedName(), path);

		// notify only if the selection changed
		if (!name.equals(_jdkChooser.getSelectedName()) || !selectedHome.equals(_jdkChooser.getSelectedHome()))
			notifyChanged();
	}

	/**
	 * Updates the enable state according to the radio selection. 
	 */
	private void updateEnabledState()
	{
		// The chooser and configure button are usable only while the default option is selected.
		boolean enable = _enumSelector.getSelected() == getDefaultValue();
		_jdkChooser.setEnabled(enable);
		_configureButton.setEnabled(enable);
	}
	
	/**
	 * Notify listeners that the selection changed.
	 */
	private void notifyChanged()
	{
		if (_listener != null)
			_listener.fireChanged();
	}

	/**
	 * Validates that a JDK is selected.
	 * @return true if no error occurred
	 */
	public boolean validateSelection()
	{
		// A missing JDK is an error only when the default option is selected.
		if (_enumSelector.getSelected() == getDefaultValue() &&
				_jdkChooser.getSelectedJdk() == null)
		{
			AppContext.getInstance().showAlert(JdkSelectorPanel.this, "Please select a JDK.", null, JOptionPane.WARNING_MESSAGE);
			_jdkChooser.requestFocus();
			return false;
		}
		
		return true;
	}

	/**
	 * Reselects the current JDK in the combo box.
	 */
	public void refreshJdk()
	{
		_jdkChooser.selectJdk(_jdkChooser.getSelectedName(), _jdkChooser.getSelectedHome());
	}

}
