/*
 * Selection step with a fixed "Retained items" title that adds no controls and writes no HTML
 * details. Its element name is the public KEY constant, the same string RetainedItemsPanel
 * returns.
 */
package com.zendeno.frontend.views.details;

import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

public class RetainedItemsPlaceholder extends SelectionStep
{
    public static final String KEY = "retainedItems";

    public RetainedItemsPlaceholder(HeapWalkerView walkerView)
    {
        super(walkerView);
    }

    @Override
    protected String getTitle()
    {
        return "Retained items";
    }

    @Override
    protected void buildControls(JPanel controlPanel)
    {
    }

    @Override
    protected void writeDetails(PrintWriter pw, File basedOn)
    {
    }

    @Override
    protected String getElementName()
    {
        return KEY;
    }
}
