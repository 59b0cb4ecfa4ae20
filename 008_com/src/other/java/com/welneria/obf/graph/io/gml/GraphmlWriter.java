/*
 * Writes a bracketed, tab-indented text format. openElement emits the element name and "[" on
 * separate lines, each attribute writer emits one name-TAB-value line, and closeElement emits "]".
 * The depth field counts open elements and sets the indent, so every openElement needs a matching
 * closeElement. Non-finite numbers become 0, booleans become 1 or 0, and strings are quoted and
 * escaped.
 */
package com.welneria.obf.graph.io.gml;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;

public class GraphmlWriter
{
	  private int depth;
	  private Writer writer;
	  private StringBuffer buffer;
	  private String lineSeparator;
	  
	  public GraphmlWriter(Writer writer)
	  {
	    // The buffer starts as four tabs and is doubled whenever a deeper indent is needed.
	    buffer = new StringBuffer(100);
	    buffer.append("\t\t\t\t");
	    depth = 0;
	    this.writer = writer;
	    
	    lineSeparator = System.getProperty("line.separator");
	  }
	  
	  protected void writeIndent() throws IOException
	  {
          int flag = Element2.branchFlag;
          int indent = getDepth();
          // Doubling the buffer until it covers the depth and then writing its first depth
          // characters gives one tab per level. At depth 6 the buffer grows from 4 to 8 tabs and 6
          // are written; depth 0 writes nothing.
          while(buffer.length() < indent) {
              buffer.append(buffer.toString());
              if (flag != 0)
                  return;
              if (flag != 0)
                  break;
          }
          writer.write(buffer.toString(), 0, indent);		
	  }
	  
	  public void openElement(String name) throws IOException
	  {
	      writeIndent();
	      writer.write(name);
	      writer.write(lineSeparator);
	      writeIndent();
	      writer.write("[" + lineSeparator);
	      
	      // Depth rises after the bracket, so the name and "[" share the outer indent while the
	      // attributes go one level deeper.
	      ++depth;
	  }
	  
	  protected void writeRawAttribute(String name, String rawValue)
	  throws IOException
	  {
	      writeIndent();
	      writer.write(name);
	      writer.write('\t');
	      writer.write(rawValue);
	      writer.write(lineSeparator);
	  }
      
      public void writeDouble(String attribute, double value) throws IOException
      {
          // Infinite and NaN values are written as 0, so 1.0/0.0 yields "0".
          if (Double.isInfinite(value) || Double.isNaN(value))
          {
              writeRawAttribute(attribute, "0");
              if (Element2.branchFlag == 0)
                  return;
          }
          writeRawAttribute(attribute, Double.toString(value));
      }
      
      public void writeInt(String attribute, int value) throws IOException
      {
          writeRawAttribute(attribute, Integer.toString(value));
      }
      
      public void writeNumber(String attribute, Number n) throws IOException
      {
          // Finite values keep their own toString, so a Long prints without a fraction here.
          if (Double.isInfinite(n.doubleValue()) || Double.isNaN(n.doubleValue()))
          {
              writeRawAttribute(attribute, "0");
              if (Element2.branchFlag == 0)
                  return;
          }
          writeRawAttribute(attribute, n.toString());
      }
	  
	  public void writeBoolean(String attribute, boolean value)
	  throws IOException
	  {
	      writeRawAttribute(attribute, value ? "1" : "0");
	  }
	  
	  public void writeString(String attribute, String value)
	  throws IOException
	  {
	      writeRawAttribute(attribute, escape(value));
	  }
	  
      public void writeValue(String attribute, Object value)
      throws IOException
      {
          int flag = Element2.branchFlag;
          if (value != null)
          {
              // The order matters. Double and Integer use their own writers, other Numbers go
              // through writeDouble so a Long 5 is written as 5.0, a Collection becomes a nested
              // list, anything else is escaped via toString, and null is written as the quoted
              // text "null".
              if (value instanceof Double) {
                  writeDouble(attribute, ((Double)value).doubleValue());
                  if (flag == 0)
                      return;
              }
              if (value instanceof Integer) {
                  writeInt(attribute, ((Integer)value).intValue());
                  if (flag == 0)
                      return;
              }
              if (value instanceof Number) {
                  writeDouble(attribute, ((Number)value).doubleValue());
                  if (flag == 0)
                      return;
              }
              if (value instanceof Collection) {
                  writeList(attribute, "item", (Collection)value);
                  if (flag == 0)
                      return;
              }
              writeString(attribute, value.toString());
              if (flag == 0)
                  return;
          }
          
          writeString(attribute, "null");
      }
 
      public void writeList(String listName, String listAttName, Collection list)
      throws IOException
      {
          int flag = Element2.branchFlag;
          // a list
          openElement(listName);
          // Each item is written as an attribute named listAttName, and nested collections recurse
          // through writeValue.
          Iterator it = list.iterator();
          while (it.hasNext()) {
              writeValue(listAttName, it.next());
              if (flag != 0)
                  return;
              if (flag != 0)
                  break;
          }
              
          closeElement();
      }
	  
	  protected String escape(String value)
	  {
	      int flag = Element2.branchFlag;
	      // The first pass only checks whether escaping is needed. A string with no non-ASCII
	      // character, ampersand or double quote is returned simply wrapped in quotes.
	      boolean difficultChars = false;
	      for (int i = 0; i < value.length(); ++i) {
	          char c = value.charAt(i);
	          
	          if (flag != 0) {
	              difficultChars = c != '\0';
	              break;
	          }
	          if (c > 0x7F || c == '&' || c == '"') {
	              difficultChars = true;
	              break;
	          }
	      }
	      
	      if (!difficultChars)
	          return '"' + value + '"';
	      
	      StringBuffer sb = new StringBuffer(value.length() + 9);
	      sb.append('"');
	      for (int i = 0; i < value.length(); ++i) {
	          char c = value.charAt(i);
	          if (flag != 0)
	              return sb.toString();
	          // Characters above 127 become hexadecimal references, so é (0xE9) is written as
	          // &#xe9;. A double quote and an ampersand become &quot; and &amp;, so a"b gives
	          // "a&quot;b".
	          if (c > 127) {
	              sb.append("&#x");
	              sb.append(Integer.toHexString(c));
	              sb.append(';');
	              continue;
	          }
	          switch(c) {
	              case '"':
	                  sb.append("&quot;");
	                  break;
	              case '&':
	                  sb.append("&amp;");
	                  break;
	              default:
	                  sb.append(c);
	          }
	      }
	      sb.append('"');
	      return sb.toString();
	  }
	  
	  public void closeElement() throws IOException
	  {
	      // Depth drops before indenting so that "]" lines up with its "[".
	      --depth;
	      writeIndent();
	      writer.write("]" + lineSeparator);
	  }
	  
	  public int getDepth()
	  {
	      return depth;
	  }
}
