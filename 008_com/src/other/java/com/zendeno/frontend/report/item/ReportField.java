/*
 * Writes a report value as a child XML element instead of an attribute, shows it in a preview pane
 * on the Swing form and prints it inside a pre block in the HTML row. Its constructor passes
 * valueText on as the source, so that string is also what equality compares.
 */
package com.zendeno.frontend.report.item;

import com.zendeno.frontend.heap.walker.SelectionStep;
import com.sylanex.ui.util.HtmlEscaper;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom.Element;

public class ReportField
extends ReportItem {
    public ReportField(String label, String string, String valueText, String description) {
        super(label, string, valueText, description);
    }

    /**
     * Left empty so the value is not written a second time as an attribute of the parent element.
     */
    @Override
    public void addAttributes(Element target) {
    }

    @Override
    public void addElement(Element target) {
        Element element = new Element(this.getAttributeName());
        element.setText(this.getValueText());
        target.addContent(element);
    }

    @Override
    public void addControls(JPanel panel) {
        panel.add(new JLabel(this.getLabel() + ":"), "newline, aligny top");
        panel.add(SelectionStep.createPreviewPane(this.getValueText()), "growx");
    }

    @Override
    public void writeDetails(PrintWriter out, File reportDirectory) {
        // Both label and value are HTML-escaped, and the pre block keeps the value's line breaks
        // and spacing.
        out.print("<tr><td valign=\"top\">");
        out.print(HtmlEscaper.escape(this.getLabel()));
        out.print(":&nbsp;</td><td>");
        out.print("<pre>");
        out.print(HtmlEscaper.escape(this.getValueText()));
        out.print("</pre></td></tr>");
    }
}
