/*
 * Modal dialog listing garbage collector reference paths for one instance. showInstance builds a
 * fresh tree model with a text root and wraps each GcReference payload of the status command's
 * cache tree in a PathTreeNode, then expands everything. Selection changes run updateSelection,
 * which keeps selectedReference and the Select button in step. Only instance-field or
 * class-array-content references count. Select or the popup item hide the dialog and keep the
 * reference. Close, Escape and the window close box clear it first. Because the dialog is modal,
 * the caller can read getSelectedInstance once setVisible(true) returns; null means nothing was
 * chosen.
 */
package com.zendeno.frontend.heapwalker.pathtree;

import com.zendeno.frontend.FrontendUtil;

import com.app.core.PlatformInfo;
import com.app.ui.BaseDialog;
import com.app.ui.ButtonUtils;
import com.app.ui.KeyBindings;
import com.app.ui.MessageLabel;
import com.gallemex.HoverTree;
import com.zendeno.core.model.GcReference;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.data.TreeNode2;
import com.zendeno.core.comm.messages.StatusCommand;
import com.zendeno.frontend.view.AbstractDetailView;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.MainViewContainer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class PathToRootDialog extends BaseDialog implements ActionListener
{
	private static final int DEFAULT_WIDTH = 500;
	private static final int DEFAULT_HEIGHT = 500;
	private static final String HELP_KEY = "zendeno.views.heapwalker.pathToRoot";

	private JTree tree;
	private DefaultTreeModel treeModel;
	private MessageLabel helpLabel;
	private JScrollPane treeScroll;
	private JButton helpButton;
	private JButton selectButton;
	private JButton closeButton;
	/**
	 * Null whenever the selected row is not an acceptable reference, and after any cancel.
	 */
	private GcReference selectedReference;
	private JPopupMenu popupMenu;
	private JMenuItem navigateItem;
	/**
	 * Reached by PathTreeNode through getMainViewContainer to get the class and thread lookups for
	 * its labels.
	 */
	private MainViewContainer owner;

	/**
	 * Components must exist before layout, listeners and key bindings use them, so this order is
	 * required.
	 */
	public PathToRootDialog(MainViewContainer owner)
	{
		super(FrontendApplication.getInstance().getMainFrame());

		this.owner = owner;

		createComponents();
		layoutComponents();
		addListeners();
		bindKeys();
	}

	public GcReference getSelectedInstance()
	{
		return selectedReference;
	}

	/**
	 * Each call replaces the model, so the previous tree is dropped. For instanceName "Foo" the
	 * root reads "selected instance of Foo". That root is a plain node, not a PathTreeNode, so it
	 * can never become selectedReference.
	 */
	public void showInstance(StatusCommand statusMessage, String instanceName)
	{
		String rootName = "selected instance of " + instanceName;
		DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(rootName);

		treeModel = new DefaultTreeModel(treeNode);

		buildTree(treeNode, statusMessage.getCache());

		// The tree gets the model only after it is fully built, and expandAll needs it installed,
		// because expansion acts on the tree's current model.
		tree.setModel(treeModel);
		tree.scrollRectToVisible(new Rectangle(0, 0, 0, 0)); // scroll to top left

		expandAll();
		// Resets selectedReference and the Select button for the new model.
		updateSelection();
	}

	/**
	 * The Select button and popup item confirm, the Close button cancels, and other sources are
	 * ignored.
	 */
	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();

		if ((source == selectButton) || (source == navigateItem)) {
			confirmSelection();
		}
		else if ((source == closeButton)) {
			cancel();
		}
	}

	public MainViewContainer getMainViewContainer()
	{
		return owner;
	}

	/**
	 * Attaching the owner and recomputing bounds happen before super.setVisible, which blocks for
	 * this modal dialog. Detaching happens on every hide, whether confirmed or cancelled.
	 */
	public void setVisible(boolean visible)
	{
		if (visible) {
			AbstractDetailView.attachOwner(this);
			setBounds(getCenteredBounds());
		}
		else {
			AbstractDetailView.detachOwner(this);
		}

		super.setVisible(visible);
	}

	protected int getPreferredWidth()
	{
		return DEFAULT_WIDTH;
	}

	protected int getPreferredHeight()
	{
		return DEFAULT_HEIGHT;
	}

	private void createComponents()
	{
		helpLabel = new MessageLabel();
		helpLabel.setText("This tree shows the shortest paths to one or all " +
			"garbage collector roots that reference the selected instance. " +
			"To make the instance eligible for garbage collection, all paths " +
			"must be eliminated.");

		// The HoverTree casts below hold because the field was just assigned a HoverTree.
		tree = new HoverTree();

		if (PlatformInfo.isAquaLookAndFeel()) {
			((HoverTree) tree).setHoverEnabled(false);
		}
		else {
			((HoverTree) tree).setHoverDirection(1);
		}
		tree.setCellRenderer(new PathTreeCellRenderer());
		tree.setShowsRootHandles(false);

		treeScroll = new JScrollPane(tree);

		helpButton = new JButton("Help");
		helpButton.setMnemonic('H');
		helpButton.setIcon(PlatformInfo.adjustIcon(FrontendApplication.emptyIcon));
		FrontendUtil.enableButtonHelp(helpButton, HELP_KEY);

		selectButton = new JButton("Select");
		closeButton = new JButton("Close");
		navigateItem = new JMenuItem("Navigate To Selected Instance");

		popupMenu = new JPopupMenu();
		popupMenu.add(navigateItem);
	}

	private void layoutComponents()
	{
		// Rows stack by gridy: help text, caption, tree, buttons. Only the tree row gets weighty,
		// so it takes all extra height.
		Container contentPane = getContentPane();

		contentPane.setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 0, 5);

		contentPane.add(helpLabel, gbc);
		gbc.gridy++;

		contentPane.add(new JLabel("Path to root:"), gbc);
		gbc.gridy++;

		// A zero top inset puts the tree directly under its caption.
		gbc.insets.top = 0;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;

		contentPane.add(treeScroll, gbc);
		gbc.gridy++;

		gbc.insets.top = 5;
		gbc.weighty = 0;
		gbc.insets.bottom = 5;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		// The glue pushes Select and Close to the right edge and leaves Help at the left.
		Component[] buttonParts = new Component[] {
			helpButton, Box.createHorizontalGlue(), selectButton, closeButton };
		Box buttonBox = ButtonUtils.horizontalBox(buttonParts, 0);

		contentPane.add(buttonBox, gbc);
		gbc.gridy++;

		FrontendUtil.enableHelpKey(getRootPane(), HELP_KEY);

		setBounds(getCenteredBounds());
		setTitle("Path To GC Root");
		setModal(true);
		// The default close is suppressed so the close box goes through the windowClosing
		// listener, which calls cancel and clears the selection.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}

	private void addListeners()
	{
		selectButton.addActionListener(this);
		closeButton.addActionListener(this);
		navigateItem.addActionListener(this);

		// Forces the help label to be laid out again at the new width on every resize.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent event)
			{
				helpLabel.invalidate();
				getContentPane().validate();
			}
		});

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event)
			{
				cancel();
			}
		});

		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent event)
			{
				updateSelection();
			}
		});

		// The popup trigger is checked on click, press and release because which event carries it
		// differs between platforms.
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event)
			{
				showPopup(event);
			}

			public void mousePressed(MouseEvent event)
			{
				showPopup(event);
			}

			public void mouseReleased(MouseEvent event)
			{
				showPopup(event);
			}
		});
	}

	private void bindKeys()
	{
		KeyBindings.createActionBinding(
			1, closeButton, getRootPane(), this,
			KeyEvent.VK_ESCAPE, 0);

		KeyBindings.createActionBinding(
			0, selectButton, tree, this,
			KeyEvent.VK_ENTER, 0);
	}

	/**
	 * With no acceptable reference selected this does nothing, and the dialog stays open.
	 */
	private void confirmSelection()
	{
		if (selectedReference != null) {
			setVisible(false);
		}
	}

	private void cancel()
	{
		selectedReference = null;

		setVisible(false);
	}

	/**
	 * Depth-first recursion that mirrors the cache tree and keeps child order. Example: cache
	 * children A and B, with C under A, yields root→A→C and root→B. Every payload must be a
	 * GcReference or the cast throws.
	 */
	private void buildTree(DefaultMutableTreeNode treeNode, TreeNode2 parent)
	{
		Iterator iterator = parent.childIterator();
		while (iterator.hasNext()) {
			TreeNode2 overviewNode = (TreeNode2) iterator.next();
			GcReference instance = (GcReference) overviewNode.getPayload();

			PathTreeNode referenceNode = new PathTreeNode(instance, this);

			treeNode.add(referenceNode);

			if (overviewNode.getChildCount() > 0) {
				buildTree(referenceNode, overviewNode);
			}
		}
	}

	/**
	 * Expands the path of every node in the model so the whole tree is visible after each
	 * showInstance.
	 */
	private void expandAll()
	{
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) treeModel.getRoot();
		Enumeration enumeration = rootNode.depthFirstEnumeration();

		while (enumeration.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
			TreePath path = new TreePath(node.getPath());

			tree.expandPath(path);
		}
	}

	/**
	 * Clears the field first, so selecting the root, nothing, or a reference of any other type
	 * leaves it null and disables Select.
	 */
	private void updateSelection()
	{
		selectedReference = null;

		TreePath path = tree.getSelectionPath();
		if (path != null) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
			if (node instanceof PathTreeNode) {
				GcReference instance = ((PathTreeNode) node).getInstance();
				HeapObjectType type = instance.getType();
				if ((type == HeapObjectType.INSTANCE_FIELD) ||
					(type == HeapObjectType.CLASS_ARRAY_CONTENT)) {
					selectedReference = instance;
				}
			}
		}
		selectButton.setEnabled(selectedReference != null);
	}

	/**
	 * Selecting the row under the pointer fires the selection listener first, so the Select button
	 * state reflects that row before deciding whether to show the menu. Clicks outside any row do
	 * nothing.
	 */
	private void showPopup(MouseEvent event)
	{
		if (event.isPopupTrigger()) {
			TreePath path = tree.getPathForLocation(event.getX(), event.getY());
			if (path != null) {
				tree.setSelectionPath(path);
				if (selectButton.isEnabled()) {
					popupMenu.show(tree, event.getX(), event.getY());
				}
			}
		}
	}
}
