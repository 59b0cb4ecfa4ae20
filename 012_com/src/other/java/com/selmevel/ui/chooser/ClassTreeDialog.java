/*
 * Lets the user pick a class, or a package when allowed, from a tree filled by a ClassSource, and
 * records the choice as a slash-joined path of node names. create picks the constructor by owner
 * type and then calls initialize, which stores prompt, flag and title before building components,
 * because createButtons reads prompt. As a listener on its source, the dialog only marks the tree
 * stale when the class path changes. The actual scan runs under a progress dialog when the dialog
 * is next shown or when Synchronize is pressed. The needsReload and clearOnReload flags carry that
 * pending work, and each scan resets them.
 */
package com.selmevel.ui.chooser;

import com.app.ui.BaseDialog;
import com.app.ui.CascadeFrame;
import com.app.ui.LookAndFeelUtils;
import com.app.ui.OkCancelDialog;
import com.app.ui.ProgressDialog;
import com.app.ui.ToolButtons;
import com.app.ui.cells.QuickSearchTree;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.WindowConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

/** Dialog for selecting a class or a package from a class tree. */
public class ClassTreeDialog extends OkCancelDialog implements ClassPathListener {

    private static final int DEFAULT_WIDTH = 450;
    private static final int DEFAULT_HEIGHT = 450;
    public static final Icon REFRESH_ICON = ToolButtons.loadIcon("refresh_16.png");

    private static final Icon PACKAGE_ICON = ToolButtons.loadIcon("package_16.png");
    private static final Icon CLASS_ICON = ToolButtons.loadIcon("class_16.png");

    private ClassSource source;
    private JLabel label;
    private JTree tree;
    private ClassTreeCellRenderer renderer;
    private JScrollPane scrollPane;
    private JButton syncButton;
    /**
     * When set, the next scan builds a fresh model instead of adding to the current one.
     */
    private boolean clearOnReload;
    private boolean needsReload;
    /**
     * This is reset to null each time the dialog is shown and filled only by onCancel.
     */
    private String selectedPath;

    private String prompt;
    private boolean allowPackages;
    private String title;

    /**
     * Any owner that is not a CascadeFrame is cast to BaseDialog, so other Window types raise a
     * ClassCastException.
     */
    public static ClassTreeDialog create(Window owner, String prompt, boolean allowPackages, String title) {
    	ClassTreeDialog dialog = owner instanceof CascadeFrame?
    	new ClassTreeDialog((CascadeFrame)owner):
    	new ClassTreeDialog((BaseDialog)owner);
    	dialog.initialize(prompt, allowPackages, title);
    	return dialog;
    }

    protected ClassTreeDialog(CascadeFrame owner) {
    	super(owner);
    }

    protected ClassTreeDialog(BaseDialog owner) {
    	super(owner);
    }

	@Override
    protected String getHelpKey() {
	    return title;
    }

    protected String getDialogTitle() {
    	// With allowPackages set this returns "Select a Class or Package", otherwise "Select a
    	// Class".
    	return "Select a Class" + (allowPackages? " or Package" : "");
    }

	@Override
    protected JComponent createContentComponent() {
		JPanel contentPane =
		new JPanel(new MigLayout("insets 0, fill, wrap", "[grow]", "[]rel[grow]rel[]"));
		contentPane.add(label);
		contentPane.add(scrollPane, "grow");
		contentPane.add(new JLabel("Type into the tree to start quick search"));
	    return contentPane;
    }

