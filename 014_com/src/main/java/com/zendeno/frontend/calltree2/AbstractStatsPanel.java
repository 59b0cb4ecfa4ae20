/*
 * Shows statistics for a selected profile entry as a grid of labels with three value columns: this
 * invocation, the selected sub-tree, and all invocations in the shown tree. buildLayout must run
 * before setDetail, because it creates the value labels that setDetail fills in. Subclasses choose
 * which rows exist through showTotal, showTotalCount and showSelfCount, and supply the item and
 * unit names used in row titles and help text. setDetail computes the result on a SwingWorker
 * background thread and writes the labels in done on the event thread, while refresh blanks every
 * value label created so far.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.core.snapshot.StatsResult;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.widgets.DetailView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractStatsPanel extends JPanel implements DetailView {
    /**
     * Suffixes 1, 2 and 3 are the This Invocation, Sub-Tree and All Invocations columns. A row's
     * labels stay null when that row is hidden, so setDetail guards every setter with the same
     * show check that buildLayout used.
     */
    private JLabel totalLabel1, totalLabel2, totalLabel3;
    private JLabel selfLabel1, selfLabel2, selfLabel3;
    private JLabel totalCountLabel1, totalCountLabel2, totalCountLabel3;
    private JLabel selfCountLabel1, selfCountLabel2, selfCountLabel3;
    /**
     * Every label made by createValueLabel, kept so refresh can clear them without knowing which
     * rows were built.
     */
    private List<JLabel> valueLabels = new ArrayList<JLabel>();

    protected void buildLayout() {
        // Four columns: row titles, then the three value columns, separated by twice the paragraph
        // gap. With wrap, each fourth component ends a row, so every row must add exactly four
        // cells.
        setLayout(new MigLayout("insets 5 5 10 0, wrap", "[]2*para[]2*para[]2*para[]", "[][][][]"));

        // "skip" leaves the title column empty so the three headings sit over the value columns.
        add(SwingLafUtils.makeTransparentIfStyled(new JLabel("This Invocation")), "skip");
        // "split 2" puts the heading and its help group into one cell, which keeps the header row
        // at four cells.
        add(SwingLafUtils.makeTransparentIfStyled(new JLabel("Sub-Tree")), "split 2");
        add(new ComponentGroup("Statistics for " + getItemName() +
                " in the <b>selected sub-tree</b> including recursive calls to the same node." +
                getSubTreeHelp()));
        add(SwingLafUtils.makeTransparentIfStyled(new JLabel("All Invocations")), "split 2");
        add(new ComponentGroup("Statistics for " + getItemName() +
                " in the <b>entire tree</b> that is shown in this view.<br>" + getEntireTreeHelp()));
        // Spanning all columns gives the separator a full row to itself, so value rows start on a
        // fresh line.
        add(new JSeparator(JSeparator.HORIZONTAL), "spanx, grow");

        if (showTotal()) {
            add(SwingLafUtils.makeTransparentIfStyled(new JLabel("Total")));
            add(totalLabel1 = createValueLabel(), "sgx");
            add(totalLabel2 = createValueLabel());
            add(totalLabel3 = createValueLabel());
            add(SwingLafUtils.makeTransparentIfStyled(new JLabel("Self")));
            add(selfLabel1 = createValueLabel());
            add(selfLabel2 = createValueLabel());
            add(selfLabel3 = createValueLabel());
        }
        if (showTotalCount()) {
            add(SwingLafUtils.makeTransparentIfStyled(new JLabel(getTotalTitle())));
            add(totalCountLabel1 = createValueLabel());
            add(totalCountLabel2 = createValueLabel());
            add(totalCountLabel3 = createValueLabel());
        }
        if (showSelfCount()) {
            add(SwingLafUtils.makeTransparentIfStyled(new JLabel(getSelfTitle())));
            add(selfCountLabel1 = createValueLabel());
            add(selfCountLabel2 = createValueLabel());
            add(selfCountLabel3 = createValueLabel());
        }
    }

    /**
     * The "Total " prefix is only needed to tell the two count rows apart. For example, with unit
     * "calls" the rows read "Total calls" and "Self calls"; without a self row it is just "calls".
     */
    private String getTotalTitle() {
        return (showSelfCount() ? "Total " : "") + getUnitName();
    }

    private String getSelfTitle() {
        return "Self " + getUnitName();
    }

    /**
     * The defaults show the Total/Self and total-count rows and hide the self-count row;
     * subclasses override these to change both the layout and the help text.
     */
    protected boolean showTotal() {
        return true;
    }

    protected boolean showTotalCount() {
        return true;
    }

    protected boolean showSelfCount() {
        return false;
    }

    protected abstract String getItemName();

    protected abstract String getUnitName();

    /**
     * Builds one bullet per visible row, so the sub-tree help only explains values that are
     * actually shown. It uses the same show checks and titles as buildLayout.
     */
    protected String getSubTreeHelp() {
        List<String> strs = new ArrayList<String>();
        if (showTotal()) {
            strs.add("\"Total\" is the total " + getValueName() + " and is always the same as the total " +
                    getValueName() + " of the selected node");
            strs.add("\"Self\" is the sum of the self " + getValueName() + " from the selected node and all recursive invocations");
        }
        if (showTotalCount()) {
            strs.add("\"" + getTotalTitle() + "\" is the sum of the number of " + getItemName() +
                    " from the selected node and all recursive invocations");
        }
        if (showSelfCount()) {
            strs.add("\"" + getSelfTitle() + "\" is the number of " + getItemName() +
                    " from the selected node and all recursive invocations without considering descendant nodes");
        }
        return SwingLafUtils.htmlBulletList(strs);
    }

    /**
     * Does the same as getSubTreeHelp but describes the All Invocations column, which sums over
     * every occurrence in the tree.
     */
    protected String getEntireTreeHelp() {
        List<String> strs = new ArrayList<String>();
        if (showTotal()) {
            strs.add("\"Total\" is the sum of the total " + getValueName() + " of all top-level occurrences of the selected node");
            strs.add("\"Self\" is the sum of the self " + getValueName() + " of all occurrences of the selected node");
        }
        if (showTotalCount()) {
            strs.add("\"" + getTotalTitle() + "\" is the sum of the number of " + getItemName() + " of all occurrences of the selected node");
        }
        if (showSelfCount()) {
            strs.add("\"" + getSelfTitle() + "\" is the number of " + getItemName() +
                    " of all occurrences of the selected node without considering descendant nodes");
        }
        return SwingLafUtils.htmlBulletList(strs);
    }

    /**
     * The help text names the measured quantity with this value; by default it is the same as the
     * item name.
     */
    protected String getValueName() {
        return getItemName();
    }

    /**
     * Registers each created label so refresh can reach it later.
     */
    private JLabel createValueLabel() {
        JLabel label = new JLabel();
        valueLabels.add(label);
        return label;
    }

    @Override
    public void setDetail(final Object obj) {
        // The detail object must be a ProfileEntry; any other type fails this cast before the
        // worker starts.
        final ProfileEntry entry = (ProfileEntry) obj;
        new SwingWorker<StatsResult, StatsResult>() {
            // Called from doInBackground, so creating the stats result stays off the event thread.
            protected StatsResult loadResult() {
                return entry.createCallSiteRef();
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows a background failure wrapped in an ExecutionException, which
                    // the catch below turns into a RuntimeException.
                    StatsResult result = get();
                    if (result == null) return;

                    if (showTotal()) {
                        // Total and self values go through the entry's own formatter, while the
                        // counts below use the application number formatter.
                        totalLabel1.setText(entry.formatValue(result.getInvocationTotal()));
                        totalLabel2.setText(entry.formatValue(result.getSubTreeTotal()));
                        totalLabel3.setText(entry.formatValue(result.getAllInvocationsTotal()));
                        selfLabel1.setText(entry.formatValue(result.getInvocationSelf()));
                        selfLabel2.setText(entry.formatValue(result.getSubTreeSelf()));
                        selfLabel3.setText(entry.formatValue(result.getAllInvocationsSelf()));
                    }
                    if (showTotalCount()) {
                        totalCountLabel1.setText(FrontendApplication.formatNumber(result.getInvocationCount()));
                        totalCountLabel2.setText(FrontendApplication.formatNumber(result.getSubTreeCount()));
                        totalCountLabel3.setText(FrontendApplication.formatNumber(result.getAllInvocationsCount()));
                    }
                    if (showSelfCount()) {
                        selfCountLabel1.setText(FrontendApplication.formatNumber(result.getInvocationSelfCount()));
                        selfCountLabel2.setText(FrontendApplication.formatNumber(result.getSubTreeSelfCount()));
                        selfCountLabel3.setText(FrontendApplication.formatNumber(result.getAllInvocationsSelfCount()));
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            protected StatsResult doInBackground() throws Exception {
                return loadResult();
            }
        }.execute();
    }

    @Override
    public void refresh() {
        for (JLabel lbl : valueLabels) {
            lbl.setText("");
        }
    }
}
