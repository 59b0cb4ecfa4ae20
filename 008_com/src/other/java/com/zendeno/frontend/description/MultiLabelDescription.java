/*
 * Shows one styled label per text string in a panel and writes the same labels to HTML. Labels are
 * created only in addControls, so writeDetails needs it to run first. Subclasses provide the
 * singular and plural names used in the description.
 */
package com.zendeno.frontend.description;

import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

import com.toolkit.common.html.HtmlEscaper;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.walker.SelectionStep;

public abstract class MultiLabelDescription extends SelectionStep
{
    private String[] texts;
    private StyledLabel[] labels;
    private boolean multiple;

    public MultiLabelDescription(String[] texts, HeapWalkerView view)
    {
        super(view);
        this.texts = texts;
        labels = new StyledLabel[texts.length];
        // True for two or more texts; a single text, or none at all, uses the singular name.
        multiple = texts.length > 1;
    }

    protected String getDescription()
    {
        return multiple ? "Multiple " + getPluralName() : getSingularName();
    }

    protected abstract String getPluralName();

    protected abstract String getSingularName();

    protected void addControls(JPanel panel)
    {
        for (int i = 0; i < texts.length; i++)
        {
            String text = texts[i];
            labels[i] = createLabel(text);
            // Every label starts a new row and skips a cell; every label after the first also
            // passes 0 to newline.
            panel.add(labels[i], "newline" + (i > 0 ? " 0" : "") + ", skip");
        }
    }

    protected StyledLabel createLabel(String text)
    {
        StyledLabel label = new StyledLabel();
        StyledLabelBuilder.setStyledText(label, text);
        // Bullet icons are added only when there is more than one text, the same condition that
        // makes writeDetails emit a list.
        if (texts.length > 1)
            label.setIcon(bulletIcon);
        // deriveFont with an int sets the style, and 0 is the plain style.
        label.setFont(label.getFont().deriveFont(0));
        return label;
    }

    protected void writeDetails(PrintWriter writer, File imageDir)
    {
        // Several labels are written as an HTML unordered list; a single label is written bare.
        if (texts.length > 1)
        {
            writer.print("<ul>");
            for (StyledLabel label : labels)
            {
                writer.print("<li>");
                HtmlEscaper.writeLabel(label, writer);
                writer.print("</li>");
            }
            writer.print("</ul>");
        }
        else
            HtmlEscaper.writeLabel(labels[0], writer);
    }
}
