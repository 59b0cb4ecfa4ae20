/*
 * Detail step that shows a list of names as styled labels, one per row, with a bullet before each
 * name when there are several. buildControls creates the labels and writeDetails reuses them for
 * HTML, so buildControls has to run first. The title switches between the subclass's single and
 * multiple variants by the name count.
 */
package com.zendeno.frontend.views.details;

import com.welneria.framework.html.HtmlExport;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;

import java.awt.Font;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

public abstract class MultiLabelPanel extends SelectionStep
{
    private String[] names;
    private StyledLabel[] labels;
    private boolean multiple;

    public MultiLabelPanel(String[] names, HeapWalkerView walkerView)
    {
        super(walkerView);
        this.names = names;
        labels = new StyledLabel[names.length];
        // Fixed at construction: more than one name selects the multiple title.
        multiple = names.length > 1;
    }

    @Override
    protected String getTitle()
    {
        return multiple ? getMultipleTitle() : getSingleTitle();
    }

    protected abstract String getMultipleTitle();
    protected abstract String getSingleTitle();

    @Override
    protected void buildControls(JPanel controlPanel)
    {
        for (int i = 0; i < names.length; i++)
        {
            String name = names[i];
            labels[i] = createLabel(name);
            // The first label gets "newline, skip" and each later label gets "newline 0, skip".
            controlPanel.add(labels[i], "newline" + (i > 0 ? " 0" : "") + ", skip");
        }
    }

    protected StyledLabel createLabel(String name)
    {
        if (names.length > 1)
        {
            name = "\u2022 " + name;
        }
        StyledLabel label = new StyledLabel();
        StyledLabelBuilder.setStyledText(label, name);
        // The styled text is set first, then the font is switched to plain.
        label.setFont(label.getFont().deriveFont(Font.PLAIN));
        return label;
    }

    @Override
    protected void writeDetails(PrintWriter pw, File basedOn)
    {
        if (names.length > 1)
        {
            pw.print("<ul>");
            for (StyledLabel stylableLabel : labels)
            {
                pw.print("<li>");
                HtmlExport.writeLabel(stylableLabel, pw);
                pw.print("</li>");
            }
            pw.print("</ul>");
        }
        else
        {
            // With a single name the label is written without a list; this branch reads labels[0],
            // so it needs one name.
            HtmlExport.writeLabel(labels[0], pw);
        }
    }
}
