/*
 * Panel that places a content view below optional extra components and merges the owner's menu and
 * toolbar actions with the content's. The constructor runs createActions before layoutContent, so
 * a subclass can build components in createActions and add them in addExtraComponents.
 * getMenuItems and getButtons re-read the content's current actions on every call.
 */
package com.zendeno.frontend.filter.table;

import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.frontend.window.common.BaseView;
import com.zendeno.frontend.window.common.cardviews.ViewPanel;
import com.sylanex.ui.widgets.menu.MergedMenu;
import com.sylanex.ui.widgets.menu.MergedToolbar;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;

import net.miginfocom.swing.MigLayout;

public abstract class MenuedPanel<F extends BaseWindow> extends ViewPanel<F> {
    private BaseView<F> content;
    private MergedMenu menuActions;
    private MergedToolbar buttonActions;

    protected MenuedPanel(BaseView<F> owner, BaseView<F> content) {
        super(owner);

        this.content = content;

        createActions();
        layoutContent();
    }

    @Override
    public JMenuItem[] getMenuItems() {
        menuActions.update(content.getMenuActions());
        return menuActions.createMenuItems();
    }

    @Override
    public AbstractButton[] getButtons() {
        buttonActions.update(content.getButtonActions());
        return buttonActions.createButtons();
    }

    protected BaseView<F> getContent() {
        return content;
    }

    protected void createActions() {
        menuActions = new MergedMenu(getOwner().getMenuActions(), content.getMenuActions());
        buttonActions = new MergedToolbar(getOwner().getButtonActions(), content.getButtonActions());
    }

    protected void layoutContent() {
        // Single column with wrap: the extra components stack above, and the content, added last,
        // grows to fill the rest.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]0"));
        addExtraComponents();
        add(content, "grow, push");
    }

    protected void addExtraComponents() {}
}
