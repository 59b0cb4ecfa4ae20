/*
 * Top node of the JavaScript tree, with no call descriptor, no base icon and an empty label. Its
 * attributes therefore carry recorded and never request.
 */
package com.zendeno.frontend.cpu.view.javascript;

import javax.swing.Icon;

public class RootNode extends JavascriptTreeNode
{
    public RootNode(boolean recorded, JavaScriptXhrView context)
    {
        super(null, recorded, context);
    }

    @Override
    public Icon getBaseIcon()
    {
        return null;
    }

    @Override
    protected void appendLabel(StringBuilder sb)
    {
    }

    @Override
    public String getTagName()
    {
        return "root"; 
    }
}
