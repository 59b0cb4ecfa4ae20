/*
 * A selection panel built from one class tree tab, plus an array tree tab when arrays are allowed.
 * With only one tab it shows that tab's panel directly under a label instead of the tabbed pane.
 * All tabs drive a single accept button owned by the hosting SelectionOwner, so the OK state is
 * recomputed on tab changes and on refresh. refresh is meant to run before each showing, and
 * getSelectedResult asks whichever tab is selected.
 */
package com.zendeno.frontend.tree.selection;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.TabbedPane;
import com.zendeno.core.config.filter.ContentElement;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.SelectionSettings.SelectionType;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;

import net.miginfocom.swing.MigLayout;

public class ClassSelectionPanel extends JPanel {
	/**
	 * The fixed size in pixels that the hosting dialogs use as their default width and height.
	 */
	private static final int WIDTH = 400;
	private static final int HEIGHT = 400;

	/**
	 * Implemented by the hosting dialog: tree panels enable or disable its accept button, and call
	 * acceptSelection on a double-click.
	 */
	public static interface SelectionOwner {
		JButton getAcceptButton();
		void acceptSelection();
	}

	private SelectionOwner owner;
	private SelectionType selectionType;
	private boolean allowPackages;
	private boolean allowArrays;
	private boolean arrayOnly;
	private ClassTreePanel classTab;
	private ClassTreePanel arrayTab;
	private JTabbedPane tabs;

	public ClassSelectionPanel(SelectionOwner owner, SelectionType selectionType, boolean allowPackages, boolean allowArrays, boolean arrayOnly) {
		this.owner = owner;
		this.selectionType = selectionType;
		this.allowPackages = allowPackages;
		this.allowArrays = allowArrays;
		this.arrayOnly = arrayOnly;
		initTabs();
		initLayout();
	}

	public SelectionType getSelectionType() {
		return selectionType;
	}

	public SelectionOwner getOwner() {
		return owner;
	}

	public boolean isAllowPackages() {
		return allowPackages;
	}

	public boolean isAllowArrays() {
		return allowArrays;
	}

	public ContentElement getSelectedResult() {
		return getSelectedTab().getSelectedResult();
	}

	public void refresh() {
		classTab.setHintVisible(selectionType.isClassHintShown());
		if (allowArrays) {
			arrayTab.setHintVisible(selectionType.isArrayHintShown());
			// With arrayOnly set, the array hint follows isArrayHintHidden instead, overriding the
			// value set on the line above.
			if (arrayOnly)
				arrayTab.setHintVisible(!selectionType.isArrayHintHidden());
		}
		// Recomputing OK state here is needed because both tabs share the one accept button, which
		// may still reflect another tab or an earlier showing.
		getSelectedTab().focusTree();
		notifyTabChanged();
	}

	int getPreferredWidth() {
		return WIDTH;
	}

	int getPreferredHeight() {
		return HEIGHT;
	}

	String getTitle() {
		// Picks one of four titles. For example, packages allowed without arrays gives the
		// class-or-package title, and neither allowed gives the plain class title.
		if (allowPackages && allowArrays)
			return FrontendMessages.getMessage("select.class.package.or.array.title");
		if (allowPackages)
			return Messages.getString("select.class.or.package.title");
		if (allowArrays)
			return FrontendMessages.getMessage("select.class.or.array.title");
		return Messages.getString("select.class.title");
	}

	protected void initTabs() {
		// Padding inside each tree panel is tied to allowArrays, which is exactly when the tabbed
		// pane, rather than a bare panel, is shown.
		boolean scrollable = allowArrays;
		classTab = new ClassTreePanel(this, false, scrollable);
		// In single-tab mode initLayout adds classTab straight to this panel. Swing reparenting
		// then calls remove on the tabbed pane, which would drop the tab and make getSelectedTab
		// return null; the no-op keeps the tab registered.
		tabs = new TabbedPane() {
			@Override
			public void remove(Component component) {
				// avoid removing children
			}
		};
		tabs.addTab(allowPackages ? FrontendMessages.getMessage("classes.and.packages.tab") : FrontendMessages.getMessage("classes.tab"), classTab);
		if (allowArrays) {
			arrayTab = new ClassTreePanel(this, true, scrollable);
			tabs.addTab(FrontendMessages.getMessage("arrays.tab"), arrayTab);
		}
		// Switching tabs re-evaluates the shared accept button against the newly visible tree.
		tabs.addChangeListener((ChangeEvent e) -> notifyTabChanged());
	}

	private void notifyTabChanged() {
		getSelectedTab().updateOkState();
	}

	protected void initLayout() {
		setLayout(new MigLayout("insets 0, wrap", "[grow]"));
		boolean singleTab = hasSingleTab();
		if (singleTab) {
			add(new JLabel(allowPackages ? FrontendMessages.getMessage("available.classes.and.packages.label") : FrontendMessages.getMessage("available.classes.label")));
		}
		// In single-tab mode the class tab is placed without the tab strip but is still reached
		// through tabs.
		add(singleTab ? getSelectedTab() : tabs, "grow, push");
	}

	private ClassTreePanel getSelectedTab() {
		// Each tab is a ClassTreePanel, so the cast holds as long as only those are added.
		return (ClassTreePanel) tabs.getSelectedComponent();
	}

	private boolean hasSingleTab() {
		return tabs.getTabCount() == 1;
	}
}
