/*
 * Builds a selection step for instances grouped by the last heap tagging. The newInstances flag
 * picks "New" or "Old" in the title, while controls and HTML details stay empty.
 */
package com.zendeno.frontend.views.details;

import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

public class GenerationItemsView extends SelectionStep {
    /**
     * getElementName returns this; being public static, the same string is also reachable without
     * an instance.
     */
    public static final String generationItemsName = "generationItems";

    private boolean newInstances;


    public GenerationItemsView(HeapWalkerView mainView, boolean newInstances) {
        super(mainView);
        this.newInstances = newInstances;
    }


    @Override
    protected String getTitle() {
        // For example, newInstances false gives "Old instances since last heap tagging".
        return (newInstances ? "New" : "Old") + " instances since last heap tagging";
    }

    @Override
    protected void buildControls(JPanel panel) {
    }

    @Override
    protected void writeDetails(PrintWriter out, File outputDirectory) {
    }

    @Override
    protected String getElementName() {
        return generationItemsName;
    }
}
