/*
 * Writes a bracketed, tab-indented text format. An element is its name on one line, then "[" and
 * its contents, and finally "]"; an attribute is one line of name, tab and value. depth tracks
 * nesting, so every writeStartElement needs a matching writeEndElement. Typed helpers normalise
 * values before writing, writeValue dispatches on the runtime type, and escape quotes strings and
 * turns special characters into entities.
 */
package app.graphml;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;

public class GraphmlWriter {
  
  private Writer out;

  /**
   * Holds only tab characters; it starts with four and grows by doubling whenever the depth
   * exceeds its length.
   */
  private StringBuffer indent;

  private int depth;
  
  private String lineSeparator;

  public GraphmlWriter(Writer writer) {
    this.indent = new StringBuffer(100);
    indent.append("\t\t\t\t");
    this.depth = 0;
    this.out = writer;
    this.lineSeparator = System.getProperty("line.separator");
  }

  /**
   * The indent is depth tabs. At depth 9, for example, the buffer grows from 4 to 8 to 16 tabs and
   * the first 9 are written.
   */
  protected void writeIndent() throws IOException {
    int ln = getDepth();
    while (indent.length() < ln) {
      indent.append(indent.toString());
    }
    out.write(indent.toString(), 0, ln);
  }

  /**
   * Writes the start of a new element, i.e. indent. the open tag, and a line
   * feed. This method increments the nesting depth for subsequent writes.
   */
  public void writeStartElement(String name) throws IOException {
    // The name and "[" share one indent; depth rises only afterwards, so the contents sit one tab
    // deeper.
    writeIndent();
    out.write(name);
    out.write(lineSeparator);
    writeIndent();
    out.write("["+lineSeparator);
    depth++;
  }

  protected void writeTextAttribute(String name, String value)
      throws IOException {
    writeIndent();
    out.write(name);
    out.write('\t');
    out.write(value);
    out.write(lineSeparator);
  }

  public void writeDoubleAttribute(String name, double value)
      throws IOException {
    // Infinite and NaN values are written as "0", so they never reach the output as text.
    if (Double.isInfinite(value) || Double.isNaN(value)) {
      writeTextAttribute(name, "0");
    } else {
      writeTextAttribute(name, Double.toString(value));
    }
  }

  public void writeIntAttribute(String name, int value) throws IOException {
    writeTextAttribute(name, Integer.toString(value));
  }
  
  public void writeNumberAttribute(String name, Number value) throws IOException {
    if (Double.isInfinite(value.doubleValue()) || Double.isNaN(value.doubleValue())) {
      writeTextAttribute(name, "0");
    } else {
      writeTextAttribute(name, value.toString());
    }
  }

  public void writeBooleanAttribute(String name, boolean value)
      throws IOException {
    // Booleans are stored as 1 or 0.
    writeTextAttribute(name, value ? "1" : "0");
  }

  public void writeEscapedAttribute(String name, String value)
      throws IOException {
    writeTextAttribute(name, escape(value));
  }
  
  /**
   * The checks run in order: Double, Integer, any other Number as a double (a Long 5 becomes
   * "5.0"), Collection as a nested list of "item" entries, and anything else as its escaped
   * string. Null is written as the quoted text "null".
   */
  public void writeValue(String name, Object o) throws IOException{
    if(o!=null){
      //Numeric types
      if(o instanceof Double){
        writeDoubleAttribute(name, ((Double)o).doubleValue());
        return;
      }
      if(o instanceof Integer){
        writeIntAttribute(name, ((Integer)o).intValue());
        return;
      }
      if(o instanceof Number){
        writeDoubleAttribute(name, ((Number)o).doubleValue());
        return;
      }
      if(o instanceof Collection){
        writeList(name, "item", (Collection)o);
        return;
      }
      writeEscapedAttribute(name, o.toString());
      return;
    }
    writeEscapedAttribute(name, "null"); 
  }

  
  public void writeList(String name, String entryType, Collection col) throws IOException{
    writeStartElement(name);
    for(Iterator iter = col.iterator();iter.hasNext();){
      // Entries go through writeValue, so nested collections become nested list elements.
      writeValue(entryType, iter.next());
    }
    writeEndElement();
  }

  /**
   * The result is always wrapped in double quotes. Characters above 127 become hex entities, for
   * example 0xE9 becomes "&#xe9;", and & and " become named entities.
   */
  protected String escape(String text) {
    char c = 0;
    for (int i = 0; i < text.length(); i++) {
      c = text.charAt(i);
      if ((c > 127) || (c == '"') || (c == '&')) {
        c=1;
        break;
      }
    }
    if (c == 0) {
      return '"'+text+'"';
    }
    StringBuffer buffer = new StringBuffer(text.length() + 9);
    buffer.append('"');
    for (int i = 0; i < text.length(); i++) {
      c = text.charAt(i);
      if ((c > 127)) {
        buffer.append("&#x");
        buffer.append(Integer.toHexString(c));
        buffer.append(';');
      } else {
        // Characters at or below 127 other than & and " pass through unchanged, including < and >.
        switch (c) {
          case '&': {
            buffer.append("&amp;");
            break;
          }
          case '"': {
            buffer.append("&quot;");
            break;
          }
          default: {
            buffer.append(c);
          }
        }
      }
    }
    buffer.append('"');
    return buffer.toString();
  }

  /**
   * Writes a close tag for the given element. This method decrements the nesting
   * depth for subsequent writes.
   */
  public void writeEndElement() throws IOException {
    // depth drops before indenting so that "]" lines up with the element's name line.
    depth--;
    writeIndent();
    out.write("]"+lineSeparator);
  }

  public int getDepth() {
    return depth;
  }
}
