/*
 * Edits the session's ProbeTelemetryView for the call tracer. The options are the maximum number
 * of recorded traces, whether calls into filtered classes are recorded, the time display base, and
 * two method-display flags. The trace options live in a TraceRecordingPanel; the rest are plain
 * controls. createButtons builds them all, and layoutContent stacks three titled sections.
 * loadFromModel and applyChanges copy values between the controls and the view, and the apply
 * always succeeds.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.chart.options.RelativeBase;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.view.ProbeTelemetryView;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CallTracerSettings extends ViewSettingsDialogBase
{
	private static final String settingsKey = "zendeno.views.cpu.tracer.settings";
	
	private TraceRecordingPanel traceRecordingPanel;
	private RadioButtonGroup timeDisplayCombo;
	private JCheckBox showSignatureBox;
	private JCheckBox showClassNamesBox;

	public CallTracerSettings(FrontendFrame frontend)
	{
		super(frontend);
		setTabsShown(false);
		buildDialog();
	}
	
	public ProbeTelemetryView getSettings()
	{
		// Fetched through the host frame on each call, so load and apply act on the view the
		// session currently holds.
		return ((FrontendFrame) getSettingsHost()).getSession2().getTelemetryView();
	}
	
	@Override
	protected String getHelpKey()
	{
		return settingsKey;
	}

	@Override
	protected void loadFromModel()
	{
		ProbeTelemetryView settings = getSettings();
		traceRecordingPanel.setRecordFiltered(settings.isRecordFiltered());
		// The spinner's model has a minimum of 0 and no maximum, so a negative stored count is
		// outside its range.
		traceRecordingPanel.setMaxTraces(settings.getMaxTraces());
		timeDisplayCombo.setSelected(settings.getTimeDisplay());
		showSignatureBox.setSelected(settings.isShowSignature());
		showClassNamesBox.setSelected(settings.isShowClassNames());
	}

	@Override
	protected boolean applyChanges()
	{
		ProbeTelemetryView settings = getSettings();
		// getMaxTraces unboxes the spinner's Integer value.
		settings.setMaxTraces(traceRecordingPanel.getMaxTraces());
		settings.setRecordFiltered(traceRecordingPanel.isRecordFiltered());
		// The cast holds because timeDisplayCombo is built from RelativeBase.values().
		settings.setTimeDisplay((RelativeBase) timeDisplayCombo.getSelected());
		settings.setShowSignature(showSignatureBox.isSelected());
		settings.setShowClassNames(showClassNamesBox.isSelected());
		return true;
	}
	
	@Override
	protected void createButtons()
	{
		super.createButtons();
		timeDisplayCombo = new RadioButtonGroup(RelativeBase.values());
		showSignatureBox = new JCheckBox("Show signature");
		showClassNamesBox = new JCheckBox("Show class names in method nodes");
		// No target component and styling off, so TraceRecordingPanel's isStyled returns false and
		// getTargetComponent returns null.
		traceRecordingPanel = new TraceRecordingPanel(null, false);
	}

	@Override
	protected void layoutContent()
	{
		super.layoutContent();
		setTitle("Call Tracer View Settings");
		JPanel contentPanel = getSinglePanel();
		// fillx with each section added as growx, wrap puts every titled section on its own row,
		// stretched to the full width.
		contentPanel.setLayout(new MigLayout("insets 0, fillx"));
		contentPanel.add(createTraceRecordingPanel(), "growx, wrap");
		contentPanel.add(createTimeDisplayPanel(), "growx, wrap");
		contentPanel.add(createMethodDisplayPanel(), "growx, wrap");
	}

	private JPanel createTraceRecordingPanel()
	{
		JPanel panel = SwingUtils.createTitledPanel("Trace Recording");
		panel.setLayout(new BorderLayout());
		panel.add(traceRecordingPanel, BorderLayout.CENTER);
		return panel;
	}

	private JPanel createTimeDisplayPanel()
	{
		JPanel panel = SwingUtils.createTitledPanel("Time Display");
		// wrap with a single column makes each time-display radio button a separate row; gapy 0
		// keeps them tight.
		panel.setLayout(new MigLayout("insets 0, gapy 0, wrap", "[]", "[]"));
		timeDisplayCombo.addAllTo(panel);
		return panel;
	}

	private JPanel createMethodDisplayPanel()
	{
		JPanel panel = SwingUtils.createTitledPanel("Method Display");
		panel.setLayout(new MigLayout("insets 0, gapy 0, wrap", "[]", ""));
		panel.add(showSignatureBox);
		panel.add(showClassNamesBox);
		return panel;
	}
	
	@Override
	public ViewBase onShown()
	{
		return getSettings();
	}
}
