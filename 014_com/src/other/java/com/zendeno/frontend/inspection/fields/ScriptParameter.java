/*
 * Represents a script option whose text is written as the content of a child XML element instead
 * of an attribute. The text is shown in a multi-line preview pane in panels and inside a <pre>
 * block in HTML.
 */
package com.zendeno.frontend.inspection.fields;

import com.welneria.framework.text.HtmlUtil;
import com.zendeno.frontend.heapwalker.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom2.Element;

public class ScriptParameter extends InspectionOption
{
    public ScriptParameter(String label, String xmlName, String value, String description)
    {
        super(label, xmlName, value, description);
    }

    /**
     * Left empty so that the script is stored only by appendXmlElement, not also as an attribute.
     */
    @Override
    public void writeXmlAttribute(Element element)
    {
    }

    @Override
    public void appendXmlElement(Element element)
    {
        Element childElement = new Element(getXmlName());
        childElement.setText(getDisplayValue());
        element.addContent(childElement);
    }

    /**
     * Unlike the parent, this uses the label without a null check.
     */
    @Override
    public void addToPanel(JPanel panel)
    {
        panel.add(new JLabel(getLabel() + ":"), "newline, aligny top");
        panel.add(SelectionStep.createPreviewPane(getDisplayValue()), "growx");
    }

    @Override
    public void writeHtmlRow(PrintWriter writer, File notesFolder)
    {
        writer.print("<tr><td valign=\"top\">");
        writer.print(HtmlUtil.escape(getLabel()));
        writer.print(":&nbsp;</td><td>");
        // Putting the escaped text inside <pre> keeps its line breaks and indentation in the HTML
        // output.
        writer.print("<pre>");
        writer.print(HtmlUtil.escape(getDisplayValue()));
        writer.print("</pre></td></tr>");
    }
}
