/*
 * Edits miscellaneous session options: the update intervals for CPU views and for tables and
 * graphs, the profiling agent's debug parameters, and the console type with its buffer and window
 * size. The widgets are created, laid out in three titled panels and then wired so that changing
 * the console type turns the console spinners on or off. onActivate loads every value from the
 * host's SessionConfig and hides the debug panel for remote-attach sessions. validateSettings
 * records and stores each value, raising the three console sizes to fixed minimums.
 */
package com.zendeno.frontend.config.pages;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HelpIcon;
import com.welneria.framework.gui.SegmentedSelector;
import com.welneria.framework.util.XmlValueProvider;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.session.SessionType;
import com.zendeno.frontend.dialogs.SettingsContext;
import com.zendeno.frontend.dialogs.SettingsPanel;
import com.zendeno.platform.Environment;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * The page itself listens to the console type selector; actionPerformed is its only event entry
 * point.
 */
public class MiscSettingsPage extends SettingsPanel implements ActionListener {
    public static final String TITLE = "Miscellaneous";

    private JSpinner cpuIntervalSpinner;
    private JSpinner tableIntervalSpinner;
    private JTextField debugParamsField;
    private JPanel debugParamsPanel;
    private SegmentedSelector<ConsoleType> consoleTypeSelector;
    private JSpinner bufferSizeSpinner;
    private JSpinner windowWidthSpinner;
    private JSpinner windowHeightSpinner;

    public MiscSettingsPage(SettingsContext settingsDialog) {
        super(settingsDialog);

        createComponents();
        layoutComponents();
        // Listeners are added last, once the selector and the spinners it toggles exist.
        addListeners();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        updateConsoleFieldsEnabled();
    }

    @Override
    protected boolean validateSettings() {
        SessionConfig sessionConf = getHost().getSessionConf();

        int updateInterval = (Integer) cpuIntervalSpinner.getValue();
        recordIntChange(updateInterval, sessionConf.getCpuUpdateInterval());
        sessionConf.setCpuUpdateInterval(updateInterval);

        updateInterval = (Integer) tableIntervalSpinner.getValue();
        recordIntChange(updateInterval, sessionConf.getTableUpdateInterval());
        sessionConf.setTableUpdateInterval(updateInterval);

        // The text is trimmed before it is compared and stored, so "  a,b " is saved as "a,b" and
        // input of only spaces as an empty string.
        String debugParams = debugParamsField.getText().trim();
        recordChange(debugParams, sessionConf.getDebugParameters());
        sessionConf.setDebugParameters(debugParams);

        // Only NATIVE maps to true; any other selection, JAVA included, stores false.
        boolean nativeConsole = consoleTypeSelector.isSelected(ConsoleType.NATIVE);
        recordBooleanChange(nativeConsole, sessionConf.isNativeConsole());
        sessionConf.setNativeConsole(nativeConsole);

        int bufferLines = (Integer) bufferSizeSpinner.getValue();
        recordIntChange(bufferLines, sessionConf.getConsoleBufferSize());
        // Math.max puts a floor under the stored console sizes: 150 lines is stored as 200, 15
        // columns as 20 and 5 rows as 10, while larger values pass through unchanged.
        sessionConf.setConsoleBufferSize(Math.max(bufferLines, 200));

        int windowCharsWide = (Integer) windowWidthSpinner.getValue();
        recordIntChange(windowCharsWide, sessionConf.getConsoleColumns());
        sessionConf.setConsoleColumns(Math.max(windowCharsWide, 20));

        int windowCharHigh = (Integer) windowHeightSpinner.getValue();
        recordIntChange(windowCharHigh, sessionConf.getConsoleRows());
        sessionConf.setConsoleRows(Math.max(windowCharHigh, 10));

        return true;
    }

    @Override
    public void onActivate() {
        SessionConfig sessionConf = getHost().getSessionConf();

        cpuIntervalSpinner.setValue(sessionConf.getCpuUpdateInterval());
        tableIntervalSpinner.setValue(sessionConf.getTableUpdateInterval());
        // debug parameters cannot be passed to an attached JVM
        debugParamsPanel.setVisible(sessionConf.getSessionType() != SessionType.REMOTE_ATTACH);
        debugParamsField.setText(sessionConf.getDebugParameters());

        boolean nativeConsole = sessionConf.isNativeConsole();
        // A stored true selects NATIVE and false selects JAVA, the reverse of the mapping in
        // validateSettings.
        consoleTypeSelector.setSelectedItem(nativeConsole ? ConsoleType.NATIVE
                : ConsoleType.JAVA);
        // Besides loading the value, the buffer spinner's step is set to 1000, so the arrow
        // buttons move the line count in thousands, for example from 5000 to 6000.
        bufferSizeSpinner.setValue(sessionConf.getConsoleBufferSize());
        ((SpinnerNumberModel) bufferSizeSpinner.getModel())
                .setStepSize(1000);
        windowWidthSpinner.setValue(sessionConf.getConsoleColumns());
        windowHeightSpinner.setValue(sessionConf.getConsoleRows());

        // Enablement is refreshed here as well as in actionPerformed, so the spinners match the
        // console type just loaded and not the previous selection.
        updateConsoleFieldsEnabled();
    }

