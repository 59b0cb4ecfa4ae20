/*
 * Binds a SliderEditor's slider and text field to a double value kept between min and max. A
 * slider only holds integers, so every value is multiplied by scale on the way in and divided by
 * it on the way out; with two decimals, scale is 100 and 0.5 becomes slider position 50.
 * setSliderValue sets up the text document, the end labels and the slider range, then pushes the
 * value. readTextValue parses the field through BoundedDecimalFormat, falls back to the slider's
 * clamped value, and rewrites the field with the formatted result. Programmatic slider moves run
 * with the slider listener switched off, so they do not come back as model updates.
 */
package app.swing.table;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import graph.transform.Converter;

final class DoubleSliderItem extends ValueBinding2
{
	final double min;
	final double max;
	/**
	 * Multiplier between a double value and its integer slider position, used both when writing
	 * and when reading the slider.
	 */
	long scale;
	final int decimals;
	Converter formatter;
	private final SliderEditor editor2;
	
	public DoubleSliderItem(SliderEditor editor, EditorKeys keys)
	{
		super(editor);
		this.editor2 = editor;
		
		Number minValue = (Number)keys.get(EditorKeys.MINIMUM);
		Number maxValue = (Number)keys.get(EditorKeys.MAXIMUM);
		Number decimalValue = (Number)keys.get(EditorKeys.DECIMALS);
				
		min = minValue.doubleValue();
		max = maxValue.doubleValue();
		decimals = decimalValue.intValue();
		// Compute the scale value that supports
		// the indicated number of decimal places.
		long factor = 1;
		// Builds 10 to the power of decimals: 3 gives 1000, and zero or a negative count leaves
		// the factor at 1, so slider positions equal whole values.
		for (int index = 0; index < decimals; index++)
		{
			factor *= 10;
		}
		scale = factor;
		formatter = new BoundedDecimalFormat(
			SliderEditor.localeOf(keys), min, max);
	}
	
	/**
	 * Takes the scale as given and fixes decimals at 1 whatever the scale is; the locale comes
	 * from the editor's keys instead of a separate key set.
	 */
	public DoubleSliderItem(SliderEditor editor, double min, double max, long scale)
	{
		super(editor);
		this.editor2 = editor;
		this.min = min;
		this.max = max;
		this.scale = scale;
		this.decimals = 1;
		
		formatter = new BoundedDecimalFormat(
			SliderEditor.localeOf(editor.keys), min, max);
	}

	Converter formatter()
	{
		return formatter;
	}

	void setTextValue(Number number)
	{
		// Make sure the current event does not cause more
		// events to be written to the data model.
		if (number == null)
		{
			throw new IllegalArgumentException(
				"Item value may not be null.");
		}
		// The slider listener is off only around setValue, so this move does not call
		// updateFromEvent; Math.rint rounds halves to even, so 2.5 with scale 1 lands on position
		// 2.
		SliderEditor.getSliderListener(editor2).setEnabled(false);
		SliderEditor.getSlider(editor2).setValue(
			(int)Math.rint(number.doubleValue() * scale));
		SliderEditor.getSliderListener(editor2).setEnabled(true);
	}

	Number readSliderValue()
	{
		// Reports the slider position converted back to a value and clamped to min and max.
		return new Double(getClampedValue());
	}

	Number readTextValue()
	{
		// Computed before parsing so it can stand in when the text is empty or malformed.
		double clamped = getClampedValue();
		Double number = null;
		try
		{	
			// The formatter clamps the parsed number to min and max and returns null for empty
			// text; the Double class is loaded once and cached in SliderEditor.stringType.
			number = (Double)formatter.parse(SliderEditor.getTextField(editor2).getText(), SliderEditor.stringType == null ? (SliderEditor.stringType = SliderEditor.loadClass("java.lang.Double")) : SliderEditor.stringType);
			if (number == null)
			{
				number = new Double(clamped);
			}
			// Writing the formatted number back shows the user the clamped, locale-formatted value
			// that is actually returned.
			SliderEditor.getTextField(editor2).setText(formatter.format(number, SliderEditor.stringType == null ? (SliderEditor.stringType = SliderEditor.loadClass("java.lang.Double")) : SliderEditor.stringType));
		}
		catch (NumberFormatException ignore)
		{
			// A NumberFormatException comes from malformed text; the field is reset to the
			// slider's value rather than kept.
			number = new Double(clamped);
			SliderEditor.getTextField(editor2).setText(formatter.format(number, SliderEditor.stringType == null ? (SliderEditor.stringType = SliderEditor.loadClass("java.lang.Double")) : SliderEditor.stringType));
		}
		return number;
	}

