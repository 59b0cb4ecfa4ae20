/*
 * Describes a heap walker selection of instances created or kept since the last tag. It has no
 * extra panel or HTML content. One flag picks the title message and the value of the XML "type"
 * attribute.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.heapwalker.AbstractSelection;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

import org.jdom2.Element;

public class GenerationItems extends AbstractSelection
{
    /**
     * The same key that getTreeType returns for this selection.
     */
    public static final String TYPE_NAME = "generationItems";

    /**
     * True selects the "new instances" title and type="new"; false selects the "old instances"
     * title and type="old".
     */
    private boolean includeNew;



    public GenerationItems (final HeapWalkerView heapWalkerView, final boolean includeNew)
    {
        super(heapWalkerView);

        this.includeNew = includeNew;
    }



    @Override
    protected String getTitle ()
    {
        return includeNew ? FrontendMessages.getMessage("new.instances.since.last.tag.label") :
                FrontendMessages.getMessage("old.instances.since.last.tag.label");
    }



    @Override
    protected void createPanel (final JPanel panel)
    {
        // no additional content
    }



    @Override
    protected void writeContent (final PrintWriter writer, final File imageFolder)
    {
        // no additional content
    }



    @Override
    protected void addXmlAttributes (final Element treeElement)
    {
        super.addXmlAttributes(treeElement);

        // Written after the base attributes; for example, includeNew false yields type="old".
        treeElement.setAttribute("type", includeNew ? "new" : "old");
    }



    @Override
    protected String getTreeType ()
    {
        return TYPE_NAME;
    }
}
