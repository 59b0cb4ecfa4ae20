/*
 * Hosts StatisticsPanel cards in a CardContainer and tracks the current one, starting with the
 * empty card that holds the panel from createMainPanel. Cards are added at once or registered
 * lazily and built on their first showCard. Toolbar menus, the content component and undocking all
 * follow the current card. Attaching a listener disables calculation and returns to the empty
 * card.
 */
package com.zendeno.frontend.statistics;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.CardContainer;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.toolbar.ActionGroup;
import com.welneria.framework.gui.toolbar.StatusItem;
import com.welneria.framework.gui.util.LazyValue;
import com.zendeno.frontend.views.ProbeData;
import com.zendeno.frontend.stacktrace.ViewContext;
import com.zendeno.frontend.stacktrace.ViewDataProvider;
import com.zendeno.frontend.stacktrace.ViewPanel;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class CardPanel<F extends ProbeData> extends ViewPanel<F>
		implements Calculable {

	protected static final String EMPTY_CARD_NAME = "emptyCard";

	private CardContainer cardContainer;

	private ToolbarPanel<F> calculatePanel;

	private String currentCard = EMPTY_CARD_NAME;
	private Map<String, StatisticsPanel<F>> cardPanels = new HashMap<>();
	/**
	 * Holds lazy cards that are not yet built, keyed by card name. An entry moves into cardPanels
	 * on its first show.
	 */
	private Map<String, LazyValue<? extends StatisticsPanel<F>>> pendingCards = new HashMap<>();

	public CardPanel(ViewContext<F> context) {
		super(context);
	}

	public CardPanel(ViewContext<F> context, ViewDataProvider<F> data) {
		super(context, data);
	}

	@Override
	public void onShow() {
		super.onShow();
		if (calculatePanel != null) {
			// With the default isAutoCalculate of false, the calculate control is enabled whenever
			// the view is shown.
			calculatePanel.setCalculateEnabled(!isAutoCalculate());
		}
	}

	@Override
	public void attachListener() {
		super.attachListener();
		if (calculatePanel != null) {
			calculatePanel.setCalculateEnabled(false);
		}
		showEmptyCard();
	}

	@Override
	public void resetCursor() {
		super.resetCursor();
		if (calculatePanel != null) {
			calculatePanel.setCalculateEnabled(false);
		}
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		refreshCurrent();
	}

	protected void refreshCurrent() {
		getCurrentPanel().reload();
	}

	@Override
	public boolean isCalculationEnabled() {
		return true;
	}

	@Override
	public ActionGroup getPrimaryMenu() {
		// A non-null group from the current card replaces the view's default menu. The secondary
		// and status menus below follow the same rule.
		ActionGroup leading = getCurrentPanel().getLeadingAction();
		return leading != null ? leading : super.getPrimaryMenu();
	}

	@Override
	public ActionGroup getSecondaryMenu() {
		ActionGroup trailing = getCurrentPanel().getTrailingAction();
		return trailing != null ? trailing : super.getSecondaryMenu();
	}

	@Override
	public StatusItem getStatusMenu() {
		StatusItem trailing = getCurrentPanel().getHelpAction();
		return trailing != null ? trailing : super.getStatusMenu();
	}

	protected ToolbarPanel<F> createCalculatePanel(ButtonSpec calculate) {
		return new CalculatePanel<>(this, calculate, getCalculateText());
	}

	protected String getCurrentCard() {
		return currentCard;
	}

	/**
	 * Returns null when the current name was never added, as when createMainPanel returned null.
	 * Callers here dereference the result without a check.
	 */
	protected StatisticsPanel<F> getCurrentPanel() {
		return cardPanels.get(currentCard);
	}

	protected void addCard(StatisticsPanel<F> tree, String name) {
		cardContainer.add(tree, name);
		cardPanels.put(name, tree);
	}

	protected void registerLazyCard(LazyValue<? extends StatisticsPanel<F>> lazyMain, String name) {
		pendingCards.put(name, lazyMain);
	}

	protected void showCard(String name) {
		// The lazy entry is removed before it is built, so each registration is added at most
		// once. currentCard is set before updateActions so that the menus read from the new card.
		Runnable task = () -> {
			LazyValue<? extends StatisticsPanel<F>> lazy = pendingCards.get(name);
			if (lazy != null) {
				pendingCards.remove(name);
				addCard(lazy.getValue(), name);
			}
			cardContainer.showCard(name);
			currentCard = name;
			getViewContext().updateActions();
		};
		// Runs inline on the event dispatch thread and otherwise hands the task to EdtRunner, so
		// the switch may complete after this method returns.
		if (EventQueue.isDispatchThread()) {
			task.run();
		} else {
			EdtRunner.runOnEventThread(task);
		}
	}

	protected void removeUnusedCards() {
		// Only detaches the components from the container. cardPanels keeps every entry and
		// currentCard is unchanged.
		for (Map.Entry<String, StatisticsPanel<F>> me : cardPanels.entrySet()) {
			if (!isEmptyCard(me.getKey())) {
				cardContainer.remove(me.getValue());
			}
		}
	}

	protected boolean isEmptyCard(String cardId) {
		return cardId.equals(EMPTY_CARD_NAME);
	}

	protected void showEmptyCard() {
		if (calculatePanel != null) {
			showCard(EMPTY_CARD_NAME);
		}
	}

	protected abstract ToolbarPanel<F> createMainPanel();

	protected boolean isAutoCalculate() {
		return false;
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		cardContainer = new CardContainer();
		// The container must exist before layoutComponents adds the empty card. A null main panel
		// leaves no empty card and turns the calculate hooks into no-ops.
		calculatePanel = createMainPanel();
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		if (calculatePanel != null) {
			addCard(calculatePanel, EMPTY_CARD_NAME);
		}
		JPanel parent = getContentPanel();
		parent.setLayout(new BorderLayout());
		parent.add(cardContainer, "Center");
	}

	@Override
	public JComponent getContentComponent() {
		return getCurrentPanel().getContentComponent();
	}

	@Override
	protected boolean isUndockable() {
		return !getCurrentCard().equals(EMPTY_CARD_NAME);
	}
}
