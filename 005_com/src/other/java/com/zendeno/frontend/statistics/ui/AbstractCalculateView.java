/*
 * A statistics view that adds a CalculateAction to the view's menu and toolbar and builds the
 * calculator card around that same action. calculateAction is null until preBuild runs, so
 * buildMenu, buildToolBar and createCalculatorPanel depend on preBuild having run first. Each
 * override calls super before adding its own entries.
 */
package com.zendeno.frontend.statistics.ui;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.view.display.actions.ExportAction;
import com.zendeno.frontend.d.b.calculation.CalculateAction;

import javax.swing.Action;

public abstract class AbstractCalculateView<F extends ActiveViewHolder> extends AbstractStatisticsView<F> {
    private CalculateAction calculateAction;

    public AbstractCalculateView(FilterSectionPanel<F> section, DetailColumn<F> column) {
        super(section, column);
    }

    public void addCalculateAction(ExportAction exportAction) {
        // Registers the given export action through addAction; the calculate action is not
        // involved.
        addAction((Action) exportAction);
    }

    public CalculateAction getCalculateAction() {
        return calculateAction;
    }

    public ItemDescriptor[] getExtraItems() {
        // Empty by default, and a new zero-length array is returned on each call.
        return new ItemDescriptor[0];
    }

    @Override
    protected void preBuild() {
        super.preBuild();
        calculateAction = new CalculateAction(this);
    }

    @Override
    protected void buildMenu(MenuBuilder menuBuilder) {
        super.buildMenu(menuBuilder);
        // The action and its trailing spacer both go in at low priority, here and in the toolbar.
        menuBuilder.addAction(calculateAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addSpacer(MenuBuilder.PRIORITY_LOW);
    }

    @Override
    protected void buildToolBar(ToolBarBuilder toolBarBuilder) {
        super.buildToolBar(toolBarBuilder);
        toolBarBuilder.addPlainButton(calculateAction, ToolBarBuilder.PRIORITY_LOW);
        toolBarBuilder.appendSpacer(ToolBarBuilder.PRIORITY_LOW);
    }

    @Override
    protected ToolbarPanel<F> createCalculatorPanel() {
        // Because the panel is built from the same action, switching it through setActive enables
        // or disables the menu and toolbar entries as well.
        return createCalculator(calculateAction);
    }
}
