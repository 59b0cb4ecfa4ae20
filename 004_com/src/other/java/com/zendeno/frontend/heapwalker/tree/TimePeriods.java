/*
 * Content element listing time periods as pairs of from and to strings. A static helper turns each
 * pair into a "from X to Y" label before the superclass is constructed. The raw strings are kept
 * for XML output, with one period element per pair.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

import org.jdom2.Element;

public class TimePeriods extends ContentElement
{
    /**
     * Parallel to toPeriods: index i of each array forms one period.
     */
    private String[] fromPeriods;
    private String[] toPeriods;



    /**
     * Static because it runs inside the super call, before any instance fields exist. The length
     * of fromPeriods decides the count, so toPeriods must be at least as long.
     */
    private static String [] buildPeriodLabels (final String[] fromPeriods, final String[] toPeriods)
    {
        String [] labels = new String [fromPeriods.length];
        for (int i = 0; i < fromPeriods.length; i++)
        {
            // For example, "10s" and "20s" give "from 10s to 20s".
            labels[i] = "from " + fromPeriods[i] + " to " + toPeriods[i];
        }
        return labels;
    }



    public TimePeriods (final String[] fromPeriods, final String[] toPeriods, final HeapWalkerView heapWalkerView)
    {
        super(buildPeriodLabels(fromPeriods, toPeriods), heapWalkerView);

        this.fromPeriods = fromPeriods;
        this.toPeriods = toPeriods;
    }



    @Override
    protected String getMultipleLabel ()
    {
        return FrontendMessages.getMessage("multiple.time.periods.label");
    }



    @Override
    protected String getSingleLabel ()
    {
        return FrontendMessages.getMessage("time.period.label");
    }



    @Override
    public String getTreeType ()
    {
        return "time";
    }



    @Override
    protected void addXmlContent (final Element treeElement)
    {
        super.addXmlContent(treeElement);

        // Writes one period element per index in array order, with the raw strings and not the
        // labels.
        for (int i = 0; i < fromPeriods.length; i++)
        {
            Element periodElement = new Element("period");

            periodElement.setAttribute("from", fromPeriods[i]);
            periodElement.setAttribute("to", toPeriods[i]);

            treeElement.addContent(periodElement);
        }
    }
}
