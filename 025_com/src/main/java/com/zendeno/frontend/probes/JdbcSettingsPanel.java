/*
 * Configures the JDBC probe with four checkboxes: recording open connections, resolving
 * prepared-statement parameters, replacing literals in unprepared statements, and keeping those
 * literals for events. The first is stored in the probe's recording flags at index 0, and the
 * other three in JdbcProbeSettings. Each box is laid out with a help button except the last, which
 * is indented under the literal-replacement box and tied to it. refreshFromConfig and saveToConfig
 * move all four values between the boxes and the configuration, recording each change before
 * writing it.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.ComponentUtil;
import com.welneria.framework.gui.HelpButton;
import com.welneria.framework.gui.LayoutConstants;
import com.zendeno.agent.probe.builtin.JdbcProbeSettings;
import com.zendeno.core.Probe;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class JdbcSettingsPanel extends ProbeConfigPanel {
  public static final String RECORD_OPEN_CONNECTIONS_NAME = "recordOpenConnectionsCheckBox";
  public static final String PREPARED_STATEMENTS_NAME = "preparedStatementsCheckBox";
  public static final String REPLACE_UNPREPARED_NAME = "replaceUnpreparedLiteralsCheckBox";
  public static final String KEEP_LITERALS_NAME = "keepLiteralsForEventsCheckBox";
  private JCheckBox recordOpenConnectionsBox;
  private JCheckBox preparedStatementsBox;
  private JCheckBox replaceUnpreparedBox;
  private JCheckBox keepLiteralsBox;

  public JdbcSettingsPanel(Probe probe, ProbeConfigView context) {
    super(probe, context);
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    recordOpenConnectionsBox = addControl(new JCheckBox(FrontendMessages.getMessage("record.virtual.connections.checkbox")));
    recordOpenConnectionsBox.setName(RECORD_OPEN_CONNECTIONS_NAME);
    preparedStatementsBox = addControl(new JCheckBox(FrontendMessages.getMessage("resolve.parameters.of.prepared.statements.checkbox")));
    preparedStatementsBox.setName(PREPARED_STATEMENTS_NAME);
    replaceUnpreparedBox = addControl(new JCheckBox(FrontendMessages.getMessage("replace.literals.in.unprepared.statements.checkbox")));
    replaceUnpreparedBox.setName(REPLACE_UNPREPARED_NAME);
    keepLiteralsBox = addControl(new JCheckBox(FrontendMessages.getMessage("keep.literals.for.events.checkbox")));
    keepLiteralsBox.setName(KEEP_LITERALS_NAME);
  }

  @Override
  protected JComponent buildContent() {
    JPanel panel = (JPanel) super.buildContent();
    // These shared constraints put each checkbox on a new full-width row, split in two so the help
    // button added next shares that row.
    String constraints = "newline, spanx, split 2, gapleft " + LayoutConstants.INDENT;
    panel.add(bindEnabled(recordOpenConnectionsBox), constraints);
    panel.add(new HelpButton(FrontendMessages.getText("jdbc.probe.settings.record.open.connections",
        "This option corresponds to the persistent state of \"Record leaks\" action in the \"Connection leaks\" view of the JDBC probe."), new JComponent[] {recordOpenConnectionsBox}));
    panel.add(bindEnabled(preparedStatementsBox), constraints);
    panel.add(new HelpButton(FrontendMessages.getText("jdbc.probe.settings.prepared.statements",
        "Parameters of prepared statements are shown as question marks in the hot spots view. "
            + "For debugging purposes you can show the parameter values in the events view. This option adds memory overhead."), new JComponent[] {preparedStatementsBox}));
    panel.add(bindEnabled(replaceUnpreparedBox), constraints);
    panel.add(new HelpButton(FrontendMessages.getText("jdbc.probe.settings.unprepared.literals",
        "With this option you can group unprepared statements in the hot spots view. "
            + "ZendeNo analyzes the SQL statement and tries to replace literals with question marks. "
            + "For certain SQL dialects and delimiter options, this may have no effect or yield partial replacements."), new JComponent[] {replaceUnpreparedBox}));
    // Not split, so this box gets no help button; the double indent places it under the box it is
    // tied to.
    panel.add(ComponentUtil.enableWith(keepLiteralsBox, replaceUnpreparedBox), "newline, spanx, gapleft " + 2 * LayoutConstants.INDENT);
    return panel;
  }

  @Override
  protected String getExtraNote() {
    return FrontendMessages.buildHtml("jdbc.probe.settings",
        "For a discussion on the JDBC probe settings, see the <a href=\"{0}\">help topic on probes</a>.")
        .format("zendeno.probes");
  }

  @Override
  protected void refreshFromConfig() {
    super.refreshFromConfig();
    // Read through isRecordOpenConnections rather than JdbcProbeSettings, because this option is
    // stored as a recording flag.
    recordOpenConnectionsBox.setSelected(isRecordOpenConnections());
    JdbcProbeSettings config = getJdbcConfig();
    // The remaining three options all come from the one JdbcProbeSettings fetched above.
    preparedStatementsBox.setSelected(config.isResolvePreparedParameters());
    replaceUnpreparedBox.setSelected(config.isReplaceUnpreparedLiterals());
    keepLiteralsBox.setSelected(config.isKeepLiteralsForEvents());
  }

  /**
   * Index 0 of the recording flags holds this option, and saveToConfig writes the same index, so
   * both must change together. The array is assumed to have at least one element.
   */
  private boolean isRecordOpenConnections() {
    return getProbeConfig().getRecordingFlags()[0];
  }

  @Override
  public void saveToConfig() {
    super.saveToConfig();
    JdbcProbeSettings config = getJdbcConfig();
    // The old value is read before setRecordingFlag, so recordChange receives the state from
    // before the save.
    getProbeView().recordChange(recordOpenConnectionsBox.isSelected(), isRecordOpenConnections());
    getProbeConfig().setRecordingFlag(recordOpenConnectionsBox.isSelected(), 0);
    getProbeView().recordChange(preparedStatementsBox.isSelected(), config.isResolvePreparedParameters());
    config.setResolvePreparedParameters(preparedStatementsBox.isSelected());
    getProbeView().recordChange(replaceUnpreparedBox.isSelected(), config.isReplaceUnpreparedLiterals());
    config.setReplaceUnpreparedLiterals(replaceUnpreparedBox.isSelected());
    getProbeView().recordChange(keepLiteralsBox.isSelected(), config.isKeepLiteralsForEvents());
    config.setKeepLiteralsForEvents(keepLiteralsBox.isSelected());
  }

  /**
   * If the settings are of another type, this cast throws ClassCastException.
   */
  private JdbcProbeSettings getJdbcConfig() {
    return (JdbcProbeSettings) getProbeConfig().getSettings();
  }
}
