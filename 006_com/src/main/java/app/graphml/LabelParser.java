/*
 * Turns the string and number attributes of a label element, collected in the inherited attributes
 * map, into setter calls on a ToolContext. applyTo reads each known key and skips any that is
 * absent, so the context keeps its current value for it. String values become codes through the
 * static lookup tables and the parse helpers. Node labels (Part) and edge labels (EdgeLabel) share
 * all steps except placement, which branches on the context's type. applyTo reads only what the
 * map holds when it is called, so it must run after all of the label's values have been stored.
 */
package app.graphml;

import app.export.ColorCodec;
import app.layout3.DiagramNode;
import app.layout3.EdgeLabel;
import app.layout3.Graph;
import app.layout3.Part;
import app.layout3.ToolContext;
import graph.transform.Console2;
import graph.transform.DefaultConverters;

import java.awt.Font;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * ElementParser that parsers label elements of graphml attributes.
 */
public class LabelParser extends ElementParser {

  // ------------------------------------------------
  // NODE_LABEL_MODELS
  // ------------------------------------------------
  public static final Map nodeLabelModels = new HashMap( 11 );
  static {
    // Keys are values of the model attribute for node labels. An unknown name yields null, which
    // the instanceof Byte checks in applyTo treat as no match.
    nodeLabelModels.put( "free", new Byte( (byte) 4 ) );
    nodeLabelModels.put( "sides", new Byte( (byte) 3 ) );
    nodeLabelModels.put( "corners", new Byte( (byte) 0 ) );
    nodeLabelModels.put( "eight_pos", new Byte( (byte) 5 ) );
    nodeLabelModels.put( "sandwich", new Byte( (byte) 2 ) );
    nodeLabelModels.put( "internal", new Byte( (byte) 1 ) );
    nodeLabelModels.put( "edge_opposite", new Byte( (byte) 6 ) );
  }

  // ------------------------------------------------
  // NODE_LABEL_POSITION
  // ------------------------------------------------

  public static final Map compassAnchors = new HashMap( 11 );
  static {
    // Looked up by the anchor attribute of node labels. Its keys never overlap those of
    // labelAnchors, so at most one of the two tables matches a given anchor.
    compassAnchors.put( "n", new Byte( (byte) 108 ) );
    compassAnchors.put( "nw", new Byte( (byte) 104 ) );
    compassAnchors.put( "ne", new Byte( (byte) 105 ) );
    compassAnchors.put( "w", new Byte( (byte) 111 ) );
    compassAnchors.put( "e", new Byte( (byte) 110 ) );
    compassAnchors.put( "sw", new Byte( (byte) 107 ) );
    compassAnchors.put( "s", new Byte( (byte) 109 ) );
    compassAnchors.put( "se", new Byte( (byte) 106 ) );
  }

  /**
   * Checked before compassAnchors. A match is always paired with model 1, the same byte that
   * internal maps to in nodeLabelModels.
   */
  public static final Map labelAnchors = new HashMap( 11 );
  static {
    labelAnchors.put( "c", new Byte( (byte) 100 ) );
    labelAnchors.put( "t", new Byte( (byte) 102 ) );
    labelAnchors.put( "tl", new Byte( (byte) 117 ) );
    labelAnchors.put( "tr", new Byte( (byte) 118 ) );
    labelAnchors.put( "r", new Byte( (byte) 116 ) );
    labelAnchors.put( "l", new Byte( (byte) 115 ) );
    labelAnchors.put( "bl", new Byte( (byte) 119 ) );
    labelAnchors.put( "b", new Byte( (byte) 101 ) );
    labelAnchors.put( "br", new Byte( (byte) 120 ) );
  }

  // ------------------------------------------------
  // EDGE_LABEL_MODELS
  // ------------------------------------------------

  public static final Map edgeLabelModels = new HashMap( 23 );
  static {
    // Read only for edge labels, so free has its own entry here, separate from the one in
    // nodeLabelModels.
    edgeLabelModels.put( "centered", new Byte( (byte) 1 ) );
    edgeLabelModels.put( "center_slider", new Byte( (byte) 5 ) );
    edgeLabelModels.put( "side_slider", new Byte( (byte) 6 ) );
    edgeLabelModels.put( "free", new Byte( (byte) 4 ) );
    edgeLabelModels.put( "two_pos", new Byte( (byte) 0 ) );
    edgeLabelModels.put( "three_center", new Byte( (byte) 3 ) );
    edgeLabelModels.put( "six_pos", new Byte( (byte) 2 ) );
  }

