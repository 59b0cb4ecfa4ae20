/*
 * Detail tab for the AttributeTree that shows nothing but the attributes table. Its
 * AttributesAction creates MBeanBrowserNode models tied to the same tree, so selections made in
 * the table can reach the owning picker.
 */
package com.zendeno.frontend.telemetry3;

import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.mbean.MBeanBrowser;
import com.zendeno.frontend.views2.mbean.detail.DetailAction;
import com.zendeno.frontend.views2.mbean.detail.MBeanTabContext;
import com.zendeno.frontend.mbean.attributes.AttributesAction;
import com.zendeno.frontend.mbean.attributes.MBeanAttributesPanel;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class BrowserTabContent extends MBeanTabContext
{
    public BrowserTabContent(AttributeTree tree)
    {
        super(tree);
    }

    public AttributeTree getBrowserPanel()
    {
        return (AttributeTree) super.getMBeanBrowser();
    }

    @Override
    protected void layoutContent(DetailAction detailAction, JPanel attributesTable)
    {
        // A single growing cell fills the tab with the table; the detailAction parameter is not
        // placed in the layout.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));
        add(attributesTable, "grow");
    }

    @Override
    protected AttributesAction createAttributesAction()
    {
        return new AttributesAction(this)
        {
            @Override
            protected MBeanAttributesPanel createModel()
            {
                // Each call builds a new MBeanBrowserNode bound to this tab's AttributeTree.
                return new MBeanBrowserNode(getBrowserPanel());
            }

            @Override
            protected AutoUpdatable createView()
            {
                return createModel();
            }
        };
    }

    @Override
    public MBeanBrowser getMBeanBrowser()
    {
        // Returns the same object as getBrowserPanel, typed as the base class.
        return getBrowserPanel();
    }
}
