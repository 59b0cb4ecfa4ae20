/*
 * Tree leaf for one InspectionType that builds the matching Inspection object as soon as it is
 * constructed, passing in the type and the heap context, and shows the type's label as its text.
 */
package com.zendeno.frontend.inspection;

import com.zendeno.frontend.heap.walker.views.HeapContext;
import com.zendeno.frontend.heap.walker.views.inspection.impl.Inspection;

import javax.swing.tree.DefaultMutableTreeNode;

public class InspectionNode extends DefaultMutableTreeNode
{
    private InspectionType type;
    private Inspection inspection;

    public InspectionNode(InspectionType type, HeapContext context)
    {
        this.type = type;
        try
        {
            // getConstructor finds only public constructors, so the inspection class needs a
            // public constructor taking (InspectionType, HeapContext); if the lookup or the
            // construction throws, the stack trace is printed and inspection stays null.
            inspection = (Inspection) type.getInspectionClass().getConstructor(InspectionType.class, HeapContext.class).newInstance(type, context);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public Inspection getInspection()
    {
        return inspection;
    }

    public InspectionType getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        return type.toString();
    }
}
