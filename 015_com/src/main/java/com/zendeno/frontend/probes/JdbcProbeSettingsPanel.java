/*
 * Extends the shared probe settings panel with JDBC options: recording open connections for leak
 * analysis, resolving prepared statement parameters, replacing literals in unprepared statements,
 * and keeping those literals for events. Three of the values live in JdbcProbeSettings, while the
 * connection-recording choice is kept in the probe's flag array at index 0. initComponents creates
 * and names the checkboxes and buildPanel places them, with help icons beside the first three.
 * loadSettings and saveSettings move values between the checkboxes, the settings and the flag.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HelpIcon;
import com.welneria.framework.gui.SizeConstants;
import com.zendeno.agent.probe.settings.JdbcProbeSettings;
import com.zendeno.config.Probe;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class JdbcProbeSettingsPanel extends ProbeSettingsPanel
{
    /**
     * Names set on the four checkboxes with setName; they are public so code outside the panel can
     * find each checkbox by name.
     */
    public static final String RECORD_CONNECTIONS_CHECKBOX_NAME = "recordOpenConnectionsCheckBox";
    public static final String PREPARED_STATEMENTS_CHECKBOX_NAME = "preparedStatementsCheckBox";
    public static final String UNPREPARED_LITERALS_CHECKBOX_NAME = "replaceUnpreparedLiteralsCheckBox";
    public static final String KEEP_LITERALS_CHECKBOX_NAME = "keepLiteralsForEventsCheckBox";

    private JCheckBox recordConnectionsBox;
    private JCheckBox preparedStatementsBox;
    private JCheckBox replaceLiteralsBox;
    private JCheckBox keepLiteralsBox;

    public JdbcProbeSettingsPanel(Probe probe, ProbeSettingsContext ctx)
    {
        super(probe, ctx);
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();

        recordConnectionsBox = registerComponent(new JCheckBox("Record open virtual connections for connection leak analysis"));
        recordConnectionsBox.setName(RECORD_CONNECTIONS_CHECKBOX_NAME);
        preparedStatementsBox = registerComponent(new JCheckBox("Resolve parameters of prepared statements for single events"));
        preparedStatementsBox.setName(PREPARED_STATEMENTS_CHECKBOX_NAME);
        replaceLiteralsBox = registerComponent(new JCheckBox("Replace literals in unprepared statements"));
        replaceLiteralsBox.setName(UNPREPARED_LITERALS_CHECKBOX_NAME);
        keepLiteralsBox = registerComponent(new JCheckBox("Keep literals for events view"));
        keepLiteralsBox.setName(KEEP_LITERALS_CHECKBOX_NAME);
    }

    @Override
    protected JComponent buildPanel()
    {
        final JPanel panel = (JPanel) super.buildPanel();

        // Shared constraint for the three top checkboxes: each starts a new indented row spanning
        // all columns, and split 2 keeps the following HelpIcon in the same cell.
        final String c = getNewlineConstraints() + ", spanx, split 2, gapleft " + SizeConstants.INDENT;

        panel.add(enableWithProbe(recordConnectionsBox), c);
        panel.add(new HelpIcon("This option corresponds to the persistent state of " +
                        "\"Record leaks\" action in the \"Connection leaks\" view of the JDBC probe.",
                new JComponent[]{recordConnectionsBox}));

        panel.add(enableWithProbe(preparedStatementsBox), c);
        panel.add(new HelpIcon("Parameters of prepared statements are shown as question marks in the hot spots view. " +
                        "For debugging purposes you can show the parameter values in the events view. This option adds memory overhead.",
                new JComponent[]{preparedStatementsBox}));

        panel.add(enableWithProbe(replaceLiteralsBox), c);
        panel.add(new HelpIcon("With this option you can group unprepared statements in the hot spots view. ZendeNo analyzes the SQL statement and tries to " +
                "replace literals with question marks. For certain SQL dialects and delimiter options, this may have no effect or yield partial replacements.",
                new JComponent[]{replaceLiteralsBox}));

        // Keep-literals sits one indent deeper, has no help icon, and takes its enabled state from
        // replaceLiteralsBox, so it can be changed only while literal replacement is selected.
        panel.add(EditorUiUtils.bindEnabled(keepLiteralsBox, replaceLiteralsBox),
                getNewlineConstraints() + ", spanx, gapleft " + 2 * SizeConstants.INDENT);

        return panel;
    }

    @Override
    protected String getHelpText()
    {
        return "For a discussion on the JDBC probe settings, see the " +
                "<a href=\"zendeno.probes\">help topic on probes</a>.";
    }

    @Override
    protected void loadSettings()
    {
        super.loadSettings();

        // This box is read from the probe flag, not from the settings object, matching where
        // saveSettings writes it.
        recordConnectionsBox.setSelected(getRecordLeaksFlag());

        final JdbcProbeSettings settings = getSettings();

        preparedStatementsBox.setSelected(settings.isResolvePreparedParameters());
        replaceLiteralsBox.setSelected(settings.isReplaceUnpreparedLiterals());
        keepLiteralsBox.setSelected(settings.isKeepLiteralsForEvents());
    }

    // flag 0 of the probe holds the persistent "Record leaks" state
    private boolean getRecordLeaksFlag() {
        // Throws ArrayIndexOutOfBoundsException if the probe's flag array is empty.
        return getProbe().getFlags()[0];
    }

    @Override
    public void saveSettings()
    {
        super.saveSettings();

        final JdbcProbeSettings settings = getSettings();

        // The old flag is read before setFlag overwrites index 0, so recordChange sees the
        // previous state; setFlag takes the value first and the index second.
        getSettingsUpdater().recordChange(recordConnectionsBox.isSelected(), getRecordLeaksFlag());
        getProbe().setFlag(recordConnectionsBox.isSelected(), 0);

        // The same record-then-set order is used for each settings property, so every change is
        // compared against the stored value before that value is replaced.
        getSettingsUpdater().recordChange(preparedStatementsBox.isSelected(), settings.isResolvePreparedParameters());
        settings.setResolvePreparedParameters(preparedStatementsBox.isSelected());

        getSettingsUpdater().recordChange(replaceLiteralsBox.isSelected(), settings.isReplaceUnpreparedLiterals());
        settings.setReplaceUnpreparedLiterals(replaceLiteralsBox.isSelected());

        getSettingsUpdater().recordChange(keepLiteralsBox.isSelected(), settings.isKeepLiteralsForEvents());
        settings.setKeepLiteralsForEvents(keepLiteralsBox.isSelected());
    }

    private JdbcProbeSettings getSettings()
    {
        return (JdbcProbeSettings) getProbe().getSettings();
    }
}
