/*
 * Edits a session's name, type, JRE, class, source and native library paths, and its type-specific
 * settings. The type is chosen in two steps: first a toggle button for each AttachMode, then a
 * radio group of that mode's SessionTypes. The chosen SessionType picks a card from the per-type
 * SettingsPanels. onReset loads everything from the owning page's session, and computeEnabled
 * validates it and writes it back. actionPerformed keeps the shown cards and the path buttons in
 * step with the selections.
 */
package com.zendeno.frontend.sessionsettings;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ToggleButtonGroup;
import com.welneria.framework.gui.VisibleCardLayout;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.a.option.AttachMode;
import com.zendeno.a.option.SessionType;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.AbstractOptionPanel;
import com.zendeno.frontend.settings.ClassPathChooser;
import com.zendeno.frontend.settings.NativeLibraryPathChooser;
import com.zendeno.frontend.settings.SourcePathChooser;
import com.zendeno.session.ConfigStore;
import com.zendeno.export.JreInstall;
import com.zendeno.session.Session;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class SessionSettingsPanel extends AbstractOptionPanel implements ActionListener {

	private static final String 		SETTINGS_KEY="zendeno.sessions.application.settings";
	
	private ApplicationSettingsPage		session;
	private JPanel						settingsCards;
	private JTextField					sessionNameField;
	private JLabel						idLabel;
	private ToggleButtonGroup			sessionTypeToggles;
	/**
	 * Maps SessionType to SettingsPanel, one per supported type; every panel loads and applies,
	 * not only the one shown.
	 */
	private EnumMap 					typePanels;
	/**
	 * Maps AttachMode to the RadioButtonGroup of SessionTypes for that mode.
	 */
	private EnumMap						targetPanels;
	private JRadioButton				classPathButton;
	private JRadioButton				sourcePathButton;
	private JRadioButton				libraryPathButton;
	private ButtonGroup					pathButtonGroup;
	private JPanel						pathCards;
	private CardLayout					pathCardLayout;
	private ClassPathChooser			classPathSelector;
	private	SourcePathChooser			sourcePathSelector;
	private NativeLibraryPathChooser	libraryPathSelector;
	private JLabel						noteLabel;
	/**
	 * Layout of settingsCards, assigned inside createSettingsCards.
	 */
	private CardLayout					cardLayout;
	/**
	 * JRE choices; the selected JreInstall supplies the session's JVM configuration id.
	 */
	private DefaultComboBoxModel		applicationModel;

	
	public SessionSettingsPanel(ApplicationSettingsPage session) {
		super(session);
		this.session=session;
		createComponents();
		layoutComponents();
		registerListeners();
	}

	
	public ApplicationSettingsPage getSession() {
		return session;
	}

	@Override
	public AppDialog getParentWindow() {
		return session.getOwnerWindow();
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		Object source=e.getSource();		
		// Any change to the attach toggles or to a type radio group shows the type card again; the
		// path buttons switch the path card by the chooser's component name.
		if (sessionTypeToggles.containsButton(source) ||
			isPanelSource(source)) {
			showSessionType(getSelectedType());
		} else if (source==classPathButton) {
			pathCardLayout.show(pathCards, classPathSelector.getName());
		} else if (source==sourcePathButton) {
			pathCardLayout.show(pathCards, sourcePathSelector.getName());
		} else if (source==libraryPathButton) {
			pathCardLayout.show(pathCards, libraryPathSelector.getName());
		}
		// This runs for every event, so the note and the native library button follow the current
		// type and path button.
		updateVisibility();
	}
	
	
	private boolean isPanelSource(Object source) {
		for (Iterator i = targetPanels.values().iterator();i.hasNext();) {
			RadioButtonGroup group=(RadioButtonGroup) i.next();
			if (group.containsSource(source)) return true;
		}
		return false;
	}

	
	private void showSessionType(SessionType type) {
		cardLayout.show(settingsCards, type.name());
		Entry entry;
		for (Iterator i = targetPanels.entrySet().iterator();i.hasNext();) {
			entry=(Entry) i.next();
			RadioButtonGroup group=(RadioButtonGroup) entry.getValue();
			AttachMode t=(AttachMode) entry.getKey();
			// Each mode's radio group is bound to its own toggle button, and this binding repeats
			// on every type change.
			group.bindToggle((JToggleButton) sessionTypeToggles.getButton(t));
		}
	}
	
	
	@Override
	protected boolean computeEnabled() {
		// A validation failure returns before anything is written to the session.
		if (!validateSettings()) return false;

		applyPathSelections();
		
		Session config=session.getSession2();
		// The name is stored as typed; only the validation trims it.
		config.setName(sessionNameField.getText());
		SessionType type=getSelectedType();
		config.setConnectionType(type);

		config.setLibraryPath(libraryPathSelector.getFilePaths());

		JreInstall settings=(JreInstall) applicationModel.getSelectedItem();
		String id;
		// With no JRE selected, the id is stored as an empty string.
		if (settings==null) id="";
		else id=settings.getId();
		config.setJvmConfigurationId(id);
		for (Iterator i = typePanels.values().iterator();i.hasNext();) {
			SettingsPanel panel=(SettingsPanel)i.next();
			// Each type panel applies itself to the session and is told whether it is currently
			// showing. The first one to refuse ends the method with false, and values already
			// written stay in the session.
			if (!panel.applyTo(config, panel.isShowing())) return false;
		}
		
		return true;
	}


	private SessionType getSelectedType() {
		// Example: if the toggle for one attach mode is selected and its group has APPLICATION
		// selected, the result is APPLICATION; groups of unselected modes are ignored.
		AttachMode attachMode=(AttachMode) sessionTypeToggles.getSelectedKey();
		return (SessionType) ((RadioButtonGroup)targetPanels.get(attachMode)).getSelectedValue();
	}
	
	
	private void applyPathSelections() {
		Session config=session.getSession2();
		config.setClassPath(classPathSelector.getFilePaths());
		config.setSourcePath(sourcePathSelector.getFilePaths());
	}
	
	
	@Override
	protected boolean isVisibleByDefault() {
		// Writes the class and source path into the session before the superclass decides
		// visibility.
		applyPathSelections();

		return super.isVisibleByDefault();
	}
	
	
	public ClassPathChooser getClassPathSelector() {
		return classPathSelector;
	}


	public boolean isApplicationType() {
		return (getSelectedType()==SessionType.APPLICATION);
	}


	/**
	 * tell all panels to refresh
	 */
	public void refreshPanels() {
		for (Iterator i = typePanels.values().iterator();i.hasNext();) {
			SettingsPanel panel=(SettingsPanel)i.next();
			panel.onActivate();
		}
	}
	
	
	/**
	 * tell all panels to clean up
	 */
	public void clearPanels() {
		for (Iterator i = typePanels.values().iterator();i.hasNext();) {
			SettingsPanel panel=(SettingsPanel)i.next();
			panel.onDeactivate();
		}
		// After the panels are deactivated, the JRE list is rebuilt.
		JreComboBox.populateModel(applicationModel);
	}
	

	/**
	 * show a validation error of one of the panels
	 * @param error the message
	 * @param component the element that should receive input (is focused)
	 */
	public void showValidationError(String error, JComponent component) {
		register();
		FrontendUtil.showMessage(getParentWindow(), error, JOptionPane.WARNING_MESSAGE);
		component.requestFocus();
	}
	
	
	@Override
	protected void onReset() {
		Session config=session.getSession2();
		sessionNameField.setText(config.getName());
		idLabel.setText(config.getId());
		classPathSelector.setFilePaths(config.getClassPath());
		sourcePathSelector.setFilePaths(config.getSourcePath());
		libraryPathSelector.setFilePaths(config.getLibraryPath());
		
		SessionType sessionType=config.getConnectionType();
		AttachMode attachMode=sessionType.getAttachMode();
		sessionTypeToggles.selectKey(attachMode);

		for (Iterator i = targetPanels.entrySet().iterator();i.hasNext();) {
			Entry type=(Entry) i.next();
			RadioButtonGroup group=(RadioButtonGroup) type.getValue();
			AttachMode t=(AttachMode) type.getKey();
			// Only the group of the stored type's mode gets a selection; the others are cleared so
			// no other group keeps a stale choice.
			if (t==attachMode) {
				group.setSelectedValue(sessionType);
			} else {
				group.clearSelection();
			}
		}
		showSessionType(sessionType);
		
		JreComboBox.populateModel(applicationModel);
		// The stored id is looked up among the configured JVMs, and that entry is selected.
		applicationModel.setSelectedItem(ConfigStore.getInstance().getOptionsStore().findJvmConfiguration(config.getJvmConfigurationId()));

		for (Iterator i = typePanels.values().iterator();i.hasNext();) {
			SettingsPanel panel=(SettingsPanel)i.next();
			panel.loadFrom(config);
		}
		classPathButton.setSelected(true);
		// setSelected does not fire an action event, so actionPerformed is called directly to show
		// the class path card and update the note.
		actionPerformed(new ActionEvent(classPathButton,0,null));
		updateVisibility();
	}


	public DefaultComboBoxModel getApplicationModel() {
		return applicationModel;
	}


	public List getClassPathList() {
		return classPathSelector.getFilePaths();
	}
	
	
	public void setClassPathList(List paths) {
		classPathSelector.setFilePaths(paths);
	}

	
	private void createComponents() {
		// Starts with one space; onReset replaces it with the session's name.
		sessionNameField=new JTextField(" ");
		sessionNameField.setName("sessionName");
		idLabel=new JLabel(" ");

		sessionTypeToggles=new ToggleButtonGroup(AttachMode.values());
		for (AttachMode t : AttachMode.values()) {
			JToggleButton button=(JToggleButton) sessionTypeToggles.getButton(t);
			button.setIcon(IconCache.getIcon(t));
			button.setHorizontalTextPosition(SwingUtilities.CENTER);
			button.setVerticalTextPosition(SwingUtilities.BOTTOM);
		}
		targetPanels=new EnumMap(AttachMode.class);
		// EnumMap iterates in AttachMode declaration order, which fixes the order of the rows in
		// the session type panel.
		for (AttachMode t : AttachMode.values()) {
			targetPanels.put(t, new RadioButtonGroup(SessionType.valuesFor(t)));
		}

		classPathButton=new JRadioButton("Class path", true);
		classPathButton.setName("classPath");
		sourcePathButton=new JRadioButton("Source path");
		sourcePathButton.setName("sourcePath");
		libraryPathButton=new JRadioButton("Native library path");
		libraryPathButton.setName("libraryPath");
		
		pathButtonGroup=new ButtonGroup();
		pathButtonGroup.add(classPathButton);
		pathButtonGroup.add(sourcePathButton);
		pathButtonGroup.add(libraryPathButton);
		
		classPathSelector=new ClassPathChooser(session.getOwnerWindow());
		classPathSelector.setName("classPathSelector");
		sourcePathSelector=new SourcePathChooser(session.getOwnerWindow());
		sourcePathSelector.setName("sourcePathSelector");
		libraryPathSelector=new NativeLibraryPathChooser(session.getOwnerWindow());
		libraryPathSelector.setName("libraryPathSelector");
		
		applicationModel=new DefaultComboBoxModel();
		typePanels=new EnumMap(SessionType.class);
		// validateSettings looks up the selected type in this map, so each selectable type needs
		// an entry.
		typePanels.put(SessionType.LOCAL_ATTACH, new LocalAttachPanel(this));
		typePanels.put(SessionType.REMOTE_ATTACH, new RemoteAttachPanel(this));
		typePanels.put(SessionType.APPLICATION, new ApplicationSettingsPanel(this));
		typePanels.put(SessionType.APPLET, new AppletSettingsPanel(this));
		typePanels.put(SessionType.WEBSTART, new WebStartPanel(this));
		
		noteLabel=(JLabel) SwingUtils.useSmallerFont(new JLabel(""));
	}
	
	
	private void layoutComponents() {
		FrontendUtil.enableHelp(this, SETTINGS_KEY);
		// Four rows: the name line, the type panel, the settings cards and the path panel; only
		// the last row grows.
		setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][][][grow]"));
		
		// split keeps the name label, the name field, the Id label and the id value in one cell,
		// and wrap ends that row.
		add(new JLabel("Session name :"), "gapleft 10, split");
		add(sessionNameField, "growx");
		add(new JLabel("Id:"));
		add(idLabel, "wrap");

		add(createSessionTypePanel(), "growx");
		add(settingsCards=createSettingsCards(), "growx");
		add(createPathPanel(), "grow");
	}
	
	
	private void registerListeners() {
		sessionTypeToggles.addActionListenerToAll(this);
		for (Iterator i=targetPanels.values().iterator();i.hasNext();) {
			RadioButtonGroup group=(RadioButtonGroup) i.next();
			group.addActionListener(this);
		}
		classPathButton.addActionListener(this);
		sourcePathButton.addActionListener(this);
		libraryPathButton.addActionListener(this);
	}


	private JPanel createSessionTypePanel() {
		JPanel panel=SwingUtils.createTitledPanel("Session Type");
		panel.setLayout(new MigLayout("insets 0", "[]unrel[grow]", "[grow][grow][grow][grow]"));

		// first keeps the newline constraint off the first row.
		boolean first=true;
		for (Iterator i = targetPanels.entrySet().iterator();i.hasNext();) {
			Entry entry=(Entry) i.next();
			RadioButtonGroup group=(RadioButtonGroup) entry.getValue();
			AttachMode t=(AttachMode) entry.getKey();
			addSessionTypeRow(panel, t, group, first);
			first=false;
		}
		
		return panel;
	}


	private void addSessionTypeRow(JPanel panel, AttachMode t, RadioButtonGroup group, boolean first) {
		JToggleButton button=(JToggleButton) sessionTypeToggles.getButton(t);
		// The toggle spans two rows, with the mode's description on the first and its type radio
		// buttons on the second.
		panel.add(button, (first ? "" : "newline, ")+"spany 2");
		panel.add(new WrappingTextLabel(t.getDescription()).useSmallerFont(), "growx, aligny bottom");
		// skip moves past the cell taken by the spanning toggle. The label's enabled state is
		// bound to the toggle, and the radio buttons join the same split cell.
		panel.add(SwingUtils.bindToggleEnabled(new JLabel(t.toString()+" type:"), button), "newline, skip, split");
		group.addButtonsTo(panel);
	}


	private JPanel createSettingsCards() {
		JPanel panel=new JPanel(cardLayout=new VisibleCardLayout());

		for (Iterator i = typePanels.entrySet().iterator();i.hasNext();) {
			Entry entry=(Entry) i.next();
			SessionType t=(SessionType) entry.getKey();
			// Cards are keyed by SessionType name, which showSessionType uses to switch between
			// them.
			panel.add((SettingsPanel) entry.getValue(), t.name());
		}

		return panel;
	}


	private JPanel createPathPanel() {
		JPanel pathPanel=new JPanel(new GridBagLayout());
		pathPanel.setBorder(BorderFactory.createTitledBorder("Java File Path"));
		GridBagConstraints c=new GridBagConstraints();

		c.anchor=GridBagConstraints.WEST;
		c.gridy=0;
		c.gridx=1;
		c.insets=new Insets(0, 3, 0, 3);
		// The note label goes in column 1, row 0, above the path cards.
		pathPanel.add(noteLabel,c);
		c.gridx=0;
		c.gridheight=2;
		// GridBagLayout copies the constraints on each add, so changing c and its insets
		// afterwards only affects later components.
		c.insets.bottom=3;
		
		Box options=Box.createVerticalBox();
		options.add(classPathButton);
		options.add(sourcePathButton);
		options.add(libraryPathButton);
		// The path buttons sit in column 0 and span both rows.
		pathPanel.add(options,c);
		c.gridy=1;
		c.gridheight=1;
		c.gridx=1;
		c.weighty=1;
		c.weightx=1;
		// Only the path cards take extra space, and they fill it both ways.
		c.fill=GridBagConstraints.BOTH;
		
		pathPanel.add(createPathCards(), c);		
		
		return pathPanel;
	}


	private JPanel createPathCards() {
		pathCardLayout=new CardLayout();
		pathCards=new JPanel(pathCardLayout);
		// Cards are keyed by the chooser names set in createComponents, and actionPerformed shows
		// them by the same names, so renaming a chooser must keep both in step.
		pathCards.add(classPathSelector, classPathSelector.getName());
		pathCards.add(sourcePathSelector, sourcePathSelector.getName());
		pathCards.add(libraryPathSelector, libraryPathSelector.getName());
		pathCardLayout.show(pathCards, classPathSelector.getName());
		return pathCards;
	}


	private boolean validateSettings() {
		if (sessionNameField.getText().trim().length()==0) {
			showValidationError("Please enter a name for the session", sessionNameField);
			return false;
		}
		
		// Only the selected type's panel is validated here; the other type panels are not checked.
		return ((SettingsPanel) typePanels.get(getSelectedType())).validateInput();
	}


	private void updateVisibility() {
		SessionType type=getSelectedType();
		// Example: REMOTE_ATTACH with the class path button selected shows the note, while
		// APPLICATION or any other path button clears it.
		if (type==SessionType.APPLICATION || !classPathButton.isSelected()) {
			noteLabel.setText("");
		} else {
			noteLabel.setText("Note: the classpath is used for the bytecode viewer only.");
		}

		if (type==SessionType.APPLICATION) {
			libraryPathButton.setVisible(true);
		} else {
			if (libraryPathButton.isSelected()) {
				classPathButton.setSelected(true);
			}
			libraryPathButton.setVisible(false);
		}
	}
}
