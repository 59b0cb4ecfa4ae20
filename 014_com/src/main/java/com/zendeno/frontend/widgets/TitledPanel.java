/*
 * Shows either a centered status header (a label plus an optional action button) or the panel's
 * body, switching between them with a card panel; the body can sit above a secondary panel in a
 * vertical split pane. refreshContent asks buildStatus whether the provider accepts this panel: a
 * non-null status shows the header card, otherwise the card named by currentState is shown.
 * Subclasses must call initialize, which runs initExtras, createComponents, layoutPanels and
 * onInitialized in that order; until then the card, label, button and body fields are null.
 * setSplitVisible moves the body between the split pane and a card of its own.
 */
package com.zendeno.frontend.widgets;

import com.welneria.framework.gui.ButtonStyle;
import com.welneria.framework.gui.CardPanel;
import com.welneria.framework.gui.ComponentProvider;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.menutoolbar.ButtonSource;
import com.welneria.framework.gui.toolbar.MenuItemProvider;
import com.welneria.framework.gui.sections.SectionNode;
import com.jidesoft.swing.JideSplitPane;
import com.zendeno.frontend.views.ProfilerWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public abstract class TitledPanel<W extends ProfilerWindow> extends JPanel implements ComponentProvider, SectionNode {
	public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(0, 3, 0, 3);

	/**
	 * Card names: the header card is always registered as DISABLED_STATE, while currentState holds
	 * ENABLED_STATE or SPLIT_STATE for the body card.
	 */
	protected static final String DISABLED_STATE = "disabled";
	protected static final String ENABLED_STATE = "enabled";
	protected static final String SPLIT_STATE = "splitPaneEnabled";

	/**
	 * Split-pane client property that holds the divider location saved when the split is hidden,
	 * so it can be restored when the split is shown again.
	 */
	private static final Object DIVIDER_LOCATION_KEY = "lastDividerLocation";

	private W target;
	private ViewColumn<W> provider;

	private FocusablePanel headerPanel;
	private FocusablePanel bodyPanel;
	private JPanel secondaryPanel;
	private JideSplitPane splitPane;
	private CardPanel cards;
	/**
	 * Set by createComponents from usesSplitPane, then changed by setState and setSplitVisible;
	 * refreshContent shows this card whenever there is no status.
	 */
	private String currentState;

	private JLabel label;
	private JButton button;

	/**
	 * Content of the header card when the provider does not accept this panel; the action is
	 * optional and decides between a label icon and a button.
	 */
	public static class StatusInfo {
		private String title;
		private ToolbarAction action;
		private Icon icon;

		public StatusInfo(String title, ToolbarAction action, Icon icon) {
			this.title = title;
			this.action = action;
			this.icon = icon;
		}

		public String getTitle() {
			return title;
		}

		public ToolbarAction getAction() {
			return action;
		}

		public Icon getIcon() {
			return icon;
		}
	}

	/**
	 * Both header and body forward getComponent to the outer panel, so a focus request on either
	 * of them resolves to the header button or to null.
	 */
	private class FocusablePanel extends JPanel implements ComponentProvider {
		public FocusablePanel(LayoutManager manager) {
			super(manager);
		}

		@Override
		public JComponent getComponent() {
			return TitledPanel.this.getComponent();
		}
	}

	public TitledPanel(W target, ViewColumn<W> provider) {
		this.target = target;
		this.provider = provider;
	}

	public ViewColumn<W> getProvider() {
		return provider;
	}

	public abstract String getTitle();

	protected abstract String getKind();

	protected void setProvider(ViewColumn<W> provider) {
		this.provider = provider;
	}

	public W getFrame() {
		return target;
	}

	@Override
	public JComponent asComponent() {
		return this;
	}

	@Override
	public String getNameKey() {
		return getName();
	}

	@Override
	public void refreshSection() {
		// The window's menus are cleared before the content is rebuilt.
		resetTarget();
		refreshContent();
	}

	@Override
	public boolean hasContent() {
		// True exactly when buildStatus yields a status, that is, when the provider does not
		// accept this panel.
		return buildStatus() != null;
	}

	@Override
	public void onDeactivated() {
	}

	@Override
	public void requestSectionFocus() {
		// When the body is showing, focus goes to the component from getComponent, or to the next
		// focusable component if that is null; otherwise the card panel is asked to refresh its
		// current card.
		if (bodyPanel.isShowing()) {
			JComponent component = getComponent();
			if (component != null) {
				component.requestFocusInWindow();
			} else {
				transferFocus();
			}
		} else {
			cards.refreshCard();
		}
	}

	@Override
	public JComponent getComponent() {
		// Returns the header button only when the header is showing and the button is visible;
		// every other path returns null.
		if (headerPanel.isShowing()) {
			if (button.isVisible()) {
				return button;
			}
		} else {
			return null;
		}
		return null;
	}

	public void onEnabledChanged(boolean enabled) {
	}

	public void refreshContent() {
		StatusInfo info = buildStatus();
		// With no status, the current body card is shown and subclasses are told they are enabled
		// only in the enabled or split state while the panel itself is enabled.
		if (info == null) {
			cards.showCard(currentState);
			onEnabledChanged((currentState.equals(ENABLED_STATE) || currentState.equals(SPLIT_STATE)) && isEnabled());
		} else {
			label.setText(info.getTitle());

			ToolbarAction action = info.getAction();
			if (action == null) {
				label.setIcon(info.getIcon());
				button.setVisible(false);
			} else {
				// With an action, the icon moves from the label to the button. setAction copies
				// text and tooltip from the action, so both are cleared afterwards, and the icon
				// falls back to the status icon when the action has no SMALL_ICON.
				label.setIcon(null);
				button.setVisible(true);
				Icon buttonIcon = (Icon) action.getValue(Action.SMALL_ICON);

				button.setAction(action);
				button.setText(null);
				button.setToolTipText(null);
				button.setIcon(buttonIcon == null ? info.getIcon() : buttonIcon);
				ToolbarAction.applyButtonSize(false, button);
				ButtonStyle.apply(button, true);
			}
			cards.showCard(DISABLED_STATE);
			onEnabledChanged(false);
			// The window's menus are only reset while this panel is on screen, so a hidden panel
			// leaves them as they are.
			if (isShowing()) {
				resetTarget();
			}
		}
	}

	protected StatusInfo buildStatus() {
		// Example: a provider that rejects this panel makes the header show
		// provider.format(target, getKind()), for instance with kind "section" from a
		// SectionPanel.
		if (!provider.accepts(this)) {
			return new StatusInfo(provider.format(target, getKind()), provider.createAction(target),
					provider.getIcon(target));
		}
		return null;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Every enable change re-runs refreshContent, which needs the components built by
		// initialize.
		refreshContent();
	}

	protected abstract String getCardName();

	protected void clear() {
		initialize("");
	}

	protected void initialize(String kind) {
		// The name is set first; createComponents must run before layoutPanels, which adds the
		// components it creates to the cards.
		setName(kind);
		initExtras();
		createComponents();
		layoutPanels();
		onInitialized();
	}

	protected JPanel getBodyPanel() {
		return bodyPanel;
	}

	protected JPanel getSecondaryPanel() {
		return secondaryPanel;
	}

	protected JideSplitPane getSplitPane() {
		return splitPane;
	}

	protected void addCard(JComponent component, String kind) {
		cards.add(component, kind);
	}

	protected String getCurrentState() {
		return currentState;
	}

	protected void setState(String state) {
		// Switching state immediately re-shows the matching card through refreshContent.
		this.currentState = state;
		refreshContent();
	}

	protected boolean usesSplitPane() {
		return false;
	}

	protected void initExtras() {
	}

	protected void createComponents() {
		headerPanel = new FocusablePanel(new MigLayout("fill"));
		headerPanel.setBackground(Color.WHITE);
		label = new JLabel(" ");
		label.setIconTextGap(8);
		button = new JButton();
		button.setVisible(false);
		bodyPanel = new FocusablePanel(new BorderLayout());
		if (hasBodyBorder()) {
			bodyPanel.setBorder(EMPTY_BORDER);
		}

		cards = new CardPanel();
		cards.setName(getCardName());

		if (usesSplitPane()) {
			secondaryPanel = new JPanel(new BorderLayout());

			splitPane = new JideSplitPane(JSplitPane.VERTICAL_SPLIT);
			splitPane.addPane(bodyPanel);
			splitPane.addPane(secondaryPanel);
			splitPane.setProportionalLayout(true);
			splitPane.setContinuousLayout(true);

			// The body receives 1 - ratio of the height; with the default of .33 that gives the
			// body 0.67 and the secondary panel 0.33.
			double ratio = getSplitRatio();
			splitPane.setProportions(new double[] { 1 - ratio });
			currentState = SPLIT_STATE;
		} else {
			currentState = ENABLED_STATE;
		}
	}

	protected boolean hasBodyBorder() {
		return false;
	}

	protected double getSplitRatio() {
		return .33;
	}

	/**
	 * The header card is always present; the split pane or the bare body is registered under the
	 * state chosen in createComponents.
	 */
	protected void layoutPanels() {
		setLayout(new BorderLayout());
		setFocusable(false);
		Box labelBox = Box.createHorizontalBox();
		labelBox.add(button);
		labelBox.add(Box.createHorizontalStrut(5));
		labelBox.add(label);
		headerPanel.add(labelBox, "align 50% 50%");
		cards.add(headerPanel, DISABLED_STATE);
		if (usesSplitPane()) {
			cards.add(splitPane, currentState);
		} else {
			cards.add(bodyPanel, currentState);
		}
		add(cards, BorderLayout.CENTER);
		setBackground(Color.WHITE);
	}

	protected void onInitialized() {
	}

	protected void resetTarget() {
		// Removes the window's menus and menu bar model, then refreshes its view container.
		target.setMenus((MenuItemProvider) null, (MenuItemProvider) null);
		clearTargetSelection();
		target.getViewContainer().refresh();
	}

	protected void clearTargetSelection() {
		target.setMenuBarModel((ButtonSource) null);
	}

	protected void setSplitVisible(boolean visible) {
		if (!usesSplitPane()) {
			// Only panels that use a split pane may toggle it.
			throw new AssertionError();
		}

		if (visible) {
			// Calls that ask for the state already in effect return at once, so repeated calls do
			// nothing.
			if (currentState.equals(SPLIT_STATE)) {
				return;
			}
			cards.remove(bodyPanel);

			currentState = SPLIT_STATE;
			cards.add(splitPane, currentState);
			cards.showCard(currentState);
			bodyPanel.setVisible(true);
			// The body goes back into the first pane, and the divider location saved when it was
			// hidden is restored.
			splitPane.setPaneAt(bodyPanel, 0);
			splitPane.setDividerLocation(0, (Integer) splitPane.getClientProperty(DIVIDER_LOCATION_KEY));
		} else {
			if (currentState.equals(ENABLED_STATE)) {
				return;
			}
			// The divider location is saved before the body leaves the split pane, while it still
			// means something.
			splitPane.putClientProperty(DIVIDER_LOCATION_KEY, splitPane.getDividerLocation(0));
			cards.remove(bodyPanel);
			splitPane.removePane(bodyPanel);

			currentState = ENABLED_STATE;
			cards.add(bodyPanel, currentState);
			cards.showCard(currentState);
		}
	}
}
