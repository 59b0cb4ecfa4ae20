/*
 * Dialog that shows the classes of a classpath as a package tree with a filter field, and lets the
 * user pick a class, or a package when that is allowed. It registers as a listener on the
 * classpath, and a change only marks the tree stale. The scan runs when the dialog is next shown
 * or when the synchronize button is pressed. applySize builds the chosen path, getCredentials
 * reads it back, and it is reset to null each time the dialog opens.
 */
package com.welneria.framework.classpath;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.TreeUtils;
import com.welneria.framework.gui.WaitDialog;
import com.welneria.framework.gui.quicksearch.QuickSearchJTree;
import com.welneria.framework.gui.quicksearch.SearchFilterPanel;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

public class ClassSelectionDialog extends AbstractDialog implements ClasspathChangeListener
{
	private static final int DIALOG_WIDTH = 450;
	private static final int DIALOG_HEIGHT = 450;

	public static final Icon REFRESH_ICON = CommonIcons.loadCommonIcon("refresh_16.png");
	private static final Icon PACKAGE_ICON = CommonIcons.loadCommonIcon("package_16.png");
	private static final Icon CLASS_ICON = CommonIcons.loadCommonIcon("class_16.png");

	private ClasspathEntry classpath;
	private JLabel headerLabel;
	private JTree tree;
	private ClassTreeCellRenderer renderer;
	private ScrollPane treeScroll;
	private JButton synchronizeButton;
	private SearchFilterPanel filterField;

	/**
	 * Set by forced change events and by a new classpath. It makes the next scan build a fresh
	 * model instead of adding to the displayed one.
	 */
	private boolean forceRebuild;
	/**
	 * True when the tree may not match the classpath; only a scan clears it.
	 */
	private boolean treeStale;
	private String selectedClassName;
	private String headerText;
	private boolean packageSelectable;
	private String title;

	public ClassSelectionDialog(Window parent, String headerText, boolean packageSelectable, String title)
	{
		super(parent);

		this.headerText = headerText;
		this.packageSelectable = packageSelectable;
		this.title = title;

		initialize2();
	}

	@Override
	protected String getHelpKey()
	{
		return title;
	}

	@Override
	protected String createTitle()
	{
		return packageSelectable ? Messages2.getString("select.class.or.package.title") : Messages2.getString("select.class.title");
	}

	@Override
	protected JComponent getScaledSavedBounds()
	{
		JPanel panel = new JPanel(new MigLayout("insets 0, fill, wrap", "[grow]1[]", "[]rel[grow]rel[]"));
		panel.add(headerLabel, "spanx");
		panel.add(treeScroll, "grow");
		panel.add(TreeUtils.createExpandCollapseBar(tree), "aligny top");

		JLabel searchLabel = new JLabel(Messages2.getString("tree.start.search.label"));
		searchLabel.setEnabled(false);
		panel.add(searchLabel);

		panel.add(new JLabel(Messages2.getString("filter.label")), "newline, split 2");
		panel.add(filterField, "growx");
		return panel;
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		if (ae.getSource() == synchronizeButton)
			scanClasspath(true);
		else
			super.actionPerformed(ae);
	}

	@Override
	public void onClasspathChanged(ClasspathChangeEvent cce)
	{
		// Additions can be merged into the shown tree, but a forced change, such as an entry
		// removal, needs a rebuild. The flag stays set until the next scan.
		treeStale = true;
		if (cce.isForced())
			forceRebuild = true;
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			// Cleared on each opening so that a path chosen in an earlier opening never carries
			// over.
			selectedClassName = null;
			refreshIfStale();
			tree.requestFocusInWindow();
		}

