/*
 * Popup menu for ChartSettingsHolder charts. When the chart's mode is not NONE, it adds "up to
 * here" and "from here" items plus the chart's clear-selection action. Clicks on the two items
 * call selectFromStart or selectToEnd on the view, passing checkInitialized(). Any other event
 * goes to the superclass.
 */
package com.zendeno.frontend.chart;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JMenuItem;

@SuppressWarnings("serial")
public class ChartToolbarBase extends BookmarkPopupMenu {
    private static final Icon upToHereIcon = DialogUtil.loadIcon("selection_uptohere_16.png");
    private static final Icon fromHereIcon = DialogUtil.loadIcon("selection_fromhere_16.png");

    private JMenuItem upToHereItem, fromHereItem;

    public ChartToolbarBase(ChartSettingsHolder<?, ?> chart) {
        this(chart, true);
    }

    /**
     * Passing false skips initItems here and leaves that call to the subclass.
     */
    protected ChartToolbarBase(ChartSettingsHolder<?, ?> chart, boolean isInitItems) {
        super(chart);

        if (isInitItems) {
            initItems();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The view is cast to IntervalSelectionChart, so any chart using this menu must supply
        // one.
        IntervalSelectionChart chart = (IntervalSelectionChart) buildMenu().getView();
        Object source = e.getSource();
        // Items are matched by identity. When addItems skipped them, both fields stay null and no
        // event source matches.
        if (source == upToHereItem) {
            chart.selectFromStart(checkInitialized());
        } else if (source == fromHereItem) {
            chart.selectToEnd(checkInitialized());
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected void addItems(MenuBuilder startCluster) {
        super.addItems(startCluster);

        ChartSettingsHolder<?, ?> chart = (ChartSettingsHolder<?, ?>) buildMenu();
        // With mode NONE the menu keeps only the superclass items.
        if (chart.getSelectionMode() != ChartSettingsHolder.IntervalMode.NONE) {
            upToHereItem = new JMenuItem(FrontendMessages.getMessage("select.up.to.here.action"), upToHereIcon);
            upToHereItem.addActionListener(this);
            fromHereItem = new JMenuItem(FrontendMessages.getMessage("select.from.here.action"), fromHereIcon);
            fromHereItem.addActionListener(this);
            startCluster.addItem(upToHereItem, MenuBuilder.PRIORITY_LOW);
            startCluster.addItem(fromHereItem, MenuBuilder.PRIORITY_LOW);

            // The clear action and a spacer share priority PRIORITY_LOW + 10, apart from the two
            // items at PRIORITY_LOW.
            startCluster.addAction(chart.getClearSelectionAction(), MenuBuilder.PRIORITY_LOW + 10);
            startCluster.addSpacer(MenuBuilder.PRIORITY_LOW + 10);
        }
    }
}