  public static final Map edgeLabelPositions = new HashMap( 23 );
  static {
    // Values of the edge label position attribute. A name missing here makes applyTo skip both the
    // position and the x/y fallback.
    edgeLabelPositions.put( "center", new Byte( (byte) 12 ) );
    edgeLabelPositions.put( "tcentr", new Byte( (byte) 18 ) );
    edgeLabelPositions.put( "scentr", new Byte( (byte) 17 ) );
    edgeLabelPositions.put( "anywhere", new Byte( (byte) 'c' ) );
    edgeLabelPositions.put( "stail", new Byte( (byte) 15 ) );
    edgeLabelPositions.put( "ttail", new Byte( (byte) 16 ) );
    edgeLabelPositions.put( "tail", new Byte( (byte) 11 ) );
    edgeLabelPositions.put( "shead", new Byte( (byte) 13 ) );
    edgeLabelPositions.put( "thead", new Byte( (byte) 14 ) );
    edgeLabelPositions.put( "head", new Byte( (byte) 10 ) );
  }

  // ------------------------------------------------
  // PORT
  // ------------------------------------------------

  public static final Map portAnchors = new HashMap( 20 );
  static {
    portAnchors.put( "target", new Byte( (byte) 2 ) );
    portAnchors.put( "target_right", new Byte( (byte) 34 ) );
    portAnchors.put( "target_left", new Byte( (byte) 18 ) );
    portAnchors.put( "target_on_edge", new Byte( (byte) 10 ) );
    portAnchors.put( "source", new Byte( (byte) 1 ) );
    portAnchors.put( "source_right", new Byte( (byte) 33 ) );
    portAnchors.put( "source_left", new Byte( (byte) 17 ) );
    portAnchors.put( "source_on_edge", new Byte( (byte) 9 ) );
    portAnchors.put( "center", new Byte( (byte) 4 ) );
    portAnchors.put( "center_right", new Byte( (byte) 36 ) );
    portAnchors.put( "center_left", new Byte( (byte) 20 ) );
    portAnchors.put( "center_on_edge", new Byte( (byte) 12 ) );
    portAnchors.put( "anywhere", new Byte( (byte) 0 ) );
    portAnchors.put( "left", new Byte( (byte) 16 ) );
    portAnchors.put( "right", new Byte( (byte) 32 ) );
    portAnchors.put( "on_edge", new Byte( (byte) 8 ) );
  }


  /**
   * Stores the map reference itself, so applyTo then reads the caller's map, and later puts or
   * clears through this parser act on that same map.
   */
  public void setAttributes( Map attrs ) {
    attributes = attrs;
  }

  /**
   * Installs a fresh map instead of clearing, which leaves a map earlier passed to setAttributes
   * untouched. clearAttributes would empty it in place.
   */
  public void resetAttributes() {
    attributes = new HashMap( 23 );
  }

