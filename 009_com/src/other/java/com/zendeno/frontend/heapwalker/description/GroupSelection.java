/*
 * Describes selecting one group from an earlier grouping. The group name appears only in the
 * title, and the panel and HTML export add nothing.
 */
package com.zendeno.frontend.heapwalker.description;

import com.welneria.framework.util.StringUtils;
import com.zendeno.frontend.sections.heapwalker.DescriptionNode;
import com.zendeno.frontend.sections.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

public class GroupSelection extends DescriptionNode {
    private String groupName;
    public GroupSelection(HeapWalkerView view, String groupName) {
        super( view );
        this.groupName = groupName;
    }


    @Override
    protected String getTitle() {
        // The group name is decapitalized so that it reads naturally as argument 0 of the
        // sentence.
        return HeapWalkerMessages.getString( "group.selection.from.selected.0.label", new Object[]{StringUtils.decapitalize( groupName)} );
    }


    @Override
    protected void buildPanel( JPanel panel ) {
    }


    @Override
    protected void writeText( PrintWriter stream, File attachmentDir ) {
    }


    @Override
    protected String getTypeName() {
        return "groupSelection";
    }
}
