/*
 * Adds a call-trace checkbox to the export dialog of the call trace view and keeps its state in
 * the dialog settings. The checkbox is created in wrapWithToolBar, so loadSettings and
 * saveSettings depend on that method having run first.
 */
package com.zendeno.frontend.k.b.calltrace;

import com.zendeno.frontend.d.display.ExportDialog;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.settings3.ExportFormat;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ExportCallTracesPanel extends ExportDialog<CallTraceView>
{

	private JCheckBox exportCheckBox;

	public ExportCallTracesPanel(Window parent, CallTraceView view)
	{
		super(parent, view);
	}

	@Override
	protected void wrapWithToolBar(JPanel contents)
	{
		exportCheckBox = new JCheckBox(CpuMessages.getString("export.call.traces.checkbox")); //$NON-NLS-1$
		contents.add(exportCheckBox);
		// Registers the checkbox against the HTML format in the base dialog's component-format map
		// before the base class builds the toolbar.
		getComponentFormats().put(exportCheckBox, ExportFormat.HTML);
		super.wrapWithToolBar(contents);
	}

	@Override
	protected void loadSettings()
	{
		super.loadSettings();
		exportCheckBox.setSelected(getSettings().isExportCallTraces());
	}

	@Override
	protected void saveSettings()
	{
		super.saveSettings();
		getSettings().setExportCallTraces(exportCheckBox.isSelected());
	}

}
