/*
 * Swing tab for the remaining session options: keeping the VM alive, starting with dynamic views
 * frozen, two update intervals in seconds, profiling agent debug parameters, and console type and
 * size. Construction builds the components, lays out four titled panels and attaches the console
 * radio listeners. onCreated loads the selected SessionConfig2 into the widgets; isInputValid
 * passes each new and old value to the base class change hooks and then stores it. Choosing the
 * Java console enables the three console size spinners, and choosing the native console disables
 * them. The debug panel is hidden for remote sessions, and three console sizes get lower floors
 * when saved.
 */
package com.zendeno.frontend.cpusettings;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.LookAndFeelUtils;
import com.app.core.PlatformInfo;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.classpath.SettingsEditorBase;
import com.zendeno.frontend.sessiontypes.SessionType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JSpinner.DefaultEditor;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class MiscProfilingPanel extends SettingsEditorBase implements ActionListener {

	private static final String miscKey = "zendeno.sessions.profiling.misc";
	
	private JCheckBox keepVmAliveCheckBox;
	private JCheckBox startFrozenCheckBox;
	private JSpinner cpuIntervalSpinner;
	private JSpinner tableIntervalSpinner;
	private JTextField debugParametersField;
	/**
	 * Kept so onCreated can hide the whole debug section after layout has added it.
	 */
	private JPanel debugPanel;
	private JRadioButton javaConsoleRadio;
	private JRadioButton nativeConsoleRadio;
	private ButtonGroup consoleTypeGroup;
	private JSpinner bufferLinesSpinner;
	private JSpinner windowRowsSpinner;
	private JSpinner windowColumnsSpinner;
	
	public MiscProfilingPanel(ProfilingSettingsDialog dialog) {
		super(dialog);
		createComponents();
		layoutComponents();
		addListeners();
	}

	/**
	 * Fired by either console radio button, so the size fields are re-evaluated on every console
	 * type change.
	 */
	public void actionPerformed(ActionEvent event) {
		updateConsoleFieldsEnabled();
	}
	
	/**
	 * Always returns true and rejects nothing; it works as the commit step.
	 */
	public boolean isInputValid() {
		SessionConfig2 config = getSettings().getSelection();
        
        onBooleanChanged(startFrozenCheckBox.isSelected(), config.isStartFrozen());
        config.setStartFrozen(startFrozenCheckBox.isSelected());
        
        onBooleanChanged(keepVmAliveCheckBox.isSelected(), config.isVmCannotExit());
        config.setVmCannotExit(keepVmAliveCheckBox.isSelected());
        
        int newCpuPeriod = ((Integer)cpuIntervalSpinner.getValue()).intValue();
        // The CPU view interval is stored as the "long" auto-update period and the table interval,
        // below, as the "short" one.
        onIntChanged(newCpuPeriod, config.getAutoUpdatePeriodLong());
        config.setAutoUpdatePeriodLong(newCpuPeriod);
        
        int newTablePeriod = ((Integer)tableIntervalSpinner.getValue()).intValue();
        onIntChanged(newTablePeriod, config.getAutoUpdatePeriodShort());
        config.setAutoUpdatePeriodShort(newTablePeriod);
        
        // Trimmed first, so leading or trailing spaces are neither stored nor compared.
        String newDebugParameters = debugParametersField.getText().trim();
        onObjectChanged(newDebugParameters, config.getLibraryDebugParams());
        config.setLibraryDebugParams(newDebugParameters);
        
        // Only the native flag is stored; false means the Java console.
        boolean newNativeConsole = nativeConsoleRadio.isSelected();
        onBooleanChanged(newNativeConsole, config.isNativeConsole());
        config.setNativeConsole(newNativeConsole);
        
        int newBufferLines = ((Integer)bufferLinesSpinner.getValue()).intValue();
        // The change hook gets the raw spinner value, but the stored value is raised to at least
        // 200: 150 lines is saved as 200, while 5000 stays 5000.
        onIntChanged(newBufferLines, config.getBufferLines());
        config.setBufferLines(Math.max(newBufferLines, 200));
        
        int newWindowRows = ((Integer)windowRowsSpinner.getValue()).intValue();
        onIntChanged(newWindowRows, config.getWindowRows());
        // Rows are floored at 20 and columns at 10 below; for example 15 rows is saved as 20 and 8
        // columns as 10.
        config.setWindowRows(Math.max(newWindowRows, 20));
        
        int newWindowColumns = ((Integer)windowColumnsSpinner.getValue()).intValue();
        onIntChanged(newWindowColumns, config.getWindowColumns());
        config.setWindowColumns(Math.max(newWindowColumns, 10));
        
	    return true;
	}

    /**
     * Fills every widget from the selected session; it relies on createComponents and
     * layoutComponents having run, since debugPanel is assigned during layout.
     */
    protected void onCreated() {
    	SessionConfig2 config = getSettings().getSelection();
	    startFrozenCheckBox.setSelected(config.isStartFrozen());
        keepVmAliveCheckBox.setSelected(config.isVmCannotExit());
        cpuIntervalSpinner.setValue(Integer.valueOf(config.getAutoUpdatePeriodLong()));
        tableIntervalSpinner.setValue(Integer.valueOf(config.getAutoUpdatePeriodShort()));

        // The debug section is shown for every console type except SessionType.REMOTE.
        debugPanel.setVisible(config.getConsoleType() != SessionType.REMOTE);
        debugParametersField.setText(config.getLibraryDebugParams());

        // The ButtonGroup deselects the other radio, so exactly one console type ends up selected.
        if (config.isNativeConsole()) {
            nativeConsoleRadio.setSelected(true);
        } else {
            javaConsoleRadio.setSelected(true);
        }
        
        bufferLinesSpinner.setValue(Integer.valueOf(config.getBufferLines()));
        ((SpinnerNumberModel)bufferLinesSpinner.getModel()).setStepSize(Integer.valueOf(1000));
        windowRowsSpinner.setValue(Integer.valueOf(config.getWindowRows()));
        windowColumnsSpinner.setValue(Integer.valueOf(config.getWindowColumns()));
        // Must come after the radio selection so the spinners' enabled state matches the loaded
        // console type.
        updateConsoleFieldsEnabled();
	}

	private void createComponents() {
		startFrozenCheckBox = new JCheckBox("Start with all dynamic views frozen");
        
        keepVmAliveCheckBox = new JCheckBox("Keep VM alive");
        
        cpuIntervalSpinner = createSpinner(4);
        tableIntervalSpinner = createSpinner(4);
        
        debugParametersField = new JTextField();
        
        javaConsoleRadio = new JRadioButton("Java console");
        nativeConsoleRadio = new JRadioButton("Native console (Windows only)");
        // The native console button is only clickable on Windows, yet onCreated still selects it
        // on any platform when the stored flag is set.
        nativeConsoleRadio.setEnabled(PlatformInfo.isWindows());
        consoleTypeGroup = new ButtonGroup();
        consoleTypeGroup.add(javaConsoleRadio);
        consoleTypeGroup.add(nativeConsoleRadio);
        
        bufferLinesSpinner = createSpinner(6);
        windowRowsSpinner = createSpinner(3);
        windowColumnsSpinner = createSpinner(3);
	}
	
	/**
	 * Every spinner here has minimum 1 and step 1; they differ only in editor width.
	 */
	private JSpinner createSpinner(int columns) {
		SpinnerNumberModel model = new SpinnerNumberModel();
		model.setMinimum(Integer.valueOf(1));
		JSpinner spinner = new JSpinner(model);
		((DefaultEditor)spinner.getEditor()).getTextField().setColumns(columns);
		return spinner;
	}

	private void layoutComponents() {
		setLayout(new MigLayout("insets 0, wrap", "[fill, grow]", ""));
		add(createVmLifeCyclePanel());
		add(createDynamicViewsPanel());
		add(createConsolePanel());
		// Assigned inline so the field holds the very panel that was added, which onCreated later
		// shows or hides.
		add(debugPanel = createDebugPanel());
		FrontendUtil.enableHelp(this, miscKey);
	}

	private void addListeners() {
		javaConsoleRadio.addActionListener(this);
		nativeConsoleRadio.addActionListener(this);
	}

	private JPanel createDebugPanel() {
		JPanel panel = LookAndFeelUtils.createTitledPanel("Profiling Agent Debug Parameters");
        // The second column grows with the dialog; rows are baseline-aligned with a zero gap so
        // the hint sits directly under the field.
        panel.setLayout(new MigLayout("insets 0", "[][fill, grow]", "[al base]0[]"));
        panel.add(new JLabel("Debug parameters: "));
        panel.add(debugParametersField, "wrap");
        panel.add(new JLabel("Only for debugging purposes, see help for more information."), "skip");
        return panel;
	}

	private JPanel createVmLifeCyclePanel() {
		JPanel panel = LookAndFeelUtils.createTitledPanel("VM Life Cycle Control");
        panel.setLayout(new MigLayout("insets 0, wrap"));
        panel.add(keepVmAliveCheckBox);
        return panel;
	}

	private JPanel createDynamicViewsPanel() {
		JPanel panel = LookAndFeelUtils.createTitledPanel("Dynamic Views");
        panel.setLayout(new MigLayout("insets 0", "[][][]", "[][al base][al base]"));
        panel.add(startFrozenCheckBox, "spanx, wrap");
        addIntervalRow("Update interval for CPU views:", cpuIntervalSpinner, panel);
        addIntervalRow("Update interval for tables and graphs:", tableIntervalSpinner, panel);
        return panel;
	}

	private void addIntervalRow(String text, JSpinner spinner, JPanel panel) {
		panel.add(new JLabel(text));
		panel.add(spinner);
		panel.add(new JLabel("seconds"), "wrap");
	}
	
	private JPanel createConsolePanel() {
		JPanel panel = LookAndFeelUtils.createTitledPanel("Console Settings");
		panel.setLayout(new MigLayout("insets 0", "[][grow]", "[al base][al base][al base][]"));
		panel.add(new JLabel("Console type:"));
		panel.add(javaConsoleRadio, "wrap");
		// "skip" leaves the label column empty, "split" puts label, spinner and unit in one cell,
		// "gapleft radioWidth" aligns them with the radio text, and "sgx size" gives both row
		// labels one width so the spinners line up.
		panel.add(LookAndFeelUtils.bindEnabled(new JLabel("Buffer size:"), bufferLinesSpinner), "skip, sgx size, split, gapleft " + radioWidth);
		panel.add(bufferLinesSpinner);
		panel.add(LookAndFeelUtils.bindEnabled(new JLabel("lines"), bufferLinesSpinner), "wrap");
		panel.add(LookAndFeelUtils.bindEnabled(new JLabel("Window size:"), windowRowsSpinner), "skip, sgx size, split, gapleft " + radioWidth);
		panel.add(windowRowsSpinner);
		panel.add(LookAndFeelUtils.bindEnabled(new JLabel("x"), windowRowsSpinner));
		panel.add(windowColumnsSpinner);
		// The "x" and "characters" labels follow windowRowsSpinner; this matches the columns
		// spinner because updateConsoleFieldsEnabled always toggles both together.
		panel.add(LookAndFeelUtils.bindEnabled(new JLabel("characters"), windowRowsSpinner), "wrap");
		panel.add(nativeConsoleRadio, "skip, wrap");
		return panel;
	}
	
	/**
	 * The size spinners apply only to the Java console; selecting the native console disables
	 * them, and their bound labels follow.
	 */
	private void updateConsoleFieldsEnabled() {
		boolean enabled = javaConsoleRadio.isSelected();
		bufferLinesSpinner.setEnabled(enabled);
		windowColumnsSpinner.setEnabled(enabled);
		windowRowsSpinner.setEnabled(enabled);
	}


}
