/*
 * A panel that places a content view inside a source view's panel and merges their menu items and
 * toolbar buttons. The constructor runs `createMenus` and then `layoutContent`; subclasses can
 * override both to add components and to add them above the content. Each merger is built from the
 * source view's items and the content's items, and the content part is updated again on every
 * request.
 */
package com.zendeno.frontend.ui.tabs;

import com.zendeno.frontend.framework.AbstractSession;
import com.zendeno.frontend.framework.view.DataView;
import com.zendeno.frontend.framework.view.data.ViewPanel;
import com.toolkit.gui.util.components.ButtonMerger;
import com.toolkit.gui.util.components.MenuItemMerger;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;

public abstract class ToolbarPanel<F extends AbstractSession> extends ViewPanel<F>
{

    private DataView<F> content;
    private MenuItemMerger menuItems;
    private ButtonMerger buttonItems;

    protected ToolbarPanel(DataView<F> source, DataView<F> content)
    {
        super(source);
        this.content = content;

        // Subclasses override `createMenus` to create their own components, so it must run before
        // `layoutContent`, which adds them.
        createMenus();

        layoutContent();
    }

    public JMenuItem[] getMenuItems()
    {
        // The content's current items are refreshed on every call, so menu entries that changed
        // since construction are picked up.
        menuItems.update(content.getViewMenuItems());
        return menuItems.getItems();
    }

    public AbstractButton[] getToolbarButtons()
    {
        buttonItems.update(content.getViewToolbarButtons());
        return buttonItems.getItems();
    }

    protected DataView<F> getContent()
    {
        return content;
    }

    protected void createMenus()
    {
        menuItems = new MenuItemMerger(getSourceView().getViewMenuItems(), content.getViewMenuItems());
        buttonItems = new ButtonMerger(getSourceView().getViewToolbarButtons(), content.getViewToolbarButtons());
    }

    protected void layoutContent()
    {
        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        configureConstraints(c);

        // configureConstraints() may change the insets, so they are reset here
        c.insets = new Insets(0, 0, 0, 0);

        // The content fills all remaining space in both directions.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        add(content, c);
    }

    protected void configureConstraints(GridBagConstraints c)
    {
        // subclasses may add components above the content
    }

    protected boolean isCollapsible()
    {
        return false;
    }
}