	void setSliderValue(Number number)
	{
		JLabel minLabel = new JLabel(getMinLabel(), SwingConstants.RIGHT);
		// Label table keyed by slider positions, so the keys must be the scaled bounds, not the
		// raw doubles.
		Hashtable<Number, JComponent> hashtable = new Hashtable<Number, JComponent>(5);
		NumberFormatter2 numberDocument = new NumberFormatter2(SliderEditor.localeOf(editor2.keys));
		// Negative input is allowed only when the key holds Boolean.TRUE; a missing key or any
		// other value leaves the document's default.
		Object flag = editor2.keys.get(EditorKeys.ALLOW_NEGATIVE);
		if (Boolean.TRUE.equals(flag))
		{
			numberDocument.setAllowNegative(true);
		}
		// Each call installs a new document, so the allow-negative setting is read again every
		// time.
		SliderEditor.getTextField(editor2).setDocument(numberDocument);
		
		minLabel.setFont(minLabel.getFont().deriveFont(SliderEditor.getFontSize()));
		minLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		JLabel maxLabel = new JLabel(getMaxLabel(), SwingConstants.LEFT);
		maxLabel.setHorizontalAlignment(SwingConstants.LEFT);
		maxLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		
		// The maximum label reuses the minimum label's derived font so both ends share one size.
		maxLabel.setFont(minLabel.getFont());
		
		// Define slider constraints.
		int minimum = (int)Math.rint(min * scale);
		// Bounds are scaled the same way as values: min 0, max 1 and scale 100 give a slider range
		// of 0 to 100.
		int maximum = (int)Math.rint(max * scale);
				
		hashtable.put(new Integer(minimum), minLabel);
		hashtable.put(new Integer(maximum), maxLabel);
		SliderEditor.getSlider(editor2).setMinimum(minimum);
		SliderEditor.getSlider(editor2).setMaximum(maximum);
		SliderEditor.getSlider(editor2).setLabelTable(hashtable);
		// setTextValue moves the slider quietly; refreshText then updates the field from the same
		// number.
		setTextValue(number);
		refreshText(number);
	}

	private double getClampedValue()
	{
		// Guards against positions outside the range: position 150 with scale 100 and max 1.0
		// yields 1.0.
		double value = (double)SliderEditor.getSlider(editor2).getValue() / scale;
		if (value < min)
		{
			value = min;
		}
		else if (value > max)
		{
			value = max;
		}
		return value;
	}
	
	private String getMinLabel()
	{
		// Label priority is the editor's properties, then a String in the keys, then min formatted
		// by the converter.
		if (SliderEditor.getProperties(editor2) != null && SliderEditor.getProperties(editor2).containsKey(DefaultStyle.MIN_LABEL))
		{
			String key = (String)SliderEditor.getProperties(editor2).get(DefaultStyle.MIN_LABEL);
			return SliderEditor.localizeKey(editor2, key);
		}
		else if (editor2.keys.get(DefaultStyle.MIN_LABEL) instanceof String)
		{
			String key = (String)editor2.keys.get(DefaultStyle.MIN_LABEL);
			return SliderEditor.localizeKey(editor2, key);
		}
		return formatter.format(new Double(min), SliderEditor.stringType == null ? (SliderEditor.stringType = SliderEditor.loadClass("java.lang.Double")) : SliderEditor.stringType);
	}
	
	private String getMaxLabel()
	{
		if (SliderEditor.getProperties(editor2) != null && SliderEditor.getProperties(editor2).containsKey(DefaultStyle.MAX_LABEL))
		{
			String key = (String)SliderEditor.getProperties(editor2).get(DefaultStyle.MAX_LABEL);
			return SliderEditor.localizeKey(editor2, key);
		}
		else if (editor2.keys.get(DefaultStyle.MAX_LABEL) instanceof String)
		{
			String key = (String)editor2.keys.get(DefaultStyle.MAX_LABEL);
			return SliderEditor.localizeKey(editor2, key);
		}
		return formatter.format(new Double(max), SliderEditor.stringType == null ? (SliderEditor.stringType = SliderEditor.loadClass("java.lang.Double")) : SliderEditor.stringType);
	}
}
