/*
 * Shows a multi-line text value in a preformatted pane. It writes the value as a child XML element
 * and as a preformatted HTML cell, instead of an attribute and a plain cell.
 */
package com.zendeno.frontend.ui.heapwalker.views.inspection.entry;

import com.welneria.framework.text.TextUtils;
import com.zendeno.frontend.heap.selection.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom2.Element;

/**
 * Inspection entry that renders preformatted text in the panel.
 *
 */
public class PreformattedEntry extends InspectionEntry {

    public PreformattedEntry(String label, String attributeName, String value, String description) {
        super(label, attributeName, value, description);
    }

    /**
     * Left empty so that the text is written only once, by appendXml.
     */
    @Override
    public void setXmlAttribute(Element inspectionElement) {}

    @Override
    public void appendXml(Element inspectionElement) {
        // The attribute name becomes the child element's name, and the display text becomes its
        // content.
        Element child = new Element(getAttributeName());
        child.setText(getDisplayValue());
        inspectionElement.addContent(child);
    }

    @Override
    public void addToPanel(JPanel panel) {
        // Unlike the base class, there is no null-label check. The label is aligned to the top so
        // it sits next to the first line of the multi-line pane.
        panel.add(new JLabel(getLabel() + ":"), "newline, aligny top");
        panel.add(SelectionStep.createPreformattedPane(getDisplayValue()), "growx");
    }

    @Override
    public void writeHtml(PrintWriter printWriter, File resourcesDir) {
        // The top alignment keeps the label level with the first line of text. The value is
        // escaped before it goes into the pre block.
        printWriter.print("<tr><td valign=\"top\">");
        printWriter.print(TextUtils.escape(getLabel()));
        printWriter.print(":&nbsp;</td><td>");
        printWriter.print("<pre>");
        printWriter.print(TextUtils.escape(getDisplayValue()));
        printWriter.print("</pre></td></tr>");
    }

}
