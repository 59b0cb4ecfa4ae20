/*
 * Settings panel for the JDBC probe with four checkboxes: record open connections, resolve
 * prepared-statement parameters, replace literals in unprepared statements, and keep literals for
 * events. Each of the first three sits on its own row next to a HelpLabel, and keep-literals is
 * indented below replace-literals and tied to it. The open-connections value lives in the probe
 * config's special recording flags. The other three live in the JdbcSettings payload. ensureBuilt
 * reads them, and commit writes them after super.commit.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.agent.probe.hbase.JdbcSettings;
import com.zendeno.frontend.panels.MessageBundle;
import com.zendeno.settings.Probe2;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class JdbcProbePanel extends ProbePanel {
    /**
     * Component names given to the four checkboxes through setName.
     */
    public final static String recordOpenConnectionsCheckBox = "recordOpenConnectionsCheckBox";
    public final static String preparedStatementsCheckBox = "preparedStatementsCheckBox";
    public final static String replaceUnpreparedLiteralsCheckBox = "replaceUnpreparedLiteralsCheckBox";
    public final static String keepLiteralsForEventsCheckBox = "keepLiteralsForEventsCheckBox";


    private JCheckBox recordOpenConnectionsField;

    private JCheckBox preparedStatementsField;
    private JCheckBox replaceUnpreparedLiteralsField;

    private JCheckBox keepLiteralsField;

    public JdbcProbePanel(Probe2 probeItem, ProbeTableView view) {
        super(probeItem, view);
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        recordOpenConnectionsField = addComponent(new JCheckBox(MessageBundle.getMessage("record.virtual.connections.checkbox")));
        recordOpenConnectionsField.setName(recordOpenConnectionsCheckBox);
        preparedStatementsField = addComponent(new JCheckBox(MessageBundle.getMessage("resolve.parameters.of.prepared.statements.checkbox")));
        preparedStatementsField.setName(preparedStatementsCheckBox);
        replaceUnpreparedLiteralsField = addComponent(new JCheckBox(MessageBundle.getMessage("replace.literals.in.unprepared.statements.checkbox")));
        replaceUnpreparedLiteralsField.setName(replaceUnpreparedLiteralsCheckBox);
        keepLiteralsField = addComponent(new JCheckBox(MessageBundle.getMessage("keep.literals.for.events.checkbox")));
        keepLiteralsField.setName(keepLiteralsForEventsCheckBox);
    }

    @Override
    protected JComponent isTransparent() {
        JPanel panel = (JPanel) super.isTransparent();
        // Shared by the three checkbox rows. split 2 leaves room in the row for the HelpLabel
        // added after each box.
        String layoutSettings = "newline, spanx, split 2, gapleft " + ThemeColors.gap;
        panel.add(bindEnabledState(recordOpenConnectionsField), layoutSettings);
        // The HelpLabel is passed the checkbox it belongs to.
        panel.add(new HelpLabel(
            MessageBundle.getHtml(
                "jdbc.probe.settings.record.open.connections",
                "This option corresponds to the persistent state of \"Record leaks\" action in the \"Connection leaks\" view of the JDBC probe."
            ),
            recordOpenConnectionsField
        ));
        panel.add(bindEnabledState(preparedStatementsField), layoutSettings);
        panel.add(new HelpLabel(
            MessageBundle.getHtml(
                "jdbc.probe.settings.prepared.statements",
                "Parameters of prepared statements are shown as question marks in the hot spots view. For debugging purposes you can show the parameter values in the events view. This option adds memory overhead."
            ),
            preparedStatementsField
        ));
        panel.add(bindEnabledState(replaceUnpreparedLiteralsField), layoutSettings);
        panel.add(new HelpLabel(
            MessageBundle.getHtml(
                "jdbc.probe.settings.unprepared.literals",
                "With this option you can group unprepared statements in the hot spots view. ZendeNo analyzes the SQL statement and tries to replace literals with question marks. For" +
                    " certain SQL dialects and delimiter options, this may have no effect or yield partial replacements."
            ),
            replaceUnpreparedLiteralsField
        ));
        // bindToToggleEnabled ties the keep-literals box to the replace-literals box. Its double
        // gap indents it one level deeper, and it has no help label.
        panel.add(SwingUtils.bindToToggleEnabled(keepLiteralsField, replaceUnpreparedLiteralsField), "newline, spanx, gapleft " + 2 * ThemeColors.gap);
        return panel;
    }

    @Override
    protected String getTitleText() {
        // Replaces {0} in the message with the "zendeno.probes" help topic, so the title links to
        // the probes help page.
        return MessageBundle.getHtmlMessage(
            "jdbc.probe.settings",
            "For a discussion on the JDBC probe settings, see the <a href=\"{0}\">help topic on probes</a>."
        ).format("zendeno.probes");
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();
        // Read from the probe config's flag array, not from JdbcSettings.
        recordOpenConnectionsField.setSelected(isRecordOpenConnections());
        JdbcSettings jdbcSettings = getJdbcConfig();
        preparedStatementsField.setSelected(jdbcSettings.isPreparedStatements());
        replaceUnpreparedLiteralsField.setSelected(jdbcSettings.isReplaceUnprepared());
        keepLiteralsField.setSelected(jdbcSettings.isKeepLiterals());
    }

    // Open connection recording is kept in the first special recording flag of the probe
    private boolean isRecordOpenConnections() {
        return getProbeConfig().getRecordSpecial()[0];
    }

    @Override
    public void commit() {
        super.commit();
        JdbcSettings jdbcSettings = getJdbcConfig();
        BuiltInProbesPanel s = getSettingsModel();
        // The old flag is read before setRecordSpecial writes index 0, the same index that
        // isRecordOpenConnections reads.
        s.applyFlag(recordOpenConnectionsField.isSelected(), isRecordOpenConnections());
        getProbeConfig().setRecordSpecial(recordOpenConnectionsField.isSelected(), 0);
        // As above, each JdbcSettings flag is given to applyFlag before its setter overwrites it.
        s.applyFlag(preparedStatementsField.isSelected(), jdbcSettings.isPreparedStatements());
        jdbcSettings.setPreparedStatements(preparedStatementsField.isSelected());
        s.applyFlag(replaceUnpreparedLiteralsField.isSelected(), jdbcSettings.isReplaceUnprepared());
        jdbcSettings.setReplaceUnprepared(replaceUnpreparedLiteralsField.isSelected());
        s.applyFlag(keepLiteralsField.isSelected(), jdbcSettings.isKeepLiterals());
        jdbcSettings.setKeepLiterals(keepLiteralsField.isSelected());
    }

    private JdbcSettings getJdbcConfig() {
        return (JdbcSettings) getProbeConfig().getConfiguration();
    }

}
