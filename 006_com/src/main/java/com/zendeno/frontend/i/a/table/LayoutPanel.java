/*
 * Base panel that stacks components from initComponents above a model panel in a one-column
 * MigLayout. Its menus and toolbars combine the controller's providers with the model's. The
 * constructor fixes the order: store the model, then run initModels to build the composite
 * providers, then run initLayout to add the components.
 */
package com.zendeno.frontend.i.a.table;

import com.zendeno.frontend.d.b.panels.BasePanel;
import com.zendeno.frontend.export.BaseViewPanel;
import com.welneria.framework.gui.toolbar.ButtonProvider;
import com.welneria.framework.gui.toolbar.CompositeButtonProvider;
import com.welneria.framework.gui.toolbar.CompositeMenuItemProvider;
import com.welneria.framework.gui.toolbar.MenuItemProvider;

import net.miginfocom.swing.MigLayout;

/**
 * subpanel with a model with toolbar and menuitems
 */
public abstract class LayoutPanel extends BasePanel {
    private BaseViewPanel model;
    private CompositeMenuItemProvider headerModel;
    private CompositeButtonProvider footerModel;

    protected LayoutPanel(BaseViewPanel controller, BaseViewPanel model) {
        super(controller);
        this.model = model;

        // The order matters because subclasses such as LabeledPanel create components in
        // initModels that initComponents then adds.
        initModels();
        initLayout();
    }

    /**
     * return the menu items of the controller combined with those of the model
     */
    @Override
    public MenuItemProvider getMenu() {
        // The model's menu model is fetched again on each call, so the composite always holds
        // whatever provider the model returns now.
        headerModel.setSecond(model.getMenuModel());
        return headerModel;
    }

    /**
     * return the toolbar items of the controller combined with those of the model
     */
    @Override
    public ButtonProvider getToolBar() {
        footerModel.setSecond(model.getToolbarModel());
        return footerModel;
    }

    protected BaseViewPanel getModel() {
        return model;
    }

    protected void initModels() {
        // The controller's providers go first and the model's second; the getters later replace
        // only the second.
        headerModel = new CompositeMenuItemProvider(getController().getMenuModel(), model.getMenuModel());
        footerModel = new CompositeButtonProvider(getController().getToolbarModel(), model.getToolbarModel());
    }

    protected void initLayout() {
        // Defines a single growing column with no gap between rows, and wrap puts each added
        // component on its own row.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]0"));

        initComponents();
        // The model is added last, so it sits below any components from initComponents and takes
        // the remaining space.
        add(model, "grow, push");
    }

    protected void initComponents() {

    }
}
