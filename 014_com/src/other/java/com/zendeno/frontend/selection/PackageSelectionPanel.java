package com.zendeno.frontend.selection;

import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.quicksearch.ExtendedJTree;
import com.welneria.framework.util.ModifiedListener;
import com.zendeno.filter.FilterType;
import com.zendeno.settings.SessionConfig;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * Abstract base class for package selection. The factory method {@link #create} is used
 * to construct either a single-selection or multiple-selection panel. A tree of packages from which
 * the user can select is shown to the user.
 * Implementations of this class must implement<ul>
 * <li>{@link #createTree}
 * <li>{@link #getLayoutConstraints}
 * </ul>
 * and may override {@link #getSelectedType} and {@link #getLayoutRows}.
 * Derived classes must also call {@link #initialize2} at the end of their constructor.
 */
public abstract class PackageSelectionPanel extends AbstractDialog implements ModifiedListener {
	/**
	 * Creates an instance of the selection panel.
	 *
	 * @param selectionMode Specifies the kind of panel: Single selection, profiled package, exclusive
	 *                      package, or generic filter selection.
	 * @param owner         The owning stacked dialog.
	 * @param source        Provides the content for the panel.
	 * @param settings      The session settings for input values. Not used for single-selection.
	 * @return The created panel.
	 */
	public static PackageSelectionPanel create(SelectionMode selectionMode,
											   StackedDialog owner, SelectionSource source, SessionConfig settings) {
		// Every mode other than SINGLE yields a MultipleSelectionPanel, so the settings argument
		// is ignored only for SINGLE.
		switch (selectionMode) {
			case SINGLE:
				return new SingleSelectionPanel(owner, source);
		}
		return new MultipleSelectionPanel(selectionMode, owner, source, settings);
	}

	/**
	 * These four fields stay null until createButtons runs, so subclasses must not touch them from
	 * their constructor before initialize2.
	 */
	private JScrollPane scrollPane;
	private ExtendedJTree tree;
	private SelectionSource source;
	private PackageTreeModel model;

	protected PackageSelectionPanel(StackedDialog stackedDialog, SelectionSource source) {
		super(stackedDialog);
		this.source = source;
	}

	/**
	 * Creates the tree for the selection panel.
	 *
	 * @param model The model that provides the tree contents.
	 * @return The created tree.
	 */
	protected abstract ExtendedJTree createTree(PackageTreeModel model);

	/**
	 * Returns the qualified names of the selected packages.
	 *
	 * @return A list of package names.
	 */
	public abstract List<String> getLayoutConstraints();

	@Override
	protected String getTitle() {
		return "Select A Package";
	}

	@Override
	public void modified() {
		// no op
	}

	/**
	 * Returns the tree with the package selection.
	 *
	 * @return The tree.
	 */
	protected ExtendedJTree getTree() {
		return tree;
	}

	/**
	 * Returns the selection source for the tree contents.
	 *
	 * @return The selection source.
	 */
	protected SelectionSource getSource() {
		return source;
	}

	protected PackageTreeModel getModel() {
		return model;
	}

	/**
	 * The model and tree are built here and not in the constructor because subclass fields such as
	 * the mode are assigned only after the super constructor returns.
	 */
	@Override
	protected void createButtons() {
		super.createButtons();
		model = new PackageTreeModel(this, source.classNames(), source.isExtended());
		tree = createTree(model);
		// The root is an unnamed PackageNode, so it is hidden and top-level packages get their own
		// expand handles.
		tree.setShowsRootHandles(true);
		tree.setRootVisible(false);
		// The tree is registered with the model after it exists, since the model and tree depend
		// on each other.
		model.setSelectionHandler(tree);
		scrollPane = new JScrollPane(tree);
		// OK starts disabled, and subclasses enable it once something is selected or checked.
		getOkButton().setEnabled(false);
	}

	/**
	 * Creates the content panel with the package tree and a hint for the quick search.
	 * Additional rows are reserved as returned by {@link #getLayoutRows}.
	 */
	@Override
	protected JComponent computeSize() {
		// The fixed rows hold the heading label, the growing tree and the hint. Subclass rows from
		// getLayoutRows are appended after them, so "[][]" gives five rows in all.
		JPanel contentPane = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow][]" + getLayoutRows()));
		contentPane.add(new JLabel(source.label() + ":"), "grow");
		contentPane.add(scrollPane, "grow");
		JLabel label = new JLabel("Type into the tree to start quick search");
		label.setEnabled(false);
		contentPane.add(label);
		return contentPane;
	}

	/**
	 * Returns the layout constraint for additional rows, e.g. <code>"[][][]"</code> for three rows.
	 * In contrast to {@link #getLayoutConstraints} this is a MigLayout constraint.
	 *
	 * @return The row constraint.
	 */
	protected String getLayoutRows() {
		return "";
	}

	@Override
	protected int getBaseWidth() {
		return 500;
	}

	@Override
	protected int getBaseHeight() {
		return 500;
	}

	/**
	 * A null return means that no filter type applies, and single selection relies on this
	 * default.
	 */
	public FilterType getSelectedType() {
		return null;
	}
}
