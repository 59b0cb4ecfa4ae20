/*
 * Extends the generic probe editor with four JDBC options, three of them followed by a help hint
 * on the same row. Three values are stored on an SqlProbeConfig, while the record-connections
 * value is kept in flag 0 of the probe settings. Keeping literals for events belongs under
 * replacing literals, so that box is bound to the replace box and indented one level deeper. load
 * and save move the values between the boxes and these two stores, and save reports each change to
 * the probes view.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HelpHint;
import com.welneria.framework.gui.UiConstants;
import com.zendeno.agent.probe.apache5.SqlProbeConfig;
import com.zendeno.backend.ProbeType;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class JdbcProbePanel extends ProbeEditorPanel {

    public static final String RECORD_CONNECTIONS_NAME = "recordOpenConnectionsCheckBox";
    public static final String PREPARED_STATEMENTS_NAME = "preparedStatementsCheckBox";
    public static final String REPLACE_LITERALS_NAME = "replaceUnpreparedLiteralsCheckBox";
    public static final String KEEP_LITERALS_NAME = "keepLiteralsForEventsCheckBox";

    private JCheckBox recordConnectionsBox;
    private JCheckBox preparedStatementsBox;
    private JCheckBox replaceLiteralsBox;
    private JCheckBox keepLiteralsBox;

    public JdbcProbePanel(ProbeType probeType, ProbeTable probesView) {
        super(probeType, probesView);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        recordConnectionsBox = register(new JCheckBox(FrontendMessages.getMessage("record.virtual.connections.checkbox")));
        recordConnectionsBox.setName(RECORD_CONNECTIONS_NAME);
        preparedStatementsBox = register(new JCheckBox(FrontendMessages.getMessage("resolve.parameters.of.prepared.statements.checkbox")));
        preparedStatementsBox.setName(PREPARED_STATEMENTS_NAME);
        replaceLiteralsBox = register(new JCheckBox(FrontendMessages.getMessage("replace.literals.in.unprepared.statements.checkbox")));
        replaceLiteralsBox.setName(REPLACE_LITERALS_NAME);
        keepLiteralsBox = register(new JCheckBox(FrontendMessages.getMessage("keep.literals.for.events.checkbox")));
        keepLiteralsBox.setName(KEEP_LITERALS_NAME);
    }

    @Override
    protected JComponent createPanel() {
        JPanel panel = (JPanel) super.createPanel();

        // Shared by the first three rows: each spans the row and is split in two, so the help hint
        // sits in the same cell after the box.
        String rowConstraints = getRowConstraints() + ", spanx, split 2, gapleft " + UiConstants.checkBoxWidth;
        panel.add(bindToCheckBox(recordConnectionsBox), rowConstraints);
        panel.add(new HelpHint(FrontendMessages.getHtml("jdbc.probe.settings.record.open.connections",
                "This option corresponds to the persistent state of \"Record leaks\" action in the " +
                        "\"Connection leaks\" view of the JDBC probe."), recordConnectionsBox));

        panel.add(bindToCheckBox(preparedStatementsBox), rowConstraints);
        panel.add(new HelpHint(FrontendMessages.getHtml("jdbc.probe.settings.prepared.statements",
                "Parameters of prepared statements are shown as question " +
                        "marks in the hot spots view. For debugging purposes you can show the parameter " +
                        "values in the events view. This option adds memory overhead."), preparedStatementsBox));

        panel.add(bindToCheckBox(replaceLiteralsBox), rowConstraints);
        panel.add(new HelpHint(FrontendMessages.getHtml("jdbc.probe.settings.unprepared.literals",
                "With this option you can group unprepared statements in the hot spots view. ZendeNo " +
                        "analyzes the SQL statement and tries to replace literals with question marks. For certain SQL dialects " +
                        "and delimiter options, this may have no effect or yield partial replacements."), replaceLiteralsBox));
        // Bound through SwingLafUtils rather than GuiUtils, indented by two widths under the
        // replace box, and followed by no help hint.
        panel.add(SwingLafUtils.bindEnabled(keepLiteralsBox, replaceLiteralsBox), getRowConstraints() + ", spanx, gapleft " + (2*UiConstants.checkBoxWidth));
        return panel;
    }

    @Override
    protected String getEnabledHint() {
        // The {0} placeholder is filled with zendeno.probes, which becomes the link's href in the
        // returned HTML.
        return FrontendMessages.buildHtml("jdbc.probe.settings", "For a discussion on the JDBC probe settings, " +
                "see the <a href=\"{0}\">help topic on probes</a>.").format("zendeno.probes");
    }

    @Override
    protected void load() {
        super.load();
        // Read from flag 0, unlike the three boxes below, which come from the config.
        recordConnectionsBox.setSelected(isRecordConnections());
        SqlProbeConfig probe = getProbe();
        preparedStatementsBox.setSelected(probe.getPreparedStatementParams());
        replaceLiteralsBox.setSelected(probe.getReplaceUnpreparedLiterals());
        keepLiteralsBox.setSelected(probe.getKeepLiteralsForEvents());
    }

    // the first probe flag holds the record-open-connections state
    private boolean isRecordConnections() {
        return getSettings().getFlags()[0];
    }

    @Override
    public void save() {
        super.save();
        SqlProbeConfig probe = getProbe();
        // trackChange gets the old flag before setFlag overwrites index 0, the same index that
        // isRecordConnections reads.
        getProbesView().trackChange(recordConnectionsBox.isSelected(), isRecordConnections());
        getSettings().setFlag(recordConnectionsBox.isSelected(), 0);
        getProbesView().trackChange(preparedStatementsBox.isSelected(), probe.getPreparedStatementParams());
        probe.setPreparedStatementParams(preparedStatementsBox.isSelected());
        getProbesView().trackChange(replaceLiteralsBox.isSelected(), probe.getReplaceUnpreparedLiterals());
        probe.setReplaceUnpreparedLiterals(replaceLiteralsBox.isSelected());
        getProbesView().trackChange(keepLiteralsBox.isSelected(), probe.getKeepLiteralsForEvents());
        probe.setKeepLiteralsForEvents(keepLiteralsBox.isSelected());
    }

    /**
     * Casts the config, so it is only valid while the panel edits a probe whose config is an
     * SqlProbeConfig.
     */
    private SqlProbeConfig getProbe() {
        return (SqlProbeConfig)getSettings().getConfig();
    }
    
}
