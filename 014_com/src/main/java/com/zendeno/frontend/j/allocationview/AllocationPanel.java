/*
 * Summary panel shown above the allocated-classes table. It shows a line with the total instance
 * and class counts, the subject of the recorded allocations, the aggregation level with its icon
 * and the call path of the allocation spot. show fills all of these from the selected
 * AllocationsView and the class list, and it keeps that view. The AnalysisHost methods hand the
 * kept view, the session frame and the owning view's show-classes action to the CollapsePanel
 * built with this panel as host. Before the first call to show, getAnalysis returns null.
 */
package com.zendeno.frontend.j.allocationview;

import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.ObjectListData;
import com.zendeno.core.calltree.ClassRef;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.widgets.ThreadIcons;
import com.zendeno.frontend.views.analysis.calltree.CallTreeModel;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.views.analysis.collapse.AnalysisHost;
import com.zendeno.frontend.views.analysis.collapse.CollapsePanel;
import com.zendeno.frontend.analysis.actions.AbstractAnalysis;
import com.zendeno.frontend.analysis.actions.AllocationsView;
import com.zendeno.frontend.analysis.actions.AnalysisAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AllocationPanel extends JPanel implements AnalysisHost
{
	private HtmlTextPane summary;
	private JLabel levelLabel;
	private JLabel recordedLabel;
	private AllocationSpotList spotList;
	private CollapsePanel callStackTree;
	private AllocationClassesView view;
	private AllocationsView selectedStack;
	
	public AllocationPanel(AllocationClassesView view)
	{
		this.view = view;
		initComponents();
		layoutComponents();
	}
	
	private void initComponents()
	{
		callStackTree = new CollapsePanel(this);
		levelLabel = createLabel();
		recordedLabel = createLabel();
		spotList = new AllocationSpotList((SessionFrame) view.getFrame());
		summary = new HtmlTextPane();
	}

	private JLabel createLabel()
	{
		JLabel label = new JLabel();
		label.setBorder(Dimens.createBorder(0));
		return label;
	}

	private void layoutComponents()
	{
		// MigLayout with a label column and a growing field column. wrap starts a new row after
		// every two cells unless a component spans, and hidemode 3 lets hidden components take no
		// space. The summary text and the collapse panel share the first row, with the collapse
		// panel pushed to the right.
		setLayout(new MigLayout(SwingLafUtils.insets(SwingLafUtils.Side.TOP) + ", wrap, hidemode 3", "[][grow]"));
		add(summary, "split, spanx");
		add(callStackTree, "gapleft push, wrap");
		add(SwingLafUtils.labelFor(new JLabel("Recorded allocations of:"), recordedLabel));
		add(recordedLabel, "wrap, growx, h " + Dimens.fieldHeight);
		add(new JLabel("Aggregation level:"));
		add(levelLabel, "wrap, growx, h " + Dimens.fieldHeight);
		add(SwingLafUtils.labelFor(new JLabel("Allocation spot:"), spotList));
		add(spotList, "growx, spanx, h " + Dimens.fieldHeight);
	}
	
	public void show(AllocationsView stack, ObjectListData classes)
	{
		selectedStack = stack;
		recordedLabel.setText(stack.getSubjectText(getSessionFrame()));
		AggregationLevel level = stack.getStatistics();
		levelLabel.setText(level.getLabel());
		levelLabel.setIcon(ThreadIcons.getIcon(level));
		
		// pathOf gives the locations for the selected tree node. When details are shown the list
		// is copied before reversing, because Collections.reverse works in place and would
		// otherwise change the list that pathOf returned.
		List<ObjectLocation> path = CallTreeModel.pathOf((CallTreeNode) stack.getTreeNode());
		if (stack.getOptions().isShowDetails())
		{
			path = new ArrayList<ObjectLocation>(path);
			Collections.reverse(path);
		}
		
		spotList.setPath(path, level);
		// For example, three classes with 10, 5 and 2 instances give "17 instances in 3 classes".
		summary.setText("<html><b>" + sumInstances(classes.getObjects()) + "</b> instances in <b>" + classes.getObjects().size() + "</b> classes have been allocated at the selected call stack");
	}
	
	/**
	 * Sums the instance counts into a long; an empty list gives 0.
	 */
	private long sumInstances(ArrayList<ClassRef> classes)
	{
		long result = 0;
		for (ClassRef cls: classes)
			result += cls.getInstanceCount();
		return result;
	}

	@Override
	public AbstractAnalysis getAnalysis()
	{
		return selectedStack;
	}

	@Override
	public SessionFrame getSessionFrame()
	{
		return (SessionFrame) view.getFrame();
	}

	@Override
	public AnalysisAction getAnalysisAction()
	{
		return view.getShowClassesAction();
	}

	@Override
	public AutoUpdatable getView()
	{
		return view;
	}
}
