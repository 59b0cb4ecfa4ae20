/*
 * Attributes panel for the AttributeTree in which values as well as attributes can be selected.
 * Changes in busy state and the default action are passed on to the AttributePicker that owns the
 * tree, and getDisplayName turns the current selection into a path string.
 */
package com.zendeno.frontend.telemetry3;

import com.zendeno.common.AttributePaths;
import com.zendeno.frontend.mbean.MBeanBrowser;
import com.zendeno.frontend.mbean.attributes.AttributeNode;
import com.zendeno.frontend.mbean.attributes.MBeanAttributesPanel;

public class MBeanBrowserNode extends MBeanAttributesPanel
{
    public MBeanBrowserNode(AttributeTree browser)
    {
        super(browser);
    }

    public AttributeTree getBrowser()
    {
        return (AttributeTree) super.getMBeanBrowser();
    }

    @Override
    protected void updateSelectionState(boolean busy)
    {
        super.updateSelectionState(busy);
        // Keeps the picker's busy indicator in step with this panel's own selection state.
        getBrowser().createBrowserSettings().setBusy(busy);
    }

    public String getDisplayName()
    {
        AttributeNode attributeNode = getSelectedNode();
        if (attributeNode == null)
        {
            // With no selected node there is no path, so callers must handle null.
            return null;
        }

        // The path is built by AttributePaths from the node and this panel.
        return AttributePaths.toPath(attributeNode, this);
    }

    @Override
    public boolean allowsValueSelection()
    {
        return true;
    }

    @Override
    protected  boolean performDefaultAction()
    {
        // The default action hands off to the picker and always reports it as handled.
        getBrowser().createBrowserSettings().createMenus();
        return true;
    }

    @Override
    public MBeanBrowser getMBeanBrowser()
    {
        return getBrowser();
    }
}
