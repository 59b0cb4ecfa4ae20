/*
 * Pairs a selector bar of view items with a card panel that shows the chosen item's component.
 * Each ViewItem maps to one cached CardAction, so passing a list to setItems again reuses the same
 * actions and the bar's reload can keep its selection. Choosing an entry in the bar, or calling
 * selectModel, shows the item's card, adding its component the first time. When the bar has no
 * entries, the empty placeholder card is shown.
 */
package com.zendeno.frontend.panels;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.viewselector.ViewItem;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JPanel;

public class CardViewSelector extends ViewSelectorBar<CardViewSelector.CardAction>
{
	private static final String noSelectionCard = "noSelection";
	private List<CardAction> actions;
	private JPanel cardPanel;
	private CardLayout cardLayout;
	/**
	 * Each new CardAction takes the next number, so card ids "0", "1", ... never repeat and never
	 * match the placeholder card name.
	 */
	private int nextCardId = 0;
	private Map<ViewItem, CardAction> actionsByModel = new HashMap<>();

	public CardViewSelector(List<ViewItem> items)
	{
		setItems(items);
		cardPanel = new JPanel(cardLayout = new CardLayout())
		{
			@Override
			public Dimension getPreferredSize()
			{
				return new Dimension(100, 100);
			}

			@Override
			public Dimension getMinimumSize()
			{
				return new Dimension(0, 0);
			}
		};
		JPanel noSelectionPanel = new JPanel();
		noSelectionPanel.setOpaque(false);
		cardPanel.add(noSelectionPanel, noSelectionCard);
		cardPanel.setOpaque(false);
		// Must run after the card panel exists, because loading the list with no items calls
		// onNoActions, which shows the placeholder card.
		buildUi();
	}
	
	public void setItems(List<ViewItem> items)
	{
		actions = items.stream().map(this::actionFor).collect(Collectors.toList());
		if (getList() != null)
			reloadList();
	}

	private CardAction actionFor(ViewItem model)
	{
		return actionsByModel.computeIfAbsent(model, key -> new CardAction(key));
	}
	
	public JPanel getCardPanel()
	{
		return cardPanel;
	}

	@Override
	protected List<CardAction> getActions()
	{
		return actions;
	}
	
	@Override
	protected void onNoActions()
	{
		super.onNoActions();
		cardLayout.show(cardPanel, noSelectionCard);
	}

	public void selectModel(ViewItem model)
	{
		// Models are matched by identity; if no current action holds the given model, nothing
		// changes.
		actions.stream().filter(action -> action.getModel() == model).findFirst().ifPresent(action -> {
			select(action);
			
			// select() suppresses the selection listener, so the card is shown explicitly
			action.createToggleButtonBase();
		});
	}

	public class CardAction extends ToolbarAction
	{
		private final String cardId;
		private boolean shown;
		private final ViewItem model;

		public CardAction(ViewItem model)
		{
			this.model = model;
			this.cardId = String.valueOf(nextCardId++);
			putValue(Action.NAME, model.getTitle());
			putValue(Action.SMALL_ICON, model.getIcon(false));
		}

		public ViewItem getModel()
		{
			return model;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			createToggleButtonBase();
		}

		public void createToggleButtonBase()
		{
			// The shown flag adds the component to the card panel only once, however often the
			// card is shown; onShow still runs every time.
			if (!shown)
			{
				cardPanel.add(model.getComponent(), cardId);
				shown = true;
			}
			cardLayout.show(cardPanel, cardId);
			model.onShow();
		}
	}
}