  /**
   * Configures the given ToolContext from the parsed attributes.
   */
  public void applyTo( ToolContext tc ) {
    // getString returns "" for an absent key, so each empty test below means the attribute was not
    // given.
    String attr = getString( "text" );
    if (!"".equals(attr)) {
      tc.setText( attr );
    }
    // configuration
    attr = getString( "configuration" );
    if (!"".equals(attr)) {
      tc.setConfiguration( attr );
    }
    // fill
    attr = getString( "fill" );
    if (!"".equals(attr)) {
      // Colors are decoded with ColorCodec, the codec LabelWriter uses to encode them.
      tc.setFillColor( ColorCodec.decode( attr ) );
    }
    // color
    attr = getString( "color" );
    if (!"".equals(attr)) {
      tc.setTextColor( ColorCodec.decode( attr ) );
    }
    // outline
    attr = getString( "outline" );
    if (!"".equals(attr)) {
      tc.setOutlineColor( ColorCodec.decode( attr ) );
    }
    // font size
    attr = getString( "fontSize" );
    // Presence is tested through getString, but getInt casts the stored value to Number, so
    // fontSize must have been stored as a number, as putNumber does. The same holds for
    // rotationAngle below.
    if (!"".equals(attr)) {
      tc.setFontSize( getInt( "fontSize" ) );
    }
    // font style
    attr = getString( "fontStyle" );
    if (!"".equals(attr)) {
      tc.setFontStyle( parseFontStyle( attr ) );
    }
    // font name
    attr = getString( "fontName" );
    if (!"".equals(attr)) {
      tc.setFontName( attr );
    }
    // alignment
    attr = getString( "alignment" );
    if (!"".equals(attr)) {
      tc.setAlignment( parseAlignment( attr ) );
    }
    // angle
    attr = getString( "rotationAngle" );
    if (!"".equals(attr)) {
      tc.setRotationAngle( getDouble( "rotationAngle" ) );
    }
    // visibility
    attr = getString( "visible" );
    if (!"".equals(attr)) {
      tc.setVisible( getBoolean( "visible" ) );
    }
    // icon, resolved against the document URL
    attr = getString( "icon" );
    if (!"".equals(attr)) {
      Graph grph = null;
      if ( tc instanceof Part ) {
        // The icon may be a relative path, so the URL of the graph owning the label serves as the
        // base for resolveUrl.
        grph = (Graph)((Part)tc).getOwner().getGraph();  
      } else if ( tc instanceof EdgeLabel ) {
        grph = (Graph)((EdgeLabel)tc).getOwner().getGraph();  
      }
      URL documentUrl = grph.getUrl();
      tc.setIcon( new ImageIcon( resolveUrl( attr, documentUrl ) ) );
      
    }
    // text position relative to the icon
    String imageAttr = getString( "horizontalTextPosition" );
    if (!"".equals(imageAttr)) {
      tc.setHorizontalTextPosition( parseHorizontalTextPosition( imageAttr ) );
    }
    imageAttr = getString( "verticalTextPosition" );
    if (!"".equals(imageAttr)) {
      tc.setVerticalTextPosition( parseVerticalTextPosition( imageAttr ) );
    }
    imageAttr = getString( "iconTextGap" );
    if (!"".equals(imageAttr)) {
      // Narrowed to a byte: a gap of 200 becomes -56, while 0 to 127 pass unchanged.
      tc.setIconTextGap( (byte) getInt( "iconTextGap" ) );
    }
	  // Applied unconditionally. getBoolean yields false for an absent key, so a label stored
	  // without underlineText ends up not underlined.
	  tc.setUnderlineText(getBoolean( "underlineText"));
    // Both keys are needed, because the class name selects the type into which DefaultConverters
    // turns the serialized string.
    if (attributes.containsKey( "userdata" )
        && attributes.containsKey( "userdataclass" )) {
      String serialized = getString( "userdata" );
      String classname = getString( "userdataclass" );
      // Failures are only logged, so a bad userdata value leaves the user data unset but does not
      // stop the remaining steps of applyTo.
      try {
        Object deserialized =
            DefaultConverters.getInstance().deserialize( serialized,
              Class.forName( classname ) );
        tc.setUserData( deserialized );
      } catch ( Exception exc ) {
        Console2.log( (Object) ( "Could not parse userdata " + serialized
                      + " [" + classname + "] "
                      + exc ) );
      } catch ( LinkageError le ) {
        // LinkageError is an Error, not an Exception, so it needs its own catch. Class.forName can
        // raise it when the named class cannot be linked or initialized.
        Console2.log( (Object) ( "Could not parse userdata " + serialized
                      + " [" + classname + "] "
                      + le ) );
      }
    }
    // autoSizePolicy
    if (attributes.containsKey( "autoSizePolicy" )) {
      // Unknown names give 0, the value LabelWriter leaves out of the file.
      tc.setAutoSizePolicy( parseAutoSizePolicy( getString( "autoSizePolicy" ) ) );
    }
    // model and position
    String tmpPos = getString( "anchor" );
    // node label
    if ( tc instanceof Part ) {
      Part nl = (Part) tc;
      // With skipFlag 0, each break ends placement at the first rule that applies. A non-zero flag
      // lets the later rules run as well, and they can overwrite the model or position just set.
      nodePlacement: {
        // An absent anchor becomes "", which matches neither anchor table, so placement falls
        // through to the model and x/y checks.
        Object parsed = labelAnchors.get( tmpPos );
        if ( parsed instanceof Byte ) {
          tc.setModel( (byte) 1 );
          tc.setPosition( ( (Byte) parsed ).byteValue() );
          if ( ElementParser.skipFlag == 0 ) {
            break nodePlacement;
          }
        }
        parsed = compassAnchors.get( tmpPos );
        if ( parsed instanceof Byte ) {
          // A known model name is applied, otherwise the model stays as it was, while the position
          // is set either way.
          if ( attributes.containsKey( "model" ) ) {
            Object pos = nodeLabelModels.get( getString( "model" ) );
            if ( pos instanceof Byte ) {
              tc.setModel( ( (Byte) pos ).byteValue() );
              if ( ElementParser.skipFlag != 0 ) {
                tc.setModel( (byte) 5 );
              }
            }
          } else { // default model for compass anchors is eight_pos
            tc.setModel( (byte) 5 );
          }
          tc.setPosition( ( (Byte) parsed ).byteValue() );
          if ( ElementParser.skipFlag == 0 ) {
            break nodePlacement;
          }
        }
        // With skipFlag 0, this point is reached only when the anchor matched neither table.
        if ( attributes.containsKey( "model" ) ) {
          parsed = nodeLabelModels.get( getString( "model" ) );
          if ( parsed instanceof Byte ) {
            tc.setModel( ( (Byte) parsed ).byteValue() );
          }
        }
        // explicit coordinates switch to the free model, relative to the node
        if ( attributes.containsKey( "x" )
             && attributes.containsKey( "y" ) ) {
          tc.setModel( (byte) 4 );
          DiagramNode node = nl.getNode();
          if ( node != null ) {
            // For x=50 and y=30 with the node at (40,10), the stored relative location is (10,20).
            // Without a node, only the model changes.
            nl.setRelativeLocation(
              getDouble( "x" ) - node.getX(),
              getDouble( "y" ) - node.getY() );
          }
        }
      }
      // Applied whichever placement rule ran.
      if ( attributes.containsKey( "borderDistance" ) ) {
        nl.setBorderDistance( getDouble( "borderDistance" ) );
      }
    }
    // edge label
    if ( tc instanceof EdgeLabel ) {
      EdgeLabel el = (EdgeLabel) tc;
      // The model is applied on its own, whether or not a position or coordinates follow.
      if ( attributes.containsKey( "model" ) ) {
        Object pos = edgeLabelModels.get( getString( "model" ) );
        if ( pos instanceof Byte ) {
          tc.setModel( ( (Byte) pos ).byteValue() );
        }
      }
      edgePlacement: {
        // A known position wins, and with skipFlag 0 the coordinates are then ignored. Without a
        // position key, x and y go to the label, and the parameter it returns is applied only when
        // not null.
        if ( attributes.containsKey( "position" ) ) {
          Object pos = edgeLabelPositions.get( getString( "position" ) );
          if ( !( pos instanceof Byte ) ) {
            break edgePlacement;
          }
          byte tmpPosition = ( (Byte) pos ).byteValue();
          tc.setPosition( ( (Byte) pos ).byteValue() );
          if ( ElementParser.skipFlag == 0 ) {
            break edgePlacement;
          }
        }
        if ( attributes.containsKey( "x" )
             && attributes.containsKey( "y" ) ) {
          double tmpX = getDouble( "x" );
          double tmpY = getDouble( "y" );
          Object pos = el.getModelParameterAt( tmpX, tmpY );
          if ( pos != null ) {
            el.setModelParameter( pos );
          }
        }
      }
    }
    // Both keys are required; LabelWriter always writes them together.
    if (getAttributes().containsKey( "contentWidth" )
        && getAttributes().containsKey( "contentHeight" )) {
      tc.setContentSize( getDouble( "contentWidth" ), getDouble( "contentHeight" ) );
    }
  }

