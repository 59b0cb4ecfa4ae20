/*
 * Builds a node realizer from a node element's attributes once the element closes. finish picks
 * one of three kinds: an image node when an image attribute is present, a custom-configuration
 * node (a group SizedBox or a GenericNode) when customconfiguration is present, and otherwise a
 * DummyNode shape. Colours, outline style, size and location are then applied to whichever node
 * was built. A nested styleproperties element is gathered by a child handler and applied only to
 * custom nodes. reset seeds the defaults before each element.
 */
package com.welneria.obf.graph.io.gml;

import com.welneria.obf.diagram.DummyNode;
import com.welneria.obf.diagram.NodeRealizer;
import com.welneria.obf.diagram.GenericNode;
import com.welneria.obf.diagram.LineStyle;
import com.welneria.obf.diagram.ImageNode;
import com.welneria.obf.B.I.layout.SizedBox;
import com.welneria.obf.graph.geom.Insets2;
import com.welneria.obf.graph.io.ColorCodec;
import com.welneria.obf.graph.model.Graph;
import com.welneria.obf.graph.util.Logger;
import com.welneria.obf.graph.util.SerializerFactory;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ShapeNodeParser extends Element2
{
	private NodeRealizer node;
	private URL baseUrl;
	/**
	 * Used for both width and height when w or h is absent. When it is null, the realizer keeps
	 * its own size.
	 */
	Double defaultSize;

	/**
	 * Maps each accepted shape name to the byte code given to DummyNode. Several names are aliases
	 * that share a code.
	 */
	private static Map SHAPE_TYPES = new HashMap();

	static
	{
		SHAPE_TYPES.put("ellipse", new Byte((byte) 2));
		SHAPE_TYPES.put("oval", new Byte((byte) 2));
		SHAPE_TYPES.put("circle", new Byte((byte) 2));
		SHAPE_TYPES.put("rectangle", new Byte((byte) 0));
		SHAPE_TYPES.put("triangle", new Byte((byte) 5));
		SHAPE_TYPES.put("parallelogram", new Byte((byte) 3));
		SHAPE_TYPES.put("hexagon", new Byte((byte) 4));
		SHAPE_TYPES.put("diamond", new Byte((byte) 8));
		SHAPE_TYPES.put("octagon", new Byte((byte) 7));
		SHAPE_TYPES.put("roundrectangle", new Byte((byte) 1));
		SHAPE_TYPES.put("rectangle3d", new Byte((byte) 6));
		SHAPE_TYPES.put("trapezoid", new Byte((byte) 9));
		SHAPE_TYPES.put("trapezoid2", new Byte((byte) 10));
	}

	private StylePropertiesHandler styleProperties;

	public ShapeNodeParser(URL baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	/**
	 * A fresh handler is registered for every styleproperties element. This has to happen before
	 * super.startElement, which looks the name up in the children map.
	 */
	public void startElement(String name)
	{
		if ("styleproperties".equals(name))
		{
			styleProperties = new StylePropertiesHandler();
			addChild(name, styleProperties);
		}

		super.startElement(name);
	}

	/**
	 * Clears the node from the previous element. With no attributes at all, the result is a
	 * rectangle at (100, 100).
	 */
	public void reset()
	{
		super.reset();

		this.node = null;

		//defaults
		putValue("type", "rectangle");
		putValue("x", new Double(100));
		putValue("y", new Double(100));
	}

	public void finish()
	{
		if (attributes.get("image") != null)
		{
			ImageNode inf = new ImageNode();
			// The image URL is resolved against baseUrl and loaded at once.
			inf.setImageUrl(resolveUrl(getString("image"), baseUrl));
			inf.load();
			node = inf;
			if (attributes.containsKey("alphaImage"))
				inf.setUseAlpha(getBoolean("alphaImage"));
		}
		else if (attributes.containsKey("customconfiguration"))
		{
			String configuration = getString("customconfiguration");
			// getString returns an empty string, never null, so in practice only the group flag
			// decides between SizedBox and GenericNode.
			boolean isGroup = getBoolean("group");
			GenericNode customNode = null;
			if (isGroup && configuration != null)
			{
				SizedBox groupNode = new SizedBox();
				// Auto-size is turned off while the minimum size, padding and margin are set, then
				// restored from autoResize. Any missing size or inset value reads as 0.
				groupNode.setAutoSize(false);
				groupNode.setConfigurationName(configuration);
				customNode = groupNode;
				groupNode.setLocked(getBoolean("closed"));
				groupNode.setMinHeight(getDouble("closedHeight"));
				groupNode.setMinWidth(getDouble("closedWidth"));
				groupNode.setPadding(new Insets2(
					getDouble("borderInsetTop"),
					getDouble("borderInsetLeft"),
					getDouble("borderInsetBottom"),
					getDouble("borderInsetRight")));
				groupNode.setMargin(new Insets2(
					getDouble("minimalInsetTop"),
					getDouble("minimalInsetLeft"),
					getDouble("minimalInsetBottom"),
					getDouble("minimalInsetRight")));
				groupNode.setAutoSize(getBoolean("autoResize"));
			}
			else
			{
				customNode = new GenericNode();
				customNode.setConfigurationName(configuration);
			}
			// User data needs both keys. The class is loaded by name, and any exception or
			// LinkageError is logged, leaving the node without user data.
			if (attributes.containsKey("userdata") && attributes.containsKey("userdataclass"))
			{
				String data = getString("userdata");
				String cl = getString("userdataclass");
				try
				{
					Object userData = SerializerFactory.getDefault().deserialize(data, Class.forName(cl));
					customNode.setUserData(userData);
				}
				catch (Exception ex)
				{
					Logger.warn("Could not parse userdata " + data + " [" + cl + "] " + ex);
				}
				catch (LinkageError ex)
				{
					Logger.warn("Could not parse userdata " + data + " [" + cl + "] " + ex);
				}
			}
			// The handler is dropped after it is applied so that the next node starts without
			// these properties.
			if (styleProperties != null)
			{
				styleProperties.applyTo(customNode);
				styleProperties = null;
			}
			node = customNode;
		}
		else
		{
			DummyNode shapeNode = new DummyNode();

			//shape type
			String tstring_str = getString("type");
			// A missing or unknown type name falls back to code 2, the same code as ellipse.
			Byte shapeType = (Byte) SHAPE_TYPES.get(tstring_str);
			if (shapeType == null)
				shapeType = new Byte((byte) 2); //fall back safe...
			shapeNode.setShapeType(shapeType);

			//set dropshadows
			String dropShadowColor = getString("dropShadowColor");
			// getString returns an empty string for a missing key, so the shadow colour is set
			// only when one is given.
			if (!"".equals(dropShadowColor))
				shapeNode.setShadowColor(ColorCodec.parseColor(dropShadowColor));
			
			if (attributes.containsKey("dropShadowOffsetX"))
				shapeNode.setShadowOffsetX((byte) getInt("dropShadowOffsetX"));

			if (attributes.containsKey("dropShadowOffsetY"))
				shapeNode.setShadowOffsetY((byte) getInt("dropShadowOffsetY"));

			node = shapeNode;
		}
		if (node != null)
		{
			//fill colors
			Color fillColor = null;
			// Fill, second fill and outline are set only when present. A false hasFill or
			// hasOutline runs afterwards and clears the colour even if one was given.
			if (!"".equals(getString("fill")))
			{
				fillColor = ColorCodec.parseColor(getString("fill"));
				node.setFillColor(fillColor);
			}

			if (!"".equals(getString("fill2")))
			{
				fillColor = ColorCodec.parseColor(getString("fill2"));
				node.setFill2Color(fillColor);
			}

			//line colors
			Color outlineColor = null;
			if (!"".equals(getString("outline")))
			{
				outlineColor = ColorCodec.parseColor(getString("outline"));
				node.setOutlineColor(outlineColor);
			}

			if (attributes.containsKey("hasFill") && getBoolean("hasFill") == false)
				node.setFillColor(null);

			if (attributes.containsKey("hasOutline") && getBoolean("hasOutline") == false)
				node.setOutlineColor(null);
		}

		// width takes precedence over outlineWidth, and the outline width defaults to 1.
		int outlineWidth = 1;

		if (attributes.containsKey("width"))
			outlineWidth = getInt("width");
		else if (attributes.containsKey("outlineWidth"))
			outlineWidth = getInt("outlineWidth");

		// Without outlineStyle the line type is 0.
		if (attributes.containsKey("outlineStyle"))
		{
			String lineStyle = getString("outlineStyle");

			node.setLineStyle(LineStyle.create(outlineWidth, EdgeBuilder.parseLineStyle(lineStyle)));
		}
		else
			node.setLineStyle(LineStyle.create(outlineWidth, (byte) 0));

		//final "size" overrides
		if (attributes.get("w") != null)
			node.setWidth(getDoubleOrDefault("w", 100));
		else if (defaultSize != null)
			node.setWidth(defaultSize.doubleValue());

		if (attributes.get("h") != null)
			node.setHeight(getDoubleOrDefault("h", 100));
		else if (defaultSize != null)
			node.setHeight(defaultSize.doubleValue());

		// reset seeds x and y with 100, so a node without coordinates lands at (100, 100).
		node.setLocation(getDoubleOrDefault("x", 0), getDoubleOrDefault("y", 0));
		
		if(Graph.VERIFY_ENABLED)
			Element2.CONTROL_FLAG++;		
	}

	/**
	 * Tries the string as an absolute URL first, then relative to baseUrl, so "img/a.png" resolves
	 * against the document's location. Returns null when both attempts fail.
	 */
	protected URL resolveUrl(String imageUrl, URL baseUrl)
	{
		try
		{
			return new URL(imageUrl);
		}
		catch (MalformedURLException mue)
		{
			try
			{
				return new URL(baseUrl, imageUrl);
			}
			catch (MalformedURLException mue2)
			{
				return null;
			}
		}
	}

	public NodeRealizer getNode()
	{
		return node;
	}

	public Object getValue()
	{
		return node;
	}

	/**
	 * Expects a known name. Unlike finish, there is no fallback code here.
	 */
	public static byte getShapeType(String type)
	{
		return ((Byte)SHAPE_TYPES.get(type)).byteValue();
	}

	/**
	 * Collects property child elements into a name-to-value map. A fresh Element2 is registered
	 * for each child element, and its result is read when that element ends.
	 */
	private static class StylePropertiesHandler extends Element2
	{
			private Map properties = new HashMap();

			public void startElement(String localName)
			{
				super.addChild(localName,new Element2());
				super.startElement(localName);
			}

			public void onChildEnd(Element2 child)
			{
				super.onChildEnd(child);
				String name = child.getString("name");
				String binEnc = child.getString("binaryValue");
				// A missing key reads as an empty string, so these length checks test whether the
				// key is present. binaryValue wins over valueClass. When neither key is present,
				// the name is stored with a null value.
				if (binEnc.length() > 0)
				{
					Object bin = BinaryValueCodec.getInstance().deserialize(binEnc);
					properties.put(name,bin);
				}
				else
				{
					String cls = child.getString("valueClass");
					String value = child.getString("value");
					if (cls.length() > 0)
					{
						try
						{
							properties.put(name, SerializerFactory.getDefault().deserialize(value, Class.forName(cls)));
						}
						catch (ClassNotFoundException e)
						{
							e.printStackTrace(System.err);
						}
					}
					else
						properties.put(name, null);
				}
			}

			/**
			 * Copies every collected property onto the node, then empties the map so the same
			 * values are never applied twice.
			 */
			public void applyTo(GenericNode node)
			{
				Iterator entries = properties.entrySet().iterator();
				while(entries.hasNext())
				{
					Map.Entry entry = (Map.Entry) entries.next();
					node.setProperty((String) entry.getKey(), entry.getValue());
				}
				properties.clear();
			}
	}
}
