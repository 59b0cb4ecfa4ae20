/*
 * Holds one named inspection setting with its value and display forms. It can write itself to an
 * XML element, a Swing panel or an HTML table row. Equality and hash codes depend only on the
 * value.
 */
package com.zendeno.frontend.inspection.params;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.html.HtmlExport;
import com.zendeno.frontend.views.heapwalker.inspections.definitions.InspectionContext;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom2.Element;

public class InspectionParameter {
    private String label;
    private String attributeName;
    private Object value;
    private String displayValue;
    private String description;
    private String displayText;

    /**
     * Parameter for the inspection context itself. Its label and attribute name are null, so it is
     * never shown or written as an attribute, but it still takes part in equals.
     */
    public InspectionParameter(InspectionContext ic) {
        this(null, null, ic, "");
    }

    /**
     * The value doubles as the display value.
     */
    public InspectionParameter(String label, String attributeName, Object value, String description) {
        this(label, attributeName, value, value, description);
    }

    public InspectionParameter(String label, String attributeName, Object value, Object displayValue, String description) {
        this.label = label;
        this.attributeName = attributeName;
        this.value = value;
        this.description = description;
        // displayValue must not be null, since toString is called on it. An enum keeps its name()
        // as displayText for the XML attribute, while displayValue uses toString for the panel and
        // HTML.
        this.displayValue = displayValue.toString();
        if (displayValue instanceof Enum)
            displayText = ((Enum<?>) displayValue).name();
        else
            displayText = displayValue.toString();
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

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InspectionParameter that = (InspectionParameter) o;

        // Only value is compared, so label, description and display forms don't affect equality.
        if (!value.equals(that.value)) return false;

        return true;
    }

    public int hashCode() {
        return value.hashCode();
    }

    public void writeAttribute(Element node) {
        // A parameter without an attribute name, such as the context one, adds nothing to the
        // element.
        if (attributeName != null)
            node.setAttribute(attributeName, displayText);
    }

    public void loadAttribute(Element node) {
        // Empty
    }

    public void addTo(JPanel panel) {
        if (label != null) {
            panel.add(new JLabel(label + ":"), "newline");
            panel.add(GuiUtils.makeTransparentIfNeeded(new JLabel(displayValue)));
        }
    }

    public void writeHtmlRow(PrintWriter writer, File htmlDirectory) {
        // Label and value are both HTML-escaped into a two-cell row; a parameter without a label
        // prints nothing.
        if (label != null) {
            writer.print("<tr><td>");
            writer.print(HtmlExport.escape(label));
            writer.print(":&nbsp;</td><td>");
            writer.print(HtmlExport.escape(displayValue));
            writer.print("</td></tr>");
        }
    }
}
