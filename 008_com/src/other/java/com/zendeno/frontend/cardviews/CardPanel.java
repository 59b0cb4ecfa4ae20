/*
 * Hosts a set of ViewPanel cards in a CardLayout and switches between them, starting on an empty
 * card built by the subclass. initComponents creates the container and the empty view, and
 * layoutComponents registers the empty view and places the container in the content panel. The
 * cards map and currentCard are shared state, so refresh, menu items and toolbar buttons all go to
 * whichever panel is current. Lifecycle hooks turn the empty view's action on only while the view
 * is active and not busy.
 */
package com.zendeno.frontend.cardviews;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.view.common.BaseView;
import com.zendeno.frontend.view.common.TableContext;
import com.zendeno.frontend.view.common.TableRowSource;
import com.zendeno.frontend.window.BaseWindow;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.EventQueue;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public abstract class CardPanel<F extends BaseWindow> extends BaseView<F>
{
	/**
	 * Card id under which the empty view is registered, and the initial value of currentCard.
	 */
	protected static final String EMPTY_CARD = "emptyCard";

	private JPanel cardContainer;
	private CardLayout cardLayout;

	private EmptyPanel emptyView;

	private String currentCard = EMPTY_CARD;
	/**
	 * Maps card id to panel, kept in step with the container by addCard.
	 */
	private Map<String, ViewPanel> cards = new HashMap<>();


	public CardPanel(TableContext<F> context)
	{
		super(context);
	}

	public CardPanel(TableContext<F> context, TableRowSource<F> source)
	{
		super(context, source);
	}


	@Override
	public void onActivate()
	{
		super.onActivate();

		// createEmptyView may return null, so each lifecycle hook checks the empty view before
		// using it.
		if (emptyView != null)
			emptyView.getAction().setEnabled(!isBusy());
	}

	@Override
	public void onReset()
	{
		super.onReset();
		if (emptyView != null)
			emptyView.getAction().setEnabled(false);
		// A reset always goes back to the empty card, once the action has been disabled.
		showEmptyCard();
	}

	@Override
	public void onDeactivate()
	{
		super.onDeactivate();
		if (emptyView != null)
			emptyView.getAction().setEnabled(false);
	}


	@Override
	public void onRefresh()
	{
		super.onRefresh();

		refreshCurrent();
	}


	/**
	 * Expects a panel to be registered under the current card; getCurrentPanel returns null
	 * otherwise.
	 */
	protected void refreshCurrent()
	{
		getCurrentPanel().refresh();
	}


	public boolean isRefreshable()
	{
		return true;
	}


	@Override
	public JMenuItem[] getMenuItems()
	{
		// A null from the current panel means it has no items of its own, so the base view's items
		// are used instead.
		JMenuItem[] menuItems = getCurrentPanel().getMenuItems();
		if (menuItems != null)
			return menuItems;
		return super.getMenuItems();
	}


	@Override
	public AbstractButton[] getToolbarButtons()
	{
		AbstractButton[] buttons = getCurrentPanel().getButtons();
		if (buttons != null)
			return buttons;
		return super.getToolbarButtons();
	}


	public String getItemName()
	{
		return "statistics";
	}


	public boolean isPlural()
	{
		return false;
	}


	protected String getCurrentCard()
	{
		return currentCard;
	}


	/**
	 * Returns null when no panel is registered under currentCard, for example if the empty view is
	 * null and no other card has been shown.
	 */
	protected ViewPanel getCurrentPanel()
	{
		return cards.get(currentCard);
	}


	/**
	 * Adds to both the container and the map, so CardLayout can show the card and getCurrentPanel
	 * can find it by the same id.
	 */
	protected void addCard(ViewPanel viewPanel, String cardId)
	{
		cardContainer.add(viewPanel, cardId);
		cards.put(cardId, viewPanel);
	}


	/**
	 * currentCard is set inside the runnable, so it changes together with the visible card. Swing
	 * components must be touched on the event thread, so the work runs at once when already on it
	 * and is handed off otherwise.
	 */
	protected void showCard(final String cardName)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				cardLayout.show(cardContainer, cardName);
				currentCard = cardName;
			}
		};

		if (EventQueue.isDispatchThread())
			runnable.run();
		else
			GuiHelper.runOnEventThread(runnable);
	}


	/**
	 * Removes every card except the empty one from the container. The cards map itself is not
	 * changed here.
	 */
	protected void removeStaleCards()
	{
		for (Map.Entry<String, ViewPanel> entry : cards.entrySet())
			if (!isEmptyCard(entry.getKey()))
				cardContainer.remove(entry.getValue());
	}


	/**
	 * Throws NullPointerException for a null name.
	 */
	protected boolean isEmptyCard(String cardName)
	{
		return cardName.equals(EMPTY_CARD);
	}


	/**
	 * Does nothing when there is no empty view, since no card is registered under EMPTY_CARD then.
	 */
	protected void showEmptyCard()
	{
		if (emptyView != null)
			showCard(EMPTY_CARD);
	}


	protected abstract EmptyPanel createEmptyView();


	/**
	 * Defaults to false, so onActivate enables the empty view's action unless a subclass reports
	 * work in progress.
	 */
	protected boolean isBusy()
	{
		return false;
	}


	@Override
	protected void initComponents()
	{
		super.initComponents();

		cardContainer = new JPanel(cardLayout = new CardLayout());

		// createEmptyView is called after the card container exists, but the empty view is only
		// added to it in layoutComponents.
		emptyView = createEmptyView();
	}


	@Override
	protected void layoutComponents()
	{
		super.layoutComponents();

		if (emptyView != null)
			addCard(emptyView, EMPTY_CARD);

		JPanel contentPanel = getContentPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(cardContainer, BorderLayout.CENTER);
	}
}
