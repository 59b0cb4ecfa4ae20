/*
 * Shows the classes of a ClassSource as a package tree and returns the chosen entry as a
 * slash-joined path. Source change events only set refreshNeeded and rebuildNeeded. The actual
 * scan runs on the next setVisible(true) or on the sync button, inside a cancellable WaitDialog. A
 * rebuild scans into a fresh model that is handed to the TreeFilter, whose display model the tree
 * shows; a plain refresh repopulates the model the tree already uses. The Accept button and
 * double-click acceptance follow the same selectability rule.
 */
package com.welneria.framework.classfinder;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.BaseSelectionDialog;
import com.welneria.framework.gui.BorderlessScrollPane;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.LafMetrics;
import com.welneria.framework.gui.RendererStyler;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.welneria.framework.gui.WaitDialog;
import com.welneria.framework.gui.search.SearchableTreeView;
import com.welneria.framework.gui.tree.TreeFilter;
import com.welneria.framework.progress.CancellationToken;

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

@SuppressWarnings("serial")
public class ClassSelectionDialog extends BaseSelectionDialog
			implements SourceChangeListener {

	private static final int WIDTH = 450;
	private static final int HEIGHT = 450;
	
	public static final Icon SYNC_ICON = Icons.SYNC.getIcon();
	private static final ThemedSvgIcon PACKAGE_ICON = Icons.themed("package.svg");
	private static final ThemedSvgIcon CLASS_ICON = Icons.themed("class.svg");
	
	private ClassSource source;
	private JLabel label;
	private JTree tree;
	private ClassTreeCellRenderer renderer;
	private BorderlessScrollPane treeSearch;
	private JButton syncButton;
	private TreeFilter filterField;
	
	// Source tracking state
	private boolean rebuildNeeded;
	/**
	 * Set when any scan is due. rebuildNeeded, above, additionally asks for an empty root. Both
	 * flags are cleared together only at the end of scanClasspath.
	 */
	private boolean refreshNeeded;
	
	/**
	 * Null until onAccept runs; setVisible(true) clears it, so a dialog closed without accepting
	 * reports null.
	 */
	private String selectedClass;
	private String labelText;
	private boolean packagesSelectable;
	private String helpId;
	
	public ClassSelectionDialog(Window owner, String labelText, boolean packagesSelectable, String helpId) {
		super(owner);
		this.labelText = labelText;
		this.packagesSelectable = packagesSelectable;
		this.helpId = helpId;
		buildDialog();
	}

	@Override
	protected String getHelpId() {
		return helpId;
	}

	@Override
	protected String getDialogTitle() {
		return packagesSelectable
				? Messages.getString("select.class.or.package.title")
				: Messages.getString("select.class.title");
	}
	
	@Override
	protected JComponent buildContent() {
		// Two columns hold the growing tree and the narrow expand/collapse buttons, with a 1-pixel
		// gap between them; the middle row grows with the dialog.
		JPanel content = new JPanel(new MigLayout("insets 0, fill, wrap", "[grow]1[]", "[]rel[grow]rel[]"));
		content.add(label, "spanx");
		content.add(treeSearch, "grow");
		content.add(RendererStyler.createExpandCollapseButtons(tree), "aligny top");
		JLabel rightSideLabel = new JLabel(Messages.getString("tree.start.search.label"));
		rightSideLabel.setEnabled(false);
		content.add(rightSideLabel);
		content.add(new JLabel(Messages.getString("filter.label")), "newline, split 2");
		content.add(filterField, "growx");
		return content;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == syncButton) {
			// The sync button always rescans from an empty root.
			scanClasspath(true);
		} else {
			super.actionPerformed(e);
		}
	}
	
	@Override
	public void onSourceChanged(SourceChangeEvent ev) {
		// This only flags the need for a scan; nothing is rescanned until the dialog is next
		// shown.
		refreshNeeded = true;
		if (ev.isRebuild()) {
			rebuildNeeded = true;
		}
	}

    @Override
    public void setVisible(boolean b) {
    	if (b) {
	    	// A pending scan runs before the dialog appears, so it opens with up-to-date contents.
	    	selectedClass = null;
	    	applyPendingRefresh();
	    	tree.requestFocusInWindow();
    	}
    	super.setVisible(b);
    }
	
	public String getSelectedClass() {
		return selectedClass;
	}

	public void setSource(ClassSource source) {
		// Setting the same source again keeps the current tree and its search state. A different
		// source moves the listener registration, marks a full rebuild and empties the tree until
		// the next scan.
		if (source != null && source.equals(this.source)) return; // Don't discard search model
		if (this.source != null) this.source.removeListener(this);
		this.source = source;
		if (source != null) source.addListener(this);
		this.rebuildNeeded = true;
		this.refreshNeeded = true;
		refreshTree();
	}
	
	public ClassSource getSource() {
		return source;
	}
	
	public ClassTreeCellRenderer getRenderer() {
		return renderer;
	}
	
	public void refreshTree() {
		if (tree != null) {
			DefaultTreeModel newModel = new DefaultTreeModel(new ClassTreeNode());
			applyModel(newModel);
		}
	}

	private void applyModel(DefaultTreeModel model) {
		// The filter wraps the full model, the tree shows the filter's display model, and the
		// current filter text is applied again to it.
		filterField.setTreeModel(model);
		tree.setModel(filterField.getDisplayTreeModel());
		filterField.applyFilter();
	}

	@Override
	protected int getDialogWidth() {
		return WIDTH;
	}

	@Override
	protected int getDialogHeight() {
		return HEIGHT;
	}
	
	@Override
	protected void createComponents() {
		super.createComponents();
		label = new JLabel(labelText);
		
		DefaultTreeModel model = new DefaultTreeModel(new ClassTreeNode());
		tree = new SearchableTreeView(model);		
		renderer = new ClassTreeCellRenderer();
		renderer.setPackageIcon(PACKAGE_ICON);
		renderer.setClassIcon(CLASS_ICON);
		tree.setCellRenderer(renderer);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);	
		treeSearch = new BorderlessScrollPane(tree);

		filterField = new TreeFilter(tree, model, null);
		// Filtering matches from the start of names, is case-sensitive and accepts wildcards.
		filterField.setFromStart(true);
		filterField.setCaseSensitive(true);
		filterField.setWildcardEnabled(true);
		
		syncButton = new JButton(Messages.getString("synchronize.action"), SYNC_ICON);

		// Stays disabled until updateSelectionState sees a selectable node.
		getAcceptButton().setEnabled(false);
	}
	
	@Override
	protected void addButtons(JPanel buttonPanel) {
		super.addButtons(buttonPanel);
		buttonPanel.add(syncButton, "tag left, h " + LafMetrics.getButtonHeight()
								+ "!, sgy buttons");
	}
	
	@Override
	protected void addListeners() {
		super.addListeners();
		tree.addTreeSelectionListener((ev) -> updateSelectionState());
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				if (GuiUtils.isDoubleLeftClick(evt)
						&& isActivatingClick(evt)) {
					onAccept();
				}
			}
		});
		syncButton.addActionListener(this);
	}
	
	private void applyPendingRefresh() {
		if (refreshNeeded) {
			// rebuildNeeded decides whether the scan starts from an empty root or fills the
			// current model.
			scanClasspath(rebuildNeeded);
		}
	}
	
	private boolean isActivatingClick(MouseEvent evt) {
		TreePath clickedPath = tree.getPathForLocation(evt.getX(), evt.getY());
		TreePath selPath = tree.getSelectionPath();
		if (selPath != null && selPath.equals(clickedPath)) {
			ClassTreeNode clickedNode = (ClassTreeNode) selPath.getLastPathComponent();
			return packagesSelectable || !clickedNode.isClassNode();
		}
		return false;
	}

	private void updateSelectionState() {
		TreePath selPath = tree.getSelectionPath();
		boolean selectable = false;
		if (selPath != null) {
			ClassTreeNode node = (ClassTreeNode) selPath.getLastPathComponent();
			// With packagesSelectable every node qualifies; otherwise the node's isClassNode flag
			// must be false.
			selectable = packagesSelectable || !node.isClassNode();
		}
		getAcceptButton().setEnabled(selectable);
	}

	@Override
	protected void onAccept() {
		StringBuilder buf = new StringBuilder();
		TreePath selPath = tree.getSelectionPath();
		if (selPath != null) {
			// Index 0 is the hidden root, so root > com > welneria > Foo yields com/welneria/Foo.
			// With no selection the result is an empty string.
			for (int i = 1; i < selPath.getPathCount(); ++i) {
				if (buf.length() > 0) buf.append('/');
				buf.append(selPath.getPathComponent(i).toString());
			}
		}
		selectedClass = buf.toString();
		super.onAccept();
	}

	private void scanClasspath(boolean rootChanged) {
		CancellationToken cancelToken = new CancellationToken();
		// A rebuild scans into a new empty model; otherwise the model the tree already shows is
		// filled in place.
		DefaultTreeModel scannedModel = rootChanged ? new DefaultTreeModel(new ClassTreeNode()) : (DefaultTreeModel) tree.getModel();
		Runnable scanAction = () -> {
			if (source != null) {
				source.populateTree(scannedModel, rootChanged, cancelToken);
			}
		};
		WaitDialog dialog = new WaitDialog(BaseFrame.getCurrentWindow(),
				Messages.getString("please.wait.title"), false,
				Messages.getString("scanning.classpath.label"), null, true, null, scanAction);
		dialog.setCancelAction(() -> cancelToken.setCancelled(true));
		dialog.setCancellable(true);
		dialog.setVisible(true);
		// The new model replaces the tree's current one only after the wait dialog's setVisible
		// call returns.
		if (rootChanged) {
			applyModel(scannedModel);
		}
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) scannedModel.getRoot();
		// Runs for both kinds of scan, so the tree opens down to its first branching level.
		expandSingleChildren(root);
		// Both flags are cleared even when the scan was cancelled part-way.
		rebuildNeeded = false;
		refreshNeeded = false;
	}
	
	private void expandSingleChildren(DefaultMutableTreeNode node) {
		// Follows single-child chains so that, e.g., a lone "com/welneria" chain opens down to the
		// first branching package.
		while (node.getChildCount() == 1) {
			node = (DefaultMutableTreeNode) node.getChildAt(0);
		}
		tree.expandPath(new TreePath(node.getPath()));
	}
}
