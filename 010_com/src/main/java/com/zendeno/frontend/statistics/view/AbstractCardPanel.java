package com.zendeno.frontend.statistics.view;

import com.welneria.framework.gui.CardPanel;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.lazy.LazyHolder;
import com.welneria.framework.gui.toolbar.MenuItemSource;
import com.welneria.framework.gui.toolbar.ToolBarItemSource;
import com.zendeno.frontend.view.ProfileContext;
import com.zendeno.frontend.export.ChartHost;
import com.zendeno.frontend.view.base.ValuePanelProvider;
import com.zendeno.frontend.export.ViewBase;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** Shows one of several named cards. The empty card holds the button panel; other cards can be registered
 directly or deferred, in which case they are created when they are shown for the first time. Menus, status
 info and the content component are taken from the current card where it provides them. */
public abstract class AbstractCardPanel
   <F extends ProfileContext>
   extends ViewBase<F>
   implements StatisticsCalculable
{
   protected static final String EMPTY_CARD = "emptyCard";

   /**
    * Cards that were added; the empty card is present only if createButtonPanel returned a panel.
    */
   private CardPanel cardContainer;
   private ButtonStatisticsPanel placeholderPanel;

   /**
    * The empty card is current from the start. If there is no placeholder it is not registered,
    * and getCurrentCard then returns null, which the delegating getters dereference.
    */
   private String currentCard = EMPTY_CARD;
   private Map<String, AbstractStatisticsPanel> cards = new HashMap<>();
   private Map<String, LazyHolder<? extends AbstractStatisticsPanel>> deferredCards = new HashMap<>();

   public AbstractCardPanel(ChartHost<F> chartHost) {
      super(chartHost);
   }

   public AbstractCardPanel(ChartHost<F> chartHost, ValuePanelProvider<F> defaultValuePanelProvider) {
      super(chartHost, defaultValuePanelProvider);
   }

   /** Enables the placeholder buttons unless the calculation is inline. */
   @Override
   public void enableView() {
      super.enableView();

      if (placeholderPanel != null)
         placeholderPanel.setButtonsEnabled(!isInlineCalculation());
   }

   /** Disables the placeholder buttons and shows the empty card. */
   @Override
   public void clearView() {
      super.clearView();

      if (placeholderPanel != null)
         placeholderPanel.setButtonsEnabled(false);

      showEmptyCard();
   }

   /** Disables the placeholder buttons. */
   @Override
   public void disableView() {
      super.disableView();

      if (placeholderPanel != null)
         placeholderPanel.setButtonsEnabled(false);
   }

   /** Refreshes the current card. */
   @Override
   public void refreshView() {
      super.refreshView();

      refreshCurrentCard();
   }

   protected void refreshCurrentCard() {
      getCurrentCard().refresh();
   }

   @Override
   public boolean isCalculable() {
      return true;
   }

   /** Returns the header menu of the current card, if it has one. */
   @Override
   public MenuItemSource getHeaderMenu() {
      MenuItemSource menu = getCurrentCard().getHeaderMenu();
      return menu != null ? menu : super.getHeaderMenu();
   }

   /** Returns the toolbar menu of the current card, if it has one. */
   @Override
   public MenuItemSource getToolbarMenu() {
      MenuItemSource menu = getCurrentCard().getToolbarMenu();
      return menu != null ? menu : super.getToolbarMenu();
   }

   /** Returns the status info of the current card, if it has one. */
   @Override
   public ToolBarItemSource getStatusInfo() {
      ToolBarItemSource item = getCurrentCard().getStatusInfo();
      return item != null ? item : super.getStatusInfo();
   }

   /** Creates a button row for the calculate action. */
   protected ButtonStatisticsPanel createCalculatePanel(ToolbarAction calculateAction) {
      return new ButtonRowPanel<>(this, calculateAction, getCalculateText());
   }

   protected String getCurrentCardName() {
      return currentCard;
   }

   protected AbstractStatisticsPanel getCurrentCard() {
      return cards.get(currentCard);
   }

   /**
    * The card is added to the Swing container and to the lookup map together, so that showCard and
    * getCurrentCard agree.
    */
   protected void addCard(AbstractStatisticsPanel cardPanel, String name) {
      cardContainer.add(cardPanel, name);
      cards.put(name, cardPanel);
   }

   protected void addDeferredCard(LazyHolder<? extends AbstractStatisticsPanel> deferredCard, String name) {
      deferredCards.put(name, deferredCard);
   }

   /**
    * Showing a deferred card builds it once and then drops it from the deferred map, so later
    * calls reuse the registered panel. The work always runs on the event dispatch thread; when
    * called from another thread, currentCard updates later rather than before this method returns.
    */
   protected void showCard(String cardName) {
      Runnable code = () -> {
         LazyHolder<? extends AbstractStatisticsPanel> deferredCard = deferredCards.get(cardName);
         if (deferredCard != null) {
            deferredCards.remove(cardName);

            addCard(deferredCard.get(), cardName);
         }

         cardContainer.showCard(cardName);
         currentCard = cardName;
         // The toolbar is rebuilt because menus and status info come from the current card.
         getHost().updateToolbar();
      };

      if (EventQueue.isDispatchThread())
         code.run();
      else
         GuiUtils.runOnEdt(code);
   }

   /**
    * The cards stay in the map and currentCard is left unchanged; only their components leave the
    * container.
    */
   protected void removeCards() {
      for (Map.Entry<String, AbstractStatisticsPanel> entry : cards.entrySet()) {
         if (!isEmptyCard(entry.getKey()))
            cardContainer.remove(entry.getValue());
      }
   }

   protected boolean isEmptyCard(String name) {
      return name.equals(EMPTY_CARD);
   }

   protected void showEmptyCard() {
      // Without a placeholder no empty card exists to show, so the current card stays as it is.
      if (placeholderPanel != null)
         showCard(EMPTY_CARD);
   }

   /** Creates the panel that is shown on the empty card, may return null. */
   protected abstract ButtonStatisticsPanel createButtonPanel();

   /** Returns true if the placeholder buttons should stay disabled when the view is enabled. */
   protected boolean isInlineCalculation() {
      return false;
   }

   @Override
   protected void initComponents() {
      super.initComponents();

      cardContainer = new CardPanel();
      // The placeholder is created during init and only added as a card in buildContent, which
      // relies on initComponents running first.
      placeholderPanel = createButtonPanel();
   }

   @Override
   protected void buildContent() {
      super.buildContent();

      if (placeholderPanel != null)
         addCard(placeholderPanel, EMPTY_CARD);

      JPanel panel = getContentPanel();
      panel.setLayout(new BorderLayout());
      panel.add(cardContainer, BorderLayout.CENTER);
   }

   @Override
   public JComponent getContentComponent() {
      return getCurrentCard().getContentComponent();
   }

   @Override
   protected boolean hasContent() {
      // The view counts as having content whenever a card other than the empty card is current,
      // even one that is still loading.
      return !getCurrentCardName().equals(EMPTY_CARD);
   }

}
