package app.graphml;

import app.export.ColorCodec;
import app.layout3.AnchorType;
import app.layout3.ArcEdgeRealizer;
import app.layout3.CurvedConnector;
import app.layout3.EdgeRealizer;
import app.layout3.QuadCurveEdgeRealizer;
import app.layout3.SmoothableEdgeRealizer;
import app.layout3.SplineCurve;
import app.layout3.StyledNode;
import graph.transform.Console2;
import graph.transform.DefaultConverters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Parser implementation that creates EdgeRealizer instances from the GraphML input.
 */
public class EdgeElementHandler
extends ElementParser
{
	private app.linked.ChainList bends;

	private EdgeRealizer pathRealizer;

	private PointListParser lineStyle;

	private Collection arrowTypes = new ArrayList();

	private StylePropertiesHandler styleProperties;

	static final Map ARROW_TYPES_BY_NAME = new HashMap();

	static
	{
		ARROW_TYPES_BY_NAME.put("delta", app.layout3.Node2.DELTA); //$NON-NLS-1$
		ARROW_TYPES_BY_NAME.put("standard", app.layout3.Node2.STANDARD); //$NON-NLS-1$
		ARROW_TYPES_BY_NAME.put("diamond", app.layout3.Node2.DIAMOND); //$NON-NLS-1$

		ARROW_TYPES_BY_NAME.put("short", app.layout3.Node2.SHORT); //$NON-NLS-1$
		ARROW_TYPES_BY_NAME.put("white_delta", app.layout3.Node2.WHITE_DELTA); //$NON-NLS-1$
		ARROW_TYPES_BY_NAME.put("white_diamond", app.layout3.Node2.WHITE_DIAMOND); //$NON-NLS-1$

		ARROW_TYPES_BY_NAME.put("none", app.layout3.Node2.NONE); //$NON-NLS-1$
		ARROW_TYPES_BY_NAME.put("", app.layout3.Node2.NONE); //$NON-NLS-1$

		ARROW_TYPES_BY_NAME.put("plain", app.layout3.Node2.PLAIN); //$NON-NLS-1$
		ARROW_TYPES_BY_NAME.put("concave", app.layout3.Node2.CONCAVE); //$NON-NLS-1$
		ARROW_TYPES_BY_NAME.put("convex", app.layout3.Node2.CONVEX); //$NON-NLS-1$

		ARROW_TYPES_BY_NAME.put("circle", app.layout3.Node2.CIRCLE); //$NON-NLS-1$
		ARROW_TYPES_BY_NAME.put("transparent_circle", app.layout3.Node2.TRANSPARENT_CIRCLE); //$NON-NLS-1$
		ARROW_TYPES_BY_NAME.put("dash", app.layout3.Node2.DASH); //$NON-NLS-1$
		ARROW_TYPES_BY_NAME.put("skewed_dash", app.layout3.Node2.SKEWED_DASH); //$NON-NLS-1$
		ARROW_TYPES_BY_NAME.put("t_shape", app.layout3.Node2.T_SHAPE); //$NON-NLS-1$

		ARROW_TYPES_BY_NAME.put("crows_foot_one_optional", app.layout3.Node2.CROWS_FOOT_ONE_OPTIONAL); //$NON-NLS-1$
		ARROW_TYPES_BY_NAME.put("crows_foot_many_optional", app.layout3.Node2.CROWS_FOOT_MANY_OPTIONAL); //$NON-NLS-1$
		ARROW_TYPES_BY_NAME.put("crows_foot_one_mandatory", app.layout3.Node2.CROWS_FOOT_ONE_MANDATORY); //$NON-NLS-1$
		ARROW_TYPES_BY_NAME.put("crows_foot_many_mandatory", app.layout3.Node2.CROWS_FOOT_MANY_MANDATORY); //$NON-NLS-1$

		ARROW_TYPES_BY_NAME.put("crows_foot_one", app.layout3.Node2.CROWS_FOOT_ONE); //$NON-NLS-1$
		ARROW_TYPES_BY_NAME.put("crows_foot_many", app.layout3.Node2.CROWS_FOOT_MANY); //$NON-NLS-1$
		ARROW_TYPES_BY_NAME.put("crows_foot_optional", app.layout3.Node2.CROWS_FOOT_OPTIONAL); //$NON-NLS-1$
	}

	/**
	 * Creates a new Handler that can handle an edge element.
	 */
	public EdgeElementHandler()
	{
		super();
		lineStyle = new PointListParser();

		addChild("Line", lineStyle); //$NON-NLS-1$
	}

	public void putString(String key, String value)
	{
		super.putString(key, value);
		if ("arrow".equals(key))
			arrowTypes.add(value);
	}

	public void startElement(String key)
	{
		if ("styleproperties".equals(key)) //$NON-NLS-1$
		{
			styleProperties = new StylePropertiesHandler(null);
			addChild(key, styleProperties);
		}
		super.startElement(key);
	}

	public void clearAttributes()
	{
		super.clearAttributes();

		pathRealizer = null;
		bends = null;
		arrowTypes.clear();
	}

	public void onChildEnd(ElementParser child)
	{
		if (child == lineStyle)
		{
			// memorize the bends of the edge
			bends = lineStyle.getPoints();
		}
	}

	public void finish()
	{
		if (attributes.containsKey("type")) //$NON-NLS-1$
		{
			String type = getString("type"); //$NON-NLS-1$
			if (type.equals("arc")) //$NON-NLS-1$
			{
				pathRealizer = new ArcEdgeRealizer();
			}
			else if (type.equals("spline")) //$NON-NLS-1$
			{
				pathRealizer = new SplineCurve();
			}
			else if (type.equals("bezier")) //$NON-NLS-1$
			{
				pathRealizer = new CurvedConnector();
			}
			else if (type.equals("quadCurve")) //$NON-NLS-1$
			{
				pathRealizer = new QuadCurveEdgeRealizer();
			}
			else
			{
				pathRealizer = new SmoothableEdgeRealizer();
			}
		}
		else if (attributes.containsKey("customconfiguration")) //$NON-NLS-1$
		{
			String configuration = getString("customconfiguration"); //$NON-NLS-1$

			StyledNode styled = new StyledNode();
			styled.setStyleName(configuration);

			if (attributes.containsKey("userdata") && attributes.containsKey("userdataclass")) { //$NON-NLS-1$ //$NON-NLS-2$
				String userdata = getString("userdata"); //$NON-NLS-1$
				String userdataclass = getString("userdataclass"); //$NON-NLS-1$

				try {
					styled.setUserObject(DefaultConverters.getInstance().convert(userdata, Class.forName(userdataclass)));
				} catch (Exception e) {
					Console2.log("Could not parse userdata "+userdata+" ["+userdataclass+"] "+e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				} catch(LinkageError le) {
					Console2.log("Could not parse userdata "+userdata+" ["+userdataclass+"] "+le); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				}
			}

			if (styleProperties != null)
			{
				styleProperties.applyTo(styled);
				styleProperties = null;
			}

			pathRealizer = styled;
		}
		else
		{
			pathRealizer = new SmoothableEdgeRealizer();
		}

		if (pathRealizer instanceof SmoothableEdgeRealizer)
		{
			SmoothableEdgeRealizer ser = (SmoothableEdgeRealizer) pathRealizer;
			if (getBoolean("smoothBends")) { //$NON-NLS-1$
				ser.setSmoothedBends(true);
			}
		}

		// both the misspelled and the correct key are accepted
		if (attributes.containsKey("quadCurveStraigtness") && pathRealizer instanceof QuadCurveEdgeRealizer) { //$NON-NLS-1$
			((QuadCurveEdgeRealizer) pathRealizer).setStraightness(getDouble("quadCurveStraigtness")); //$NON-NLS-1$
		}
		else if (attributes.containsKey("quadCurveStraightness") && pathRealizer instanceof QuadCurveEdgeRealizer) { //$NON-NLS-1$
			((QuadCurveEdgeRealizer) pathRealizer).setStraightness(getDouble("quadCurveStraightness")); //$NON-NLS-1$
		}

		if (attributes.containsKey("fill")) { //$NON-NLS-1$
			pathRealizer.setFillColor(ColorCodec.decode(getString("fill"))); //$NON-NLS-1$
		}

		if (attributes.containsKey("sourceArrow")) { //$NON-NLS-1$
			pathRealizer.setSourceArrow(parseArrowType(getString("sourceArrow"))); //$NON-NLS-1$
		}
		else if (arrowTypes.contains("first") || arrowTypes.contains("both")) { //$NON-NLS-1$
			pathRealizer.setSourceArrow(app.layout3.Node2.STANDARD);
		}

		if (attributes.containsKey("targetArrow")) { //$NON-NLS-1$
			pathRealizer.setTargetArrow(parseArrowType(getString("targetArrow"))); //$NON-NLS-1$
		}
		else if (arrowTypes.contains("last") || arrowTypes.contains("both")) { //$NON-NLS-1$
			pathRealizer.setTargetArrow(app.layout3.Node2.STANDARD);
		}

		if (getBoolean("reversedPathRendering") || getBoolean("reversePathRendering")) { //$NON-NLS-1$ //$NON-NLS-2$
			pathRealizer.setReversedPathRendering(true);
		}

		pathRealizer.setLineType(AnchorType.preset(getIntOrDefault("width", 1), parseLineStyle(getString("style")))); //$NON-NLS-1$ //$NON-NLS-2$

		// now we have to iterate over the bends of the edge, if there
		// are any.
		if (bends != null && bends.size() > 2) {
			app.linked.Cursor2 cursor = this.bends.newCursor();
			int remaining = this.bends.size();
			remaining -= 2;

			// drop start position
			cursor.advance();

			while (remaining > 0) {
				app.geom.Point2 bend = (app.geom.Point2) cursor.current();
				cursor.advance();

				pathRealizer.appendBend(bend.getX(), bend.getY());
				remaining--;
			}
		}

		if (pathRealizer instanceof ArcEdgeRealizer)
		{
			ArcEdgeRealizer arcRealizer = (ArcEdgeRealizer) pathRealizer;
			
			arcRealizer.setArcType(parseHeightType(getString("arcType"))); //$NON-NLS-1$
			arcRealizer.setRatio((float)getDouble("arcRatio")); //$NON-NLS-1$
			arcRealizer.setHeight((float)getDouble("arcHeight")); //$NON-NLS-1$
		}
		
	}

	/**
	 * Translates a string description of height type to its byte value:
	 * 0 for "fixedHeight", 1 for anything else.
	 */
	public static byte parseHeightType(String name)
	{
		if ("fixedHeight".equals(name)) //$NON-NLS-1$
			return 0;
		return 1;
	}

	/**
	 * Translates a string description of line type to its byte value.
	 * If none of the known styles is found, 0 (the value of "line") is returned.
	 */
	public static byte parseLineStyle(String name)
	{
		byte ret;
		if ("line".equals(name)) //$NON-NLS-1$
		{
			ret = 0;
		}
		else if ("dashed".equals(name)) //$NON-NLS-1$
		{
			ret = 1;
		}
		else if ("dotted".equals(name)) //$NON-NLS-1$
		{
			ret = 2;
		}
		else if ("dashed_dotted".equals(name)) //$NON-NLS-1$
		{
			ret = 3;
		}
		else
		{
			ret = 0;
		}

		return ret;
	}

	/**
	 * @return Returns the built path realizer after a call to finish.
	 */
	public EdgeRealizer getPathRealizer()
	{
		return pathRealizer;
	}
	
	public Object getResult() {
		return this.pathRealizer;
	}

	/**
	 * Looks up an arrow type by name.
	 * If none of the known styles is found, the "standard" arrow is returned.
	 */
	public static app.layout3.Node2 parseArrowType(String name) {
		app.layout3.Node2 type = (app.layout3.Node2) ARROW_TYPES_BY_NAME.get(name);
		if(type == null) {
			type = app.layout3.Node2.forName(name);
		}

		if (type == null) {
			type = app.layout3.Node2.STANDARD;
		}
		return type;
	}

}
