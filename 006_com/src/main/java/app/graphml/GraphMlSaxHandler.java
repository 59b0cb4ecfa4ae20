package app.graphml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * SAX handler that passes sections and attributes on to an ElementHandler.
 */
final class GraphMlSaxHandler
implements ContentHandler
{
	private ElementHandler builder;
	private StringBuffer textBuffer;
	private String attributeKey;
	private int valueType;
	private List sectionStack = new ArrayList();
	private int documentState;
	private static final int TYPE_STRING = 1;
	private static final int TYPE_DOUBLE = 2;
	private static final int TYPE_INT = 3;

	/**
	 * Creates a new instance of GraphMlSaxHandler.
	 */
	public GraphMlSaxHandler(ElementHandler builder)
	{
		this.builder = builder;
		textBuffer = new StringBuffer(1024);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	public void setDocumentLocator(Locator arg0)
	{
		// we don't care about the locator
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument()
	throws SAXException
	{
		documentState = 1;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument()
	throws SAXException
	{
		documentState = 0;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	public void startPrefixMapping(String arg0, String arg1)
	throws SAXException
	{
		//we don't care about prefix mapping
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	public void endPrefixMapping(String arg0)
	throws SAXException
	{
		//ignore
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(
		String arg0,
		String arg1,
		String rawName,
		Attributes att)
		throws SAXException
	{
		if ("section".equals(rawName)) //$NON-NLS-1$
		{
			// push the section name to the stack
			String sectionName = att.getValue("name"); //$NON-NLS-1$
			sectionStack.add(sectionName);
			textBuffer.setLength(0);

			//the document tag is not passed to the builder
			if (sectionStack.size() > 1)
			{
				builder.startElement(sectionName);
			}
			return;
		}

		if ("attribute".equals(rawName)) //$NON-NLS-1$
		{
			attributeKey = att.getValue("key"); //$NON-NLS-1$
			String type = att.getValue("type"); //$NON-NLS-1$

			// Clear the text buffer for this attribute.
			textBuffer.setLength(0);

			if ("double".equals(type))
			{
				valueType = TYPE_DOUBLE;
				return;
			}
			if ("int".equals(type))
			{
				valueType = TYPE_INT;
				return;
			}
			valueType = TYPE_STRING;
			return;
		}

		throw new RuntimeException("Unexpected element "+rawName); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String arg0, String arg1, String rawName)
	throws SAXException
	{
		if ("section".equals(rawName)) //$NON-NLS-1$
		{
			String currentSection = (String) sectionStack.remove(sectionStack.size()-1);

			//the document tag is not passed through to the builder
			if (sectionStack.size() <= 0)
				return;
				
			builder.endElement(currentSection);
		}

		if ("attribute".equals(rawName)) //$NON-NLS-1$
		{
			switch (valueType)
			{
				case TYPE_STRING:
					try
					{
						builder.putString(attributeKey, textBuffer.toString());
					}
					finally
					{
						attributeKey = null;
						textBuffer.setLength(0);
					}
					break;
				case TYPE_DOUBLE:
					try
					{
						builder.putValue(attributeKey,
							new Double(textBuffer.toString()));
					}
					catch (NumberFormatException ex)
					{
						builder.putValue(attributeKey, new Double(0));
					}
					finally
					{
						attributeKey = null;
						textBuffer.setLength(0);
					}
					break;
				case TYPE_INT :
					try
					{
						builder.putValue(
							attributeKey,
							new Integer(textBuffer.toString()));
					}
					catch (NumberFormatException ex)
					{
						builder.putValue(attributeKey, new Integer(0));
					}
					finally
					{
						attributeKey = null;
						textBuffer.setLength(0);
					}
					break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length)
	throws SAXException
	{
		textBuffer.append(ch, start, length);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	public void ignorableWhitespace(char[] arg0, int arg1, int arg2)
	throws SAXException
	{
		// ignored
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	public void processingInstruction(String arg0, String arg1)
	throws SAXException
	{
		// processing instructions are ignored
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	public void skippedEntity(String arg0)
	throws SAXException
	{
		//we don't care about skipped entities
	}
}
