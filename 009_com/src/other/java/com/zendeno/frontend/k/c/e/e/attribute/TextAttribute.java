/*
 * Stores a string attribute as a child element and shows it in a multi-line form. It empties
 * addToXml and writes the text in addToXmlElement instead, using the XML name as the child
 * element's name and the display string as its content.
 */
package com.zendeno.frontend.k.c.e.e.attribute;

import com.welneria.framework.html.HtmlUtils;
import com.zendeno.frontend.sections.heapwalker.TextComponents;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom2.Element;

public class TextAttribute extends Attribute {

	public TextAttribute(String label, String xmlAttribute, String value, String description) {
		super(label, xmlAttribute, value, description);
	}

	@Override
	public void addToXml(Element element) {
	}

	@Override
	public void addToXmlElement(Element element) {
		Element child = new Element(getXmlAttribute());
		child.setText(getDisplayValue());
		element.addContent(child);
	}

	@Override
	public void addToPanel(JPanel panel) {
		// Unlike the base class, this method and writeHtml do not check the label for null.
		panel.add(new JLabel(getLabel() + ":"), "newline, aligny top");
		panel.add(TextComponents.createTextArea(getDisplayValue()), "growx");
	}

	@Override
	public void writeHtml(PrintWriter pw, File file) {
		pw.print("<tr><td valign=\"top\">");
		pw.print(HtmlUtils.escape(getLabel()));
		pw.print(":&nbsp;</td><td>");
		pw.print("<pre>");
		pw.print(HtmlUtils.escape(getDisplayValue()));
		pw.print("</pre></td></tr>");
	}

}
