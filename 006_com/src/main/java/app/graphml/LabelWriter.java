/*
 * Writes a label's properties as GraphML attributes in the form LabelParser.applyTo reads back.
 * Most properties are written only when they differ from a default, such as black text, alignment
 * 1, rotation 0, autoSizePolicy 0 or a visible label; the parser leaves such values untouched when
 * the attribute is absent. Once the label has text, its text, font size and font name are always
 * written. Colors go through ColorCodec, and font style and alignment go through the name helpers,
 * which invert parseFontStyle and parseAlignment.
 */
package app.graphml;

import graph.transform.DefaultConverters;
import app.layout3.ToolContext;
import app.export.ColorCodec;
import graph.transform.Console2;

import java.awt.Color;
import java.io.IOException;

/**
 * Writes label specific infos to a GraphML file.
 * This is inverse to LabelParser.
 * @see LabelParser
 */
public class LabelWriter implements GraphicsWriter {

  public void write( Object item, GraphmlWriter out ) throws IOException {
    ToolContext tc = (ToolContext) item;
    // A label without text writes nothing at all, not even colors or font.
    if ( tc.getText() == null || tc.getText().equals( "" ) ) {
      return;
    }
    out.writeEscapedAttribute( "text", tc.getText() );
    if ( tc.getOutlineColor() != null ) {
      out.writeEscapedAttribute( "outline",
                                 ColorCodec.encode( tc.getOutlineColor() ) );
    }
    if ( tc.getFillColor() != null ) {
      out.writeEscapedAttribute( "fill",
                                 ColorCodec.encode( tc.getFillColor() ) );
    }
    if ( tc.getTextColor() != null
         && !tc.getTextColor().equals( Color.black ) ) {
      out.writeEscapedAttribute( "color",
                                 ColorCodec.encode( tc.getTextColor() ) );
    }
    out.writeIntAttribute( "fontSize", tc.getFontSize() );
    if ( tc.getFontStyle() != 0 ) {
      out.writeEscapedAttribute( "fontStyle",
                                 fontStyleName( tc.getFontStyle() ) );
    }
    out.writeEscapedAttribute( "fontName", tc.getFontName() );
    if ( tc.getAlignment() != 1 ) {
      out.writeEscapedAttribute( "alignment",
                                 alignmentName( tc.getAlignment() ) );
    }
    if ( tc.getRotationAngle() != 0 ) {
      out.writeDoubleAttribute( "rotationAngle",
                                tc.getRotationAngle() );
    }
    if ( tc.getConfiguration() != null
         && !"default".equals( tc.getConfiguration() ) ) {
      out.writeEscapedAttribute( "configuration",
                                 tc.getConfiguration() );
    }
    // Only null is tested here, so the content size is written even when the configuration is
    // "default". autoSizePolicy 4 is what LabelParser produces for "none".
    if ( tc.getConfiguration() != null
         || tc.getAutoSizePolicy() == 4 ) {
      out.writeDoubleAttribute( "contentWidth",
                                tc.getContentWidth() );
      out.writeDoubleAttribute( "contentHeight",
                                tc.getContentHeight() );
    }
    if ( tc.getAutoSizePolicy() != 0 ) {
      out.writeEscapedAttribute( "autoSizePolicy",
                                 AutoSizePolicy.nameOf( tc.getAutoSizePolicy() ) );
    }
    if ( tc.getUserData() != null ) {
      try {
        // The value is serialized before either key is written, so a serialization failure writes
        // neither key and is only logged.
        String serialized =
            DefaultConverters.getInstance().serialize( tc.getUserData(),
              tc.getUserData().getClass() );
        out.writeEscapedAttribute( "userdataclass",
                                   tc.getUserData().getClass().getName() );
        out.writeEscapedAttribute( "userdata", serialized );
      } catch ( Exception exc ) {
        Console2.log( (Object) ( "Could not write userdata " + tc.getUserData()
                      + " " + exc ) );
      }
    }
    if ( tc.isUnderlineText() ) {
		  out.writeBooleanAttribute( "underlineText", true );
    }
    if ( !tc.isVisible() ) {
		  out.writeBooleanAttribute( "visible", false );
    }
  }

  /**
   * Codes outside 0 to 3 fall back to plain.
   */
  public static String fontStyleName( int fontStyle ) {
    switch ( fontStyle ) {
      case 0: return "plain";
      case 1: return "bold";
      case 2: return "italic";
      case 3: return "bolditalic";
    }
    return "plain";
  }

  public static String alignmentName( byte alignment ) {
    String result;
    switch ( alignment ) {
      case 0: result = "left"; break;
      case 2: result = "right"; break;
      default: result = "center"; break;
    }
    return result;
  }

}
