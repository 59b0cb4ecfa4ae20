/*
 * Turns one parsed edge element into an edge realizer. While parsing, setAttribute collects every
 * "arrow" value, startElement attaches a StyleProperties child for each styleproperties element,
 * and onChildEnd takes the points gathered by the "Line" child. finish chooses the concrete edge
 * class, then applies fill, arrows, line style, bends and arc settings to it; getObject and
 * getLineType return the result. reset clears the per-edge state so the builder can read the next
 * edge.
 */
package com.welneria.obf.graph.io.gml;

import com.welneria.obf.graph.base.CandidateList;
import com.welneria.obf.graph.base.GraphFlags;
import com.welneria.obf.graph.base.ObjectCursor;
import com.welneria.obf.graph.geom.Point2;
import com.welneria.obf.graph.io.GmlHandler;
import com.welneria.obf.graph.util.Log;
import com.welneria.obf.graph.util.ValueConverter;
import com.welneria.obf.diagram.AbstractEdge;
import com.welneria.obf.diagram.ArrowStyle;
import com.welneria.obf.diagram.CurveConnector;
import com.welneria.obf.diagram.CurvedPolyline;
import com.welneria.obf.graph.view.LineStyle;
import com.welneria.obf.graph.view.PolylineEdge;
import com.welneria.obf.graph.view.QuadCurveEdge;
import com.welneria.obf.diagram.SplinePath;
import com.welneria.obf.diagram.StyledEdge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class EdgeBuilder extends Element2
{
	  private CandidateList pathPoints;
	  private AbstractEdge lineType;
	  private LineBuilder segmentBuilder;
    private Collection arrowNames = new ArrayList();
    private StyleProperties styleProps;
    /**
     * Maps arrow names used in the file to arrow styles. The empty string maps to NONE, so a blank
     * arrow attribute gives no arrow.
     */
    static final Map arrowStyles = new HashMap();
    
    static {
        arrowStyles.put("delta", ArrowStyle.DELTA);
        arrowStyles.put("standard", ArrowStyle.STANDARD);
        arrowStyles.put("diamond", ArrowStyle.DIAMOND);
        arrowStyles.put("short", ArrowStyle.SHORT);
                        
        arrowStyles.put("white_delta", ArrowStyle.WHITE_DELTA);
        arrowStyles.put("white_diamond", ArrowStyle.WHITE_DIAMOND);
                        
        arrowStyles.put("none", ArrowStyle.NONE);
        arrowStyles.put("", ArrowStyle.NONE);
                        
        arrowStyles.put("plain", ArrowStyle.PLAIN);
        arrowStyles.put("concave", ArrowStyle.CONCAVE);
        arrowStyles.put("convex", ArrowStyle.CONVEX);
                        
        arrowStyles.put("circle", ArrowStyle.CIRCLE);
        arrowStyles.put("transparent_circle", ArrowStyle.TRANSPARENT_CIRCLE);
                        
        arrowStyles.put("dash", ArrowStyle.DASH);
        arrowStyles.put("skewed_dash", ArrowStyle.SKEWED_DASH);
        arrowStyles.put("t_shape", ArrowStyle.T_SHAPE);

        arrowStyles.put("crows_foot_one_optional", ArrowStyle.CROWS_FOOT_ONE_OPTIONAL);
        arrowStyles.put("crows_foot_many_optional", ArrowStyle.CROWS_FOOT_MANY_OPTIONAL);
        arrowStyles.put("crows_foot_one_mandatory", ArrowStyle.CROWS_FOOT_ONE_MANDATORY);
        arrowStyles.put("crows_foot_many_mandatory", ArrowStyle.CROWS_FOOT_MANY_MANDATORY);
        arrowStyles.put("crows_foot_one", ArrowStyle.CROWS_FOOT_ONE);
        arrowStyles.put("crows_foot_many", ArrowStyle.CROWS_FOOT_MANY);
        arrowStyles.put("crows_foot_optional", ArrowStyle.CROWS_FOOT_OPTIONAL);
    }
     
	  public EdgeBuilder()
	  {
		  // Registering the LineBuilder under "Line" makes its end reach onChildEnd, where the
		  // point list is taken.
		  segmentBuilder = new LineBuilder();
		  putChild("Line", segmentBuilder);
	  }

    public void setAttribute(String name, String value)
    {
        super.setAttribute(name, value);
        
	      // The arrow attribute may occur several times and each value is kept, so "first" and
	      // "last" together mark both ends.
	      if ("arrow".equals(name)) {
	          arrowNames.add(value);
	      }	      
    }
  
	  public void startElement(String name)
	  {
        // A new StyleProperties is registered under the element name before the base class handles
        // the start, so each styleproperties element collects its own entries.
        if ("styleproperties".equals(name)) {
            styleProps = new StyleProperties();
            putChild(name, styleProps);
        }
            
	      super.startElement(name);
	  }
	  
	  public void reset()
	  {
	      super.reset();
	      // Clearing these keeps one edge's type, points and arrow names from carrying over into
	      // the next edge this builder reads.
	      lineType = null;
	      pathPoints = null;
        arrowNames.clear();
	  }
	  
	  public void onChildEnd(Element2 child)
	  {
	      // Only the LineBuilder child matters here. Its points must be taken before finish runs,
	      // or no bends are added.
	      if (child == segmentBuilder)
	          pathPoints = segmentBuilder.getPoints();
	  }

	  public void finish()
	  {
		  int flag = Element2.branchFlag;
		
        // With Element2.branchFlag at zero, the first matching branch wins. A type attribute maps
        // arc, spline, bezier and quadCurve to their edge classes and any other value to
        // PolylineEdge, and customconfiguration is then ignored. Without type, customconfiguration
        // yields a StyledEdge; with neither attribute, a PolylineEdge is used.
        lineTypeDone: {
          if (attributes.containsKey("type")) {
            String aValue = getString("type");
            if (aValue.equals("arc")) {
                lineType = new CurveConnector();
                if (flag == 0)
                    break lineTypeDone;
                GraphFlags.toggle = !GraphFlags.toggle;
            }
            if (aValue.equals("spline")) {
                lineType = new SplinePath();
                if (flag == 0)
                    break lineTypeDone;
            }
            if (aValue.equals("bezier")) {
                lineType = new CurvedPolyline();
                if (flag == 0)
                    break lineTypeDone;
            }
            if (aValue.equals("quadCurve")) {
                lineType = new QuadCurveEdge();
                if (flag == 0)
                    break lineTypeDone;
            }
            lineType = new PolylineEdge();
            if (flag == 0)
                break lineTypeDone;
          }
        
          if (attributes.containsKey("customconfiguration")) {
              String config = getString("customconfiguration");
              StyledEdge styled = new StyledEdge();
              styled.setStyle(config);
              // User data is set only when both the value and its class name are given; the string
              // is converted to an instance of the named class.
              if (attributes.containsKey("userdata") && attributes.containsKey("userdataclass")) {
                String value = getString("userdata");
                String valueclass = getString("userdataclass");
                try {
                    Object userData = ValueConverter.getInstance().convert(value, Class.forName(valueclass));
                    styled.setUserData(userData);
                } catch (Exception e) {
                    Log.warn("Could not parse userdata " + value + " [" + valueclass + "] " + e);
                } catch (LinkageError e) {
                    Log.warn("Could not parse userdata " + value + " [" + valueclass + "] " + e);
                }
              }
              // Style properties are applied only to a StyledEdge and are dropped afterwards, so
              // they do not reach a later edge.
              if (styleProps != null) {
                  styleProps.applyTo(styled);
                  styleProps = null;
              }
              lineType = styled;
              if (flag == 0)
                  break lineTypeDone;
          }
          lineType = new PolylineEdge();
        }
	      
        if (lineType instanceof PolylineEdge) {
            PolylineEdge poly = (PolylineEdge)lineType;
            if (getBoolean("smoothBends")) {
                poly.setSmoothBends(true);
            }
        }
        
        straightnessDone: {
          // Straightness is set only on a QuadCurveEdge. With the flag at zero, the first spelling
          // found wins over the second.
          if (attributes.containsKey("quadCurveStraigtness") && lineType instanceof QuadCurveEdge) {
              ((QuadCurveEdge)lineType).setStraightness(getDouble("quadCurveStraigtness"));
              if (flag == 0)
                  break straightnessDone;
          }

          // correctly spelled variant of the attribute above
          if (attributes.containsKey("quadCurveStraightness") && lineType instanceof QuadCurveEdge)
              ((QuadCurveEdge)lineType).setStraightness(getDouble("quadCurveStraightness"));
        }

        if (attributes.containsKey("fill"))
                lineType.setFillColor(GmlHandler.parseColor(getString("fill")));

        // An explicit sourceArrow wins over the collected arrow names; otherwise "first" or "both"
        // gives a standard source arrow. The target side below works the same way with "last" or
        // "both".
        sourceArrowDone: {
          if (attributes.containsKey("sourceArrow")) {
              lineType.setSourceArrow(parseArrow(getString("sourceArrow")));
              if (flag == 0)
                  break sourceArrowDone;
          }
          if (arrowNames.contains("first") || arrowNames.contains("both"))
              lineType.setSourceArrow(ArrowStyle.STANDARD);
        }
		
        targetArrowDone: {
          if (attributes.containsKey("targetArrow")) {	
              lineType.setTargetArrow(parseArrow(getString("targetArrow")));
              if (flag == 0)
                  break targetArrowDone;
          }
          if (arrowNames.contains("last") || arrowNames.contains("both"))
              lineType.setTargetArrow(ArrowStyle.STANDARD);
        }
		
        // Either spelling turns reversed rendering on; neither spelling turns it off.
        if (getBoolean("reversedPathRendering") || getBoolean("reversePathRendering"))
            lineType.setReversedPathRendering(true);
        
        // The width defaults to 1, and an absent or unknown style falls back to the solid style 0.
        lineType.setLineStyle(LineStyle.getInstance(getInt("width", 1), parseLineStyle(getString("style"))));
	    
        // The point list includes both end points, so only the inner points become bends. For 4
        // points, the first is skipped, points 2 and 3 are appended, and the last is never read.
        // Two or fewer points give a straight edge.
        if (pathPoints != null && pathPoints.size() > 2) {
		    ObjectCursor bends = pathPoints.cursor();
		    int i = pathPoints.size() - 2;
		    bends.next(); // skip the first point
		    while (i > 0) {
		        Point2 point = (Point2)bends.current();
		        bends.next();
		        lineType.appendBend(point.getX(), point.getY());
		        if (flag != 0)
		            return;
		        --i;
		        if (flag != 0)
		            break;
		    }
		}			
        // Arc settings apply only to a CurveConnector, which the type "arc" selects.
        if (lineType instanceof CurveConnector) {
            CurveConnector arc = (CurveConnector)lineType;
            arc.setArcType(parseArcType(getString("arcType")));
            arc.setRatio((float)getDouble("arcRatio"));
            arc.setHeight((float)getDouble("arcHeight"));
        }
	  }
	  
	  public static byte parseArcType(String type)
	  {
	      // Only "fixedHeight" gives 0; any other value, including null, gives 1.
	      if ("fixedHeight".equals(type))
	          return 0;
	      
	      return 1;
	  }
	  
	  public static byte parseLineStyle(String style)
	  {
	      // Null or any unlisted name gives 0, the same result as "line".
	      if ("line".equals(style))
	          return 0;
	      if ("dashed".equals(style))
	          return 1;
	      if ("dotted".equals(style))
	          return 2;
	      if ("dashed_dotted".equals(style))
	          return 3;
	      
	      return 0;
	  }
	
	  public AbstractEdge getLineType()
	  {
	      return lineType;
	  }
	  
	  public Object getObject() {
	      return lineType;
	  }

	  public static ArrowStyle parseArrow(String v)
	  {
        // The lookup order is the local table, then ArrowStyle.forName, then STANDARD. So "delta"
        // gives DELTA, and a name that neither source knows gives a standard arrow rather than
        // none.
        ArrowStyle arrow = (ArrowStyle)arrowStyles.get(v);
        if (arrow == null)
            arrow = ArrowStyle.forName(v);
        
        if (arrow == null)
            arrow = ArrowStyle.STANDARD;
        
	      return arrow;	          
	  }   
 
  /**
   * Collects named style values from nested elements and later copies them onto a StyledEdge as
   * attributes.
   */
  private static class StyleProperties extends Element2 {
      private Map entries = new HashMap();
      
      public void startElement(String name) 
      {
          // Each nested element gets a plain Element2 child that holds its attributes until
          // onChildEnd reads them.
          super.putChild(name, new Element2());
          super.startElement(name);
      }
  
      public void onChildEnd(Element2 child) {
          int flag = Element2.branchFlag;
          super.onChildEnd(child);
          
          // The value source is chosen in this order: a non-empty binaryValue is decoded by
          // BinaryValueCodec; otherwise a non-empty valueClass converts value to that class;
          // otherwise the name is stored with null.
          String name = child.getString("name");
          String value = child.getString("binaryValue");
          if (value.length()>0) {
              Object obj = BinaryValueCodec.getInstance().decode(value);
              entries.put(name, obj);
              if (flag == 0)
                  return;
          }
          String valueClass = child.getString("valueClass");
          value = child.getString("value");
          if (valueClass.length()>0) {
              try {
                  Object obj = ValueConverter.getInstance().convert(value, Class.forName(valueClass));
                  entries.put(name, obj);
                  return;
              } catch (ClassNotFoundException e) {
                  e.printStackTrace(System.err);
                  if (flag == 0)
                      return;
              }
          }
          entries.put(name, null);
      }
  
      public void applyTo(StyledEdge edge)
      {
          int flag = Element2.branchFlag;
          Map.Entry entry;
          Set eset = entries.entrySet();
          // Each entry becomes an edge attribute, and the entries are cleared afterwards so they
          // are not applied twice.
          for (Iterator it = eset.iterator(); it.hasNext(); ) {
              entry = (Map.Entry)it.next();
              edge.setAttribute((String)entry.getKey(), entry.getValue());
              if (flag != 0)
                  return;
              if (flag != 0)
                  break;
          }
          entries.clear();
      }
  };
}
