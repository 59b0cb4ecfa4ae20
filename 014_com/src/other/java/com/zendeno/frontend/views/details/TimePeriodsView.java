/*
 * Specializes MultiLabelPanel for time periods given as parallel from and to arrays. One label per
 * pair is built before the base constructor runs, and the arrays are kept for the "period" XML
 * children.
 */
package com.zendeno.frontend.views.details;

import com.zendeno.frontend.heapwalker.HeapWalkerView;

import org.jdom2.Element;

public class TimePeriodsView extends MultiLabelPanel {
    private String[] fromPeriods;
    private String[] toPeriods;

    /**
     * Static because it runs inside the super(...) call, before any instance field exists. Pairs
     * are matched by index, so to must be at least as long as from; extra to entries are ignored.
     * For example, from {"a"} and to {"b"} give "from a to b".
     */
    private static String[] buildPeriodLabels(String[] from, String[] to) {
        String[] labels = new String[from.length];
        for (int i = 0; i < from.length; i++) {
            labels[i] = "from " + from[i] + " to " + to[i];
        }
        return labels;
    }

    public TimePeriodsView(String[] from, String[] to, HeapWalkerView mainView) {
        super(buildPeriodLabels(from, to), mainView);
        this.fromPeriods = from;
        this.toPeriods = to;
    }

    @Override
    protected String getMultipleTitle() {
        return "Multiple time periods";
    }

    @Override
    protected String getSingleTitle() {
        return "Time period";
    }

    @Override
    public String getElementName() {
        return "time";
    }

    @Override
    protected void addChildElements(Element element) {
        super.addChildElements(element);
        // Uses the same index pairing as the labels and writes one "period" element per from
        // entry.
        for (int i = 0; i < fromPeriods.length; i++) {
            Element period = new Element("period");
            period.setAttribute("from", fromPeriods[i]);
            period.setAttribute("to", toPeriods[i]);
            element.addContent(period);
        }
    }
}
