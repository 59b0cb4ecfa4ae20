/*
 * Multi-selection version of the filter dialog, using a FilterTreeView and an HTML status line.
 * The mode passed in sets the title and presets the filter-type selector for the exclusive or
 * inclusive modes. Only MULTIPLE_ANY shows that selector to the user. updateStatus recomputes the
 * checked class total from the tree model, enables OK only when the total is above zero, and shows
 * the total in red when it passes the configured maximum; updateSummary routes to it.
 * getSelectedValues returns dotted full names of the top-most checked nodes.
 */
package com.zendeno.frontend.filterselection;

import com.zendeno.filter.FilterMode;
import com.welneria.framework.gui.EnumSelector;
import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.gui.BaseDialog;
import com.sylanex.ui.widgets.model.FilterTreeView;
import com.sylanex.ui.widgets.tree.ModelTree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class MultiplePackagesPanel extends AbstractFilterPanel
{
	private SelectionMode mode;
	private HtmlPane statusLabel;
	private EnumSelector<FilterMode> filterTypeCombo;
	
	public MultiplePackagesPanel(SelectionMode selectionMode, BaseDialog parent, FilterSelectionOptions options)
	{
		super(parent, options);
		this.mode = selectionMode;
		buildLayout();
	}

	@Override
	protected String getTitle()
	{
		switch (mode)
        {
            case MULTIPLE_EXCLUSIVE:
                return "Select Exclusive Filters";
            case MULTIPLE_INCLUSIVE:
                return "Select Inclusive Filters";
            default:
                return "Select Filters";
        }
	}

	@Override
	protected void initialize()
	{
		super.initialize();
		
		statusLabel = new HtmlPane();	
		
		filterTypeCombo = new EnumSelector<FilterMode>(FilterMode.values());
		
		// For MULTIPLE_ANY and any other mode, the selector keeps its initial selection.
		switch (mode)
        {
			case MULTIPLE_EXCLUSIVE:
	            filterTypeCombo.setSelected(FilterMode.EXCLUSIVE);
	            break;
            case MULTIPLE_INCLUSIVE:
            	filterTypeCombo.setSelected(FilterMode.INCLUSIVE);
            	break;
        }

		updateStatus();
	}

	@Override
	protected ModelTree createTree(FilterTreeModel treeModel)
	{
		return new FilterTreeView(treeModel);
	}

	@Override
	protected JComponent createContentPanel()
	{
		JComponent contentPanel = super.createContentPanel();
		
		if (mode == SelectionMode.MULTIPLE_ANY) {
			contentPanel.add(new JLabel("Filter type:"), "split");
			filterTypeCombo.addTo(contentPanel);	
		}
		
		// The status line starts a new row, filling one of the two extra rows added through
		// getRowLayout.
		contentPanel.add(statusLabel, "newline, growx");
		
		return contentPanel;
	}

	@Override
	protected String getRowLayout()
    {
	    return "[][]";
    }

	@Override
	public void updateSummary()
    {
		updateStatus();
    }

	private void updateStatus()
    {
		FilterTreeModel model = getTreeModel();
		int classCount = model.getTotalClassCount();
		// OK stays disabled until at least one class is covered by the checked nodes.
		getOkButton().setEnabled(classCount > 0);
		
		long maxClasses = getOptions().getMaxClassCount();
		// A maximum of zero or less means no limit. With a maximum of 100 and 150 classes checked,
		// the count turns red and a warning follows; with 0, the warning never appears.
		boolean tooHigh = maxClasses > 0L && classCount > maxClasses;
		
		StringBuilder message = new StringBuilder();
		message.append("You have selected a total of <b>");
		if (tooHigh) {
			message.append("<font color=\"#AA0000\">");		
		}
		message.append(classCount);
		if (tooHigh) {
			message.append("</font>");		
		}
		message.append("</b> classes.");
		if (tooHigh) {
			message.append(" This exceeds the maximum number of <b>");		
			message.append(maxClasses);		
			message.append("</b>. <b>Please select fewer classes.</b>");		
		}
		statusLabel.setText(message.toString());   
    }

	@Override
	public List<String> getSelectedValues()
    {
		// Each top-most checked node gives one package name, so checking a.b and also a.b.c yields
		// only "a.b".
		List<FilterTreeNode> allLeafNodes = getTreeModel().getLeafNodes();
		List<String> result = new ArrayList<String>(allLeafNodes.size());
		for (FilterTreeNode node: allLeafNodes) {
			result.add(node.getFullName());
		}
	    return result;
    }

	@Override
	public FilterMode getFilterType() {
	    return filterTypeCombo.getSelected();
    }
	
}
