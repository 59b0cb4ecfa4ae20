/*
 * Describes a step that narrows the selection to the new or old instances relative to the last
 * tag, chosen by one flag. It adds nothing to the panel and writes no HTML details, so the flag
 * only changes the step name and a type attribute in the exported statistics.
 */
package com.zendeno.frontend.description;

import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

import org.jdom2.Element;

public class GenerationItemsDescription extends SelectionStep {
    /**
     * Public so other code can use the same XML element name; getXmlName returns it.
     */
    public static final String GENERATION_ITEMS = "generationItems";
    /**
     * True picks the new-instances label and type="new"; false picks the old-instances label and
     * type="old".
     */
    private boolean newGeneration;

    public GenerationItemsDescription(DescriptionContext ctx, boolean newGeneration) {
        super(ctx);
        this.newGeneration = newGeneration;
    }

    @Override
    protected String getStepName() {
        return newGeneration ?
                HeapWalkerMessages.getString("new.instances.since.last.tag.label") :
                HeapWalkerMessages.getString("old.instances.since.last.tag.label");
    }

    /**
     * Adds no controls; the step name alone describes this step.
     */
    @Override
    protected void fillPanel(JPanel panel) {}

    @Override
    protected void writeDetails(PrintWriter writer, File destDir) {}

    @Override
    protected String getXmlName() {
        return GENERATION_ITEMS;
    }

    @Override
    protected void fillStatistics(Element parent) {
        super.fillStatistics(parent);
        // Written after the superclass statistics, so it sits beside the common attributes on the
        // same element.
        parent.setAttribute("type", newGeneration ? "new" : "old");
    }
}
