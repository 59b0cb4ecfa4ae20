/*
 * Holds one fixed pair of time and count deltas with a description and presents them as a cost
 * item. The deltas are formatted with the view's current difference settings each time text is
 * built. The head shows the time delta, and the tail shows the count delta followed by the
 * invocations abbreviation.
 */
package com.zendeno.frontend.comparison.tree;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.view.model.Delta;
import com.zendeno.frontend.view.model.DeltaFormatter;
import com.zendeno.frontend.d.display.StatisticsUnit;
import com.zendeno.frontend.calltree.legend.CostItem;
import com.zendeno.settings.view.AbstractDifferenceSettings;
import com.zendeno.display.units.ScaleOption;

import java.util.Map;

public class ComparisonTreeRowNode extends CostItem {
    private ComparisonTreeView view;
    private Delta timeDelta;
    private Delta countDelta;
    private String label;

    public ComparisonTreeRowNode(ComparisonTreeView view, Delta timeDelta, Delta countDelta, String label) {
        this.view = view;
        this.timeDelta = timeDelta;
        this.countDelta = countDelta;
        this.label = label;
    }

    @Override
    protected void appendHead(StringBuilder val) {
        // Uses the TIME unit and the view's scale option; the count in the tail is formatted
        // without a scale.
        DeltaFormatter.appendDelta(val, timeDelta, getViewSettings().getDifferenceDisplayType(),
                                       StatisticsUnit.TIME, (ScaleOption)view.updateSelectionInfo().getScaleOption(),
                                       true, false, isVerbose());
        val.append(" ");
    }

    @Override
    protected void appendTail(StringBuilder tailBuilder) {
        DeltaFormatter.appendDelta(tailBuilder, countDelta, getViewSettings().getDifferenceDisplayType(),
                                       StatisticsUnit.COUNT, null, false, false, isVerbose());
        tailBuilder.append(" ");
        tailBuilder.append(FrontendMessages.getMessage("invocations.abbreviation"));
        tailBuilder.append(" ");
    }

    private boolean isVerbose() {
        return view.getContext().isVerbose();
    }

    @Override
    public long getTime() {
        return timeDelta.getDelta();
    }

    @Override
    public int getCount() {
        // Narrowed from the long delta by a plain cast.
        return (int)countDelta.getDelta();
    }

    @Override
    public String getDescription() {
        return label;
    }

    @Override
    public void putProperties(Map<String, String> properties) {
        super.putProperties(properties);
        // The base values are added next to whatever the superclass puts, under the fixed timeBase
        // and countBase keys.
        properties.put("timeBase", String.valueOf(timeDelta.getBase()));
        properties.put("countBase", String.valueOf(countDelta.getBase()));
    }

    @Override
    protected String getTimeKey() {
        return "timeDelta";
    }

    @Override
    protected String getCountKey() {
        return "countDelta";
    }

    private AbstractDifferenceSettings getViewSettings() {
        return view.updateSelectionInfo();
    }

    /**
     * Gives subclasses the stored time delta.
     */
    protected Delta buildText() {
        return timeDelta;
    }

    protected Delta getCountDelta() {
        return countDelta;
    }
}
