/*
 * Builds and runs a modal dialog that picks an export format and options for one exportable view,
 * offering only the formats that view supports. computeSize lays out one radio button per
 * available format, plus an options panel. setVisible loads saved settings and preselects a format
 * before showing. initialize validates the input and writes the choices back to the shared export
 * settings. Components registered in componentFormats are enabled only while one of their mapped
 * formats is selected, so the CSV separator field works only for CSV.
 */
package com.zendeno.frontend.widgets;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.undo.UndoableTextField;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.ExportFormat;
import com.zendeno.export.ExportOptions;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ExportDialog<V extends ExportableView> extends AbstractDialog
{
	/**
	 * Component names that let the check boxes and separator field be looked up by name.
	 */
	public static final String openExportedCheckBoxName = "openExportedCheckBox";
	public static final String addSessionCheckBoxName = "addSessionCheckBox";
	public static final String csvSeparatorTextFieldName = "csvSeparatorTextField";

	private V view;

	private JCheckBox openExportedCheckBox;
	private JCheckBox addSessionCheckBox;
	private JTextField csvSeparatorField;
	/**
	 * Filled in computeSize with one entry per available format; the lookups in getSelectedFormat
	 * and selectCurrentFormat depend on it being built first.
	 */
	private Map<JRadioButton, ExportFormat> formatButtons;

	/**
	 * Maps each format-dependent component to the formats that enable it. One component may have
	 * several formats, hence a multimap. The export callback may add entries in wrapWithToolBar.
	 */
	private Multimap<JComponent, ExportFormat> componentFormats = ArrayListMultimap.create();

	public ExportDialog(Window window, V view)
	{
		super(window);
		this.view = view;
		initialize2();
	}

	protected V getLayoutConstraints()
	{
		return view;
	}

	protected Multimap<JComponent, ExportFormat> getComponentFormats()
	{
		return componentFormats;
	}

	/**
	 * Scans the radio buttons for the selected one. It throws when none is selected, which
	 * setVisible(true) prevents by calling selectCurrentFormat before anything reads the format.
	 */
	public ExportFormat getSelectedFormat()
	{
		for (Map.Entry<JRadioButton, ExportFormat> entry : formatButtons.entrySet())
		{
			if (entry.getKey().isSelected())
			{
				return entry.getValue();
			}
		}
		throw new RuntimeException("No export format selected");
	}

	@Override
	protected String getDialogTitle()
	{
		return "Export View";
	}

	@Override
	protected JComponent computeSize()
	{
		JPanel formatPanel = SwingLafUtils.createTitledPanel("Format");
		formatPanel.setLayout(new MigLayout("insets 0", "[grow]"));
		// The separator field is created before the loop so it can be registered for CSV and added
		// beneath the CSV button. It is still registered when the view lacks CSV, where it is
		// never laid out.
		csvSeparatorField = new UndoableTextField(1);
		csvSeparatorField.setName(csvSeparatorTextFieldName);
		componentFormats.put(csvSeparatorField, ExportFormat.CSV);
		ButtonGroup radioGroup = new ButtonGroup();
		formatButtons = new HashMap<JRadioButton, ExportFormat>();
		for (ExportFormat format : ExportFormat.values())
		{
			addFormatButton(formatPanel, radioGroup, format, formatButtons);
			// Placing the label and field right after the CSV button puts them on the next row,
			// indented under it.
			if (format == ExportFormat.CSV && isFormatAvailable(format))
			{
				formatPanel.add(SwingLafUtils.bindEnabled(new JLabel("Separate with:"), csvSeparatorField), "newline 0, split, gapleft " + Dimens.INDENT);
				formatPanel.add(csvSeparatorField);
			}
		}
		JPanel optionsPanel = SwingLafUtils.createTitledPanel("Options");
		optionsPanel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

		openExportedCheckBox = new JCheckBox("Open exported file");
		openExportedCheckBox.setName(openExportedCheckBoxName);
		addSessionCheckBox = new JCheckBox("Add session name to suggested file name");
		addSessionCheckBox.setName(addSessionCheckBoxName);

		// Must follow creation of both check boxes, because wrapWithToolBar adds them to the
		// panel.
		wrapWithToolBar(optionsPanel);

		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[fill, grow]", "[]unrel"));
		panel.add(formatPanel);
		panel.add(optionsPanel);

		return panel;
	}

	protected void wrapWithToolBar(JPanel optionsPanel)
	{
		// The callback may add its own components and format mappings to the options panel before
		// the standard check boxes are added.
		DetailLayout exportCallback = view.getExportCallback();
		if (exportCallback != null)
		{
			exportCallback.build(optionsPanel, componentFormats);
		}
		optionsPanel.add(openExportedCheckBox);
		// The session-name option appears only when the view sits in a SessionFrame, but its value
		// is still loaded and saved in every case.
		if (view.getFrame() instanceof SessionFrame)
		{
			optionsPanel.add(addSessionCheckBox);
		}
	}

	@Override
	protected int getBaseWidth()
	{
		return 350;
	}

	@Override
	protected int getBaseHeight()
	{
		return -1;
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			// Selection happens before showing so that getSelectedFormat cannot throw, and so the
			// enabled state matches the preselected format.
			selectCurrentFormat();
			updateComponentEnabled(getSelectedFormat());
		}
		super.setVisible(visible);
	}

	private void selectCurrentFormat()
	{
		loadSettings();
		ExportFormat format = getInitialFormat();
		for (Map.Entry<JRadioButton, ExportFormat> entry : formatButtons.entrySet())
		{
			if (entry.getValue() == format)
			{
				entry.getKey().setSelected(true);
				return;
			}
		}
		// Fallback when the initial format has no button: it selects whichever button the HashMap
		// iterates first. It needs at least one available format, or next() throws.
		formatButtons.keySet().iterator().next().setSelected(true);
	}

	@Override
	protected void initialize()
	{
		// On failed validation, it returns before saving and before super.initialize runs.
		if (!validate2())
		{
			return;
		}
		saveSettings();
		super.initialize();
	}

	protected boolean validate2()
	{
		String text = csvSeparatorField.getText();
		// A separator of only whitespace, such as "  ", trims to empty and is rejected, but only
		// when CSV is the chosen format.
		if (getSelectedFormat() == ExportFormat.CSV && text.trim().isEmpty())
		{
			IconLoader.showMessage(this, "Please enter a CSV separator", null, JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	protected void loadSettings()
	{
		ExportOptions settings = getSettings();
		csvSeparatorField.setText(settings.getCsvSeparator());
		openExportedCheckBox.setSelected(settings.isOpenFile());
		addSessionCheckBox.setSelected(settings.isAddSessionName());

		DetailLayout exportCallback = view.getExportCallback();
		if (exportCallback != null)
		{
			exportCallback.uninstall();
		}
	}

	protected void saveSettings()
	{
		ExportOptions settings = getSettings();
		settings.setFormat(getSelectedFormat());
		// The separator is stored only for CSV, so choosing another format keeps the previously
		// saved separator.
		if (getSelectedFormat() == ExportFormat.CSV)
		{
			settings.setCsvSeparator(csvSeparatorField.getText());
		}
		settings.setOpenFile(openExportedCheckBox.isSelected());
		settings.setAddSessionName(addSessionCheckBox.isSelected());

		DetailLayout exportCallback = view.getExportCallback();
		if (exportCallback != null)
		{
			exportCallback.install();
		}
	}

	private void addFormatButton(JPanel formatPanel, ButtonGroup radioGroup, final ExportFormat format, Map<JRadioButton, ExportFormat> formatButtons)
	{
		if (!isFormatAvailable(format))
		{
			return;
		}
		JRadioButton formatButton = new JRadioButton(format.toString());
		formatButton.setName(format.name());
		// The map lets the selected button be translated back into its format.
		formatButtons.put(formatButton, format);
		formatButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				updateComponentEnabled(format);
			}
		});
		radioGroup.add(formatButton);
		String group = format.getHelpText();
		// With help text the constraint becomes "newline,sgx buttons, split 2", so the button
		// shares its row with a ComponentGroup and all such buttons get equal width. Without help
		// text it is just "newline".
		formatPanel.add("newline" + (group != null ? ",sgx buttons, split 2" : ""), formatButton);
		if (group != null)
		{
			formatPanel.add(new ComponentGroup(group, formatButton));
		}
	}

	private void updateComponentEnabled(ExportFormat selectedFormat)
	{
		for (JComponent component : componentFormats.keySet())
		{
			// Example: the separator field maps to [CSV], so selecting XML disables it and
			// selecting CSV enables it.
			component.setEnabled(componentFormats.get(component).contains(selectedFormat));
		}
	}

	private ExportFormat getInitialFormat()
	{
		// Starts from the saved format. Example: saved CSV on a view that supports XML but not CSV
		// yields XML.
		ExportFormat result = getSettings().getFormat();

		// Fall back to XML if the view does not support CSV
		if (result == ExportFormat.CSV && !isFormatAvailable(ExportFormat.CSV) && isFormatAvailable(ExportFormat.XML))
		{
			result = ExportFormat.XML;
		}
		// Fall back to CSV if the view does not support XML
		else if (result == ExportFormat.XML && !isFormatAvailable(ExportFormat.XML) && isFormatAvailable(ExportFormat.CSV))
		{
			result = ExportFormat.CSV;
		}

		// The saved or swapped format is returned only if the view supports it. Otherwise the
		// result falls back to HTML.
		for (ExportFormat format : ExportFormat.values())
		{
			if (isFormatAvailable(format)
				&& result == format)
			{
				return format;
			}
		}

		return ExportFormat.HTML;
	}

	private boolean isFormatAvailable(ExportFormat format)
	{
		return view.isFormatSupported(format);
	}

	/**
	 * Reads the application-wide export options, so every dialog instance shares and overwrites
	 * the same settings.
	 */
	protected ExportOptions getSettings()
	{
		return ProfilerConfig.getInstance().getSettingsStore().getExportOptions();
	}
}
