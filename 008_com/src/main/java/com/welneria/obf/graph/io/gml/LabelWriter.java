/*
 * Writes a text label's display attributes. Most keys are written only when they differ from their
 * defaults. A label with null or empty text writes nothing at all.
 */
package com.welneria.obf.graph.io.gml;

import com.welneria.obf.diagram.TextComponent;
import com.welneria.obf.graph.io.ColorCodec;
import com.welneria.obf.graph.util.Logger;
import com.welneria.obf.graph.util.SerializerFactory;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;

public class LabelWriter implements GraphmlHandler
{
	public void write(Object value, GraphmlWriter writer) throws IOException
	{
		TextComponent label = (TextComponent) value;
		
		if(label.getText() == null || label.getText().equals(""))
			return;
		
		writer.writeString("text", label.getText());
		
		if (label.getBorderColor() != null)
			writer.writeString("outline", ColorCodec.formatColor(label.getBorderColor()));

		if (label.getBackground() != null)
			writer.writeString("fill", ColorCodec.formatColor(label.getBackground()));

		// Black is the default text colour and is not written.
		if (label.getForeground() != null && !label.getForeground().equals(Color.black))
			writer.writeString("color", ColorCodec.formatColor(label.getForeground()));

		// Font size and font name are always written, unlike the optional keys around them.
		writer.writeInt("fontSize",label.getFontSize());

		if (label.getFontStyle() != Font.PLAIN)
			writer.writeString("fontStyle", fontStyleName(label.getFontStyle()));

		writer.writeString("fontName", label.getFontName());

		// Alignment 1 is the default. alignmentName maps 0 to left, 2 to right and any other value
		// to center.
		if (label.getAlignment() != 1)
			writer.writeString("alignment", alignmentName(label.getAlignment()));

		if (label.getRotation() != 0)
			writer.writeDouble("rotationAngle", label.getRotation());

		if (label.getConfigurationName() != null && !"default".equals(label.getConfigurationName()))
			writer.writeString("configuration", label.getConfigurationName());
		
		// Content size is written whenever a configuration name is set, including "default", or
		// when the flags equal 4. The label's x and y values are written as width and height.
		if ( (label.getConfigurationName() != null) || (label.getFlags() == 4))
		{
			writer.writeDouble("contentWidth", label.getX());
			writer.writeDouble("contentHeight", label.getY());
		}

		// Any non-zero flag value is written as an auto-size policy name, which PointList
		// supplies.
		if (label.getFlags() != 0)
			writer.writeString("autoSizePolicy", PointList.autoSizePolicyName(label.getFlags()));

		if (label.getUserData() != null)
		{
			try
			{
				String data = SerializerFactory.getDefault().serialize(label.getUserData(), label.getUserData().getClass());
				writer.writeString("userdataclass", label.getUserData().getClass().getName());
				writer.writeString("userdata", data);
			}
			catch (Exception ex)
			{
				Logger.warn("Could not write userdata " + label.getUserData() + " " + ex);
			}
		}

		if(label.isUnderlined())
			writer.writeBoolean("underlineText", true);
		
		// Visibility is written only as false, so a missing key means visible.
		if(!label.isVisible())
			writer.writeBoolean("visible", false);
	}

	/**
	 * Bold and italic together give bolditalic. Any style outside the four known values is written
	 * as plain.
	 */
	public static String fontStyleName(int style)
	{
		switch (style)
		{
			case Font.PLAIN:
				return "plain";
			case Font.BOLD:
				return "bold";
			case Font.ITALIC:
				return "italic";
			case Font.BOLD | Font.ITALIC:
				return "bolditalic";
			default :
				return "plain";
		}
	}

	public static String alignmentName(byte align)
	{
		switch (align)
		{
			case 0 :
				return "left";
			case 2 :
				return "right";
			default :
				return "center";
		}
	}
}
