/*
 * Summary panel shown above the classes table. It states how many instances and classes were
 * allocated at the selected call stack, describes that stack and its aggregation level, and shows
 * the stack's frames in a spot tree. showAllocations fills every field from one call stack node
 * and one classes result, and keeps the node as the current selection. As an AnalysisView it hands
 * out the host view's context, the host's show-classes action, and the host itself as container.
 * It therefore has to be built by a host whose context is already available.
 */
package com.zendeno.frontend.j.e.allocations;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.SizeConstants;
import com.welneria.framework.gui.StyledLabel;
import com.welneria.framework.gui.TextPanel;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.command.result.ClassesResult;
import com.zendeno.core.model.ClassInstanceInfo;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.gui.base.GraphContainer;
import com.zendeno.frontend.gui.base.IconProvider;
import com.zendeno.frontend.views.common.analysis.AnalysisView;
import com.zendeno.frontend.views.common.analysis.SelectionPanel;
import com.zendeno.frontend.analysis.actions.AnalysisAction;
import com.zendeno.frontend.views.common.analysis.actions.AnalysisSelection;
import com.zendeno.frontend.calltree.CallStackNode;
import com.zendeno.frontend.calltree.tracking.ThreadTreeModel;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AllocationPanel extends JPanel implements AnalysisView {

    private StyledLabel summaryLabel;
    private JLabel aggregationLabel;
    private TextPanel callStackField;
    private AllocationSpotTree spotTree;
    private SelectionPanel callStackView;
    private AllocationClassesView host;
    /**
     * Set by showAllocations and returned by getSelection; null before the first call.
     */
    private CallStackNode selectedNode;

    public AllocationPanel(AllocationClassesView host) {
        this.host = host;
        initComponents();
        layoutComponents();
    }

    private void initComponents() {
        callStackView = new SelectionPanel(this);
        aggregationLabel = createAggregationLabel();
        callStackField = new TextPanel();
        callStackField.setBorder(SizeConstants.BORDER);
        spotTree = new AllocationSpotTree(getContext());
        summaryLabel = new StyledLabel();
    }

    private JLabel createAggregationLabel() {
        JLabel result = new JLabel();
        result.setBorder(SizeConstants.border(0));
        return result;
    }

    private void layoutComponents() {
        // Two columns, with the second one growing; wrap starts a new row after each label and
        // field pair, and hidemode 3 removes hidden components from the layout.
        setLayout(new MigLayout(EditorUiUtils.layout(EditorUiUtils.Position.TOP) + ", wrap, hidemode 3", "[][grow]"));
        add(summaryLabel, "split, spanx");
        // Pushed to the right end of the summary row that summaryLabel opens with split.
        add(callStackView, "gapleft push, wrap");
        add(EditorUiUtils.labelFor(new JLabel("Recorded allocations:"), callStackField));
        add(callStackField, "wrap, growx, h " + SizeConstants.ROW_HEIGHT);
        add(new JLabel("Aggregation level:"));
        add(aggregationLabel, "wrap, growx, h " + SizeConstants.ROW_HEIGHT);
        add(EditorUiUtils.labelFor(new JLabel("Allocation spot:"), spotTree));
        add(spotTree, "growx, spanx, h " + SizeConstants.ROW_HEIGHT);
    }

    public void showAllocations(CallStackNode node, ClassesResult result) {
        selectedNode = node;
        callStackField.getTextComponent().setText(node.getDescription(getContext()));
        ProfileScope scope = node.getScope();
        aggregationLabel.setText(scope.getLabel());
        aggregationLabel.setIcon(IconProvider.getIcon(scope));

        // The path samples are the frames of the node's tree node. For reversed ordering they are
        // copied before reversing, so the list returned by getPathSamples is not changed in place.
        List samples = ThreadTreeModel.getPathSamples((ThreadTreeNode) node.getTreeNode());
        if (node.getOrdering().isReversed()) {
            samples = new ArrayList(samples);
            Collections.reverse(samples);
        }

        spotTree.setCallStack(samples, scope);

        // Example: classes with 10, 5 and 0 instances give "15 instances in 3 classes"; the first
        // number is the sum of instance counts and the second is the size of the list.
        String summary = "<html><b>" + sumInstanceCount(result.getClasses()) +
                "</b> instances in <b>" + result.getClasses().size() + "</b>" +
                " classes have been allocated at the selected call stack";
        summaryLabel.setText(summary);
    }

    private long sumInstanceCount(ArrayList<ClassInstanceInfo> classes) {
        // Summed as a long so that large counts do not overflow an int; an empty list gives 0.
        long result = 0;
        for (ClassInstanceInfo cis : classes) {
            result += cis.getInstanceCount();
        }
        return result;
    }

    @Override
    public AnalysisSelection getSelection() {
        return selectedNode;
    }

    @Override
    public FrontendContext getContext() {
        return (FrontendContext) host.getContext();
    }

    @Override
    public AnalysisAction getAction() {
        return host.getShowClassesAction();
    }

    @Override
    public GraphContainer getContainer() {
        return host;
    }
}
