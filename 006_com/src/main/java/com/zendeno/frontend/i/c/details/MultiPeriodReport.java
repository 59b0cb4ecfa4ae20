/*
 * Shows one or more time periods as a LabelListSection, building each label as "from X to Y" from
 * paired from and to strings. The raw pairs are kept and written as "period" elements with from
 * and to attributes under the "time" XML element.
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

import org.jdom2.Element;

public class MultiPeriodReport extends LabelListSection {

    private String[] fromPeriods;
    private String[] toPeriods;

    private static String[] buildPeriodLabels(String[] fromPeriods, String[] toPeriods) {
        // There is one label per from entry, so toPeriods needs at least as many entries.
        String[] result = new String[fromPeriods.length];
        for (int i = 0; i < fromPeriods.length; i++) {
            // For example, from "10s" and to "20s" give "from 10s to 20s".
            result[i] = "from " + fromPeriods[i] + " to " + toPeriods[i];
        }
        return result;
    }

    public MultiPeriodReport(String[] fromPeriods, String[] toPeriods, HeapWalkerView walker) {
        super(buildPeriodLabels(fromPeriods, toPeriods), walker);
        this.fromPeriods = fromPeriods;
        this.toPeriods = toPeriods;
    }

    @Override
    protected String getPluralTitle() {
        return "Multiple time periods";
    }

    @Override
    protected String getSingularTitle() {
        return "Time period";
    }

    @Override
    public String getXmlName() {
        return "time";
    }

    @Override
    protected void addXmlChildren(Element result) {
        super.addXmlChildren(result);
        // Pairs the entries by index, the same way the labels do.
        for (int i = 0; i < fromPeriods.length; i++) {
            Element e = new Element("period");
            e.setAttribute("from", fromPeriods[i]);
            e.setAttribute("to", toPeriods[i]);
            result.addContent(e);
        }
    }
}
