/*
 * Base detail step that shows the chosen aggregation level in three places: as a label pair in the
 * control panel, as a line in the HTML details and as the aggregationLevel attribute holding the
 * level's key. Subclasses such as TreePanel call these methods through super first, so the level
 * comes before their own content.
 */
package com.zendeno.frontend.views.details;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom2.Element;

public abstract class AggregationPanel extends SelectionStep
{
    private AggregationLevel aggregation;

    public AggregationPanel(AggregationLevel aggregation, HeapWalkerView walkerView)
    {
        super(walkerView);
        this.aggregation = aggregation;
    }

    @Override
    protected void buildControls(JPanel controlPanel)
    {
        String levelName = getLevelName();
        // The caption carries the "newline" constraint, and the level name label is added after it
        // with no constraint.
        controlPanel.add(new JLabel("Aggregation level:"), "newline");
        controlPanel.add(new JLabel(levelName));
    }

    private String getLevelName()
    {
        return aggregation.getDisplayName();
    }

    @Override
    protected void writeDetails(PrintWriter pw, File basedOn)
    {
        pw.print("Aggregation level: ");
        pw.print(getLevelName());
        pw.print("<br/>\n");
    }

    @Override
    protected void addAttributes(Element element)
    {
        super.addAttributes(element);
        element.setAttribute("aggregationLevel", aggregation.getKey());
    }
}
