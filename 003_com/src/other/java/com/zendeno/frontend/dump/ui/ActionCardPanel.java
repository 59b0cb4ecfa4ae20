/*
 * List of actions, each showing one ViewItem's component in a CardLayout: choosing an action shows
 * its card, and clearing the selection shows an empty card. Actions are cached per ViewItem, so
 * calling setItems again with the same items reuses their actions and card names. An item's
 * component joins the card panel only the first time its card is shown.
 */
package com.zendeno.frontend.dump.ui;

import com.welneria.framework.gui.FrameworkAction;
import com.welneria.framework.gui.view.ViewItem;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JPanel;

public class ActionCardPanel extends ActionListPanel<ActionCardPanel.CardAction> {
    
    private static final String NO_SELECTION_CARD = "noSelection";
    
    private List<CardAction> actions;
    private JPanel cardPanel;
    private CardLayout cardLayout;
    /**
     * Shared counter that gives each CardAction a unique card name such as "0" or "1"; names are
     * never reused.
     */
    private int cardCounter = 0;
    /**
     * Entries are never removed, so an item dropped by setItems and later passed again gets back
     * its old action and the component already added.
     */
    private Map<ViewItem, CardAction> actionByItem = new HashMap<>();
    
    public class CardAction extends FrameworkAction {
        
        private final String cardName;
        private boolean shown;
        private final ViewItem item;

        public CardAction(ViewItem item) {
            this.item = item;
            this.cardName = String.valueOf(cardCounter++);
            putValue(NAME, item.getItemName());
            putValue(SMALL_ICON, item.getItemIcon(false));
        }
        
        public ViewItem getItem() {
            return item;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            show();
        }
        
        public void show() {
            // the item's component is added to the card layout on first use
            if (!shown) {
                cardPanel.add(item.getItemComponent(), cardName);
                shown = true;
            }
            cardLayout.show(cardPanel, cardName);
            item.itemShown();
        }
        
    }
    
    public ActionCardPanel(List<ViewItem> items) {
        setItems(items);
        
        cardLayout = new CardLayout();
        // Fixed 100x100 preferred size, and a zero minimum so the panel can shrink fully.
        cardPanel = new JPanel(cardLayout) {
        	@Override
        	public Dimension getPreferredSize() {
        		return new Dimension(100, 100);
        	}
        	@Override
        	public Dimension getMinimumSize() {
        		return new Dimension(0, 0);
        	}
        };
        JPanel emptyCard = new JPanel();
        emptyCard.setOpaque(false);
        // Added first, so CardLayout shows this empty card until an action is shown.
        cardPanel.add(emptyCard, NO_SELECTION_CARD);
        cardPanel.setOpaque(false);
        
        buildList();
    }

	public void setItems(List<ViewItem> items) {
		// The list component does not exist yet when the constructor calls this, so the refresh is
		// skipped until buildList has run.
		this.actions = items.stream().map(i -> getOrCreateAction(i)).collect(Collectors.toList());
		if (getListComponent() != null) {
			refreshList();
		}
    }

	private CardAction getOrCreateAction(ViewItem item) {
		return this.actionByItem.computeIfAbsent(item, i -> new CardAction(i));
	}
	
    public JPanel getCardPanel() {
        return cardPanel;
    }
    
    @Override
    protected List<CardAction> getActions() {
        return actions;
    }
    
    @Override
    protected void selectionCleared() {
        super.selectionCleared();

        cardLayout.show(cardPanel, NO_SELECTION_CARD);
    }

    public void selectItem(ViewItem relatedItem) {
        // Items are matched by identity against the current actions; an item not among them is
        // ignored.
        CardAction action = actions.stream().filter(a -> a.getItem() == relatedItem).findFirst().orElse(null);
        if (action != null) {
        	selectAction(action);
            action.show();
        }
    }

}
