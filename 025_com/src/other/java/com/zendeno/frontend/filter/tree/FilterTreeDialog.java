/*
 * Read-only dialog that shows the filters selected in the FilterSettingsPanel as a package tree.
 * Each time the dialog is shown, setVisible builds a fresh model: an optional catch-all PROFILED
 * node, then one path per filter, with groups flattened into their rules. addFilterEntry splits a
 * filter name at dots, and addPathNodes walks the pieces recursively, calling findOrCreateNode for
 * each level. findOrCreateNode reuses a child with the same name or inserts a new one in
 * case-insensitive order. Only the last node of a path gets the filter type, and new nodes above
 * it are created without one.
 */
package com.zendeno.frontend.filter.tree;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.ScrollPanel;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.config.filter.FilterType;
import com.zendeno.config.filter.FilterRule;
import com.zendeno.config.filter.FilterGroup;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.PanelContext;
import com.zendeno.frontend.filters.FilterSettingsPanel;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import net.miginfocom.swing.MigLayout;

public class FilterTreeDialog extends AbstractDialog {
	private static final int preferredWidth = 500;
	private static final int preferredHeight = 500;

	private PackageTree tree;
	private ScrollPanel treePanel;
	private PanelContext owner;

	public FilterTreeDialog(PanelContext panelContext) {
		super(panelContext.getWindow());
		owner = panelContext;
		setupDialog();
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		tree = new PackageTree();
		treePanel = new ScrollPanel(tree);
	}

	@Override
	protected void setupContent() {
		super.setupContent();
		// Hides the cancel button, since the tree only displays data.
		getCancelButton().setVisible(false);
	}

	@Override
	protected String getTitleText() {
		return FrontendMessages.getMessage("filter.tree.title");
	}

	@Override
	protected JComponent createMainComponent() {
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[grow]"));
		HtmlTextPane label = new HtmlTextPane(FrontendMessages.getText("filter.tree.header", "This package-tree representation of the configured filters is <b>read-only</b>. To change filter settings, please use the\"Define Filters\" tab in the filter settings."));
		panel.add(label, "growx");
		panel.add(treePanel, "grow");
		return panel;
	}

	@Override
	protected int getPreferredWidth() {
		return preferredWidth;
	}

	@Override
	protected int getPreferredHeight() {
		return preferredHeight;
	}

	@Override
	@SuppressWarnings({"unchecked"})
	public void setVisible(boolean visible) {
		if (visible) {
			// Rebuilt on every show so the tree matches the current filter selection, while hiding
			// only hides.
			List<FilterRule> filterRuleList = owner.getPanel(FilterSettingsPanel.class).getSelectedFilters();
			DefaultMutableTreeNode root = new DefaultMutableTreeNode("");
			DefaultTreeModel treeModel = new DefaultTreeModel(root);
			
			// The catch-all node is added as "[all packages]" when there are no filters, or as
			// "[all other packages]" when the first filter isn't PROFILED. A leading PROFILED
			// filter suppresses it.
			if (filterRuleList.size() == 0 || filterRuleList.get(0).getType() != FilterType.PROFILED) {
				root.add(new PackageTreeNode(
						filterRuleList.size() == 0 ? "[all packages]" : "[all other packages]", FilterType.PROFILED));
			}
			for (FilterRule filterRule : filterRuleList) {
				addFilterEntry(filterRule, root);
			}

			tree.setModel(treeModel);
			// Scrolls back to the top left before every node is expanded.
			tree.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
			SwingLafUtils.expandAll(tree);
		}

		super.setVisible(visible);
	}

	private void addFilterEntry(FilterRule filterRule, DefaultMutableTreeNode root) {
		if (filterRule instanceof FilterGroup) {
			FilterGroup group = (FilterGroup)filterRule;
			List<FilterRule> filterRuleList = group.getRules();
			for (FilterRule rule : filterRuleList) {
				addFilterEntry(rule, root);
			}
		} else {
			String filterString = filterRule.getName();
			// A trailing "*" is dropped before splitting, and String.split discards a trailing
			// empty piece. So "com.foo.*" becomes "com.foo." with the parts "com" and "foo".
			if (filterString.endsWith("*")) {
				filterString = filterString.substring(0, filterString.length() - 1);
			}
			addPathNodes(root, new LinkedList<String>(Arrays.asList(filterString.split("\\."))), filterString, filterRule.getType());
		}
	}

	private void addPathNodes(DefaultMutableTreeNode root, LinkedList<String> packageNames, String filterString, FilterType classScope) {
		String currentPackage = packageNames.removeFirst();
		// True while more path elements follow the current one, so the recursion stops at the last
		// element.
		boolean isFirstNode = packageNames.size() > 0;
		PackageTreeNode node = findOrCreateNode(root, currentPackage, filterString, classScope, isFirstNode);
		if (isFirstNode) {
			addPathNodes(node, packageNames, filterString, classScope);
		}
	}

	private PackageTreeNode findOrCreateNode(DefaultMutableTreeNode root, String currentPackage, String filterString, FilterType classScope, boolean isFirstNode) {
		for (int i = 0; i < root.getChildCount(); i++) {
			PackageTreeNode node = (PackageTreeNode)root.getChildAt(i);
			// Children are matched on their stored name. When this is the last element, the node
			// takes this rule's filter type, so a later rule for the same path overrides an
			// earlier one.
			if (node.getUserObject().equals(currentPackage)) {
				if (!isFirstNode) {
					node.setEntry(classScope);
				}
				return node;
			}
		}
		// the last path element gets a wildcard unless the filter ends with a dot
		String showedPackageName = currentPackage;
		// For example, "com.foo.Bar" ends in node "Bar*", while "com.foo." ends in node "foo".
		if (!isFirstNode && !filterString.endsWith(".")) {
			showedPackageName = showedPackageName + "*";
		}
		PackageTreeNode node = new PackageTreeNode(showedPackageName, isFirstNode ? null : classScope);
		boolean added = false;
		// top-level names starting with "$" are not sorted but appended at the end
		if (root.getParent() != null || !showedPackageName.startsWith("$")) {
			// The node is inserted before the first sibling whose name compares greater ignoring
			// case, or appended if none does. For example, "beta" among "alpha" and "Gamma" goes
			// at index 1.
			for (int i = 0; i < root.getChildCount(); i++) {
				String name = (String)((PackageTreeNode)root.getChildAt(i)).getUserObject();
				if (name.compareToIgnoreCase(showedPackageName) > 0) {
					root.insert(node, i);
					added = true;
					break;
				}
			}
		}
		if (!added) {
			root.add(node);
		}
		return node;
	}
}
