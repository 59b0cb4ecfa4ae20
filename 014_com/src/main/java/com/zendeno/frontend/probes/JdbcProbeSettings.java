/*
 * Settings panel for the JDBC probe. createRenderer builds four named check boxes, and
 * isSkinEnabled lays them out under the base panel with help text. buildContent loads their state
 * and commit writes it back. Three of the values live in the JdbcProbe object returned by the
 * probe type's getConfig. The leak-recording flag is instead stored as action state 0 of the probe
 * type. The check-box fields are null until createRenderer has run, so isSkinEnabled, buildContent
 * and commit depend on it having run first.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.agent.probe.jdbc.JdbcProbe;
import com.zendeno.settings.ProbeType;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class JdbcProbeSettings extends ProbeSettingsPanel
{

	/**
	 * Public component names set on the check boxes, so that other code can find each box by its
	 * Swing name.
	 */
	public static final String RECORD_OPEN_CONNECTIONS_NAME = "recordOpenConnectionsCheckBox";

	public static final String PREPARED_STATEMENTS_NAME = "preparedStatementsCheckBox";

	public static final String REPLACE_UNPREPARED_LITERALS_NAME = "replaceUnpreparedLiteralsCheckBox";

	public static final String KEEP_LITERALS_NAME = "keepLiteralsForEventsCheckBox";

	private JCheckBox recordOpenConnectionsCheckBox;

	private JCheckBox preparedStatementsCheckBox;

	private JCheckBox replaceUnpreparedLiteralsCheckBox;

	private JCheckBox keepLiteralsCheckBox;

	public JdbcProbeSettings(ProbeType probeType, ProbeTablePanel probesPage)
	{
		super(probeType, probesPage);
	}

	@Override
	protected void createRenderer()
	{
		super.createRenderer();
		recordOpenConnectionsCheckBox =
				register(new JCheckBox("Record open virtual connections for connection leak analysis"));
		recordOpenConnectionsCheckBox.setName(RECORD_OPEN_CONNECTIONS_NAME);
		preparedStatementsCheckBox =
				register(new JCheckBox("Resolve parameters of prepared statements for single events"));
		preparedStatementsCheckBox.setName(PREPARED_STATEMENTS_NAME);
		replaceUnpreparedLiteralsCheckBox =
				register(new JCheckBox("Replace literals in unprepared statements"));
		replaceUnpreparedLiteralsCheckBox.setName(REPLACE_UNPREPARED_LITERALS_NAME);
		keepLiteralsCheckBox =
				register(new JCheckBox("Keep literals for events view"));
		keepLiteralsCheckBox.setName(KEEP_LITERALS_NAME);
	}

	@Override
	protected JComponent isSkinEnabled()
	{
		JPanel panel = (JPanel) super.isSkinEnabled();
		// The constraint string starts a new row with no gap, spans all columns and splits the
		// cell in two. This places the ComponentGroup help text in the same row as the box,
		// indented by Dimens.INDENT.
		panel.add(bindEnabled(recordOpenConnectionsCheckBox), "newline 0, spanx, split 2, gapleft " + Dimens.INDENT);
		panel.add(new ComponentGroup("This option corresponds to the persistent state of \"Record leaks\" action " +
				"in the \"Connection leaks\" view of the JDBC probe.", new JComponent[]{recordOpenConnectionsCheckBox}));
		panel.add(bindEnabled(preparedStatementsCheckBox), "newline 0, spanx, split 2, gapleft " + Dimens.INDENT);
		panel.add(new ComponentGroup("Parameters of prepared statements are shown as question marks in the hot spots " +
				"view. For debugging purposes you can show the parameter values in the events view. " +
				"This option adds memory overhead.", new JComponent[]{preparedStatementsCheckBox}));
		panel.add(bindEnabled(replaceUnpreparedLiteralsCheckBox), "newline 0, spanx, split 2, gapleft " + Dimens.INDENT);
		panel.add(new ComponentGroup("With this option you can group unprepared statements in the hot spots view. " +
				"ZendeNo analyzes the SQL statement and tries to replace literals with question marks. " +
				"For certain SQL dialects and delimiter options, this may have no effect or yield partial replacements.",
				new JComponent[]{replaceUnpreparedLiteralsCheckBox}));
		// This box's enabled state is tied to replaceUnpreparedLiteralsCheckBox instead of going
		// through bindEnabled. The doubled indent places it beneath that box.
		panel.add(SwingLafUtils.bindEnabled(keepLiteralsCheckBox, replaceUnpreparedLiteralsCheckBox), "newline 0, spanx, gapleft " + 2 * Dimens.INDENT);
		return panel;
	}

	@Override
	protected String getWarning()
	{
		// The link target is the same help key that the probe settings dialog uses, not a web URL.
		return "For a discussion on the JDBC probe settings, see the <a href=\"zendeno.probes\">help topic on probes</a>.";
	}

	@Override
	protected void buildContent()
	{
		super.buildContent();
		// Leak recording is not a JdbcProbe property; it is read from the probe type's action
		// states.
		recordOpenConnectionsCheckBox.setSelected(isRecordOpenConnections());
		JdbcProbe jdbcProbe = getProbeSettings();
		preparedStatementsCheckBox.setSelected(jdbcProbe.isResolvePreparedStatements());
		replaceUnpreparedLiteralsCheckBox.setSelected(jdbcProbe.isReplaceUnpreparedLiterals());
		keepLiteralsCheckBox.setSelected(jdbcProbe.isKeepLiterals());
	}

	// the first persistent action state of the probe is the "Record leaks" action
	private boolean isRecordOpenConnections()
	{
		// This assumes the action-state array has at least one entry. An empty array throws
		// ArrayIndexOutOfBoundsException.
		return getProbeType().getActionStates()[0];
	}

	@Override
	public void commit()
	{
		super.commit();
		JdbcProbe jdbcProbe = getProbeSettings();
		// Each pair of calls passes the stored value to trackChange before the setter overwrites
		// it, so the comparison still sees the old value.
		getProbeConf().trackChange(recordOpenConnectionsCheckBox.isSelected(),
				isRecordOpenConnections());
		// Index 0 is the same index that isRecordOpenConnections reads.
		getProbeType().setActionState(recordOpenConnectionsCheckBox.isSelected(), 0);
		getProbeConf().trackChange(preparedStatementsCheckBox.isSelected(),
				jdbcProbe.isResolvePreparedStatements());
		jdbcProbe.setResolvePreparedStatements(preparedStatementsCheckBox.isSelected());
		getProbeConf().trackChange(replaceUnpreparedLiteralsCheckBox.isSelected(),
				jdbcProbe.isReplaceUnpreparedLiterals());
		jdbcProbe.setReplaceUnpreparedLiterals(replaceUnpreparedLiteralsCheckBox.isSelected());
		getProbeConf().trackChange(keepLiteralsCheckBox.isSelected(), jdbcProbe.isKeepLiterals());
		jdbcProbe.setKeepLiterals(keepLiteralsCheckBox.isSelected());
	}

	private JdbcProbe getProbeSettings()
	{
		// The cast assumes the probe type's config is a JdbcProbe; any other type throws
		// ClassCastException.
		return (JdbcProbe) getProbeType().getConfig();
	}

}
