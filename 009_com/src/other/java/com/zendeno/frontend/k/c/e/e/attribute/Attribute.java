/*
 * Holds one labeled inspection setting and writes it to a Swing panel, an XML element and an HTML
 * table row. The raw value decides equality and hashing, the display string is shown in panels and
 * HTML, and a separate value name goes into XML. A null label hides it in panels and HTML, and a
 * null xmlAttribute keeps it out of XML.
 */
package com.zendeno.frontend.k.c.e.e.attribute;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.html.HtmlUtils;
import com.zendeno.frontend.inspection.InspectionType;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom2.Element;

public class Attribute {

	private String label;
	private String xmlAttribute;
	private Object value;
	private String displayValue;
	private String valueName;
	private String description;

	public Attribute(InspectionType type) {
		// Carries only the inspection type, with no label or XML name, so addToXml, addToPanel and
		// writeHtml all skip it.
		this(null, null, type, "");
	}

	public Attribute(String label, String xmlAttribute, Object value, String description) {
		this(label, xmlAttribute, value, value, description);
	}

	public Attribute(String label, String xmlAttribute, Object value, Object displayValue, String description) {
		this.label = label;
		this.xmlAttribute = xmlAttribute;
		this.value = value;
		this.description = description;
		// displayValue must be non-null, since toString is called on it.
		this.displayValue = displayValue.toString();
		// An enum stores its constant name for XML, which can differ from the toString text shown
		// to the user.
		if (displayValue instanceof Enum) {
			valueName = ((Enum) displayValue).name();
		}
		else {
			valueName = displayValue.toString();
		}
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	protected String getXmlAttribute() {
		return xmlAttribute;
	}

	protected String getDisplayValue() {
		return displayValue;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		Attribute that = (Attribute) obj;

		// Only value is compared, and label, description and XML name play no part. value must be
		// non-null here and in hashCode.
		if (!value.equals(that.value)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	public void addToXml(Element element) {
		if (xmlAttribute != null) {
			element.setAttribute(xmlAttribute, valueName);
		}
	}

	/**
	 * Empty here, so by default nothing is written as child content.
	 */
	public void addToXmlElement(Element element) {}

	public void addToPanel(JPanel panel) {
		if (label != null) {
			panel.add(new JLabel(label + ":"), "newline");
			panel.add(EdtRunner.wrapLabel(new JLabel(displayValue)));
		}
	}

	public void writeHtml(PrintWriter pw, File file) {
		if (label != null) {
			pw.print("<tr><td>");
			pw.print(HtmlUtils.escape(label));
			pw.print(":&nbsp;</td><td>");
			pw.print(HtmlUtils.escape(displayValue));
			pw.print("</td></tr>");
		}
	}

}