		super.setVisible(visible);
	}

	public String getCredentials()
	{
		return selectedClassName;
	}

	public void setClasspath(ClasspathEntry classpath)
	{
		// An equal classpath keeps its listener and its tree. Any other value, null included,
		// swaps the listener and clears the tree, leaving the scan for the next time the dialog is
		// shown.
		if (classpath != null && classpath.equals(this.classpath))
			return;

		if (this.classpath != null)
			this.classpath.removeListener(this);

		this.classpath = classpath;

		if (classpath != null)
			classpath.addListener(this);

		forceRebuild = true;
		treeStale = true;

		refreshTree();
	}

	public ClasspathEntry getClasspath()
	{
		return classpath;
	}

	public ClassTreeCellRenderer getRenderer()
	{
		return renderer;
	}

	public void refreshTree()
	{
		// Until createButtons has built the tree, there is nothing to reset.
		if (tree == null)
			return;

		applyTreeModel(new DefaultTreeModel(new ClassTreeNode()));
	}

	private void applyTreeModel(DefaultTreeModel treeModel)
	{
		// The filter panel owns the source model and derives the model the tree shows, so the
		// source must be set first. applyFilter then re-runs the current filter text on it.
		filterField.setTreeModel(treeModel);
		tree.setModel(filterField.getDisplayTreeModel());
		filterField.applyFilter();
	}

	@Override
	protected int getBaseWidth()
	{
		return DIALOG_WIDTH;
	}

	@Override
	protected int getBaseHeight()
	{
		return DIALOG_HEIGHT;
	}

	@Override
	protected void createButtons()
	{
		super.createButtons();

		headerLabel = new JLabel(headerText);
		// Starts with an empty hidden root; scans add the packages and classes.
		DefaultTreeModel treeModel = new DefaultTreeModel(new ClassTreeNode());
		tree = new QuickSearchJTree(treeModel);
		renderer = new ClassTreeCellRenderer();
		renderer.setPackageIcon(PACKAGE_ICON);
		renderer.setClassIcon(CLASS_ICON);
		tree.setCellRenderer(renderer);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		treeScroll = new ScrollPane(tree);

		filterField = new SearchFilterPanel(tree, treeModel, null);
		filterField.setFromStart(true);
		filterField.setCaseSensitive(true);
		filterField.setWildcardEnabled(true);

		synchronizeButton = new JButton(Messages2.getString("synchronize.action"), REFRESH_ICON);

		// disabled until a selectable node is selected
		getOkButton().setEnabled(false);
	}

	@Override
	protected void addButtonPanelExtras(JPanel buttonPanel)
	{
		super.addButtonPanelExtras(buttonPanel);
		buttonPanel.add(synchronizeButton, "tag left, h " + ThemeColors.BUTTON_HEIGHT + "!, sgy buttons");
	}

	@Override
	protected void addListeners()
	{
		super.addListeners();

		// Each selection change re-checks whether OK may be enabled.
		tree.addTreeSelectionListener(tse -> { updateSynchronizeState(); });
		tree.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent me)
			{
				// A double click on the selected, selectable node runs applySize, which records
				// the chosen path.
				if (me.getClickCount() == 2 && isSelectableDoubleClick(me))
					applySize();
			}
		});

		synchronizeButton.addActionListener(this);
	}

	private void refreshIfStale()
	{
		if (treeStale)
			scanClasspath(forceRebuild);
	}

	private boolean isSelectableDoubleClick(MouseEvent me)
	{
		// The row under the cursor must be the selected row, so a double click on empty space or
		// on another row does nothing.
		TreePath cursorPath = tree.getPathForLocation(me.getX(), me.getY());
		TreePath selectionPath = tree.getSelectionPath();
		if (selectionPath == null || !selectionPath.equals(cursorPath))
			return false;

		ClassTreeNode treeNode = (ClassTreeNode)selectionPath.getLastPathComponent();
		if (!packageSelectable && treeNode.isPackage())
			return false;

		return true;
	}

	private void updateSynchronizeState()
	{
		TreePath selectionPath = tree.getSelectionPath();
		boolean enabled = false;
		if (selectionPath != null)
		{
			ClassTreeNode treeNode = (ClassTreeNode)selectionPath.getLastPathComponent();
			// Classes are always selectable; packages only when packageSelectable is set.
			enabled = packageSelectable || !treeNode.isPackage();
		}
		getOkButton().setEnabled(enabled);
	}

	@Override
	protected void applySize()
	{
		StringBuilder selectedName = new StringBuilder();
		TreePath selectionPath = tree.getSelectionPath();
		if (selectionPath != null)
		{
			// Index 0 is the hidden root, so the path root, java, util, List gives java/util/List.
			// With no selection the result is an empty string.
			for (int i = 1; i < selectionPath.getPathCount(); i++)
			{
				if (selectedName.length() > 0)
					selectedName.append('/');

				selectedName.append(selectionPath.getPathComponent(i).toString());
			}
		}

		selectedClassName = selectedName.toString();
		super.applySize();
	}

	private void scanClasspath(boolean rebuild)
	{
		ScanProgress progress = new ScanProgress();
		// A rebuild fills a new model off-screen and swaps it in afterwards; otherwise nodes are
		// added to the shown model, which fires insert events.
		DefaultTreeModel treeModel = rebuild ? new DefaultTreeModel(new ClassTreeNode()) : (DefaultTreeModel)tree.getModel();
		Runnable refresh = () ->
		{
			if (classpath != null)
				classpath.populateTree(treeModel, rebuild, progress);
		};

		WaitDialog waitDialog = new WaitDialog(
			BaseFrame.getActiveWindow(),
			Messages2.getString("please.wait.title"), false,
			Messages2.getString("scanning.classpath.label"), null, true, null,
			refresh);
		// Cancelling the wait dialog sets progress, the CancelCheck that populateTree polls, so
		// the scan stops early and keeps what it has already added.
		waitDialog.setOnCancel(() -> progress.cancel(true));
		waitDialog.setCancelable(true);
		waitDialog.setVisible(true);

		if (rebuild)
			applyTreeModel(treeModel);

		// Expand down through any chain of single-child nodes
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)treeModel.getRoot();
		// Example: root, com, welneria, then two children stops at welneria and expands it, so the
		// first level that offers a choice is visible. An empty root is expanded itself.
		while (root.getChildCount() == 1)
			root = (DefaultMutableTreeNode)root.getChildAt(0);

		tree.expandPath(new TreePath(root.getPath()));

		// The flags are cleared even after a cancelled scan, so a partial tree stays until the
		// next change or synchronize.
		forceRebuild = false;
		treeStale = false;
	}
}
