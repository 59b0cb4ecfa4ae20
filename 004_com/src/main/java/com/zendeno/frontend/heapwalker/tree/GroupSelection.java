/*
 * Describes a heap walker selection made from a named group. Only the title, which embeds the
 * group name, and the tree-type key differ from AbstractSelection. There is no extra panel or HTML
 * content.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.heapwalker.AbstractSelection;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

public class GroupSelection extends AbstractSelection
{
    /**
     * Raw group name; it is only converted to display form when the title is built.
     */
    private String groupName;



    public GroupSelection (final HeapWalkerView heapWalkerView, final String name)
    {
        super(heapWalkerView);

        groupName = name;
    }



    @Override
    protected String getTitle ()
    {
        // The group name, passed through toDisplayName, fills the 0 placeholder of the message.
        return FrontendMessages.getMessage("group.selection.from.selected.0.label",
                new Object[]{ArgumentSplitter.toDisplayName(groupName)});
    }



    @Override
    protected void createPanel (final JPanel parent)
    {
        // no additional content
    }



    @Override
    protected void writeContent (final PrintWriter writer, final File imageFolder)
    {
        // no additional content
    }



    @Override
    protected String getTreeType ()
    {
        return "groupSelection";
    }
}
