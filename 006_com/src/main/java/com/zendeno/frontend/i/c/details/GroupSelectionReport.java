/*
 * Records a group selection step in the heap walker. The title is built from the group name, with
 * its words uncapitalized by StringUtils. The step adds no panel content and no HTML detail, and
 * its XML element is "groupSelection".
 */
package com.zendeno.frontend.i.c.details;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

public class GroupSelectionReport extends SelectionStep {

    private String groupName;

    public GroupSelectionReport(HeapWalkerView walker, String groupName) {
        super(walker);
        this.groupName = groupName;
    }

    @Override
    protected String getTitle() {
        return "Group selection from selected " + StringUtils.uncapitalizeWords(groupName);
    }

    @Override
    protected void buildContent(JPanel detailsPanel) {

    }

    @Override
    protected void writeDetailHtml(PrintWriter out, File imagePath) {
    }

    @Override
    protected String getXmlName() {
        return "groupSelection";
    }
}
