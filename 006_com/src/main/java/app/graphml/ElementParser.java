package app.graphml;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all parsers for elements with attributes and children.
 * Attributes of the current element are kept in a map and read through
 * typed accessor methods. Child elements are delegated to the child
 * parsers registered for their names.
 */
public class ElementParser implements ElementHandler {

  protected int depth;
  protected Map childParsers;
  protected Map attributes = new HashMap( );
  protected ElementParser currentChild;

  /**
   * Control flag read by the parsers; 0 is the normal mode.
   */
  static public int skipFlag = 0;

  public ElementParser( ) {
    childParsers = new HashMap();
  }

  /**
   * Binds a new ElementParser to the given local element name for future
   * calls to startElement/endElement for childs.
   */
  public void addChild( String name, ElementParser parser ) {
    childParsers.put( name, parser );
  }

  public void startElement( String name ) {
    if ( depth == 0 ) {
      ElementParser parser = (ElementParser) childParsers.get( name );
      if ( parser == null ) {
        ++depth;
        return;
      }
      currentChild = parser;
      currentChild.clearAttributes();
      if ( ElementParser.skipFlag == 0 ) {
        ++depth;
        return;
      }
      // with a non-zero flag the new child also receives this start element
    }
    if ( currentChild != null ) {
      currentChild.startElement( name );
    }
    ++depth;
  }

  public void endElement( String name ) {
    --depth;
    if ( depth == 0 ) {
      if ( currentChild != null ) {
        // finished with child element data
        currentChild.finish();
        onChildEnd( currentChild );
        currentChild = null;
      }
    }
    if ( currentChild != null ) {
      currentChild.endElement( name );
    }
  }

  public void putString( String name, String value ) {
    if ( depth == 0 ) {
      putAttribute( name, value );
    }
    if ( currentChild != null ) {
      currentChild.putString( name, value );
    }
  }

  public void putNumber( String name, Number value ) {
    if ( depth == 0 ) {
      putAttribute( name, value );
    }
    if ( currentChild != null ) {
      currentChild.putNumber( name, value );
    }
  }

  public void putAttribute( String name, Object value ) {
    attributes.put( name, value );
  }

  public boolean getBoolean( String name ) {
    boolean result = false;
    Object value = attributes.get( name );
    if ( value != null ) {
      if ( value instanceof Number ) {
        result = ( ( (Number) value ).intValue() != 0 );
      } else {
        result = "true".equals( value.toString() );
      }
    }
    return result;
  }

  public String getString( String name ) {
    Object value = attributes.get( name );
    return value != null ? value.toString() : "";
  }

  public double getDouble( String name ) {
    double result = 0;
    Object value = attributes.get( name );
    if ( value != null ) {
      result = ( (Number) value ).doubleValue();
    }
    return result;
  }

  public double getDoubleOrDefault( String name, double def_val ) {
    double result = def_val;
    Object value = attributes.get( name );
    if ( value != null ) {
      result = ( (Number) value ).doubleValue();
    }
    return result;
  }

  public int getInt( String name ) {
    int result = 0;
    Object value = attributes.get( name );
    if ( value != null ) {
      result = ( (Number) value ).intValue();
    }
    return result;
  }

  public int getIntOrDefault( String name, int def_val ) {
    int result = def_val;
    Object value = attributes.get( name );
    if ( value != null ) {
      result = ( (Number) value ).intValue();
    }
    return result;
  }

  /**
   * Resets the attributes map of this ElementParser.
   * After this call getAttributes().size() will be zero.
   */
  public void clearAttributes() {
    attributes.clear();
  }

  public void finish() {
  }

  public Object getResult() {
    return attributes;
  }

  public void onChildEnd( ElementParser child ) {
  }

  public int getDepth() { return depth; }

  public Map getAttributes() { return attributes; }

}
