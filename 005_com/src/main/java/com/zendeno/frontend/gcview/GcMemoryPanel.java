/*
 * Shows how metaspace and heap sizes changed across one garbage collection, as a grid of label,
 * before → after sizes and a coloured percentage. The constructor adds nine metaspace rows, where
 * the committed, used and reserved totals are each followed by indented class and other sub-rows,
 * and then three heap rows. Each row reads both summaries through a method reference and hands the
 * two values to addRow. A missing summary becomes null: it shows as n/a and leaves the percentage
 * cell empty.
 */
package com.zendeno.frontend.gcview;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.agent.gc.records.HeapSummary;
import com.zendeno.agent.gc.records.MetaspaceSummary;
import com.zendeno.display.units.SizeScale;
import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.probes2.ProbeMessages;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class GcMemoryPanel extends JPanel
{
    private final GarbageCollection item;

    public GcMemoryPanel(GarbageCollection item)
    {
        this.item = item;

        // With wrap and three column specs, MigLayout starts a new line after every third
        // component, so each addRow call fills exactly one line.
        setLayout(new MigLayout("wrap", "[][][]"));
        setOpaque(false);

        addMetaspaceRow(ProbeMessages.getString("committed.metaspace.label"), MetaspaceSummary::getCommittedTotal);
        addMetaspaceRow(ProbeMessages.getString("class.metadata.label"), MetaspaceSummary::getCommittedClass, true);
        addMetaspaceRow(ProbeMessages.getString("other.data.label"), MetaspaceSummary::getCommittedOther, true);
        addMetaspaceRow(ProbeMessages.getString("used.metaspace.label"), MetaspaceSummary::getUsedTotal);
        addMetaspaceRow(ProbeMessages.getString("class.metadata.label"), MetaspaceSummary::getUsedClass, true);
        addMetaspaceRow(ProbeMessages.getString("other.data.label"), MetaspaceSummary::getUsedOther, true);
        addMetaspaceRow(ProbeMessages.getString("reserved.metaspace.label"), MetaspaceSummary::getReservedTotal);
        addMetaspaceRow(ProbeMessages.getString("class.metadata.label"), MetaspaceSummary::getReservedClass, true);
        addMetaspaceRow(ProbeMessages.getString("other.data.label"), MetaspaceSummary::getReservedOther, true);
        // Here true means a top gap, not an indent, because addHeapRow passes it on as gapTop.
        // That gap separates the heap block from the metaspace rows above it.
        addHeapRow(ProbeMessages.getString("committed.heap.label"), HeapSummary::getCommitted, true);
        addHeapRow(ProbeMessages.getString("used.heap.label"), HeapSummary::getUsed);
        addHeapRow(ProbeMessages.getString("reserved.heap.label"), HeapSummary::getReserved);
    }

    private void addMetaspaceRow(String label, MetaspaceValueGetter valueGetter)
    {
        addMetaspaceRow(label, valueGetter, false);
    }

    private void addMetaspaceRow(String label, MetaspaceValueGetter valueGetter, boolean gap)
    {
        addRow(label, gap, false,
                getMetaspaceValue(valueGetter, item.getMetaspaceSummaryBefore()),
                getMetaspaceValue(valueGetter, item.getMetaspaceSummaryAfter()));
    }

    private Long getMetaspaceValue(MetaspaceValueGetter valueGetter, MetaspaceSummary summary)
    {
        // A null summary yields null without calling the getter, so the getter never sees null.
        return summary == null ? null : valueGetter.getValue(summary);
    }

    private void addHeapRow(String label, HeapValueGetter valueGetter)
    {
        addHeapRow(label, valueGetter, false);
    }

    private void addHeapRow(String label, HeapValueGetter valueGetter, boolean gap)
    {
        addRow(label, false, gap,
                getHeapValue(valueGetter, item.getHeapSummaryBefore()),
                getHeapValue(valueGetter, item.getHeapSummaryAfter()));
    }

    private Long getHeapValue(HeapValueGetter valueGetter, HeapSummary summary)
    {
        return summary == null ? null : valueGetter.getValue(summary);
    }

    private void addRow(String label, boolean gapLeft, boolean gapTop, Long before, Long after)
    {
        String paragraphGap = gapTop ? "gaptop para" : "";
        String leftGap = gapLeft ? "gapleft para" : "";
        // Only the label cell of a sub-row is indented, while a top gap goes on all three cells so
        // the whole row moves down together.
        add(decorate(new JLabel(label + ":"), gapLeft), joinStyles(leftGap, paragraphGap));
        add(decorate(new JLabel(formatChange(before, after)), gapLeft), paragraphGap);
        add(decorate(createValueLabel(before, after), gapLeft), joinStyles("alignx 100%", paragraphGap));
    }

    private JLabel createValueLabel(Long before, Long after)
    {
        // A percentage needs both values, so an empty label keeps the third column in place.
        if (before == null || after == null) {
            return new JLabel();
        }
        JLabel label = new JLabel(formatDelta(before, after));
        // Growth gets the success colour and shrinkage gets the error colour, while equal values
        // keep the default foreground.
        if (after > before) {
            label.setForeground(ThemeColors.successColor);
        } else if (after < before) {
            label.setForeground(ThemeColors.errorColor);
        }
        return label;
    }

    /**
     * Joins two MigLayout constraint strings with a comma and drops either one that is empty. For
     * example, ("gapleft para", "") gives "gapleft para", and two non-empty strings give "gapleft
     * para,gaptop para".
     */
    private String joinStyles(String s1, String s2)
    {
        if (s2.isEmpty()) {
            return s1;
        }
        if (s1.isEmpty()) {
            return s2;
        }
        return s1 + "," + s2;
    }

    private JLabel decorate(JLabel label, boolean gap)
    {
        return gap ? SwingUtils.makeTransparent(label) : label;
    }

    private String formatChange(Long before, Long after)
    {
        StringBuilder sb = new StringBuilder();
        appendSize(before, sb);
        sb.append(" \u2192 ");
        appendSize(after, sb);
        return sb.toString();
    }

    /**
     * Appends the size with automatic scaling, or n/a when that side's summary was missing.
     */
    private void appendSize(Long value, StringBuilder sb)
    {
        if (value != null) {
            ValueFormatter.appendValue(sb, value, StatisticsUnit.SIZE, SizeScale.AUTOMATIC);
        } else {
            sb.append("n/a");
        }
    }

    private String formatDelta(long before, long after)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        // The change is passed with before as its base, so before 100 and after 80 pass base 100
        // and delta -20.
        ValueFormatter.appendPercentScaled(sb, before, after - before, false, 1);
        sb.append(")");
        return sb.toString();
    }

    /**
     * The constructor supplies these as MetaspaceSummary getter method references, so one addRow
     * path serves all nine metaspace figures.
     */
    @FunctionalInterface
    private interface MetaspaceValueGetter
    {
        long getValue(MetaspaceSummary summary);
    }

    @FunctionalInterface
    private interface HeapValueGetter
    {
        long getValue(HeapSummary summary);
    }
}
