/*
 * Gives views a card panel that switches between a disabled card (a centered title with optional
 * action button) and a content card, which is either a plain content panel or a JideSplitPane with
 * content above a detail panel. initialize builds in a fixed order (beforeBuild, createComponents,
 * layoutComponents, registerListeners), and subclasses extend each step after calling super.
 * refresh chooses the card: when the model is unavailable the disabled card shows the model's
 * text, action and icon; otherwise the current mode card is shown. setSplitPaneActive moves the
 * content panel in or out of the split pane and remembers the divider position in between.
 */
package com.zendeno.frontend.display.base;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ButtonLayoutUtils;
import com.welneria.framework.gui.CardPanel;
import com.welneria.framework.gui.FocusableComponent;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.actions.ActionContainer;
import com.welneria.framework.gui.actions.ProbeState;
import com.welneria.framework.gui.navigation.ViewNode;
import com.zendeno.frontend.windows.FrameSession;
import com.zendeno.frontend.views.content.ContentElement;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public abstract class TitledPanel<F extends FrameSession> extends JPanel implements FocusableComponent, ViewNode
{
	/**
	 * Three pixels of padding left and right, applied to the content panel only when
	 * hasContentBorder returns true.
	 */
	public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(0, 3, 0, 3);

	protected static final String DISABLED_CARD = "disabled";
	protected static final String ENABLED_CARD = "enabled";
	protected static final String SPLIT_PANE_ENABLED_CARD = "splitPaneEnabled";

	private static final Object LAST_DIVIDER_LOCATION_KEY = "lastDividerLocation";

	private CardPanel cardPane;
	private JideSplitPane splitPane;
	private JPanel detailPanel;

	private F owner;
	private ViewDescriptor<F> model;
	private DelegatingPanel toolbar;
	private DelegatingPanel contentPanel;
	/**
	 * Name of the content card, ENABLED_CARD or SPLIT_PANE_ENABLED_CARD; set in createComponents,
	 * so refresh needs that step to have run.
	 */
	private String mode;
	private JLabel titleLabel;
	private JButton actionButton;

	public TitledPanel(F owner, ViewDescriptor<F> model)
	{
		this.owner = owner;
		this.model = model;
	}

	public ViewDescriptor<F> getModel()
	{
		return model;
	}

	public abstract String getTitle();

	protected abstract ContentElement getViewType();

	public F getOwner()
	{
		return owner;
	}

	@Override
	public JComponent getViewComponent()
	{
		return this;
	}

	@Override
	public String getViewName()
	{
		return getName();
	}

	@Override
	public void updateView()
	{
		resetOwnerState();
		refresh();
	}

	@Override
	public boolean isViewDisabled()
	{
		// The view counts as disabled exactly when the model reports it unavailable.
		return getTitleInfo() != null;
	}

	@Override
	public void disposeView()
	{
	}

	@Override
	public void focusView()
	{
		// When the disabled card is showing instead of the content, the card panel restores its
		// own remembered focus.
		if (contentPanel.isShowing())
		{
			JComponent component = getDefaultFocusComponent();
			if (component != null)
				component.requestFocusInWindow();
			else
				transferFocus();
		}
		else
		{
			cardPane.restoreFocus();
		}
	}

	@Override
	public JComponent getDefaultFocusComponent()
	{
		// Only the action button on the disabled card is offered, and only while that card shows
		// and the button is visible.
		if (toolbar.isShowing())
		{
			if (actionButton.isVisible())
				return actionButton;
			else
				return null;
		}
		return null;
	}

	public void onShown()
	{
	}

	public void setContentEnabled(boolean enabled)
	{
	}

	public void refresh()
	{
		TitleInfo titleInfo = getTitleInfo();
		if (titleInfo == null)
		{
			cardPane.showCard(mode);
			// Content is enabled only for a content card and only while the panel itself is
			// enabled.
			setContentEnabled((mode.equals(ENABLED_CARD) || mode.equals(SPLIT_PANE_ENABLED_CARD)) && isEnabled());
		}
		else
		{
			titleLabel.setText(titleInfo.getText());
			ToolbarAction action = titleInfo.getAction();
			if (action == null)
			{
				titleLabel.setIcon(titleInfo.getIcon());
				actionButton.setVisible(false);
			}
			else
			{
				titleLabel.setIcon(null);
				actionButton.setVisible(true);
				// The button shows only an icon: the action's small icon if it has one, otherwise
				// the TitleInfo icon.
				Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
				actionButton.setAction(action);
				actionButton.setText(null);
				actionButton.setToolTipText(null);
				actionButton.setIcon(icon == null ? titleInfo.getIcon() : icon);
				ToolbarAction.applySize(false, actionButton);
				ButtonLayoutUtils.applyMacStyleIf(actionButton, true);
			}
			cardPane.showCard(DISABLED_CARD);
			setContentEnabled(false);
			// Owner menus and toolbars are cleared only while this panel is on screen.
			if (isShowing())
				resetOwnerState();
		}
	}

	protected TitleInfo getTitleInfo()
	{
		if (!model.isAvailable(this))
			return new TitleInfo(model.getUnavailableText(owner, getViewType()), model.getUnavailableAction(owner), model.getUnavailableIcon(owner));
		else
			return null;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Each enable or disable immediately re-chooses the card and content state.
		refresh();
	}

	protected abstract String getLayoutName();

	protected void initializeDefault()
	{
		initialize("");
	}

	protected void initialize(String name)
	{
		setName(name);
		beforeBuild();
		createComponents();
		layoutComponents();
		registerListeners();
	}

	protected JPanel getContentPanel()
	{
		return contentPanel;
	}

	protected JPanel getDetailPanel()
	{
		return detailPanel;
	}

	protected JideSplitPane getSplitPane()
	{
		return splitPane;
	}

	protected void addCard(JComponent component, String card)
	{
		cardPane.add(component, card);
	}

	protected String getMode()
	{
		return mode;
	}

	/**
	 * Changing the mode re-runs refresh, so the new card is shown at once.
	 */
	protected void setMode(String mode)
	{
		this.mode = mode;
		refresh();
	}

	protected boolean hasSplitPane()
	{
		return false;
	}

	protected void beforeBuild()
	{
	}

	protected void createComponents()
	{
		toolbar = new DelegatingPanel(new MigLayout("fill"));
		toolbar.setBackground(SwingLafUtils.getPanelBackground());
		titleLabel = new JLabel(" ");
		titleLabel.setIconTextGap(8);
		actionButton = new JButton();
		actionButton.setVisible(false);

		contentPanel = new DelegatingPanel(new BorderLayout());
		if (hasContentBorder())
			contentPanel.setBorder(EMPTY_BORDER);

		cardPane = new CardPanel();
		cardPane.setName(getLayoutName());

		if (hasSplitPane())
		{
			detailPanel = new JPanel(new BorderLayout());
			splitPane = new JideSplitPane(0);
			splitPane.addPane(contentPanel);
			splitPane.addPane(detailPanel);
			splitPane.setProportionalLayout(true);
			splitPane.setContinuousLayout(true);
			double splitProportion = getSplitProportion();
			// With the default 0.33, the proportion passed is 0.67 for the content pane, leaving
			// about a third for the detail pane.
			splitPane.setProportions(new double[] { 1.0 - splitProportion });
			mode = SPLIT_PANE_ENABLED_CARD;
		}
		else
		{
			mode = ENABLED_CARD;
		}
	}

	protected boolean hasContentBorder()
	{
		return false;
	}

	protected double getSplitProportion()
	{
		return 0.33;
	}

	protected void layoutComponents()
	{
		setLayout(new BorderLayout());
		setFocusable(false);

		Box box = Box.createHorizontalBox();
		box.add(actionButton);
		box.add(Box.createHorizontalStrut(5));
		box.add(titleLabel);
		// The centered title box forms the disabled card; the content card is registered under the
		// current mode name.
		toolbar.add(box, "align 50% 50%");
		cardPane.add(toolbar, DISABLED_CARD);

		if (hasSplitPane())
			cardPane.add(splitPane, mode);
		else
			cardPane.add(contentPanel, mode);

		add(cardPane, BorderLayout.CENTER);

		setBackground(SwingLafUtils.getPanelBackground());
	}

	protected void registerListeners()
	{
	}

	protected void resetOwnerState()
	{
		// Clears the owner's menus and toolbar, then relayouts the main view so the emptied groups
		// disappear.
		owner.updateMenuGroups((ActionContainer) null, (ActionContainer) null);
		clearOwnerStatus();
		owner.getMainView().refreshLayout();
	}

	protected void clearOwnerStatus()
	{
		owner.updateToolBarGroup((ProbeState) null);
	}

	protected void setSplitPaneActive(boolean active)
	{
		// Only panels that report a split pane may call this.
		if (!hasSplitPane())
			throw new AssertionError();

		if (active)
		{
			if (mode.equals(SPLIT_PANE_ENABLED_CARD))
				return;

			// The content card is replaced by the split pane card, and the content panel is
			// reinserted as pane 0 with the stored divider position.
			cardPane.remove(contentPanel);
			mode = SPLIT_PANE_ENABLED_CARD;
			cardPane.add(splitPane, SPLIT_PANE_ENABLED_CARD);
			cardPane.showCard(SPLIT_PANE_ENABLED_CARD);
			contentPanel.setVisible(true);
			splitPane.setPaneAt(contentPanel, 0);
			splitPane.setDividerLocation(0, (Integer) splitPane.getClientProperty(LAST_DIVIDER_LOCATION_KEY));
		}
		else
		{
			if (mode.equals(ENABLED_CARD))
				return;

			// remember the divider so that it can be restored when the split pane comes back
			splitPane.putClientProperty(LAST_DIVIDER_LOCATION_KEY, splitPane.getDividerLocation(0));
			// The content panel leaves the split pane and becomes its own ENABLED_CARD, which is
			// then shown.
			cardPane.remove(contentPanel);
			splitPane.removePane(contentPanel);
			mode = ENABLED_CARD;
			cardPane.add(contentPanel, ENABLED_CARD);
			cardPane.showCard(ENABLED_CARD);
		}
	}

	/**
	 * Holder for what the disabled card shows: message text, optional action and icon.
	 */
	public static class TitleInfo
	{
		private String text;
		private ToolbarAction action;
		private Icon icon;

		public TitleInfo(String text, ToolbarAction action, Icon icon)
		{
			this.text = text;
			this.action = action;
			this.icon = icon;
		}

		public String getText()
		{
			return text;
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

	/**
	 * Forwards focus queries to the outer panel so that asking the toolbar or content panel yields
	 * the same component as the panel itself.
	 */
	private class DelegatingPanel extends JPanel implements FocusableComponent
	{
		public DelegatingPanel(LayoutManager layout)
		{
			super(layout);
		}

		@Override
		public JComponent getDefaultFocusComponent()
		{
			return TitledPanel.this.getDefaultFocusComponent();
		}
	}

}
