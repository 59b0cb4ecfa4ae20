/*
 * Records the aggregation level at which a heap walker selection was made. The level appears as a
 * caption and label pair in the step's panel, as a line in the HTML details and as an attribute in
 * the XML export.
 */
package com.zendeno.frontend.description;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.walker.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom.Element;

public abstract class AggregationNode extends SelectionStep {

    private AggregationLevel  level;

    public AggregationNode(AggregationLevel level, HeapWalkerView host) {
        super(host);
        this.level = level;
    }

    @Override
    protected void addControls(JPanel host) {
        // The "newline" constraint starts a new row, so the caption and the level name sit side by
        // side on it.
        host.add(new JLabel("Aggregation level:"), "newline");
        host.add(new JLabel(getLevelName()));
    }

    private String getLevelName() {
        return level.getLabel4();
    }

    @Override
    protected void writeDetails(PrintWriter out, File zipRoot) {
        out.print("Aggregation level: ");
        out.print(getLevelName());
        out.print("<br/>\n");
    }

    @Override
    protected void addAttributes(Element parent) {
        super.addAttributes(parent);
        // The XML carries the level's key, while the panel and the HTML show the text from
        // getLabel4.
        parent.setAttribute("aggregationLevel", level.getKey());
    }

}
