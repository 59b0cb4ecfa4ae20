/*
 * Plain text leaf in the reference trees. It carries no hyperlinks and has no state to reset, and
 * subclasses can start empty through the protected constructor and set their text later.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.hyperlink.HyperlinkContainer;
import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.zendeno.frontend.calltree.legend.ProfileRecord;

import java.util.List;

/**
* 文本节点
*/
public class TextLeafNode extends ProfileRecord implements HyperlinkContainer
{
    protected TextLeafNode() {}

    public TextLeafNode(String text)
    {
        super(text);
    }

    public List<StyledLabelHyperlink> getHyperlinks()
    {
        return null;
    }

    public void resetState() {}
}
