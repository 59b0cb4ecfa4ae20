/*
 * Integer counterpart of the double slider binding: slider positions equal the values directly,
 * with no scaling. Bounds come from an EditorModel or explicit arguments, and IntegerConverter
 * formats labels and parses the text field. setSliderValue configures the document, labels and
 * range, then pushes the value. readTextValue parses the field, falling back to the slider
 * position, and writes the formatted result back.
 */
package app.swing.table;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import graph.transform.Converter;

final class IntSliderItem extends ValueBinding2
{
	final int min;
	final int max;
	final Converter formatter;
	private final SliderEditor editor3;
	
	/**
	 * MINIMUM and MAXIMUM must hold Numbers; a missing entry is null and calling intValue on it
	 * throws NullPointerException.
	 */
	public IntSliderItem(SliderEditor editor, EditorModel model)
	{
		super(editor);
		this.editor3 = editor;
		Number min = (Number)model.get(EditorModel.MINIMUM);
		Number max = (Number)model.get(EditorModel.MAXIMUM);
		this.min = min.intValue();
		this.max = max.intValue();
		formatter = new IntegerConverter(
			min.intValue(), max.intValue());
	}
	
	public IntSliderItem(SliderEditor editor, int min, int max)
	{
		super(editor);
		this.editor3 = editor;
		this.min = min;
		this.max = max;
		formatter = new IntegerConverter(min, max);
	}

	Converter formatter()
	{
		return formatter;
	}

	void setTextValue(Number number)
	{
		// Make sure the current event does not cause more
		// events to be written.
		if (number == null)
		{
			throw new IllegalArgumentException(
				"Item value may not be null.");
		}
		// The listener is off only for this setValue, so the move is not reported back through
		// updateFromEvent.
		SliderEditor.getSliderListener(editor3).setEnabled(false);
		// intValue drops any fraction, so a Double of 3.9 sets position 3.
		SliderEditor.getSlider(editor3).setValue(number.intValue());
		SliderEditor.getSliderListener(editor3).setEnabled(true);
	}

	Number readSliderValue()
	{
		// The slider position is returned as is; no clamping is applied here.
		return new Integer(SliderEditor.getSlider(editor3).getValue());
	}

	Number readTextValue()
	{
		// Read before parsing so it can stand in when the text is empty or malformed.
		int value = SliderEditor.getSlider(editor3).getValue();
		Integer number = null;
		try
		{
			// The Integer class is loaded once and cached in SliderEditor.objectType; a null parse
			// result falls back to the slider position.
			number = (Integer)formatter.parse(SliderEditor.getTextField(editor3).getText(), SliderEditor.objectType == null ? (SliderEditor.objectType = SliderEditor.loadClass("java.lang.Integer")) : SliderEditor.objectType);
			if (number == null)
			{
				number = new Integer(value);
			}
			SliderEditor.getTextField(editor3).setText(formatter.format(number, SliderEditor.objectType == null ? (SliderEditor.objectType = SliderEditor.loadClass("java.lang.Integer")) : SliderEditor.objectType));
		}
		catch (NumberFormatException ignore)
		{
			// Malformed text resets the field to the current slider value.
			number = new Integer(value);
			SliderEditor.getTextField(editor3).setText(formatter.format(number, SliderEditor.objectType == null ? (SliderEditor.objectType = SliderEditor.loadClass("java.lang.Integer")) : SliderEditor.objectType));
		}
		return number;
	}

	void setSliderValue(Number number)
	{
		// A new document replaces any previous one on each call, so the allow-negative flag is
		// read again every time.
		RestrictedDocument document = new RestrictedDocument();
		Object flag = editor3.keys.get(EditorModel.ALLOW_NEGATIVE);
		if (Boolean.TRUE.equals(flag))
		{
			document.setAllowNegative(true);
		}
		SliderEditor.getTextField(editor3).setDocument(document);
		
		JLabel minLabel = new JLabel(getMinLabel(), SwingConstants.RIGHT);
		minLabel.setFont(minLabel.getFont().deriveFont(SliderEditor.getFontSize()));
		minLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		
		JLabel maxLabel = new JLabel(getMaxLabel(), SwingConstants.LEFT);
		maxLabel.setHorizontalAlignment(SwingConstants.LEFT);
		maxLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		
		// Use the font size of the minimum label for
		// the maximum label.
		maxLabel.setFont(minLabel.getFont());
		
		// If min equals max, the second put replaces the first, and only the maximum label
		// remains.
		Hashtable<Number, JComponent> hashtable = new Hashtable<Number, JComponent>(5);
		hashtable.put(new Integer(min), minLabel);
		hashtable.put(new Integer(max), maxLabel);
		SliderEditor.getSlider(editor3).setMinimum(min);
		SliderEditor.getSlider(editor3).setMaximum(max);
		SliderEditor.getSlider(editor3).setLabelTable(hashtable);
		// setTextValue moves the slider quietly; refreshText then updates the field from the same
		// number.
		setTextValue(number);
		refreshText(number);
	}
	
	private String getMinLabel()
	{
		// Label priority is the editor's properties, then a String in the keys, then min formatted
		// by the converter.
		if (SliderEditor.getProperties(editor3) != null && SliderEditor.getProperties(editor3).containsKey(DefaultStyle.MIN_LABEL))
		{
			String key = (String)SliderEditor.getProperties(editor3).get(DefaultStyle.MIN_LABEL);
			return SliderEditor.localizeKey(editor3, key);
		}
		else if (editor3.keys.get(DefaultStyle.MIN_LABEL) instanceof String)
		{
			String key = (String)editor3.keys.get(DefaultStyle.MIN_LABEL);
			return SliderEditor.localizeKey(editor3, key);
		}
		return formatter.format(new Integer(min), SliderEditor.objectType == null ? (SliderEditor.objectType = SliderEditor.loadClass("java.lang.Integer")) : SliderEditor.objectType);
	}
	
	private String getMaxLabel()
	{
		if (SliderEditor.getProperties(editor3) != null && SliderEditor.getProperties(editor3).containsKey(DefaultStyle.MAX_LABEL))
		{
			String key = (String)SliderEditor.getProperties(editor3).get(DefaultStyle.MAX_LABEL);
			return SliderEditor.localizeKey(editor3, key);
		}
		else if (editor3.keys.get(DefaultStyle.MAX_LABEL) instanceof String)
		{
			String key = (String)editor3.keys.get(DefaultStyle.MAX_LABEL);
			return SliderEditor.localizeKey(editor3, key);
		}
		return formatter.format(new Integer(max), SliderEditor.objectType == null ? (SliderEditor.objectType = SliderEditor.loadClass("java.lang.Integer")) : SliderEditor.objectType);
	}
}
