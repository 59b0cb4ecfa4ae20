/*
 * Popup selector for two hot spot options: how values are summed and whether unprofiled classes
 * appear on their own or are added to the calling class. Two segmented selectors hold the current
 * choice. readValue builds a HotSpotSettings from their state, and applyValue pushes one back into
 * them. The current ValueUnit supplies the wording for labels and summaries. The class can also
 * restore a choice from Properties and register the matching command-line options.
 */
package com.zendeno.frontend.calltree.tracking;

import com.welneria.framework.gui.LayoutCallbacks;
import com.welneria.framework.gui.PopupSelector;
import com.welneria.framework.gui.SegmentedSelector;
import com.welneria.framework.util.StringUtils;
import com.welneria.framework.util.TextUtils;
import com.zendeno.cli.CliOption;
import com.zendeno.core.request.HotSpotMode;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.ui.common.EnumFormat;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Properties;

import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class HotSpotOptionsPanel extends PopupSelector implements PropertyChangeListener
{
	public static final String NAME = "hotspotOptions";
	private static final String UNPROFILED_CLASSES_KEY = "unprofiledclasses";
	/**
	 * Its allowed values are the XML names of the two modes joined with "|".
	 */
	private static final CliOption UNPROFILED_CLASSES_OPTION = new CliOption(
			UNPROFILED_CLASSES_KEY,
			HotSpotMode.SEPARATE.getXmlName() + "|" + HotSpotMode.ADD_TO_CALLING_CLASS.getXmlName(),
			"Selects if unprofiled classes should be shown separately or be added to the calling class. The default value is to show unprofiled classes separately.");
	private static final String VALUE_SUMMATION_KEY = "valuesummation";
	private static final CliOption VALUE_SUMMATION_OPTION = new CliOption(
			VALUE_SUMMATION_KEY,
			EnumFormat.joinKeys(HotSpotType.values()),
			"Determines how the times for hot spots are calculated. Defaults to \"self\".");
	/**
	 * Older key, read only when "unprofiledclasses" is absent, and registered as an option through
	 * the two-argument CliOption constructor.
	 */
	private static final String FILTERED_CLASSES_KEY = "filteredclasses";

	public static final String TITLE = "Hot spot options";
	public static final String TITLE_LABEL = TITLE + ":";
	
	private ValueUnit unit;
	private boolean hideUnprofiled;
	
	private SegmentedSelector<HotSpotType> summationSelector;
	private SegmentedSelector<HotSpotMode> unprofiledSelector;

	public HotSpotOptionsPanel(ValueUnit valueUnit, boolean hideUnprofiled)
	{
		this.unit = valueUnit;
		// Both fields are set before initialize(), and layoutPopup reads both to build labels and
		// to decide whether to show the unprofiled selector.
		this.hideUnprofiled = hideUnprofiled;
		initialize();
		setName(NAME);
	}

	public void setUnit(ValueUnit unit)
	{
		// A change of unit keeps the selected modes but re-selects settings that carry the new
		// unit, so the shown text uses the new unit's words.
		if (this.unit != unit)
		{
			this.unit = unit;
			setSelectedItem(defaultSettings());
			repaint();
		}
	}

	protected HotSpotSettings createSettings()
	{
		return new HotSpotSettings(unit);
	}
	
	@Override
	protected Class<HotSpotSettings> getValueClass()
	{
		return HotSpotSettings.class;
	}

	@Override
	protected String getPrototypeText()
	{
		// TOTAL combined with ADD_TO_CALLING_CLASS produces the ", only profiled" suffix. "
		// classes" is added when the singular is under 10 characters: "time" (4) gets it and
		// "allocated memory" (16) does not.
		return new HotSpotSettings(HotSpotType.TOTAL, HotSpotMode.ADD_TO_CALLING_CLASS, unit)
		.toString() + (unit.getSingular().length() < 10 ? " classes" : "");
	}

	/**
	 * Despite its name, this reads the selectors' current state rather than fixed defaults;
	 * readValue and setUnit both rely on that.
	 */
	protected HotSpotSettings defaultSettings()
	{
		return new HotSpotSettings(summationSelector.getSelected(), unprofiledSelector.getSelected(), unit);
	}

	protected void applySettings(HotSpotSettings settings)
	{
		summationSelector.setSelected(settings.getSummation());
		unprofiledSelector.setSelected(settings.getUnprofiledMode());
	}

	@Override
	protected void createComponents()
	{
		summationSelector = new SegmentedSelector<HotSpotType>(HotSpotType.values());
		unprofiledSelector = new SegmentedSelector<HotSpotMode>(HotSpotMode.values());
		// Both selectors share one action listener and one item listener from the base class, so a
		// change in either is reported through the same path.
		ActionListener actionListener = createActionListener();
		summationSelector.addActionListener(actionListener);
		unprofiledSelector.addActionListener(actionListener);
		ItemListener itemListener = createItemListener();
		summationSelector.addItemListener(itemListener);
		unprofiledSelector.addItemListener(itemListener);
	}

	@Override
	protected void layoutPopup(PopupSelector.PopupPanel panel)
	{
		panel.setLayout(new MigLayout("wrap", "[grow]"));
		panel.append(TextUtils.capitalize(unit.getSingular()) + " calculation:");
		for (JRadioButton button : summationSelector.getButtons())
			button.setText(summationSelector.getValueFor((Object) button).formatName(unit.getPlural()));
		summationSelector.setComponentAdder((LayoutCallbacks.ComponentAdder) panel::append);
		// "split 2" puts two buttons per row, and the shared "sgx buttons" group gives the buttons
		// of both selectors equal width.
		summationSelector.setConstraints("split 2, sgx buttons");
		summationSelector.addTo(panel);

		// When hidden, the unprofiled selector is still created and keeps its current value; it is
		// just never placed.
		if (!hideUnprofiled)
		{
			panel.append("Unprofiled classes:");
			unprofiledSelector.setComponentAdder((LayoutCallbacks.ComponentAdder) panel::append);
			unprofiledSelector.setConstraints("split 2, sgx buttons");
			unprofiledSelector.addTo(panel);
		}
	}

	public boolean loadProperties(Properties properties)
	{
		String name = properties.getProperty(VALUE_SUMMATION_KEY, null);
		HotSpotType summationType = HotSpotType.fromKey(name);
		// On any unresolved name it prints a message and returns false without touching the
		// selection. Summation is checked first, so a bad summation stops it before the unprofiled
		// key is read.
		if (summationType == null)
		{
			System.err.println("Could not find summation mode with name \"" + name + "\"");
			return false;
		}
		
		// The newer key takes precedence; the old "filteredclasses" value is only a fallback.
		name = properties.getProperty(UNPROFILED_CLASSES_KEY, properties.getProperty(FILTERED_CLASSES_KEY, null));
		HotSpotMode unprofiledType = HotSpotMode.forXmlName(name);
		if (unprofiledType == null)
		{
			System.err.println("Could not find unprofiled classes handling type with name \"" + name + "\"");
			return false;
		}

		setSelectedItem(new HotSpotSettings(summationType, unprofiledType, unit));
		return true;
	}

	public void addSummary(List<SelectableItem> l)
	{
		// Assumes the selected value is a HotSpotSettings, as getValueClass declares.
		HotSpotSettings settings = (HotSpotSettings) getSelectedValue();
		l.add(new SelectableItem("Hot spot calculation", settings.getSummation().formatName(unit.getPlural())));
		l.add(new SelectableItem("Unprofiled classes", settings.getUnprofiledMode().toString()));
	}
	
	public String describeCalculation()
	{
		HotSpotSettings settings = (HotSpotSettings) getSelectedValue();
		return settings.getSummation().formatName(StringUtils.capitalizeWords(unit.getSingular()));
	}
	
	public void addOptions(List<CliOption> args)
	{
		args.add(UNPROFILED_CLASSES_OPTION);
		args.add(VALUE_SUMMATION_OPTION);
		// Unlike the other two, this option is built inline with a boolean flag instead of a
		// shared constant.
		args.add(new CliOption(FILTERED_CLASSES_KEY, true));
	}

	@Override
	protected void applyValue(Object toBeRestored)
	{
		applySettings((HotSpotSettings) toBeRestored);
	}

	@Override
	protected Object readValue()
	{
		return defaultSettings();
	}

	@Override
	protected Object createDefaultValue()
	{
		// A fresh HotSpotSettings with SELF summation and SEPARATE handling for the current unit.
		return createSettings();
	}
}
