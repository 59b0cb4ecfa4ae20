/*
 * Shows one of several Node2 views in a CardLayout panel, with a ViewSelectorBar list of
 * ViewAction entries choosing which card is visible. Each view gets one ViewAction, kept in
 * actionsByView, whose card id comes from a shared counter. A view's component joins the card
 * panel the first time its action runs, and the action then shows that card and activates the
 * view. An empty action list shows the blank noSelection card.
 */
package com.zendeno.frontend.bookmarks;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.nodes.Node2;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JPanel;

public class CardViewSelector extends ViewSelectorBar<CardViewSelector.ViewAction> {
  private static final String NO_SELECTION_CARD = "noSelection";

  private List<ViewAction> viewActions;
  private JPanel cardPanel;
  private CardLayout cardLayout;
  private int cardCounter = 0;
  /**
   * Reusing actions across setViews calls keeps each view's card id and shown flag, so its
   * component is never added to the card panel twice.
   */
  private Map<Node2, ViewAction> actionsByView = new HashMap<>();

  public CardViewSelector(List<Node2> views) {
    // Runs before build(), while getList() is still null, so only the action list is filled here.
    // The card panel must exist before build() because refreshActions may call onEmpty, which uses
    // cardLayout.
    setViews(views);
    cardPanel = new JPanel(cardLayout = new CardLayout()) {
      @Override
      public Dimension getPreferredSize() {
        return new Dimension(100, 100);
      }

      @Override
      public Dimension getMinimumSize() {
        return new Dimension(0, 0);
      }
    };
    JPanel noSelectPanel = new JPanel();
    noSelectPanel.setOpaque(false);
    cardPanel.add(noSelectPanel, NO_SELECTION_CARD);
    cardPanel.setOpaque(false);
    build();
  }

  public void setViews(List<Node2> views) {
    viewActions = views.stream().map(this::getOrCreateAction).collect(Collectors.toList());
    if (getList() != null) {
      refreshActions();
    }
  }

  private ViewAction getOrCreateAction(Node2 view) {
    return actionsByView.computeIfAbsent(view, v -> new ViewAction(v));
  }

  public JPanel getCardPanel() {
    return cardPanel;
  }

  @Override
  protected List<ViewAction> getActions() {
    return viewActions;
  }

  @Override
  protected void onEmpty() {
    super.onEmpty();
    cardLayout.show(cardPanel, NO_SELECTION_CARD);
  }

  public void selectView(Node2 view) {
    // selectAction moves the list selection while its listener is suppressed, so the card is shown
    // here directly.
    viewActions.stream().filter(a -> a.getView() == view).findFirst().ifPresent(a -> {
      selectAction(a);
      a.newToggleButton();
    });
  }

  public class ViewAction extends ToolbarAction {
    private final String cardId;
    private boolean shown;
    private final Node2 view;

    public ViewAction(Node2 view) {
      this.view = view;
      this.cardId = String.valueOf(cardCounter++);
      putValue(NAME, view.getTitle());
      putValue(SMALL_ICON, view.getIcon(false));
    }

    public Node2 getView() {
      return view;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      newToggleButton();
    }

    public void newToggleButton() {
      // the view's component is added to the card panel on first use only
      if (!shown) {
        cardPanel.add(view.getComponent(), cardId);
        shown = true;
      }
      cardLayout.show(cardPanel, cardId);
      view.activate();
    }
  }
}
