/*
 * Lets the user check any number of packages in a tree and pick an inclusive or exclusive filter
 * type. For the MULTIPLE_EXCLUSIVE and MULTIPLE_INCLUSIVE modes the type is preset and its radio
 * buttons stay hidden. Only MULTIPLE_ANY shows them, with nothing preselected. Each change to the
 * checked nodes runs updateSummary, which recounts the classes under the checked packages. It then
 * enables the primary button and warns in red when the count passes the source's limit.
 */
package com.zendeno.frontend.filter;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.quicksearch.SearchableTree;
import com.zendeno.a.filter.FilterType;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Selector for multiple filters.
 *
 */
public class MultipleFilterSelector extends FilterSelector {
    private FilterMode mode;
    private DetailLabel summaryLabel;
    private RadioButtonGroup filterCombo;

    public MultipleFilterSelector(FilterMode mode, AppDialog appDialog, FilterSource source) {
        super(appDialog, source);
        this.mode = mode;
        // mode is set before this call; getDialogTitle2, createButtons and createContent all read
        // it.
        buildDialog();
    }

    @Override
    protected String getDialogTitle2() {
        switch(mode) {
            case MULTIPLE_EXCLUSIVE:
                return "Select Exclusive Filters";
            case MULTIPLE_INCLUSIVE:
                return "Select Inclusive Filters";
            case MULTIPLE_ANY:
            default:
                return "Select Filters";
        }
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        summaryLabel = new DetailLabel();
        // One radio button per FilterType value; the switch below preselects the type fixed by the
        // mode.
        filterCombo = new RadioButtonGroup(FilterType.values());
        switch(mode) {
            case MULTIPLE_EXCLUSIVE:
                filterCombo.setSelected(FilterType.EXCLUSIVE);
                break;

            case MULTIPLE_INCLUSIVE:
                filterCombo.setSelected(FilterType.INCLUSIVE);
                break;

            case MULTIPLE_ANY:
            default:
                // Do nothing.
                break;
        }
        // Runs after super.createButtons so the model exists; with nothing checked yet the count
        // is 0 and the primary button stays disabled.
        updateSummary();
    }

    @Override
    protected SearchableTree createTree(PackageTreeModel model) {
        return new SearchableTree(model);
    }

    @Override
    protected JComponent createContent() {
        JComponent panel = super.createContent();
        // The radio buttons are shown only when the mode leaves the type open; in the fixed modes
        // the preselected value is still returned by getFilterType.
        if (mode == FilterMode.MULTIPLE_ANY) {
            panel.add(new JLabel("Filter type:"), "split");
            filterCombo.addAllTo(panel);
        }
        panel.add(summaryLabel, "newline, growx");
        return panel;
    }

    @Override
    protected String getExtraRowLayout() {
        // Two extra rows, one for the optional filter-type line and one for the summary label.
        return "[][]";
    }

    @Override
    public void onSelectionChanged() {
        updateSummary();
    }

    /**
     * Sums the class counts of the top checked packages, so classes under a checked parent are
     * counted once. A limit of 0 turns the check off. Example: with a limit of 100 and 150 classes
     * checked, the 150 is drawn in red and the over-limit sentence is added.
     */
    private void updateSummary() {
        int classCount = getModel().getSelectedClassCount();
        // Enablement depends only on having at least one class; the limit affects just the
        // message.
        getPrimaryButton().setEnabled(classCount > 0);
        long maxClasses = getSource().getMaxClasses();
        boolean tooMany = maxClasses > 0 && classCount > maxClasses;
        StringBuilder buffer = new StringBuilder();
        buffer.append("You have selected a total of <b>");
        if (tooMany) {
            buffer.append("<font color=\"#AA0000\">");
        }
        buffer.append(classCount);
        if (tooMany) {
            buffer.append("</font>");
        }
        buffer.append("</b> classes.");
        if (tooMany) {
            buffer.append(" This exceeds the maximum number of <b>");
            buffer.append(maxClasses);
            buffer.append("</b>. <b>Please select fewer classes.</b>");
        }
        summaryLabel.setText(buffer.toString());
    }

    /**
     * Walks the checked nodes that have no checked ancestor. Checking the util node under java
     * yields the single entry java.util, not one entry per subpackage.
     */
    @Override
    public List getDialogTitle() {
        List leafNodes = getModel().getLeafNodes();
        List filterNames = new ArrayList(leafNodes.size());
        for (PackageNode leafNode : (List<PackageNode>) leafNodes) {
            filterNames.add(leafNode.getQualifiedName());
        }
        return filterNames;
    }

    @Override
    public FilterType getFilterType() {
        return (FilterType) filterCombo.getSelected();
    }
}