    private void createComponents() {
        cpuIntervalSpinner = createSpinner(4);
        tableIntervalSpinner = createSpinner(4);
        debugParamsField = new JTextField();

        consoleTypeSelector = new SegmentedSelector<ConsoleType>(
                ConsoleType.values());
        // The native console can be chosen only when the current platform is Windows; on any other
        // platform the NATIVE item stays disabled.
        consoleTypeSelector.setItemEnabled(
                ConsoleType.NATIVE,
                Environment.WINDOWS.isCurrent());

        bufferSizeSpinner = createSpinner(6);
        windowWidthSpinner = createSpinner(3);
        windowHeightSpinner = createSpinner(3);
    }

    /**
     * Builds a spinner over a SpinnerNumberModel with a minimum of 1 and no maximum, and widens
     * the editor's text field to the given number of columns. The model's default Integer values
     * keep the Integer casts in validateSettings valid.
     */
    private JSpinner createSpinner(int columns) {
        SpinnerNumberModel model = new SpinnerNumberModel();
        model.setMinimum(1);
        JSpinner spinner = new JSpinner(model);
        ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(
                columns);
        return spinner;
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[fill, grow]", ""));

        add(createDynamicViewsPanel());
        add(createConsolePanel());
        // The assignment inside add keeps a reference to the debug panel, which onActivate shows
        // or hides by session type; onActivate therefore depends on layoutComponents having run.
        add(debugParamsPanel = createDebugParamsPanel());
    }

    private void addListeners() {
        consoleTypeSelector.addActionListener((ActionListener) this);
    }

    private JPanel createDebugParamsPanel() {
        JPanel bottomPanel = EditorUiUtils.createTitledPanel("Profiling Agent Debug Parameters");
        bottomPanel.setLayout(new MigLayout("insets 0", "[][grow]"));

        bottomPanel.add(new JLabel("Debug parameters:"));
        bottomPanel.add(debugParamsField, "growx, split 2");
        bottomPanel.add(new HelpIcon(
                "Debugging parameters for the profiling agent are passed directly to the <tt>-agentpath</tt> VM parameter as comma-separated list. "
                        + "This text box is not visible for remote sessions, because you have to add the parameters to the start script yourself in that case."
                        + "<p>The list of debugging parameters is not documented. In some cases, the profiling agent may recommend such a setting or you "
                        + "can be given such a setting during a support request.</p>", new JComponent[] { debugParamsField }));

        return bottomPanel;
    }

    private JPanel createDynamicViewsPanel() {
        JPanel panel = EditorUiUtils.createTitledPanel("Dynamic Views");
        panel.setLayout(new MigLayout("insets 0, wrap", "[][][]", "[][al base][al base]"));

        addIntervalRow("Update interval for CPU views:", cpuIntervalSpinner, panel);
        addIntervalRow("Update interval for tables and graphs:", tableIntervalSpinner, panel);

        return panel;
    }

    private void addIntervalRow(String title, JSpinner spinner, JPanel panel) {
        panel.add(new JLabel(title));
        panel.add(spinner);
        panel.add(new JLabel("seconds"));
    }

    private JPanel createConsolePanel() {
        JPanel panel = EditorUiUtils.createTitledPanel("Console Settings");
        panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[al base][al base][al base][]"));

        panel.add(new JLabel("Console type:"));
        // Only the JAVA button goes on the first row. The buffer and window rows that follow are
        // indented under it with skip and a left gap, and the NATIVE button is added last, below
        // them, so the Java-only spinners sit under their own option.
        consoleTypeSelector.addButton(panel, ConsoleType.JAVA);

        // sgx size gives the two leading labels one shared width, so both spinner rows start at
        // the same x position.
        panel
                .add(
                        EditorUiUtils.attachLabel(new JLabel("Buffer size:"), bufferSizeSpinner),
                        "skip, sgx size, split, gapleft " + gapX);
        panel.add(bufferSizeSpinner);
        panel.add(EditorUiUtils.attachLabel(new JLabel("lines"), bufferSizeSpinner), "wrap");
        panel.add(EditorUiUtils.attachLabel(new JLabel("Window size:"),
                windowWidthSpinner), "skip, sgx size, split, gapleft " + gapX);
        panel.add(windowWidthSpinner);
        panel.add(EditorUiUtils.attachLabel(new JLabel("x"), windowWidthSpinner));
        panel.add(windowHeightSpinner);
        // Like the "x" label, the "characters" label is attached to the width spinner.
        panel.add(EditorUiUtils.attachLabel(new JLabel("characters"),
                windowWidthSpinner), "wrap");
        consoleTypeSelector.addConstrainedButton(panel, ConsoleType.NATIVE, "skip|");

        return panel;
    }

    /**
     * The console spinners are enabled only while JAVA is selected; under NATIVE they are
     * disabled, yet validateSettings still reads and stores their values.
     */
    private void updateConsoleFieldsEnabled() {
        boolean javaConsole = consoleTypeSelector.isSelected(ConsoleType.JAVA);
        bufferSizeSpinner.setEnabled(javaConsole);
        windowHeightSpinner.setEnabled(javaConsole);
        windowWidthSpinner.setEnabled(javaConsole);
    }

    /**
     * The console choices offered by the selector. toString returns the display label instead of
     * the constant name, and getDescription supplies the longer text for XmlValueProvider.
     */
    public enum ConsoleType implements XmlValueProvider {
        JAVA("Java console",
                "A terminal window is shown when you start a local session or a remote session with a configured start command. The terminal window supports text input, sending an interrupt signal with CTRL-D to the profiled application, text selection and clipboard operations."),
        NATIVE("Native console",
                "On Windows, you also have the option to use the native console. This console does not integrate with ZendeNo's \"Window\" menu.");

        private final String label;
        private final String description;

        ConsoleType(String label, String description) {
            this.label = label;
            this.description = description;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
