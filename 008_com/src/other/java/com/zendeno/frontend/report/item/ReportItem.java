/*
 * Describes one labelled value in a report and writes it three ways: as an XML attribute, as a
 * label pair in a Swing panel and as an HTML table row. The value is fixed at construction. Its
 * toString text is kept for display, and for enums the constant name is kept for the attribute.
 * Equality and hash code use only the source object, so two items with the same source but
 * different labels are equal. ReportField overrides the output methods.
 */
package com.zendeno.frontend.report.item;

import com.zendeno.frontend.inspection.InspectionType;
import com.sylanex.ui.util.HtmlEscaper;
import com.welneria.framework.gui.EdtRunner;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom.Element;

public class ReportItem {
    private String label;
    private String attributeName;
    private Object source;
    private String valueText;
    private String displayText;
    private String description;

    public ReportItem(InspectionType inspection) {
        // With no label and no attribute name, an item built this way adds no attribute, no panel
        // controls and no HTML row, and its description is empty.
        this(null, null, inspection, "");
    }

    public ReportItem(String label, String string, Object source, String description) {
        // The same object serves as the equality source and as the value to print.
        this(label, string, source, source, description);
    }

    public ReportItem(String label, String string, Object source, Object object, String description) {
        this.label = label;
        this.attributeName = string;
        this.source = source;
        this.description = description;
        // The value object must be non-null, since toString is called on it here.
        this.valueText = object.toString();
        // enums are written to the attribute by their constant name
        this.displayText = object instanceof Enum ? ((Enum)object).name() : object.toString();
    }

    public String getLabel() {
        return this.label;
    }

    public String getDescription() {
        return this.description;
    }

    protected String getAttributeName() {
        return this.attributeName;
    }

    protected String getValueText() {
        return this.valueText;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact same class, so a ReportField never equals a plain ReportItem built
        // with the same source.
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        ReportItem that = (ReportItem)obj;
        if (!this.source.equals(that.source)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return this.source.hashCode();
    }

    public void addAttributes(Element target) {
        // Items built without an attribute name add nothing to the element.
        if (this.attributeName != null) {
            target.setAttribute(this.attributeName, this.displayText);
        }
    }

    public void addElement(Element target) {
    }

    public void addControls(JPanel panel) {
        if (this.label != null) {
            panel.add(new JLabel(this.label + ":"), "newline");
            panel.add(EdtRunner.wrapLabel(new JLabel(this.valueText)));
        }
    }

    public void writeDetails(PrintWriter out, File reportDirectory) {
        if (this.label != null) {
            // Items without a label write no row; the label and value text are HTML-escaped before
            // printing.
            out.print("<tr><td>");
            out.print(HtmlEscaper.escape(this.label));
            out.print(":&nbsp;</td><td>");
            out.print(HtmlEscaper.escape(this.valueText));
            out.print("</td></tr>");
        }
    }
}
