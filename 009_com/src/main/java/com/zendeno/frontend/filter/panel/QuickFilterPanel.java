/*
 * Shows one button for each quick filter the view offers, and clicking a button asks the view to
 * activate that filter. The panel starts hidden and rebuildButtons makes it visible only when
 * there is at least one quick filter.
 */
package com.zendeno.frontend.filter.panel;

import com.welneria.framework.gui.ActionButton;
import com.zendeno.frontend.dialogs.TipPanel;
import com.zendeno.frontend.filter.model.PhaseFilter;

import java.util.List;

public class QuickFilterPanel<T> extends TipPanel
{
    private FilterView<?, T, ?, ?> view;

    public QuickFilterPanel(FilterView<?, T, ?, ?> view)
    {
        super(false);
        this.view = view;
        setOpaque(false);
        setVisible(false);
    }

    public void rebuildButtons()
    {
        List<PhaseFilter<T>> quickFilters = view.getQuickFilters();
        removeAll();
        for (PhaseFilter<T> quickFilter : quickFilters)
        {
            ActionButton button = new ActionButton(quickFilter.getDescriptionForTagLabel(), event -> view.activateFilter(quickFilter));
            // The filter id becomes the button name, so a button can be found by its filter.
            button.setName(quickFilter.getId());
            add(button);
        }
        setVisible(!quickFilters.isEmpty());
        // Children were replaced, so the layout is validated and repainted.
        validate();
        repaint();
    }
}
