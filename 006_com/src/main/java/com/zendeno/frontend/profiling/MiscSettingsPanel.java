/*
 * Builds the miscellaneous options panel of the profiling settings dialog: VM life cycle, update
 * intervals of dynamic views, console type and size, and agent debug parameters. onReset loads
 * these from the session returned by getSettingsPage().getSession2(), and computeEnabled writes
 * them back with lower bounds on the console values, always returning true. The two console radio
 * buttons report to actionPerformed, which calls updateEnabledState so the buffer and window size
 * spinners can be used only with the Java console. The debug panel is hidden for remote-attach
 * sessions.
 */
package com.zendeno.frontend.profiling;

import com.welneria.framework.platform.SystemUtil;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.a.option.SessionType;
import com.zendeno.frontend.settings.AbstractOptionPanel;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.Session;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class MiscSettingsPanel extends AbstractOptionPanel implements ActionListener {
    private static final String HELP_ID = "zendeno.sessions.profiling.misc";
    private JCheckBox keepVmAliveCheckBox;
    private JSpinner cpuUpdateIntervalSpinner;
    private JSpinner tableUpdateIntervalSpinner;
    private JTextField debugParametersField;
    /**
     * Kept as a field so onReset can show or hide it according to the session's connection type.
     */
    private JPanel debugPanel;
    private JRadioButton javaConsoleButton;
    private JRadioButton nativeConsoleButton;
    /**
     * Makes the two console buttons mutually exclusive; onReset always selects one of them.
     */
    private ButtonGroup consoleTypeGroup;
    private JSpinner bufferSizeSpinner;
    private JSpinner windowWidthSpinner;
    private JSpinner windowHeightSpinner;

    public MiscSettingsPanel(ProfilingSettingsDialog aDialog) {
        super(aDialog);
        initialize();
        layoutPanel();
        addListeners();
    }

    @Override
    public void actionPerformed(ActionEvent aEvent) {
        updateEnabledState();
    }

    @Override
    protected boolean computeEnabled() {
        Session config = getSettingsPage().getSession2();
        checkBooleanChanged(keepVmAliveCheckBox.isSelected(), config.isVmCannotExit());
        config.setVmCannotExit(keepVmAliveCheckBox.isSelected());
        // The long period backs the CPU views interval and the short period backs the tables and
        // graphs interval, both in seconds as labelled.
        int longPeriod = (Integer)cpuUpdateIntervalSpinner.getValue();
        checkIntChanged(longPeriod, config.getAutoUpdatePeriodLong());
        config.setAutoUpdatePeriodLong(longPeriod);
        int shortPeriod = (Integer)tableUpdateIntervalSpinner.getValue();
        checkIntChanged(shortPeriod, config.getAutoUpdatePeriodShort());
        config.setAutoUpdatePeriodShort(shortPeriod);
        // Surrounding whitespace is trimmed before comparing and storing, so "  -x " is saved as
        // "-x".
        String debugParameters = debugParametersField.getText().trim();
        checkObjectChanged(debugParameters, config.getLibraryDebugParameters());
        config.setLibraryDebugParameters(debugParameters);
        boolean nativeConsole = nativeConsoleButton.isSelected();
        checkBooleanChanged(nativeConsole, config.isNativeConsole());
        config.setNativeConsole(nativeConsole);
        // Buffer size, width and height are stored no lower than 200, 20 and 10. For example, a
        // buffer spinner value of 50 is saved as 200, while 5000 is kept as is.
        int bufferSize = (Integer)bufferSizeSpinner.getValue();
        checkIntChanged(bufferSize, config.getConsoleBufferSize());
        config.setConsoleBufferSize(Math.max(bufferSize, 200));
        int width = (Integer)windowWidthSpinner.getValue();
        checkIntChanged(width, config.getConsoleSizeWidth());
        config.setConsoleSizeWidth(Math.max(width, 20));
        int height = (Integer)windowHeightSpinner.getValue();
        checkIntChanged(height, config.getConsoleSizeHeight());
        config.setConsoleSizeHeight(Math.max(height, 10));
        return true;
    }

    @Override
    protected void onReset() {
        Session config = getSettingsPage().getSession2();
        keepVmAliveCheckBox.setSelected(config.isVmCannotExit());
        cpuUpdateIntervalSpinner.setValue(config.getAutoUpdatePeriodLong());
        tableUpdateIntervalSpinner.setValue(config.getAutoUpdatePeriodShort());
        // The debug panel is shown for every connection type except REMOTE_ATTACH.
        debugPanel.setVisible(config.getConnectionType() != SessionType.REMOTE_ATTACH);
        debugParametersField.setText(config.getLibraryDebugParameters());
        // Exactly one console button ends up selected, chosen by the stored flag.
        if (config.isNativeConsole()) {
            nativeConsoleButton.setSelected(true);
        } else {
            javaConsoleButton.setSelected(true);
        }

        bufferSizeSpinner.setValue(config.getConsoleBufferSize());
        ((SpinnerNumberModel)bufferSizeSpinner.getModel()).setStepSize(1000);
        windowWidthSpinner.setValue(config.getConsoleSizeWidth());
        windowHeightSpinner.setValue(config.getConsoleSizeHeight());
        // setSelected on the radio buttons fires no action event, so the spinner states are
        // refreshed explicitly here.
        updateEnabledState();
    }

    private void initialize() {
        keepVmAliveCheckBox = new JCheckBox("Keep VM alive");
        cpuUpdateIntervalSpinner = createSpinner(4);
        tableUpdateIntervalSpinner = createSpinner(4);
        debugParametersField = new JTextField();
        javaConsoleButton = new JRadioButton("Java console");
        nativeConsoleButton = new JRadioButton("Native console (Windows only)");
        // The native console option can be picked by the user only on Windows.
        nativeConsoleButton.setEnabled(SystemUtil.isWindows());
        consoleTypeGroup = new ButtonGroup();
        consoleTypeGroup.add(javaConsoleButton);
        consoleTypeGroup.add(nativeConsoleButton);
        bufferSizeSpinner = createSpinner(6);
        windowWidthSpinner = createSpinner(3);
        windowHeightSpinner = createSpinner(3);
    }

    private JSpinner createSpinner(int aColumns) {
        SpinnerNumberModel model = new SpinnerNumberModel();
        // Minimum of 1 with the default step of 1; aColumns only sets the editor width.
        model.setMinimum(1);
        JSpinner spinner = new JSpinner(model);
        ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().setColumns(aColumns);
        return spinner;
    }

    private void layoutPanel() {
        // A single fill-and-grow column with wrap stretches each sub-panel across the full width
        // on its own row.
        setLayout(new MigLayout("insets 0, wrap", "[fill, grow]", ""));
        add(createVmLifeCyclePanel());
        add(createDynamicViewsPanel());
        add(createConsolePanel());
        debugPanel = createDebugPanel();
        add(debugPanel);
        FrontendUtil.enableHelp(this, "zendeno.sessions.profiling.misc");
    }

    private void addListeners() {
        javaConsoleButton.addActionListener(this);
        nativeConsoleButton.addActionListener(this);
    }

    private JPanel createDebugPanel() {
        JPanel panel = SwingUtils.createTitledPanel("Profiling Agent Debug Parameters");
        panel.setLayout(new MigLayout("insets 0", "[][fill, grow]", "[al base]0[]"));
        panel.add(new JLabel("Debug parameters: "));
        panel.add(debugParametersField, "wrap");
        panel.add(SwingUtils.useSmallerFont(new JLabel("Only for debugging purposes, see help for more information.")),
            "skip"
        );
        return panel;
    }

    private JPanel createVmLifeCyclePanel() {
        JPanel panel = SwingUtils.createTitledPanel("VM Life Cycle Control");
        panel.setLayout(new MigLayout("insets 0, wrap"));
        panel.add(keepVmAliveCheckBox);
        return panel;
    }

    private JPanel createDynamicViewsPanel() {
        JPanel panel = SwingUtils.createTitledPanel("Dynamic Views");
        panel.setLayout(new MigLayout("insets 0, wrap", "[][][]", "[][al base][al base]"));
        addIntervalRow("Update interval for CPU views:", cpuUpdateIntervalSpinner, panel);
        addIntervalRow("Update interval for tables and graphs:", tableUpdateIntervalSpinner, panel);
        return panel;
    }

    /**
     * Adds three cells, which fill one row of the three-column panel, so each call lands on its
     * own row.
     */
    private void addIntervalRow(String aLabelText, JSpinner aSpinner, JPanel aPanel) {
        aPanel.add(new JLabel(aLabelText));
        aPanel.add(aSpinner);
        aPanel.add(new JLabel("seconds"));
    }

    private JPanel createConsolePanel() {
        JPanel panel = SwingUtils.createTitledPanel("Console Settings");
        panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[al base][al base][al base][]"));
        panel.add(new JLabel("Console type:"));
        panel.add(javaConsoleButton);
        // sgx size puts both row labels in one width group so their spinners line up. skip leaves
        // column 0 empty, and gapleft indents the row under the Java console text.
        // bindEnabledState ties each label to a spinner so the label greys out with it.
        panel.add(SwingUtils.bindEnabledState(new JLabel("Buffer size:"), bufferSizeSpinner), "skip, sgx size, split, gapleft "+radioButtonWidth);
        panel.add(bufferSizeSpinner);
        panel.add(SwingUtils.bindEnabledState(new JLabel("lines"), bufferSizeSpinner), "wrap");
        panel.add(SwingUtils.bindEnabledState(new JLabel("Window size:"), windowWidthSpinner), "skip, sgx size, split, gapleft "+radioButtonWidth);
        panel.add(windowWidthSpinner);
        panel.add(SwingUtils.bindEnabledState(new JLabel("x"), windowWidthSpinner));
        panel.add(windowHeightSpinner);
        panel.add(SwingUtils.bindEnabledState(new JLabel("characters"), windowWidthSpinner), "wrap");
        // skip places the native button in column 1, under the Java console options.
        panel.add(nativeConsoleButton, "skip");
        return panel;
    }

    private void updateEnabledState() {
        // Only the Java console uses buffer and window size; selecting the native console disables
        // all three spinners, and the bound labels follow them.
        boolean enabled = javaConsoleButton.isSelected();
        bufferSizeSpinner.setEnabled(enabled);
        windowHeightSpinner.setEnabled(enabled);
        windowWidthSpinner.setEnabled(enabled);
    }
}
