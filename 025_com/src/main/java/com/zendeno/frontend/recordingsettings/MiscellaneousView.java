/*
 * Edits the miscellaneous part of a session's SessionConfig: the two auto-update periods, the
 * agent debug parameters, and the console type with its buffer and window size. The constructor
 * creates the widgets, lays them out in three titled panels and registers the panel as listener on
 * the console-type radio group. loadSettings copies config values into the widgets. applyChanges
 * reads them back, reports each difference through checkChanged and writes the value to the
 * config. Choosing a console type re-runs updateConsoleControls, which enables the buffer and
 * window-size spinners only for the Java console.
 */
package com.zendeno.frontend.recordingsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.model.Describable;
import com.zendeno.app.ApplicationUtil;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.session.SessionType;
import com.zendeno.frontend.tags.ConfigPanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.PanelContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class MiscellaneousView extends ConfigPanel implements ActionListener {
    /**
     * Resolved once when the class is loaded, then returned unchanged by getTitle.
     */
    public static final String TITLE = FrontendMessages.getMessage("miscellaneous.view.title");

    /**
     * Drives the long auto-update period, whose row label gives the unit as seconds;
     * tablesUpdateSpinner below drives the short period.
     */
    private JSpinner cpuUpdateSpinner;
    private JSpinner tablesUpdateSpinner;
    private JTextField debugParamsField;
    /**
     * Kept as a field so loadSettings can hide the whole panel for remote-attach sessions.
     */
    private JPanel debugPanel;
    private RadioButtonGroup<ConsoleType> consoleTypeSelector;
    private JSpinner bufferSizeSpinner;
    private JSpinner windowWidthSpinner;
    private JSpinner windowHeightSpinner;

    /**
     * Order matters: initComponents must create the widgets before buildLayout adds them to
     * panels, and the listener is attached last, once the radio group exists.
     */
    public MiscellaneousView(PanelContext panelContext) {
        super(panelContext);
        initComponents();
        buildLayout();
        addListeners();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        updateConsoleControls();
    }

    @Override
    protected boolean applyChanges() {
        SessionConfig sessionConf = getSession().getSessionConf();

        // The cast relies on the SpinnerNumberModel built in createSpinner holding Integer values.
        int cpuUpdateInterval = (Integer) SwingLafUtils.getSpinnerValue(cpuUpdateSpinner);
        checkChanged(cpuUpdateInterval, sessionConf.getAutoUpdatePeriodLong());
        sessionConf.setAutoUpdatePeriodLong(cpuUpdateInterval);

        int tablesUpdateInterval = (Integer) SwingLafUtils.getSpinnerValue(tablesUpdateSpinner);
        checkChanged(tablesUpdateInterval, sessionConf.getAutoUpdatePeriodShort());
        sessionConf.setAutoUpdatePeriodShort(tablesUpdateInterval);

        // Surrounding whitespace is trimmed, so a field holding only spaces stores an empty
        // string.
        String debugParams = debugParamsField.getText().trim();
        checkChanged(debugParams, sessionConf.getLibraryDebugParameters());
        sessionConf.setLibraryDebugParameters(debugParams);

        // Any selection other than NATIVE, including JAVA, stores false.
        boolean isNative = consoleTypeSelector.isSelected(ConsoleType.NATIVE);
        checkChanged(isNative, sessionConf.isNativeConsole());
        sessionConf.setNativeConsole(isNative);

        int bufferSize = (Integer) SwingLafUtils.getSpinnerValue(bufferSizeSpinner);
        checkChanged(bufferSize, sessionConf.getConsoleBufferSize());
        // The stored size never goes below 200 lines; for example, a spinner value of 150 is saved
        // as 200 while checkChanged still receives 150.
        sessionConf.setConsoleBufferSize(Math.max(bufferSize, 200));

        int windowWidth = (Integer) SwingLafUtils.getSpinnerValue(windowWidthSpinner);
        checkChanged(windowWidth, sessionConf.getConsoleSizeWidth());
        // Width is stored as at least 20 and height, below, as at least 10, so a 5 x 3 entry is
        // saved as 20 x 10.
        sessionConf.setConsoleSizeWidth(Math.max(windowWidth, 20));

        int windowHeight = (Integer) SwingLafUtils.getSpinnerValue(windowHeightSpinner);
        checkChanged(windowHeight, sessionConf.getConsoleSizeHeight());
        sessionConf.setConsoleSizeHeight(Math.max(windowHeight, 10));
        return true;
    }

    @Override
    public void loadSettings() {
        SessionConfig sessionConf = getSession().getSessionConf();
        cpuUpdateSpinner.setValue(sessionConf.getAutoUpdatePeriodLong());
        tablesUpdateSpinner.setValue(sessionConf.getAutoUpdatePeriodShort());

        // Remote-attach sessions get no visible debug parameter row; the field is still filled, so
        // applyChanges writes its trimmed text back.
        debugPanel.setVisible(sessionConf.getConnectionType() != SessionType.REMOTE_ATTACH);
        debugParamsField.setText(sessionConf.getLibraryDebugParameters());

        boolean nativeCmd = sessionConf.isNativeConsole();
        // The stored flag maps true to NATIVE and false to JAVA.
        consoleTypeSelector.setSelected(nativeCmd ? ConsoleType.NATIVE : ConsoleType.JAVA);

        // After the value is set, the step size is raised to 1000, so each arrow click changes the
        // buffer by 1000 lines.
        bufferSizeSpinner.setValue(sessionConf.getConsoleBufferSize());
        ((SpinnerNumberModel) bufferSizeSpinner.getModel()).setStepSize(1000);

        windowWidthSpinner.setValue(sessionConf.getConsoleSizeWidth());
        windowHeightSpinner.setValue(sessionConf.getConsoleSizeHeight());

        // Run explicitly so the spinners' enabled state matches the console type just loaded,
        // without waiting for a user action.
        updateConsoleControls();
    }

    private void initComponents() {
        // Both interval spinners get a four-column editor; the buffer size gets six columns and
        // the window dimensions three.
        cpuUpdateSpinner = createSpinner(4);
        tablesUpdateSpinner = createSpinner(4);

        debugParamsField = new JTextField();

        // One radio option per ConsoleType constant, in declaration order.
        consoleTypeSelector = new RadioButtonGroup<>(ConsoleType.values());
        // The native option can be chosen only when running on Windows.
        consoleTypeSelector.setOptionAvailable(ConsoleType.NATIVE, ApplicationUtil.isWindows());

        bufferSizeSpinner = createSpinner(6);

        windowWidthSpinner = createSpinner(3);
        windowHeightSpinner = createSpinner(3);
    }

    /**
     * Builds an integer spinner with minimum 1 and no maximum; numColumns sets only the width of
     * the editor's text field.
     */
    private JSpinner createSpinner(int numColumns) {
        SpinnerNumberModel model = new SpinnerNumberModel();
        model.setMinimum(1);
        JSpinner spinner = new JSpinner(model);
        ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(numColumns);
        return spinner;
    }

    private void buildLayout() {
        // A single growing fill column with wrap puts each titled panel on its own row at full
        // width.
        setLayout(new MigLayout("insets 0, wrap", "[fill, grow]", ""));

        add(createDynamicViewsPanel());
        add(createConsolePanel());
        // The debug panel is added last, and its reference is kept for the visibility toggle in
        // loadSettings.
        add(debugPanel = createDebugPanel());
    }

    private void addListeners() {
        consoleTypeSelector.addActionListener((ActionListener) this);
    }

    private JPanel createDebugPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel(FrontendMessages.getMessage("agent.debug.parameters.title"));
        // The label goes in the first column, and split 2 makes the field and its help label share
        // the growing second column.
        panel.setLayout(new MigLayout("insets 0", "[][grow]"));
        panel.add(new JLabel(FrontendMessages.getMessage("debug.parameters.label")));
        panel.add(debugParamsField, "growx, split 2");
        panel.add(new HelpLabel(FrontendMessages.getText("misc.settings.debug.parameters",
                "Debugging parameters for the profiling agent are passed directly to the <tt>-agentpath</tt> VM parameter as comma-separated list. This text box " +
                        "is not visible for remote sessions, because you have to add the parameters to the start script yourself in that case." +
                        "<p>" +
                        "The list of debugging parameters is not documented. In some cases, the profiling agent may recommend such a setting " +
                        "or you can be given such a setting during a support request." +
                        "</p>"),
                new JComponent[]{debugParamsField}));
        return panel;
    }

    private JPanel createDynamicViewsPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel(FrontendMessages.getMessage("dynamic.views.title"));
        // Three columns hold label, spinner and unit, and wrap starts a new row after every third
        // component.
        panel.setLayout(new MigLayout("insets 0, wrap", "[][][]", "[][al base][al base]"));

        addIntervalRow(FrontendMessages.getMessage("update.interval.for.cpu.views.label"), cpuUpdateSpinner, panel);
        addIntervalRow(FrontendMessages.getMessage("update.interval.for.tables.and.graphs.label"), tablesUpdateSpinner, panel);
        return panel;
    }

    /**
     * Adds exactly three components, which fills one row of the three-column layout.
     */
    private void addIntervalRow(String labelText, JSpinner spinner, JPanel panel) {
        panel.add(new JLabel(labelText));
        panel.add(spinner);
        panel.add(new JLabel(FrontendMessages.getMessage("seconds.unit.label")));
    }

    private JPanel createConsolePanel() {
        JPanel panel = SwingLafUtils.createTitledPanel(FrontendMessages.getMessage("console.settings.title"));
        // Column one holds only the console-type label; the radio buttons and the indented size
        // rows use column two.
        panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[al base][al base][al base][]"));
        panel.add(new JLabel(FrontendMessages.getMessage("console.type.label")));
        // The Java option sits beside the label, so the buffer and window rows below it read as
        // its sub-options.
        consoleTypeSelector.addButton(panel, ConsoleType.JAVA);

        // skip leaves column one empty, split keeps label, spinner and unit in one cell, gapleft
        // indents the row under the radio button, and sgx size gives this label and the
        // window-size label one width.
        panel.add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("buffer.size.label")), bufferSizeSpinner), "skip, sgx size, split, gapleft " + radioButtonIndent);
        panel.add(bufferSizeSpinner);
        panel.add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("lines.unit.label")), bufferSizeSpinner), "wrap");

        // Width and height spinners share this row, separated by an x label; the trailing labels
        // are bound to the width spinner only, which updateConsoleControls enables together with
        // the height spinner.
        panel.add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("window.size.label")), windowWidthSpinner), "skip, sgx size, split, gapleft " + radioButtonIndent);
        panel.add(windowWidthSpinner);
        panel.add(SwingLafUtils.bindEnabled(new JLabel("x"), windowWidthSpinner));
        panel.add(windowHeightSpinner);
        panel.add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("characters.unit.label")), windowWidthSpinner), "wrap");

        // The native option comes after the Java-only rows, so those rows stay grouped under the
        // Java button.
        consoleTypeSelector.addButton(panel, ConsoleType.NATIVE, "skip|");

        return panel;
    }

    /**
     * Enables the buffer and window-size spinners only while JAVA is selected; called from
     * actionPerformed and loadSettings.
     */
    private void updateConsoleControls() {
        boolean pureJava = consoleTypeSelector.isSelected(ConsoleType.JAVA);
        bufferSizeSpinner.setEnabled(pureJava);

        windowHeightSpinner.setEnabled(pureJava);
        windowWidthSpinner.setEnabled(pureJava);
    }

    /**
     * Radio options for the console: toString supplies the localized button label and
     * getDescription the longer explanation.
     */
    public enum ConsoleType implements Describable {
        JAVA(FrontendMessages.getMessage("console.type.java"),
                FrontendMessages.getText("console.type.java",
                        "A terminal window is shown when you start a local session or a remote session with a configured start command. The " +
                                "terminal window supports text input, sending an interrupt signal with CTRL-D to the profiled application, text " +
                                "selection and clipboard operations.")),
        NATIVE(FrontendMessages.getMessage("console.type.native"),
                FrontendMessages.getText("console.type.native",
                        "On Windows, you also have the option to use the native console. This console does not integrate with ZendeNo's " +
                                "\"Window\" menu."));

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
