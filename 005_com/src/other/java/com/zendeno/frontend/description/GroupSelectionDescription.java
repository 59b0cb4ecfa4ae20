/*
 * Describes a step that selects a named group from an earlier selection. The group name only
 * shapes the step name; the step adds no panel content and writes no HTML details.
 */
package com.zendeno.frontend.description;

import com.welneria.framework.listener.ListUtil;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

public class GroupSelectionDescription extends SelectionStep {
    private String groupName;

    public GroupSelectionDescription(DescriptionContext ctx, String groupName) {
        super(ctx);
        this.groupName = groupName;
    }

    @Override
    protected String getStepName() {
        // ListUtil.toLabelText formats the raw group name before it fills argument 0 of the
        // message.
        return HeapWalkerMessages.getString("group.selection.from.selected.0.label", new Object[]{ListUtil.toLabelText(groupName)});
    }

    /**
     * Adds no controls; the step name carries everything shown.
     */
    @Override
    protected void fillPanel(JPanel panel) {}

    @Override
    protected void writeDetails(PrintWriter writer, File destDir) {}

    @Override
    protected String getXmlName() {
        return "groupSelection";
    }
}
