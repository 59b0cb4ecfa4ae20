/*
 * One named inspection parameter: a key that decides equality, a display text and a string value.
 * It can add itself as an XML attribute, a labeled panel row or an HTML table row. Properties
 * without a label are skipped in the panel and HTML, and those without an attribute name write no
 * attribute.
 */
package com.zendeno.frontend.inspection.property;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.text.ReportWriter;
import com.zendeno.frontend.inspection.InspectionType;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom2.Element;

public class Property {
    private String label;
    private String attributeName;
    private Object key;
    private String displayValue;
    private String value;
    private String description;

    public Property(InspectionType info) {
        // Builds the inspection type entry: key and value are the type itself, and the description
        // is empty.
        this(null, null, info, "");
    }

    public Property(String label, String attributeName, Object value, String description) {
        this(label, attributeName, value, value, description);
    }

    public Property(String label, String attributeName, Object key, Object value, String description) {
        this.label = label;
        this.attributeName = attributeName;
        this.key = key;
        this.description = description;
        // value must not be null, since its toString is taken here. An enum stores name() as the
        // value, so an enum whose toString differs is shown with toString but written with its
        // constant name.
        displayValue = value.toString();
        if (value instanceof Enum<?>) {
            Enum<?> e = (Enum<?>)value;
            this.value = e.name();
        }
        else {
            this.value = value.toString();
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

        Property property = (Property)o;

        // Equality and hashCode depend on key alone, so two properties with the same key but
        // different labels or values are equal.
        if (!key.equals(property.key)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    public void writeAttribute(Element e) {
        if (attributeName != null) {
            e.setAttribute(attributeName, value);
        }
    }
    public void writeElement(Element e) {
    }

    public void addToPanel(JPanel panel) {
        if (label != null) {
            panel.add(new JLabel(label + ":"), "newline");
            panel.add(SwingUtils.makeBold(new JLabel(displayValue)));
        }
    }

    public void writeHtml(PrintWriter out, File base) {
        if (label != null) {
            out.print("<tr><td>");
            out.print(ReportWriter.escapeHtml(label));
            out.print(":&nbsp;</td><td>");
            out.print(ReportWriter.escapeHtml(displayValue));
            out.print("</td></tr>");
        }
    }
}
