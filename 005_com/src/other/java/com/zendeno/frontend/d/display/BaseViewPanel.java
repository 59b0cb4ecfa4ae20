/*
 * Base for a view panel that shows either its real content or a centered header explaining why the
 * content is unavailable, switching between the two with a card container. A DetailColumn policy
 * makes the choice: updateState asks buildState, which returns null when the policy applies to
 * this panel, so the content card is shown, and otherwise a ViewHeader whose title, subtitle, icon
 * and optional action fill the header card. Subclasses call init once; it runs preBuild,
 * buildComponents, layoutComponents and bindListeners in that order, and the other methods rely on
 * the components those steps create. The content card is either a plain content panel or, when
 * usesSplitPane returns true, a split pane pairing it with a bottom panel.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.ButtonBars;
import com.welneria.framework.gui.CardPanel;
import com.welneria.framework.gui.ComponentProvider;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.menutoolbar.ButtonSource;
import com.welneria.framework.gui.menutoolbar.MenuItemSource;
import com.welneria.framework.gui.nodes.Node2;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.sections.ViewAvailability;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public abstract class BaseViewPanel<F extends ActiveViewHolder>
   extends JPanel
   implements ComponentProvider, Node2
{
   /**
    * Three pixels of left and right padding, applied to the content panel only when
    * hasContentBorder returns true.
    */
   public static final Border CONTENT_BORDER = BorderFactory.createEmptyBorder(0, 3, 0, 3);

   public static final String VERTICAL_SPLIT_PANE_NAME = "verticalSplitPane";

   protected static final String DISABLED_CARD = "disabled";
   public static final String ENABLED_CARD = "enabled";
   protected static final String SPLIT_PANE_CARD = "splitPaneEnabled";

   /**
    * Client property key on the split pane that keeps the divider position while the content is
    * shown without the split, so setSplitPaneVisible can put it back.
    */
   private static final Object LAST_DIVIDER_LOCATION = "lastDividerLocation";

   private CardPanel cardContainer;
   /**
    * Built in buildComponents; the split pane and its bottom panel stay null unless usesSplitPane
    * returns true.
    */
   private JideSplitPane splitPane;
   private JPanel splitBottomPanel;

   private F owner;
   /**
    * Decides whether this panel's content applies, and supplies the header text, action, icon and
    * tooltip when it does not; replaceable through setPolicy.
    */
   private DetailColumn<F> policy;
   /**
    * Panel holding the centered header, registered as the DISABLED_CARD.
    */
   private ContentPanel topPanel;
   private ContentPanel contentPanel;
   /**
    * Either ENABLED_CARD or SPLIT_PANE_CARD.
    */
   private String currentCard;

   private JLabel iconLabel;
   private JLabel titleLabel;
   private HtmlLabel descriptionLabel;
   private JButton actionButton;

   /**
    * Set by the first init call; a second call throws.
    */
   private boolean initialized;

   public BaseViewPanel(F owner, DetailColumn<F> policy)
   {
      this.owner = owner;
      this.policy = policy;
   }

   public DetailColumn<F> getPolicy()
   {
      return policy;
   }

   public abstract String getTitle();

   protected abstract ViewAvailability.ViewLevel getViewKind();

   protected void setPolicy(DetailColumn<F> policy)
   {
      this.policy = policy;
   }

   public F getOwner()
   {
      return owner;
   }

   @Override
   public JComponent asComponent()
   {
      return this;
   }

   @Override
   public String getComponentName()
   {
      return getName();
   }

   /**
    * Clears the owner's menus and buttons, then picks the card again; subclasses that override
    * detach or clearHandler change what is cleared.
    */
   @Override
   public void refresh()
   {
      detach();
      updateState();
   }

   @Override
   public boolean hasContent()
   {
      return buildState() != null;
   }

   @Override
   public void onFocusLost()
   {
   }

   /**
    * When the content card is showing, focuses whatever getComponent offers, which subclasses may
    * override, and otherwise passes focus on; when the header card is showing, the card container
    * focuses its current card instead.
    */
   @Override
   public void requestContentFocus()
   {
      if (contentPanel.isShowing()) {
         JComponent comp = getComponent();
         if (comp != null) {
            comp.requestFocusInWindow();
         } else {
            transferFocus();
         }
      } else {
         cardContainer.focusCurrent();
      }
   }

   /**
    * Offers the header's action button as the focus target, but only while the header card is on
    * screen and the button is visible; every other case yields null.
    */
   @Override
   public JComponent getComponent()
   {
      if (topPanel.isShowing()) {
         return actionButton.isVisible() ? actionButton : null;
      }
      return null;
   }

   public void onShow()
   {
   }

   public void onEnabledChanged(boolean enabled)
   {
   }

   /**
    * Must run after init, as it uses the labels and card container built there; setEnabled and
    * setCurrentCard both call it.
    */
   public void updateState()
   {
      ViewHeader state = buildState();

      // A null header means the content applies, so the stored content card is shown; while
      // currentCard is one of the two content cards, the flag passed on reduces to isEnabled().
      if (state == null) {
         cardContainer.showCard(currentCard);

         onEnabledChanged((currentCard.equals(ENABLED_CARD) || currentCard.equals(SPLIT_PANE_CARD)) && isEnabled());
      } else {
         titleLabel.setText(state.getTitle());
         String description = state.getSubtitle();
         // A null subtitle hides the description row; with hidemode 2 in the header layout it then
         // takes no space.
         descriptionLabel.setVisible(description != null);
         if (description != null) {
            descriptionLabel.setText(SwingUtils.htmlDivWithWidth(400, description));
         }

         ToolbarAction runAnalysis = state.getAction();
         // Without an action the header shows a static icon; with one, the icon moves onto a
         // clickable button and the plain icon label is emptied.
         if (runAnalysis == null) {
            iconLabel.setIcon(state.getIcon());
            actionButton.setVisible(false);
         } else {
            iconLabel.setIcon(null);
            actionButton.setVisible(true);

            Icon icon = (Icon) runAnalysis.getValue(Action.SMALL_ICON);
            // setAction copies the action's name and tooltip onto the button, so text and tooltip
            // are cleared afterwards to keep an icon-only button; swapping these steps would leave
            // the text shown.
            actionButton.setAction(runAnalysis);
            actionButton.setText(null);
            actionButton.setToolTipText(null);
            // Falls back to the header icon when the action has no small icon.
            actionButton.setIcon(icon == null ? state.getIcon() : icon);
            ToolbarAction.applySize(false, actionButton);
            ButtonBars.padButton(actionButton, true);
         }

         cardContainer.showCard(DISABLED_CARD);

         onEnabledChanged(false);
      }
   }

   /**
    * The policy's createNode result becomes the header action and its tooltip becomes the
    * subtitle, so a policy tooltip of null leaves the description hidden.
    */
   protected ViewHeader buildState()
   {
      if (policy.isApplicable(this)) {
         return null;
      }

      return new ViewHeader(policy.getText(owner, getViewKind()),
                            policy.createNode(owner),
                            policy.getIcon(owner),
                            policy.getTooltip(owner));
   }

   /**
    * Re-evaluates the cards on every enable change, so it needs init to have run first.
    */
   @Override
   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      updateState();
   }

   protected abstract String getCardName();

   protected void init()
   {
      init("");
   }

   /**
    * Runs once per instance; the name given becomes the component name reported by
    * getComponentName.
    */
   protected void init(String name)
   {
      if (initialized) {
         throw new IllegalStateException();
      }

      initialized = true;

      setName(name);

      // The order matters: preBuild prepares what buildComponents may use, and layoutComponents
      // places what buildComponents created.
      preBuild();
      buildComponents();
      layoutComponents();
      bindListeners();
   }

   public final boolean isInitialized()
   {
      return initialized;
   }

   public boolean isReady()
   {
      return isInitialized();
   }

   protected JPanel getContentPanel()
   {
      return contentPanel;
   }

   protected JPanel getSplitBottomPanel()
   {
      return splitBottomPanel;
   }

   protected JideSplitPane getSplitPane()
   {
      return splitPane;
   }

   public void addCard(JComponent component, String name)
   {
      cardContainer.add(component, name);
   }

   protected String getCurrentCard()
   {
      return currentCard;
   }

   /**
    * Expected to be ENABLED_CARD or SPLIT_PANE_CARD; takes effect at once through updateState.
    */
   public void setCurrentCard(String currentCard)
   {
      this.currentCard = currentCard;

      updateState();
   }

   protected boolean usesSplitPane()
   {
      return false;
   }

   protected void preBuild()
   {
   }

   protected void buildComponents()
   {
      topPanel = new ContentPanel(new MigLayout("fill"));
      Color backgroundColor = SwingUtils.getControlBackgroundColor();
      topPanel.setBackground(backgroundColor);

      iconLabel = new JLabel();
      titleLabel = new JLabel();
      descriptionLabel = new HtmlLabel();
      actionButton = new JButton();
      actionButton.setVisible(false);

      contentPanel = new ContentPanel(new BorderLayout());
      if (hasContentBorder()) {
         contentPanel.setBorder(CONTENT_BORDER);
      }

      cardContainer = new CardPanel();
      cardContainer.setName(getCardName());

      // The starting card name follows the split choice, so layoutComponents registers the right
      // component under it.
      if (usesSplitPane()) {
         splitBottomPanel = new JPanel(new BorderLayout());
         splitBottomPanel.setOpaque(false);

         int orientation = getSplitOrientation();
         splitPane = new JideSplitPane(orientation);
         splitPane.setName(VERTICAL_SPLIT_PANE_NAME);
         splitPane.addPane(contentPanel);
         // The bottom panel goes first when isBottomFirst is true, otherwise after the content
         // panel.
         splitPane.insertPane(splitBottomPanel, isBottomFirst() ? 0 : splitPane.getPaneCount());

         splitPane.setProportionalLayout(true);
         splitPane.setContinuousLayout(true);
         double splitRatio = getSplitRatio();
         // One proportion for two panes: the first pane gets 1 - ratio, so with the default 0.33
         // it takes 0.67 of the space and the second pane 0.33.
         splitPane.setProportions(new double[]{1 - splitRatio});

         currentCard = SPLIT_PANE_CARD;
      } else {
         currentCard = ENABLED_CARD;
      }
   }

   protected int getSplitOrientation()
   {
      return JSplitPane.VERTICAL_SPLIT;
   }

   protected boolean isBottomFirst()
   {
      return false;
   }

   protected boolean hasContentBorder()
   {
      return false;
   }

   protected double getSplitRatio()
   {
      return .33;
   }

   protected void layoutComponents()
   {
      setLayout(new BorderLayout());
      setFocusable(false);

      // This local panel shadows the field. It has three columns with gaps of 5 and 8 pixels and
      // wraps after the third, so the button, icon and title share the first row and the
      // description, skipping two cells, sits under the title; hidemode 2 collapses the button or
      // the description whenever it is hidden.
      JPanel topPanel = new JPanel(new MigLayout("insets 0, wrap, hidemode 2", "[]5[]8[]", "[]unrel[]"));
      topPanel.setOpaque(false);
      topPanel.add(actionButton);
      topPanel.add(iconLabel);
      topPanel.add(titleLabel);
      topPanel.add(descriptionLabel, "skip 2");
      this.topPanel.add(topPanel, "align 50% 50%");

      cardContainer.add(this.topPanel, DISABLED_CARD);

      // The header is always the DISABLED_CARD, while the content goes under the card name chosen
      // in buildComponents.
      if (usesSplitPane()) {
         cardContainer.add(splitPane, currentCard);
      } else {
         cardContainer.add(contentPanel, currentCard);
      }

      add(cardContainer, BorderLayout.CENTER);

      setBackground(SwingUtils.getControlBackgroundColor());
   }

   protected void bindListeners()
   {
   }

   /**
    * Leaves the owner with no menus or buttons from this panel, so a refresh starts clean before
    * new ones are installed.
    */
   protected void detach()
   {
      owner.setMenus((MenuItemSource) null, (MenuItemSource) null);
      clearHandler();
      owner.getSelectionModel().getItems();
   }

   /**
    * Overridable step of detach; the base version clears the owner's buttons.
    */
   protected void clearHandler()
   {
      owner.setButtons((ButtonSource) null);
   }

   /**
    * Valid only for split-pane panels; other panels fail with AssertionError. Each direction
    * returns early when already in that state, so repeated calls change nothing.
    */
   protected void setSplitPaneVisible(boolean visible)
   {
      if (!usesSplitPane()) {
         throw new AssertionError();
      }

      if (visible) {
         if (currentCard.equals(SPLIT_PANE_CARD)) {
            return;
         }

         cardContainer.remove(contentPanel);

         currentCard = SPLIT_PANE_CARD;
         cardContainer.add(splitPane, SPLIT_PANE_CARD);
         cardContainer.showCard(SPLIT_PANE_CARD);

         contentPanel.setVisible(true);
         splitPane.setPaneAt(contentPanel, 0);
         // The stored location is written by the hide branch; since split-pane panels start on
         // SPLIT_PANE_CARD, reaching this line in that flow means a hide has already run.
         splitPane.setDividerLocation(0, (Integer) splitPane.getClientProperty(LAST_DIVIDER_LOCATION));
      } else {
         if (currentCard.equals(ENABLED_CARD)) {
            return;
         }

         // Saves the divider position before the content panel leaves the split pane, so a later
         // show can restore it.
         splitPane.putClientProperty(LAST_DIVIDER_LOCATION, splitPane.getDividerLocation(0));

         cardContainer.remove(contentPanel);
         splitPane.removePane(contentPanel);

         currentCard = ENABLED_CARD;
         cardContainer.add(contentPanel, ENABLED_CARD);
         cardContainer.showCard(ENABLED_CARD);
      }
   }

   /**
    * Sends focus-target lookups back to the outer panel, so the header and content containers
    * report the same component.
    */
   private class ContentPanel extends JPanel implements ComponentProvider
   {
      public ContentPanel(LayoutManager layout)
      {
         super(layout);
         setBackground(SwingUtils.getControlBackgroundColor());
      }

      @Override
      public JComponent getComponent()
      {
         return BaseViewPanel.this.getComponent();
      }
   }

   /**
    * Value passed from buildState to updateState; a null action gives a static-icon header and a
    * null subtitle hides the description.
    */
   public static class ViewHeader
   {
      private String title;
      private String subtitle;
      private ToolbarAction action;
      private Icon icon;

      public ViewHeader(String title, ToolbarAction action, Icon icon)
      {
         this(title, action, icon, null);
      }

      public ViewHeader(String title, ToolbarAction action, Icon icon, String subtitle)
      {
         this.title = title;
         this.action = action;
         this.icon = icon;
         this.subtitle = subtitle;
      }

      public String getTitle()
      {
         return title;
      }

      public String getSubtitle()
      {
         return subtitle;
      }

      public ToolbarAction getAction()
      {
         return action;
      }

      public Icon getIcon()
      {
         return icon;
      }
   }
}