    /**
     * The fields must be set before createButtons, because the label uses prompt and the selection
     * checks read allowPackages.
     */
    protected void initialize(String prompt, boolean allowPackages, String title) {
    	this.prompt = prompt;
    	this.allowPackages = allowPackages;
    	this.title = title;
    	createButtons();
    	layoutDialog();
    	addListeners();
    }

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == syncButton) {
			// Synchronize always forces a full rescan into a fresh model, whatever the flags say.
			scan(true);
		} else {
			super.actionPerformed(e);
		}
	}

	/**
	 * Only flags change here. clearOnReload stays set until the next scan, so a change that needs
	 * a clear, followed by one that does not, still ends in a full rebuild.
	 */
	public void onChange(ClassPathChange change) {
		needsReload = true;
		if (change.isClearRequired()) {
			clearOnReload = true;
		}
	}

	public void setVisible(boolean visible) {
		if (visible) {
			selectedPath = null;
			// Any pending scan runs before the dialog appears, so the user never sees a stale
			// tree.
			reloadIfNeeded();
		}
		super.setVisible(visible);
	}

    public String getSelectedPath() {
    	return selectedPath;
    }

    public void setSource(ClassSource source) {
    	// Passing the source that is already attached does nothing. Otherwise the old source is
    	// detached, the new one attached, and the tree emptied, with a full rebuild at the next
    	// show; this holds even for null.
    	if (source != null && source.equals(this.source)) {
    		return;
    	}
    	if (this.source != null) {
    		this.source.detach(this);
    	}
    	this.source = source;
    	if (source != null) {
    		source.attach(this);
    	}
    	clearOnReload = true;
    	needsReload = true;
		clearTree();
	}

    public ClassSource getSource() {
    	return source;
    }

    public ClassTreeCellRenderer getRenderer() {
    	return renderer;
    }

    public void clearTree() {
    	if (tree != null) {
    		// The root is an empty ClassNode, which stays hidden because the root is not
    		// displayed.
    		tree.setModel(new DefaultTreeModel(new ClassNode()));
    	}
    }

    @Override
    protected int getPreferredWidth() {
    	return DEFAULT_WIDTH;
    }

    @Override
    protected int getPreferredHeight() {
    	return DEFAULT_HEIGHT;
    }

    @Override
    protected void createButtons() {
    	super.createButtons();
    	label = new JLabel(prompt);
    	tree = new QuickSearchTree(new DefaultTreeModel(new ClassNode()));
		renderer = new ClassTreeCellRenderer();
		renderer.setPackageIcon(PACKAGE_ICON);
		renderer.setClassIcon(CLASS_ICON);
		tree.setCellRenderer(renderer);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.putClientProperty("JTree.lineStyle", "Angled");
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		scrollPane = new JScrollPane(tree);
		syncButton = new JButton("Synchronize", REFRESH_ICON);
    	// OK stays disabled until updateSelectionState sees a node that may be chosen.
    	getOkButton().setEnabled(false);
    }

	@Override
    protected void addExtraButtons(JPanel buttonPane) {
	    super.addExtraButtons(buttonPane);
	    // The button is tagged to the left, given a fixed height and put in the same size group as
	    // the other buttons.
	    buttonPane.add(syncButton, "tag left, h " + LookAndFeelUtils.BUTTON_HEIGHT + "!, sgy buttons");
    }

	@Override
    protected void addListeners() {
	    super.addListeners();
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				updateSelectionState();
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			@Override
            public void mouseClicked(MouseEvent e) {
	            if (e.getClickCount() == 2) {
	            	// A double click takes effect only on the node that is already selected and
	            	// allowed, and it completes the choice through onCancel.
	            	if (isSelectableAt(e)) {
	            		onCancel();
	            	}
	            }
            }
		});
    }

    private void reloadIfNeeded() {
		if (needsReload) {
        	scan(clearOnReload);
		}
    }

	private boolean isSelectableAt(MouseEvent e) {
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		TreePath selectionPath = tree.getSelectionPath();
		// The click must land on the selected row; a click on empty space gives a null path and
		// returns false.
		if (selectionPath != null && path != null && selectionPath.equals(path)) {
			ClassNode node = (ClassNode)selectionPath.getLastPathComponent();
			return allowPackages || !node.isPackage();
		}
		return false;
	}

	private void updateSelectionState() {
		TreePath selectionPath = tree.getSelectionPath();
		boolean enabled = false;
		if (selectionPath != null) {
			ClassNode node = (ClassNode)selectionPath.getLastPathComponent();
			// This uses the same rule as isSelectableAt: a package counts only when allowPackages
			// is set.
			enabled = allowPackages || !node.isPackage();
		}
		getOkButton().setEnabled(enabled);
	}

	@Override
	protected void onCancel() {
		StringBuffer buffer = new StringBuffer();
		TreePath selectionPath = tree.getSelectionPath();
		// Index 0, the hidden root, is skipped. A selection root/java/util/List yields
		// "java/util/List".
		for (int i = 1; i < selectionPath.getPathCount(); i++) {
			if (buffer.length() > 0) {
				buffer.append('/');
			}
			buffer.append(selectionPath.getPathComponent(i).toString());
		}
		selectedPath = buffer.toString();
	    super.onCancel();
	}

    private void scan(final boolean reload) {
    	// A reload fills a new empty model that is installed afterwards. Otherwise the source adds
    	// to the model already shown.
    	final DefaultTreeModel model = reload?
    	new DefaultTreeModel(new ClassNode()) : (DefaultTreeModel)tree.getModel();
    	Runnable task = new Runnable() {
    		public void run() {
    			if (source != null) {
    				source.populate(model, reload);
    			}
    		}
    	};
		// The progress dialog is owned by this dialog when it is visible, and otherwise by the
		// parent window, as happens for scans started from setVisible.
		ProgressDialog dialog = ProgressDialog.createFor(
				isVisible()? ClassTreeDialog.this : getParentWindow(), null,
				"Scanning classpath ...", "Please Wait");
		dialog.setTask(task);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
		// The rebuilt model is installed only after the progress dialog's setVisible call returns.
		if (reload) {
			tree.setModel(model);
		}
    	expandToLeaf((DefaultMutableTreeNode)model.getRoot());
    	// Both flags are cleared even when there is no source to scan.
    	clearOnReload = false;
    	needsReload = false;
    }

    /**
     * Follows single-child links from the root and expands the node where the chain ends. For
     * root→com→example, where example has two children, it expands com/example; a root with zero
     * or several children is expanded itself.
     */
    private void expandToLeaf(DefaultMutableTreeNode root) {
    	DefaultMutableTreeNode node = root;
    	while (node.getChildCount() == 1) {
    		node = (DefaultMutableTreeNode)node.getChildAt(0);
    	}
    	TreePath path = new TreePath(node.getPath());
    	tree.expandPath(path);
    }
}