  public static byte parseAutoSizePolicy( String value ) {
    if ( value.equals( "node_size" ) ) {
      return 3;
    }
    if ( value.equals( "none" ) ) {
      return 4;
    }
    if ( value.equals( "node_width" ) ) {
      return 1;
    }
    if ( value.equals( "node_height" ) ) {
      return 2;
    }
    return 0;
  }

  /**
   * Inverse of LabelWriter.fontStyleName: "bolditalic" gives BOLD|ITALIC, which is 3, and 3 is
   * written back as "bolditalic". Unknown names give PLAIN.
   */
  public static int parseFontStyle( String value ) {
    if ( value.equals( "bolditalic" ) ) {
      return Font.BOLD | Font.ITALIC;
    }
    if ( value.equals( "bold" ) ) {
      return Font.BOLD;
    }
    if ( value.equals( "italic" ) ) {
      return Font.ITALIC;
    }
    return Font.PLAIN;
  }

  /**
   * Any name not matched below, including "center", yields 2.
   */
  public static byte parseHorizontalTextPosition( String value ) {
    if ( value.equals( "left" ) ) {
      return 8;
    }
    if ( value.equals( "right" ) ) {
      return 16;
    }
    if ( value.equals( "left_aligned" ) ) {
      return 32;
    }
    if ( value.equals( "right_aligned" ) ) {
      return 64;
    }
    return 2;
  }

  /**
   * Only top and center are matched, so every other value yields 4.
   */
  public static byte parseVerticalTextPosition( String value ) {
    if ( value.equals( "top" ) ) {
      return 1;
    }
    if ( value.equals( "center" ) ) {
      return 2;
    }
    return 4;
  }

  /**
   * Any value other than left or right yields 1, just as alignmentName writes any code other than
   * 0 or 2 as center.
   */
  public static byte parseAlignment( String value ) {
    if ( value.equals( "left" ) ) {
      return 0;
    }
    if ( value.equals( "right" ) ) {
      return 2;
    }
    // "center"
    return 1;
  }

  /**
   * An absolute href is used as is. Otherwise it is resolved against base, so "img/a.png" with
   * base "file:/d/g.graphml" gives "file:/d/img/a.png". If both attempts fail, the result is null.
   */
  URL resolveUrl(String href, URL base)
  {
    try
    {
      return new URL(href);
    } catch (MalformedURLException m) {}
    try
    {
      return new URL(base, href);
    } catch (MalformedURLException m)
    {
      // Problem with creating the URL, handled by the default return
      // statement
    }
    return null;
  }
}
