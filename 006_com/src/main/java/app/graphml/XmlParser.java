/*
 * Runs a SAX parse of a Reader or InputSource and forwards each event to a GraphMlSaxHandler
 * wrapped around the current ElementHandler. A new parser factory is made on each call.
 * Configuration and SAX failures are logged and rethrown as IOException carrying the original
 * message.
 */
package app.graphml;

import graph.transform.Console2;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlParser
{
	private ElementHandler handler;

	/**
	 * Leaves the handler null; call setHandler before parse, because parse hands over whatever
	 * handler is set at that moment.
	 */
	public XmlParser()
	{
		this(null);
	}

	public XmlParser(ElementHandler handler)
	{
		setHandler(handler);
	}

	public void parse(Reader in)
	throws IOException
	{
		this.parse(new InputSource(in));
	}

	public void parse(InputSource in)
	throws IOException
	{

		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			// external entities and DTDs are never loaded
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// setFeature throws a SAXException subclass for a feature the factory does not
			// recognize, and that ends up as the IOException below.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			// Parse the input
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setContentHandler(new GraphMlSaxHandler(handler));
			xmlReader.parse(in);
		}
		catch (ParserConfigurationException ex)
		{
			Console2.log(ex);
			throw new IOException("Could not initialize XML Parser: "+ //$NON-NLS-1$
				ex.getMessage());
		}
		catch (SAXException ex)
		{
			Console2.log(ex);
			throw new IOException("An error occured during the parsing: "+ //$NON-NLS-1$
				ex.getMessage());
		}
	}

	/**
	 * Returns the handler.
	 */
	public ElementHandler getHandler() {
		return handler;
	}

	/**
	 * Sets the handler.
	 * @param handler The handler to set
	 */
	public void setHandler(ElementHandler handler) {
		this.handler = handler;
	}

}
