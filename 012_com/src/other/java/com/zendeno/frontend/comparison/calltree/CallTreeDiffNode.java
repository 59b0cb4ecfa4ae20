/*
 * One tree row that compares a single annotated call between two snapshots. Its label shows the
 * time difference, scaled by the call-tree settings, followed by the invocation count difference.
 * The call's description is returned as the suffix.
 */
package com.zendeno.frontend.comparison.calltree;

import com.zendeno.frontend.comparison.view.model.ComparisonValue;
import com.zendeno.frontend.comparison.model.ValueFormatter;
import com.zendeno.frontend.settings.CpuCalltreeSettings;
import com.zendeno.frontend.detail.tree.MeasureTreeNode;
import com.zendeno.frontend.tables.MeasureUnit;

import java.util.LinkedHashMap;

public class CallTreeDiffNode extends MeasureTreeNode {
    private ComparisonValue timeValues;
    private ComparisonValue countValues;
    private ComparisonTableModel model;
    private String label;

    public CallTreeDiffNode(ComparisonTableModel model, ComparisonValue timeValue, ComparisonValue countValue, String label) {
        this.model = model;

        this.timeValues = timeValue;
        this.countValues = countValue;
        this.label = label;
    }

    protected void appendLabel(StringBuffer buf) {
        // The difference display type and the time scale both come from the session's CPU
        // call-tree settings, reached through the panel.
        ValueFormatter.appendFormatted(buf, timeValues, getSettings().getDifferenceDisplayType(), MeasureUnit.TIME, model.getSettings().getScale(), true, false);
        buf.append(" ");
    }

    protected void appendDetails(StringBuffer buf) {
        // Counts are formatted without any scale.
        ValueFormatter.appendFormatted(buf, countValues, getSettings().getDifferenceDisplayType(), MeasureUnit.COUNT, null, false, false);
        buf.append(" inv. ");
    }

    public long getValue() {
        return timeValues.getDiff();
    }

    public int getCount() {
        return (int)countValues.getDiff();
    }

    public String getSuffix() {
        return label;
    }

    /**
     * Adds the base values of time and count as strings, not their differences.
     */
    public void addProperties(LinkedHashMap<String, String> map) {
        map.put("timeBase", String.valueOf(timeValues.getBase()));
        map.put("countBase", String.valueOf(countValues.getBase()));
    }

    private CpuCalltreeSettings getSettings() {
        return model.getSettings();
    }
}
