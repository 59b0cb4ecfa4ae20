/*
 * Base dialog for picking packages from a tree built out of class names. The static create factory
 * returns a single-selection panel for SINGLE mode and a multi-selection panel for every other
 * mode. createComponents builds a FilterTreeModel from the options, asks the subclass for a tree
 * through createTree, binds the two and wraps the tree in a scroll pane. createContent then lays
 * out a label, that scroll pane and a hint, plus any rows a subclass appends through getRowLayout.
 * The OK button starts disabled, so a subclass has to enable it once something is selected.
 */
package com.zendeno.frontend.filterselection;

import com.zendeno.filter.FilterMode;
import com.sylanex.ui.selection.SelectionPanel;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.AbstractDialog;
import com.sylanex.ui.widgets.tree.ModelTree;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractFilterPanel extends AbstractDialog implements SelectionPanel
{
	private static final String HELP_ID = "zendeno.sessions.filters.define";

	private JScrollPane scrollPane;
	private ModelTree tree;
	private FilterSelectionOptions options;
	private FilterTreeModel treeModel;

	protected abstract ModelTree createTree(FilterTreeModel treeModel);
	public abstract List<String> getSelectedValues();
	
	public static AbstractFilterPanel create(SelectionMode selectionMode, BaseDialog parent, FilterSelectionOptions options) {
		switch (selectionMode)
        {
            case SINGLE:
                return new SinglePackagePanel(parent, options);
            default:
                return new MultiplePackagesPanel(selectionMode, parent, options);
        }
	}
	
	protected AbstractFilterPanel(BaseDialog parent, FilterSelectionOptions options)
    {
	    super(parent);
		this.options = options;
    }

	@Override
	protected String getHelpKey()
	{
		return HELP_ID;
	}
	
	@Override
	protected String getTitleText()
	{
		return "Select A Package";
	}
	
	@Override
	public void updateSummary() {
		// do nothing by default
	}
	
	protected ModelTree getTree()
    {
    	return tree;
    }
	
	protected FilterSelectionOptions getOptions()
    {
    	return options;
    }
	
	protected FilterTreeModel getTreeModel()
    {
    	return treeModel;
    }

	@Override
	protected void createComponents()
	{
		super.createComponents();

		// createContent adds scrollPane, which is assigned only here, so this method has to run
		// before content is built.
		treeModel = new FilterTreeModel(this, options.getClassNames(), options.isSkipSystemClasses());
		tree = createTree(treeModel);
		tree.setShowsRootHandles(true);
		tree.setRootVisible(false);
		treeModel.bindTree(tree);

		scrollPane = new JScrollPane(tree);
		
		getOkButton().setEnabled(false);
	}

	@Override
	protected JComponent createContent()
	{
		// Rows are the label, the growing tree, the hint, then whatever getRowLayout appends. With
		// MultiplePackagesPanel's "[][]" the row spec becomes "[][grow][][][]".
		JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow][]" + getRowLayout()));

		contentPanel.add(new JLabel(options.getLabel() + ":"), "grow");
		contentPanel.add(scrollPane, "grow");
		
		JLabel quickSearchHintLabel = new JLabel("Type into the the tree to start quick search");
		quickSearchHintLabel.setEnabled(false);
		contentPanel.add(quickSearchHintLabel);

		return contentPanel;
	}

	protected String getRowLayout()
    {
	    return "";
    }

	@Override
	protected int getPreferredWidth()
	{
		return 500;
	}

	@Override
	protected int getPreferredHeight()
	{
		return 500;
	}

	/**
	 * Returns null here; a subclass that lets the user choose a filter type overrides this.
	 */
	public FilterMode getFilterType() {
	    return null;
    }
}
