/*
 * Property variant for multi-line text such as scripts. It is written as a child element instead
 * of an attribute and shown in an HTML pane aligned to the top of its label. In HTML reports it
 * appears inside a pre block.
 */
package com.zendeno.frontend.inspection.property;

import com.welneria.framework.text.ReportWriter;
import com.zendeno.frontend.heapwalker.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom2.Element;

public class MultilineProperty extends Property {
    public MultilineProperty(String label, String attributeName, String key, String description) {
        super(label, attributeName, key, description);
    }

    /**
     * Writes nothing; writeElement carries the value instead.
     */
    @Override
    public void writeAttribute(Element e) {
    }

    @Override
    public void writeElement(Element e) {
        Element child = new Element(getAttributeName());
        child.setText(getDisplayValue());
        e.addContent(child);
    }

    @Override
    public void addToPanel(JPanel panel) {
        panel.add(new JLabel(getLabel() + ":"), "newline, aligny top");
        panel.add(SelectionStep.createHtmlPane(getDisplayValue()), "growx");
    }

    @Override
    public void writeHtml(PrintWriter out, File base) {
        out.print("<tr><td valign=\"top\">");
        out.print(ReportWriter.escapeHtml(getLabel()));
        out.print(":&nbsp;</td><td>");
        // The pre block keeps the line breaks and indentation of the escaped text.
        out.print("<pre>");
        out.print(ReportWriter.escapeHtml(getDisplayValue()));
        out.print("</pre></td></tr>");
    }
}
