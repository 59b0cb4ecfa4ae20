/*
 * Holds one labelled parameter of an inspection and renders it three ways: a row in a Swing panel,
 * an attribute on an XML element and a row in an HTML table. Only value drives equals and
 * hashCode, so lists of entries can be compared when looking up cached results. displayValue and
 * attributeValue are text fixed at construction. An entry with a null label is hidden from the
 * panel and HTML, and one with a null attribute name is kept out of the XML.
 */
package com.zendeno.frontend.ui.heapwalker.views.inspection.entry;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.text.TextUtils;
import com.zendeno.frontend.inspection.type.InspectionType;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom2.Element;

/**
 * Every inspection operation can create an inspection entry to store its parameters.
 *
 */
public class InspectionEntry {

    private String label;
    private String attributeName;
    private Object value;
    private String displayValue;
    private String attributeValue;
    private String description;

    /**
     * Entry for the inspection kind itself. It has no label, no attribute name and an empty
     * description, so it only counts in equality.
     */
    public InspectionEntry(InspectionType kind) {
        this(null, null, kind, "");
    }

    public InspectionEntry(String label, String attributeName, Object value, String description) {
        this(label, attributeName, value, value, description);
    }

    /**
     * value is kept for equality, while displayValue supplies all the text, so displayValue must
     * be non-null. An enum contributes name() as its attribute text, so a constant whose
     * toString() is a readable label still writes its declared name to XML.
     */
    public InspectionEntry(String label, String attributeName, Object value, Object displayValue, String description) {
        this.label = label;
        this.attributeName = attributeName;
        this.value = value;
        this.description = description;
        this.displayValue = displayValue.toString();
        if (displayValue instanceof Enum) {
            attributeValue = ((Enum) displayValue).name();
        } else {
            attributeValue = displayValue.toString();
        }
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    protected String getAttributeName() {
        return attributeName;
    }

    protected String getDisplayValue() {
        return displayValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InspectionEntry that = (InspectionEntry) o;

        // Equality looks only at value, which must be non-null here; label, description and
        // display text play no part.
        if (!value.equals(that.value)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    public void setXmlAttribute(Element inspectionElement) {
        if (attributeName != null) {
            inspectionElement.setAttribute(attributeName, attributeValue);
        }
    }

    public void appendXml(Element inspectionElement) {}

    public void addToPanel(JPanel panel) {
        if (label != null) {
            panel.add(new JLabel(label + ":"), "newline");
            panel.add(SwingLafUtils.emphasize(new JLabel(displayValue)));
        }
    }

    public void writeHtml(PrintWriter printWriter, File resourcesDir) {
        if (label != null) {
            printWriter.print("<tr><td>");
            printWriter.print(TextUtils.escape(label));
            printWriter.print(":&nbsp;</td><td>");
            printWriter.print(TextUtils.escape(displayValue));
            printWriter.print("</td></tr>");
        }
    }

}
