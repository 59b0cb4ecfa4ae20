/*
 * Edits the console, update-interval and agent debug-parameter settings of the session
 * configuration that the owning settings host holds. The constructor builds the widgets, lays them
 * out in three titled panels and then registers the console-type listener. onActivate copies the
 * current SessionConfig2 values into the widgets. applySettings writes them back, reporting each
 * new and stored pair to trackChange before calling the setter. Choosing the Java or native
 * console turns the sizing spinners on or off through updateEnabledState, and onActivate hides the
 * debug panel for remote-attach sessions.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.listener.Describable;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.frontend.panels.SettingsView;
import com.zendeno.probe.SystemEnvironment;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings2.SessionType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class ConsoleSettingsView extends SettingsView implements ActionListener {

	public static final String title = FrontendMessages.getMessage("miscellaneous.view.title");

	/**
	 * Console choices shown as radio buttons. toString supplies the button label and describe
	 * supplies the HTML help text, and both are looked up in the message bundle once, when the
	 * enum constants are created.
	 */
	public enum ConsoleType implements Describable {
		JAVA(FrontendMessages.getMessage("console.type.java"), FrontendMessages.getHtml("console.type.java", "A terminal window is shown when you start a local session " +
				"or a remote session with a configured start command. The terminal window supports text input, sending an " +
				"interrupt signal with CTRL-D to the profiled application, text selection and clipboard operations.")),
		
		NATIVE(FrontendMessages.getMessage("console.type.native"), FrontendMessages.getHtml("console.type.native", "On Windows, " +
				"you also have the option to use the native console. This console does not integrate with " +
				"ZendeNo's \"Window\" menu."));
		
		private final String label;
		private final String description;

		private ConsoleType(String label, String description) {
			this.label = label;
			this.description = description;
		}

		@Override
		public String describe()
			{return description;}

		@Override
		public String toString()
			{return label;}

	}

	private JSpinner cpuIntervalSpinner;
	private JSpinner tablesIntervalSpinner;
	private JTextField debugParametersField;
	/**
	 * Kept so that onActivate can hide the whole panel. It is assigned in layoutComponents rather
	 * than initialize, so it stays null until layout has run.
	 */
	private JPanel debugPanel;
	/**
	 * Only whether NATIVE is selected is saved, as a boolean, and any other selection counts as
	 * the Java console.
	 */
	private EnumRadioButtonGroup<ConsoleType> consoleTypeSelector;
	private JSpinner bufferSizeSpinner;
	private JSpinner windowSizeSpinner;
	private JSpinner rowsSpinner;

	/**
	 * The order matters: layout adds the components that initialize creates, and the listener can
	 * only be attached once the selector exists.
	 */
	public ConsoleSettingsView(SettingsHost owner) {
		super(owner);
		initialize();
		layoutComponents();
		registerListeners();
	}

	@Override
	public String getTitle()
		{return title;}

	/**
	 * Only the console-type radio buttons fire this, so each change of selection re-evaluates
	 * which sizing spinners can be used.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		updateEnabledState();
	}

	/**
	 * Reads each widget, reports the new value against the stored one to trackChange, then stores
	 * it. Always returns true, because nothing here rejects input.
	 */
	@Override
	protected boolean applySettings() {
		SessionConfig2 sessionConf = getOwner().getSessionConf();
		int cpuInterval = (Integer) SwingLafUtils.getSpinnerValue(cpuIntervalSpinner);
		trackChange(cpuInterval, sessionConf.getCpuUpdateInterval());
		sessionConf.setCpuUpdateInterval(cpuInterval);
		int tablesInterval = (Integer) SwingLafUtils.getSpinnerValue(tablesIntervalSpinner);
		trackChange(tablesInterval, sessionConf.getTableUpdateInterval());
		sessionConf.setTableUpdateInterval(tablesInterval);
		// Surrounding whitespace is dropped before comparing and storing, so " a=1 " and "a=1" are
		// saved the same way. The field is saved even while onActivate has hidden it for a
		// remote-attach session.
		String debugParameters = debugParametersField.getText().trim();
		trackChange(debugParameters, sessionConf.getDebugParameters());
		sessionConf.setDebugParameters(debugParameters);
		boolean nativeConsole = consoleTypeSelector.isSelected(ConsoleType.NATIVE);
		trackChange(nativeConsole, sessionConf.isNativeConsole());
		sessionConf.setNativeConsole(nativeConsole);
		int maxLines = (Integer) SwingLafUtils.getSpinnerValue(bufferSizeSpinner);
		trackChange(maxLines, sessionConf.getConsoleBufferSize());
		// Stored sizes are raised to floors: a buffer of 150 lines is saved as 200, columns below
		// 20 become 20 and rows below 10 become 10, while larger values pass through unchanged.
		sessionConf.setConsoleBufferSize(Math.max(maxLines, 200));
		int windowSize = (Integer) SwingLafUtils.getSpinnerValue(windowSizeSpinner);
		trackChange(windowSize, sessionConf.getConsoleColumns());
		sessionConf.setConsoleColumns(Math.max(windowSize, 20));
		int windowRows = (Integer) SwingLafUtils.getSpinnerValue(rowsSpinner);
		trackChange(windowRows, sessionConf.getConsoleRows());
		sessionConf.setConsoleRows(Math.max(windowRows, 10));
		return true;
	}

	/**
	 * Reloads every widget from the configuration each time the view is shown, then calls
	 * updateEnabledState so the sizing spinners match the console type just loaded.
	 */
	@Override
	public void onActivate() {
		SessionConfig2 sessionConf = getOwner().getSessionConf();
		cpuIntervalSpinner.setValue(sessionConf.getCpuUpdateInterval());
		tablesIntervalSpinner.setValue(sessionConf.getTableUpdateInterval());
		// Remote-attach sessions hide the debug-parameter panel, and every other session type
		// shows it.
		debugPanel.setVisible(sessionConf.getSessionType() != SessionType.REMOTE_ATTACH);
		debugParametersField.setText(sessionConf.getDebugParameters());
		boolean nativeConsole = sessionConf.isNativeConsole();
		consoleTypeSelector.select(nativeConsole ? ConsoleType.NATIVE : ConsoleType.JAVA);
		// The buffer spinner steps by 1000 lines instead of the model's default step of 1. The
		// step is set again on every activation, after the value.
		bufferSizeSpinner.setValue(sessionConf.getConsoleBufferSize());
		((SpinnerNumberModel) bufferSizeSpinner.getModel()).setStepSize(1000);
		windowSizeSpinner.setValue(sessionConf.getConsoleColumns());
		rowsSpinner.setValue(sessionConf.getConsoleRows());
		updateEnabledState();
	}

	/**
	 * Creates the widgets only. The integer passed to createSpinner is the number of visible
	 * columns in the editor, for example 6 for the buffer size and 3 for each window dimension.
	 */
	private void initialize() {
		cpuIntervalSpinner = createSpinner(4);
		tablesIntervalSpinner = createSpinner(4);
		debugParametersField = new JTextField();
		consoleTypeSelector = new EnumRadioButtonGroup<>(ConsoleType.values());
		consoleTypeSelector.setIcon(ConsoleType.NATIVE, SystemEnvironment.isWindows());
		bufferSizeSpinner = createSpinner(6);
		windowSizeSpinner = createSpinner(3);
		rowsSpinner = createSpinner(3);
	}

	/**
	 * Builds an integer spinner whose model has a minimum of 1, and sizes its text field to
	 * textLen columns. The no-argument SpinnerNumberModel leaves the step at 1 and sets no
	 * maximum.
	 */
	private JSpinner createSpinner(int textLen) {
		SpinnerNumberModel spinnerModel = new SpinnerNumberModel();
		spinnerModel.setMinimum(1);
		JSpinner spinner = new JSpinner(spinnerModel);
		((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(textLen);
		return spinner;
	}

	private void layoutComponents() {
		// A single filling column with wrap stacks the three panels at full width, in this order:
		// intervals, console, debug.
		setLayout(new MigLayout("insets 0, wrap", "[fill, grow]", ""));
		add(createDynamicViewsPanel());
		add(createConsolePanel());
		add(debugPanel = createDebugPanel());
	}

	private void registerListeners() {
		consoleTypeSelector.addActionListener(this);
	}

	private JPanel createDebugPanel() {
		JPanel debugPanel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("agent.debug.parameters.title"));
		debugPanel.setLayout(new MigLayout("insets 0", "[][grow]"));
		debugPanel.add(new JLabel(FrontendMessages.getMessage("debug.parameters.label")));
		debugPanel.add(debugParametersField, "growx, split 2");
		debugPanel.add(new HelpLabel(FrontendMessages.getHtml("misc.settings.debug.parameters", "Debugging parameters for the " +
				"profiling agent are passed directly to the <tt>-agentpath</tt> VM parameter as comma-separated list. " +
				"This text box is not visible for remote sessions, because you have to add the parameters to the start " +
				"script yourself in that case." +
				"<p>The list of debugging parameters is not documented. In some cases, the profiling agent may recommend such a setting " +
				"or you can be given such a setting during a support request.</p>"), debugParametersField));
		return debugPanel;
	}

	private JPanel createDynamicViewsPanel() {
		JPanel dynamicViewsPanel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("dynamic.views.title"));
		// Three columns hold label, spinner and unit, and wrap after the unit starts each interval
		// on its own row.
		dynamicViewsPanel.setLayout(new MigLayout("insets 0, wrap", "[][][]", "[][al base][al base]"));
		addIntervalRow(FrontendMessages.getMessage("update.interval.for.cpu.views.label"), cpuIntervalSpinner, dynamicViewsPanel);
		addIntervalRow(FrontendMessages.getMessage("update.interval.for.tables.and.graphs.label"), tablesIntervalSpinner, dynamicViewsPanel);
		return dynamicViewsPanel;
	}

	/**
	 * Adds exactly three cells (label, spinner and a seconds unit) to match the panel's three
	 * columns, so the layout wraps to the next row afterwards.
	 */
	private void addIntervalRow(String title, JSpinner spinner, JPanel dynamicViewsPanel) {
		dynamicViewsPanel.add(new JLabel(title));
		dynamicViewsPanel.add(spinner);
		dynamicViewsPanel.add(new JLabel(FrontendMessages.getMessage("seconds.unit.label")));
	}

	private JPanel createConsolePanel() {
		JPanel consolePanel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("console.settings.title"));
		// Column 0 holds only the console-type label. Everything else sits in the growing column
		// 1: the Java button first, the two sizing rows indented below it, and the native button
		// last.
		consolePanel.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[al base][al base][al base][]"));
		consolePanel.add(new JLabel(FrontendMessages.getMessage("console.type.label")));
		consoleTypeSelector.addTo(consolePanel, ConsoleType.JAVA);
		// skip leaves column 0 empty, and split packs label, spinner and unit into one cell. sgx
		// size gives this label and the window-size label the same width, so both spinners line
		// up.
		consolePanel.add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("buffer.size.label")), bufferSizeSpinner), "skip, sgx size, split, gapleft " + defaultSpacing);
		consolePanel.add(bufferSizeSpinner);
		consolePanel.add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("lines.unit.label")), bufferSizeSpinner), "wrap");
		consolePanel.add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("window.size.label")), windowSizeSpinner), "skip, sgx size, split, gapleft " + defaultSpacing);
		consolePanel.add(windowSizeSpinner);
		// The window row reads columns x rows. The x and unit labels are bound to the column
		// spinner, not the row spinner.
		consolePanel.add(SwingLafUtils.bindEnabled(new JLabel("x"), windowSizeSpinner));
		consolePanel.add(rowsSpinner);
		consolePanel.add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("characters.unit.label")), windowSizeSpinner), "wrap");
		consoleTypeSelector.addTo(consolePanel, ConsoleType.NATIVE, "skip|");
		return consolePanel;
	}

	/**
	 * The sizing spinners are enabled only while the Java console is selected. With the native
	 * console they stay visible but disabled.
	 */
	private void updateEnabledState() {
		boolean selected = consoleTypeSelector.isSelected(ConsoleType.JAVA);
		bufferSizeSpinner.setEnabled(selected);
		rowsSpinner.setEnabled(selected);
		windowSizeSpinner.setEnabled(selected);
	}

}
