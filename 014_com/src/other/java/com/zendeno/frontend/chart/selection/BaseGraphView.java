/*
 * Graph view whose chart can switch between line and area drawing, driven by two
 * BinSelectionAction instances and a radio-button group in the view menu. setGraphType writes the
 * choice to the chart settings model, saves the configuration asynchronously and refreshes the
 * header text. refreshView repaints the chart, syncs the graph-type action handler and marks the
 * radio item matching the current type; it runs from the constructor and after every refresh. The
 * data model must be a GraphTypeSettings, and the action handler a GraphActionHandler, because
 * both are cast without checks.
 */
package com.zendeno.frontend.chart.selection;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.metrics.MetricBase;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.histogram.action.BinSelectionAction;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.view.GraphTypeSettings;
import com.zendeno.view.config.option.GraphType;

import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * 图形视图抽象基类，可在折线图与面积图之间切换图形类型。
 */
public abstract class BaseGraphView<F extends ProfilerWindow, T extends AbstractChartView<F>> extends BaseTrackerView<F, T> {

    private BinSelectionAction lineView;
    private BinSelectionAction areaView;
    private ButtonGroup graphTypeGroup;


    public BaseGraphView(SectionPanel<F> panel, MetricBase root, ViewColumn<F> column) {
        super(panel, root, column);
        // Called after super(...), so any views created during the superclass constructor already
        // exist here.
        refreshView();
    }

    public BinSelectionAction getLineView() {
        return lineView;
    }

    public BinSelectionAction getAreaView() {
        return areaView;
    }

    /**
     * 取得图形类型设置信息
     */
    public GraphType getGraphType() {
        return getChartModel().getGraphType();
    }

    /**
     * 取得图形类型设置模型
     */
    public GraphTypeSettings getChartModel() {
        return (GraphTypeSettings) getDataModel();
    }

    /**
     * 设置图形类型设置信息
     */
    public void setGraphType(GraphType type) {
        // The configuration is saved right after the model changes, so the choice persists without
        // an explicit save step.
        getChartModel().setGraphType(type);
        ProfilerConfig.getInstance().saveAsync();
        getHeaderPanel().setHeaderText(getDataModel().getClassName());
    }

    /**
     * 根据图形类型设置信息，将对应的菜单项设置为选择状态。
     */
    public void selectGraphTypeItem(ButtonGroup group) {
        // Compares with == against the enum constant stored in each menu item's action; every item
        // in the group must carry a BinSelectionAction or the cast fails.
        GraphType binSize = getGraphType();
        Enumeration elements = group.getElements();

        while (elements.hasMoreElements()) {
            JRadioButtonMenuItem menuItem = (JRadioButtonMenuItem) elements.nextElement();
            if (((BinSelectionAction) menuItem.getAction()).getBin() == binSize) {
                group.setSelected(menuItem.getModel(), true);
                // Stops at the first match, so only one item is selected.
                break;
            }
        }
    }

    @Override
    protected void createViews() {
        super.createViews();
        // Both actions refer back to this view.
        lineView = new BinSelectionAction(this, GraphType.LINE);
        areaView = new BinSelectionAction(this, GraphType.AREA);
    }

    @Override
    protected void addGraphTypeMenu(MenuBuilder menu) {
        super.addGraphTypeMenu(menu);

        graphTypeGroup = new ButtonGroup();

        // The area item is added before the line item, so it appears first in the submenu.
        JMenu graphTypeMenu = new KeyBindings("Graph Type");
        graphTypeMenu.setIcon(IconLoader.graphTypeIcon);

        graphTypeGroup = new ButtonGroup();

        JRadioButtonMenuItem areaItem = areaView.createRadioMenuItem();
        graphTypeMenu.add(areaItem);
        graphTypeGroup.add(areaItem);

        JRadioButtonMenuItem lineItem = lineView.createRadioMenuItem();
        graphTypeMenu.add(lineItem);
        graphTypeGroup.add(lineItem);

        // The submenu and a separator go into the default menu group.
        menu.add(graphTypeMenu, MenuBuilder.DEFAULT_GROUP);
        menu.addSeparator(MenuBuilder.DEFAULT_GROUP);
    }

    @Override
    protected ActionHandler createActionHandler() {
        // refreshView casts the handler back to GraphActionHandler, so an override must return
        // that type.
        return new GraphActionHandler(this);
    }

    @Override
    protected void afterRefresh() {
        super.afterRefresh();

        refreshView();
    }

    public void refreshView() {
        // Scroll pane and chart repaint happen before syncGraphType and radio selection, and the
        // chart pane refresh comes last.
        AbstractTimelinePanel panel = getChart();
        panel.refreshScrollPane();
        panel.repaint();

        ((GraphActionHandler) getActionHandler()).syncGraphType();
        selectGraphTypeItem(graphTypeGroup);
        panel.getChartPane().refresh();
    }

    /**
     * Enables or disables both graph-type actions together.
     */
    protected void setControlsEnabled(boolean on) {
        lineView.setEnabled(on);
        areaView.setEnabled(on);
    }
}
