/*
 * Builds the Miscellaneous tab of the profiling settings: update intervals for dynamic views,
 * console type and size, and debug parameters for the profiling agent. loadSettings fills the
 * controls from the page's SessionConfig. applyChanges trims, clamps and writes the values back,
 * passing new and old values to recordChange first. The radio group for the console type is the
 * only control with a listener; its events enable the buffer and window size spinners only for the
 * Java console. The debug panel is hidden when the session is a remote attach session.
 */
package com.zendeno.frontend.profilingsettings;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.util.Labeled;
import com.zendeno.frontend.session.SessionAwarePanel;
import com.zendeno.platform.PlatformUtils;
import com.zendeno.settings.SessionConfig;
import com.zendeno.launch.SessionType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class MiscellaneousPanel extends SessionAwarePanel
                                implements ActionListener{
    /**
     * Spinners created by this class's own createSpinner, with a minimum of 1.
     */
    private JSpinner cpuIntervalSpinner;
    private JSpinner tableIntervalSpinner;
    private JTextField debugParametersField;
    /**
     * Kept so loadSettings can change the visibility of the whole debug section.
     */
    private JPanel debugPanel;
    private RadioButtonGroup<ConsoleType> consoleTypeCombo;
    private JSpinner consoleBufferSizeSpinner;
    private JSpinner consoleWindowWidthSpinner;
    private JSpinner consoleWindowHeightSpinner;

    public MiscellaneousPanel(ProfilingSettingsDialog sessionSettingsDialog) {
        super(sessionSettingsDialog);
        createComponents();
        layoutComponents();
        registerListeners();
    }

    @Override
    public void actionPerformed(ActionEvent e){
        // Console type changes only affect enabled states; values are stored when applyChanges
        // runs.
        updateConsoleEnabled();
    }

    @Override
    protected boolean applyChanges() {
        SessionConfig sessionConf = getPage().getSessionConf();

        int cpuUpdateInterval = (Integer)cpuIntervalSpinner.getValue();
        recordChange(cpuUpdateInterval, sessionConf.getAutoUpdatePeriodLong());
        sessionConf.setAutoUpdatePeriodLong(cpuUpdateInterval);

        int tableMemoryUpdateInterval = (Integer)tableIntervalSpinner.getValue();
        recordChange(tableMemoryUpdateInterval, sessionConf.getAutoUpdatePeriodShort());
        sessionConf.setAutoUpdatePeriodShort(tableMemoryUpdateInterval);

        // Leading and trailing blanks are stripped before the text is compared and stored.
        String debugParameters = debugParametersField.getText().trim();
        recordChange(debugParameters, sessionConf.getLibraryDebugParameters());
        sessionConf.setLibraryDebugParameters(debugParameters);

        // The configuration keeps a boolean, so any selection other than NATIVE is stored as
        // false.
        boolean nativeConsole = consoleTypeCombo.isSelected(ConsoleType.NATIVE);
        recordChange(nativeConsole, sessionConf.isNativeConsole());
        sessionConf.setNativeConsole(nativeConsole);

        int bufferSize = (Integer)consoleBufferSizeSpinner.getValue();
        recordChange(bufferSize, sessionConf.getConsoleBufferSize());
        // The stored value is raised to at least 200: an entry of 150 is stored as 200. The window
        // width and height below are raised the same way to at least 20 and 10.
        sessionConf.setConsoleBufferSize(Math.max(bufferSize, 200));

        int width = (Integer)consoleWindowWidthSpinner.getValue();
        recordChange(width, sessionConf.getConsoleSizeWidth());
        sessionConf.setConsoleSizeWidth(Math.max(width, 20));

        int height = (Integer)consoleWindowHeightSpinner.getValue();
        recordChange(height, sessionConf.getConsoleSizeHeight());
        sessionConf.setConsoleSizeHeight(Math.max(height, 10));

        return true;
    }

    @Override
    protected void loadSettings() {
        SessionConfig sessionConf = getPage().getSessionConf();
        cpuIntervalSpinner.setValue(sessionConf.getAutoUpdatePeriodLong());
        tableIntervalSpinner.setValue(sessionConf.getAutoUpdatePeriodShort());

        // The debug section is shown for every session type except REMOTE_ATTACH.
        debugPanel.setVisible(sessionConf.attachToCurrentSession() != SessionType.REMOTE_ATTACH);
        debugParametersField.setText(sessionConf.getLibraryDebugParameters());

        boolean nativeConsole = sessionConf.isNativeConsole();
        consoleTypeCombo.setSelected(nativeConsole ? ConsoleType.NATIVE : ConsoleType.JAVA);
        consoleBufferSizeSpinner.setValue(sessionConf.getConsoleBufferSize());
        SpinnerNumberModel model = (SpinnerNumberModel)consoleBufferSizeSpinner.getModel();
        // The step size is set on every load, so the arrows move the buffer size by 1000 lines.
        model.setStepSize(1000);
        consoleWindowWidthSpinner.setValue(sessionConf.getConsoleSizeWidth());
        consoleWindowHeightSpinner.setValue(sessionConf.getConsoleSizeHeight());
        // Recomputed after the radio selection is set, so the spinners match the loaded console
        // type.
        updateConsoleEnabled();
    }

    private void createComponents() {
        cpuIntervalSpinner = createSpinner(4);
        tableIntervalSpinner = createSpinner(4);
        debugParametersField = new JTextField();
        consoleTypeCombo = new RadioButtonGroup<>(ConsoleType.values());
        // The native option is made available only on Windows.
        consoleTypeCombo.setOptionAvailable(ConsoleType.NATIVE, PlatformUtils.current.isWindows());
        consoleBufferSizeSpinner = createSpinner(6);
        consoleWindowWidthSpinner = createSpinner(3);
        consoleWindowHeightSpinner = createSpinner(3);
    }

    /**
     * A spinner with a minimum of 1, the default step of 1 and no maximum. The editor's text field
     * is sized to the given number of columns; this overload takes only a column count and no
     * component name.
     */
    private JSpinner createSpinner(int columns) {
        SpinnerNumberModel model = new SpinnerNumberModel();
        model.setMinimum(1);
        JSpinner result = new JSpinner(model);
        JFormattedTextField tf = ((JSpinner.DefaultEditor)result.getEditor()).getTextField();
        tf.setColumns(columns);
        return result;
    }

    private void layoutComponents() {
        // The single fill-and-grow column stretches each titled panel to the tab's width.
        setLayout(new MigLayout("insets 0, wrap", "[fill, grow]", ""));

        add(createDynamicViewsPanel());
        add(createConsolePanel());
        // The assignment keeps the panel in a field while adding it, so loadSettings can toggle
        // it.
        add(debugPanel = createDebugPanel());
    }

    private void registerListeners() {
        consoleTypeCombo.addActionListener((ActionListener)this);
    }

    private JPanel createDebugPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Profiling Agent Debug Parameters");
        panel.setLayout(new MigLayout("insets 0", "[][grow]"));
        panel.add(new JLabel("Debug parameters:"));
        panel.add(debugParametersField, "growx, split 2");
        panel.add(new ComponentGroup("Debugging parameters for the profiling agent are passed directly to the <tt>-agentpath</tt> VM parameter as comma-separated list. This text box is not visible for remote sessions, because you have to add the parameters to the start script yourself in that case.<p>The list of debugging parameters is not documented. In some cases, the profiling agent may recommend such a setting or you can be given such a setting during a support request.</p>",
                new JComponent[]{debugParametersField}));
        return panel;
    }

    //------------------------------------------------------------------
    // "Dynamic views" panel
    //------------------------------------------------------------------

    private JPanel createDynamicViewsPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Dynamic Views");
        // Three columns hold label, spinner and unit; the interval rows are aligned on the text
        // baseline.
        panel.setLayout(new MigLayout("insets 0, wrap", "[][][]", "[][al base][al base]"));

        addIntervalRow("Update interval for CPU views:", cpuIntervalSpinner, panel);
        addIntervalRow("Update interval for tables and graphs:", tableIntervalSpinner, panel);
        return panel;
    }

    private void addIntervalRow(String text, JSpinner spinner, JPanel panel) {
        panel.add(new JLabel(text));
        panel.add(spinner);
        panel.add(new JLabel("seconds"));
    }

    private JPanel createConsolePanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Console Settings");
        panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[al base][al base][al base][]"));
        panel.add(new JLabel("Console type:"));
        consoleTypeCombo.addButton(panel, ConsoleType.JAVA);
        // skip leaves the first column empty so the size rows sit under the Java radio button. sgx
        // size gives both row labels one width, and gapleft indents the rows by RADIO_WIDTH.
        panel.add(SwingLafUtils.bindEnabled(new JLabel("Buffer size:"), consoleBufferSizeSpinner), "skip, sgx size, split, gapleft " + RADIO_WIDTH);
        panel.add(consoleBufferSizeSpinner);
        panel.add(SwingLafUtils.bindEnabled(new JLabel("lines"), consoleBufferSizeSpinner), "wrap");
        panel.add(SwingLafUtils.bindEnabled(new JLabel("Window size:"), consoleWindowWidthSpinner), "skip, sgx size, split, gapleft " + RADIO_WIDTH);
        panel.add(consoleWindowWidthSpinner);
        panel.add(SwingLafUtils.bindEnabled(new JLabel("x"), consoleWindowWidthSpinner));
        panel.add(consoleWindowHeightSpinner);
        panel.add(SwingLafUtils.bindEnabled(new JLabel("characters"), consoleWindowWidthSpinner), "wrap");
        // The native radio button is added last, below the Java console's size rows.
        consoleTypeCombo.addButton(panel, ConsoleType.NATIVE, "skip|");
        return panel;
    }

    /**
     * Only the Java console uses the buffer and window sizes, so selecting NATIVE disables all
     * three spinners.
     */
    private void updateConsoleEnabled() {
        boolean javaConsole = consoleTypeCombo.isSelected(ConsoleType.JAVA);
        consoleBufferSizeSpinner.setEnabled(javaConsole);
        consoleWindowHeightSpinner.setEnabled(javaConsole);
        consoleWindowWidthSpinner.setEnabled(javaConsole);
    }

    /**
     * Console choices shown in the radio group. toString returns the short label, and getLabel
     * returns the longer description text.
     */
    public enum ConsoleType implements Labeled {
        JAVA("Java console", "A terminal window is shown when you start a local session or a remote session with a configured start command. The terminal window supports text input, sending an interrupt signal with CTRL-D to the profiled application, text selection and clipboard operations."),
        NATIVE("Native console", "On Windows, you also have the option to use the native console. This console does not integrate with ZendeNo's \"Window\" menu.");

        private final String label;
        private final String description;

        ConsoleType(String label, String description) {
            this.label = label;
            this.description = description;
        }

        @Override
        public String getLabel() {
            return description;
        }

        @Override
        public String toString() {
            return label;
        }

    }
}
