package app.graphml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A GraphmlWriter based on a simple XML format.
 */
public class XmlWriter
extends GraphmlWriter
{
	/**
	 * The current section nesting depth.
	 */
	private int depth = 0;

	/**
	 * The underlying writer to write the XML content.
	 */
	private Writer out;

	/**
	 * The line separator to use, taken from the system properties.
	 */
	private String lineSeparator;

	/** the section names. */
	private List sectionNames = new ArrayList(20);

	/**
	 * Creates a new XmlWriter that uses the specified writer to
	 * write its output.
	 */
	public XmlWriter(final Writer out)
	{
		super(out);
		this.out = out;

		this.lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
	}

	public void startElement(String name)
	throws IOException
	{
		if (depth == 0)
			writeHeader();

		writeIndent();
		out.write("<section name=\""); //$NON-NLS-1$
		out.write(name);
		sectionNames.add(name);
		out.write("\">"); //$NON-NLS-1$
		out.write(lineSeparator);
		depth++;
	}

	/**
	 * Writes the document header (line) to the output.
	 */
	private void writeHeader()
	throws IOException
	{
		try
		{
			out.write("<?xml version=\"1.0\" encoding=\""+ //$NON-NLS-1$
				System.getProperty("file.encoding")+ //$NON-NLS-1$
				"\"?>"); //$NON-NLS-1$
			out.write(lineSeparator);
		}
		catch (SecurityException ex)
		{
			//ignore this, we can do without the file encoding
		}
	}

	protected void writeTextAttribute(String key, String value)
	throws IOException
	{
		writeIndent();
		out.write("<attribute key=\""+key+"\" type=\"String\">"); //$NON-NLS-1$ //$NON-NLS-2$
		out.write(value);
		out.write("</attribute>"); //$NON-NLS-1$
		out.write(lineSeparator);
	}

	public void writeDoubleAttribute(String key, double value)
	throws IOException
	{
		writeIndent();
		out.write("<attribute key=\""+key+"\" type=\"double\">"); //$NON-NLS-1$ //$NON-NLS-2$
		out.write(Double.toString(value));
		out.write("</attribute>"); //$NON-NLS-1$
		out.write(lineSeparator);
	}

	public void writeIntAttribute(String key, int value)
	throws IOException
	{
		writeIndent();
		out.write("<attribute key=\""+key+"\" type=\"int\">"); //$NON-NLS-1$ //$NON-NLS-2$
		out.write(Integer.toString(value));
		out.write("</attribute>"); //$NON-NLS-1$
		out.write(lineSeparator);
	}

	public void writeNumberAttribute(String key, Number value)
	throws IOException
	{
		if (value instanceof Integer || value instanceof Long)
		{
			writeIntAttribute(key, value.intValue());
			return;
		}

		writeDoubleAttribute(key, value.doubleValue());
	}


	public void writeBooleanAttribute(String key, boolean value)
	throws IOException
	{
		writeIndent();
		out.write("<attribute key=\""+key+"\" type=\"boolean\">"); //$NON-NLS-1$ //$NON-NLS-2$
		out.write(Boolean.toString(value));
		out.write("</attribute>"); //$NON-NLS-1$
		out.write(lineSeparator);
	}

	public void writeEscapedAttribute(String key, String value)
	throws IOException
	{
		writeTextAttribute(key, escape(value));
	}

	public void writeValue(String key, Object value)
	throws IOException
	{
		if (value != null)
		{
			if (value instanceof Double)
			{
				writeDoubleAttribute(key, ((Double)value).doubleValue());
				return;
			}
			else if (value instanceof Integer)
			{
				writeIntAttribute(key, ((Integer) value).intValue());
				return;
			}
			else if (value instanceof Number)
			{
				writeDoubleAttribute(key, ((Number)value).doubleValue());
				return;
			}
			else if (value instanceof Collection)
			{
				writeList(key, "item", (Collection) value); //$NON-NLS-1$
				return;
			}
			else
			{
				writeEscapedAttribute(key, value.toString());
				return;
			}
		}

		writeIndent();
		out.write("<attribute key=\""+key+"\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
		out.write(lineSeparator);
	}

	/**
	 * Escapes <code>"&lt;"</code>, <code>"&amp;"</code> and characters
	 * above 127 (as hexadecimal character references).
	 */
	protected String escape(String in)
	{
		boolean needEscape = false;

		for (int i=0; i < in.length(); i++) 
		{
			char ch = in.charAt(i);
			if (ch > 127 || ch == '\n' || ch == '&' || ch == '<') 
			{
				needEscape = true;
				break;
			}
		}
	        
	    if (!needEscape) 
	    {
        	// This string is fine, return it as is
	        return(in);
	    }
	        
	    StringBuffer result = new StringBuffer(in.length() + 5);
	        
	    for (int i=0; i < in.length(); i++) 
	    {
	        char ch = in.charAt(i);
	        if (ch > 127) 
	        {
	            result.append("&#x"); //$NON-NLS-1$
	            result.append(Integer.toHexString(ch));
	            result.append(';');
	        }
	        else 
	        {
	            switch (ch) {
	            case '<':
	                result.append("&lt;"); //$NON-NLS-1$
	                break;
	            case '&':
	                result.append("&amp;"); //$NON-NLS-1$
	                break;
	            default:
	                result.append(ch);
	                break;
	            }
	        }
	    }
	        
	    return(result.toString());
	}

	public void endElement()
	throws IOException
	{
		depth--;
		writeIndent();
		out.write("</section>"); //$NON-NLS-1$
		sectionNames.remove(sectionNames.size() - 1);
		out.write(lineSeparator);
	}

	public int getDepth()
	{
		return depth;
	}
}
