/*
 * Prints a JDOM element as XML like the base processor, but forces PRESERVE text mode for elements
 * named string. It writes the start tag, namespaces and attributes, then either closes the element
 * as empty or walks its content under a pushed format level.
 */
package com.welneria.framework.files;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.support.AbstractXMLOutputProcessor;
import org.jdom2.output.support.FormatStack;
import org.jdom2.output.support.Walker;
import org.jdom2.util.NamespaceStack;

/**
 * XML output processor that prints elements like the default processor, but also
 * keeps the text of elements named {@code string} exactly as it is.
 */
public class XmlElementPrinter extends AbstractXMLOutputProcessor
{
	@Override
	protected void printElement(final Writer out, final FormatStack fstack,
		final NamespaceStack nstack, final Element element) throws IOException
	{
		// The namespace stack is pushed first so addedForward lists only this element's new
		// declarations; the outer finally pops it on every path, early returns included.
		nstack.push(element);
		try
		{
			final List<Content> content = element.getContent();

			// Print beginning of tag
			write(out, "<");
			write(out, element.getQualifiedName());

			for (final Namespace ns : nstack.addedForward())
			{
				printNamespace(out, fstack, ns);
			}

			if (element.hasAttributes())
			{
				for (final Attribute attribute : element.getAttributes())
				{
					printAttribute(out, fstack, attribute);
				}
			}

			if (content.isEmpty())
			{
				if (fstack.isExpandEmptyElements())
				{
					write(out, "></");
					write(out, element.getQualifiedName());
					write(out, ">");
				}
				else
				{
					write(out, " />");
				}
				return;
			}

			// Text-mode changes go on a pushed format level, so they affect only this element's
			// children and are undone by the pop below.
			fstack.push();
			try
			{
				// xml:space decides the text mode; elements named "string" always preserve their text
				final String xmlspace = element.getAttributeValue("space",
					Namespace.XML_NAMESPACE);
				// An explicit xml:space="default" wins even on a string element; "preserve" or the
				// name string switches to PRESERVE.
				if ("default".equals(xmlspace))
				{
					fstack.setTextMode(fstack.getDefaultMode());
				}
				else if ("preserve".equals(xmlspace) ||
					"string".equals(element.getName()))
				{
					fstack.setTextMode(Format.TextMode.PRESERVE);
				}

				final Walker walker = buildWalker(fstack, content, true);

				// Content can be non-empty yet yield nothing once the walker trims whitespace, so
				// the element is closed as empty here too.
				if (!walker.hasNext())
				{
					if (fstack.isExpandEmptyElements())
					{
						write(out, "></");
						write(out, element.getQualifiedName());
						write(out, ">");
					}
					else
					{
						write(out, " />");
					}
					return;
				}

				write(out, ">");
				if (!walker.isAllText())
				{
					textRaw(out, fstack.getPadBetween());
				}
				printContent(out, fstack, nstack, walker);
				if (!walker.isAllText())
				{
					textRaw(out, fstack.getPadLast());
				}
				write(out, "</");
				write(out, element.getQualifiedName());
				write(out, ">");
			}
			finally
			{
				fstack.pop();
			}
		}
		finally
		{
			nstack.pop();
		}
	}
}
