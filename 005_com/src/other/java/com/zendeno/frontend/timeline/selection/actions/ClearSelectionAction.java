/*
 * Toolbar action that clears the chart's interval selection. Its name and tooltip use plural
 * wording when the chart reports MULTIPLE_INTERVALS.
 */
package com.zendeno.frontend.timeline.selection.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.chart.ChartSettingsHolder;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ClearSelectionAction extends ToolbarAction {
    private static final Icon clearIcon = DialogUtil.loadIcon("clear_selection_16.png");
    private ChartSettingsHolder graph;

    public ClearSelectionAction(ChartSettingsHolder graph) {
        this.graph = graph;

        // The mode is read only once, here, so a later change of mode leaves the text as it was.
        boolean multipleIntervals = graph.getSelectionMode() == ChartSettingsHolder.IntervalMode.MULTIPLE_INTERVALS;
        putValue(SMALL_ICON, clearIcon);
        setName4(multipleIntervals ? FrontendMessages.getMessage("clear.selections.action") : FrontendMessages
                .getMessage("clear.selection.action"));
        putValue(
                SHORT_DESCRIPTION,
                multipleIntervals ? FrontendMessages.getMessage("clear.selections.description") : FrontendMessages
                        .getMessage("clear.selection.description"));
        // The action is created disabled, and enabling it is left to code outside this class.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        graph.clearSelection();
    }
}
