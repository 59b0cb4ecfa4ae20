/*
 * Describes a selection of all objects or of recorded objects, optionally limited to what remains
 * after a full GC. The two flags shape both the description text and the XML attributes. This step
 * adds no controls and writes no HTML details.
 */
package com.zendeno.frontend.description;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

import org.jdom.Element;

import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.walker.SelectionStep;

public class AllObjectsDescription extends SelectionStep
{
    private boolean fullGc;
    private boolean recorded;

    public AllObjectsDescription(boolean fullGc, boolean recorded, HeapWalkerView view)
    {
        super(view);
        this.fullGc = fullGc;
        this.recorded = recorded;
    }

    protected String getDescription()
    {
        // Example: recorded=true and fullGc=true give "Recorded objects after full GC"; both false
        // give "All objects".
        StringBuffer sb = new StringBuffer();
        if (recorded)
            sb.append("Recorded");
        else
            sb.append("All");
        sb.append(" objects");
        if (fullGc)
            sb.append(" after full GC");
        return sb.toString();
    }

    protected void addControls(JPanel panel)
    {
    }

    protected void writeDetails(PrintWriter writer, File imageDir)
    {
    }

    public String getElementName()
    {
        return "allObjects";
    }

    protected void addAttributes(Element element)
    {
        super.addAttributes(element);
        // Both flags are written as the strings "true" or "false", alongside any attributes the
        // superclass sets.
        element.setAttribute("recorded", Boolean.toString(recorded));
        element.setAttribute("fullGc", Boolean.toString(fullGc));
    }
}
