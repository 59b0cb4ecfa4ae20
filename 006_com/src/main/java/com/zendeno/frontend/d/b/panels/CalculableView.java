/*
 * Adds a calculate action to a card container. onInit creates one CalculateAction bound to this
 * view, and the menu and toolbar each put it in their high priority group. The empty card shows a
 * label-button-label prompt built around the same action. The prompt's wording depends on
 * hasCalculatedData, which returns false in CardContainerView unless a subclass overrides it.
 */
package com.zendeno.frontend.d.b.panels;

import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.view.actions.ExportViewAction;
import com.zendeno.frontend.d.b.panels.actions.CalculateAction;

import javax.swing.Action;

/**
 * A card container view that provides a calculate action and an empty panel with a calculate button that is shown
 * until data has been calculated.
 */
public abstract class CalculableView extends CardContainerView
{
    private CalculateAction calculateAction;

    /**
     * onInit must run before configureMenu and configureToolbar, because both read calculateAction.
     */
    public CalculableView(SectionContainer master)
    {
        super(master);
    }

    public CalculableView(SectionContainer master, IconResources iconResources)
    {
        super(master, iconResources);
    }

    public void addAction(ExportViewAction action)
    {
        // The cast makes overload resolution pick addAction(Action); without it, this method would
        // call itself.
        addAction((Action) action);
    }

    public CalculateAction getCalculateAction()
    {
        return calculateAction;
    }

    public SelectableItem[] getModelActions()
    {
        // Returns a new empty array, never null.
        return new SelectableItem[0];
    }

    @Override
    protected void onInit()
    {
        super.onInit();
        calculateAction = new CalculateAction(this);
    }

    @Override
    protected void configureMenu(MenuBuilder menuBuilder)
    {
        super.configureMenu(menuBuilder);
        menuBuilder.addAction(calculateAction, MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    }

    @Override
    protected void configureToolbar(ButtonBarBuilder buttonBarBuilder)
    {
        super.configureToolbar(buttonBarBuilder);
        buttonBarBuilder.addAction(calculateAction, ButtonBarBuilder.PRIORITY_HIGH);
        buttonBarBuilder.addGlue(ButtonBarBuilder.PRIORITY_HIGH);
    }

    @Override
    protected TextButtonPanel createEmptyPanel()
    {
        String itemName = getItemName();
        String part1;
        String part2;
        // With calculated data the plural wording is used ("have been", "new"); otherwise the
        // singular wording ("has been", "a new").
        if (hasCalculatedData())
        {
            part1 = "No " + itemName + " have been calculated. Press";
            part2 = "to prepare new " + itemName;
        } else
        {
            part1 = "No " + itemName + " has been calculated. Press";
            part2 = "to prepare a new " + itemName;
        }
        // TextButtonPanel calls createButton on the action in its constructor, so calculateAction
        // must already be set when this runs.
        return new TextButtonPanel(this, calculateAction, part1, part2);
    }
}
