/*
 * A view whose content area is a CardPanel of StatisticsPanel cards, one of them visible at a
 * time. buildComponents creates the card panel and the calculator. layoutComponents then registers
 * the calculator under EMPTY_CARD and puts the card panel in the center of the content panel.
 * Registering the view, resetting the cursor and activating the view switch the calculator off or
 * on. The toolbar, header and split models, refresh and the exported component are delegated to
 * whichever card is current, tracked by name in currentCardName.
 */
package com.zendeno.frontend.statistics.ui;

import com.welneria.framework.gui.CardPanel;
import com.welneria.framework.gui.LazyCard;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.menutoolbar.ButtonSource;
import com.welneria.framework.gui.menutoolbar.MenuItemSource;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ViewPanel;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AbstractStatisticsView<F extends ActiveViewHolder> extends ViewPanel<F> implements CalculateTextProvider {
    protected static final String EMPTY_CARD = "emptyCard";
    private CardPanel cardPanel;
    private ToolbarPanel<F> calculator;

    /**
     * The current-card methods call straight through the looked-up panel, so a card must be
     * registered under this name before any of them runs.
     */
    private String currentCardName = EMPTY_CARD;
    /**
     * Cards already added to cardPanel, keyed by the name they were added under.
     */
    private Map<String, StatisticsPanel> cards = new HashMap<>();
    /**
     * Factories not yet built. An entry moves into cards the first time showCard is asked for its
     * name.
     */
    private Map<String, LazyCard<? extends StatisticsPanel>> pendingCards = new HashMap<>();

    public AbstractStatisticsView(FilterSectionPanel<F> section) {
        super(section);
    }

    public AbstractStatisticsView(FilterSectionPanel<F> section, DetailColumn<F> column) {
        super(section, column);
    }

    @Override
    public void onActivate() {
        super.onActivate();

        if (calculator != null) {
            // The calculator is enabled only while no recalculation is pending; by default
            // isRecalcPending is false, so activation enables it.
            calculator.setActive(!isRecalcPending());
        }
    }

    @Override
    public void registerView() {
        super.registerView();
        if (calculator != null) {
            // Registration disables the calculator before switching back to the empty card.
            calculator.setActive(false);
        }
        showEmptyCard();
    }

    @Override
    public void resetCursor() {
        super.resetCursor();
        if (calculator != null) {
            calculator.setActive(false);
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshCurrentView();
    }

    protected void refreshCurrentView() {
        getCurrentCard().refresh();
    }

    @Override
    public boolean isCalculationEnabled() {
        return true;
    }

    @Override
    public MenuItemSource getSelectionModel() {
        // A card's own toolbar replaces the view's; when it is null, the inherited model is used.
        // The header and split models below follow the same pattern.
        MenuItemSource items = getCurrentCard().getToolBar();
        if (items != null) {
            return items;
        }
        return super.getSelectionModel();
    }

    @Override
    public MenuItemSource getHeaderModel() {
        MenuItemSource items = getCurrentCard().getFooterBar();
        if (items != null) {
            return items;
        }
        return super.getHeaderModel();
    }

    @Override
    public ButtonSource getSplitModel() {
        ButtonSource bar = getCurrentCard().getActionBar();
        if (bar != null) {
            return bar;
        }
        return super.getSplitModel();
    }

    protected ToolbarPanel<F> createCalculator(ToolbarAction action) {
        // Uses the two-argument form of the panel, so the calculator gets the TOP_LEFT alignment.
        return new LabeledButtonPanel<>(this, action, getCalculateTextBefore(), getCalculateTextAfter());
    }

    protected String getCurrentCardName() {
        return currentCardName;
    }

    protected StatisticsPanel getCurrentCard() {
        return cards.get(currentCardName);
    }

    protected void addCard(StatisticsPanel panel, String name) {
        // The card panel and the lookup map are updated together, so showCard and getCurrentCard
        // agree on which names exist.
        cardPanel.add(panel, name);
        cards.put(name, panel);
    }

    protected void addLazyCard(LazyCard<? extends StatisticsPanel> lazyCard, String name) {
        // Only records the factory; nothing is built or added to cardPanel until showCard asks for
        // this name.
        pendingCards.put(name, lazyCard);
    }

    protected void showCard(String name) {
        // lazily registered cards are created the first time they are shown
        final Runnable runnable = () -> {
            LazyCard lazyCard = pendingCards.get(name);
            if (lazyCard != null) {
                pendingCards.remove(name);
                addCard((StatisticsPanel)lazyCard.get(), name);
            }
            cardPanel.showCard(name);
            currentCardName = name;
        };
        // Switching cards always happens on the event dispatch thread. When called from another
        // thread, the switch is deferred, so currentCardName still holds the old name after the
        // call returns.
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        } else {
            SwingUtils.runLater(runnable);
        }
    }

    protected void removeCards() {
        // Only cardPanel changes here; the cards map keeps every entry, and the empty card stays
        // in both.
        for (Map.Entry<String, StatisticsPanel> entry : cards.entrySet()) {
            if (!isEmptyCard(entry.getKey())) {
                cardPanel.remove(entry.getValue());
            }
        }
    }

    protected boolean isEmptyCard(String name) {
        return name.equals(EMPTY_CARD);
    }

    protected void showEmptyCard() {
        // Without a calculator, no card was registered as EMPTY_CARD, so nothing is shown.
        if (calculator != null) {
            showCard(EMPTY_CARD);
        }
    }

    protected abstract ToolbarPanel<F> createCalculatorPanel();

    protected boolean isRecalcPending() {
        return false;
    }

    @Override
    protected void buildComponents() {
        super.buildComponents();

        cardPanel = new CardPanel();
        // createCalculatorPanel may return null, and every later use of calculator checks for
        // that.
        calculator = createCalculatorPanel();
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        if (calculator != null) {
            // The calculator is stored under EMPTY_CARD, so showEmptyCard brings it back into
            // view.
            addCard(calculator, EMPTY_CARD);
        }
        JPanel panel = getContentPanel();
        panel.setLayout(new BorderLayout());
        panel.add(cardPanel, BorderLayout.CENTER);
    }

    @Override
    public JComponent getComponent() {
        // Forwards to the current card, which returns null unless that card's class overrides
        // getComponent.
        return getCurrentCard().getComponent();
    }
}
