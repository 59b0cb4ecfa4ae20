/*
 * Shows which allocations are recorded and the liveness mode as bold labels, plus an aggregation
 * combo box, laid out in rows with MigLayout and followed by whatever toolbar items the
 * QueryHolder adds. The owning view fills the labels through setDescriptions and sets or enables
 * the aggregation box. When the box fires an action event, the panel refreshes its content view
 * and asks it for new data.
 */
package com.zendeno.frontend.memory.allocation;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.QueryHolder;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.export.AggregationComboBox;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AllocationOptionsPanel extends JPanel implements ActionListener
{
	private AllocationViewBase contentView;
	private QueryHolder layoutGroup;
	private JLabel recordedLabel;
	private JLabel livenessLabel;
	private AggregationComboBox aggregationBox;

	public AllocationOptionsPanel(AllocationViewBase contentView, QueryHolder layoutGroup)
	{
		this.contentView = contentView;
		this.layoutGroup = layoutGroup;
		// The components exist before layout adds them, and the listener is attached last.
		createComponents();
		layoutComponents();
		addListeners();
	}

	public boolean matchesFilter(String aggregationName)
	{
		// Returns what selectLevelByName reports for the given name.
		return aggregationBox.selectLevelByName(aggregationName);
	}

	public void setAggregation(GroupingType aggregationMode)
	{
		aggregationBox.setSelectedItem(aggregationMode);
	}

	public void setAggregationEnabled(boolean enabled)
	{
		aggregationBox.setEnabled(enabled);
	}

	public void setDescriptions(String target, String liveness)
	{
		recordedLabel.setText(target);
		livenessLabel.setText(liveness);
		// Keeps the width the label computes for its new text but sets its preferred height to the
		// combo box's current height.
		Dimension preferredSize = livenessLabel.getPreferredSize();
		preferredSize.height = aggregationBox.getHeight();
		livenessLabel.setPreferredSize(preferredSize);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Refreshes only for events from the aggregation box, and not in console mode or while the
		// content view reports a running runnable.
		if (e.getSource() == aggregationBox
				&& !FrontendApplication.getInstance().isConsoleMode()
				&& !contentView.isRunningRunnable())
			onAggregationChanged();
	}

	public String getRecordedTarget()
	{
		return recordedLabel.getText();
	}

	public GroupingType getAggregation()
	{
		return (GroupingType) aggregationBox.getSelectedItem();
	}

	private void createComponents()
	{
		recordedLabel = new JLabel(" ");
		livenessLabel = new JLabel(" ");
		Font font = recordedLabel.getFont().deriveFont(Font.BOLD);
		recordedLabel.setFont(font);
		livenessLabel.setFont(font);
		aggregationBox = (AggregationComboBox) SwingUtils.makeTransparent(new AggregationComboBox(
				true));
	}

	private void layoutComponents()
	{
		// Four columns with a paragraph gap before the third; each label after the first starts a
		// new row, and "sgy value" puts the value labels and the combo box in one height group.
		setLayout(new MigLayout(SwingUtils.smallInsetsSpec(Edge.TOP) + ", wrap", "[][grow]para[][]"));
		add(new JLabel("Recorded allocations of:"));
		add(recordedLabel, "sgy value");
		add(new JLabel("Liveness mode:"), "newline");
		add(livenessLabel, "sgy value");
		add(new JLabel("Aggregation level:"), "newline");
		add(aggregationBox, "growx, sgy value");
		// The QueryHolder adds its own toolbar items to this panel after the three rows, and the
		// panel starts out disabled.
		layoutGroup.populateToolbar(this);
		setEnabled(false);
	}

	private void addListeners()
	{
		aggregationBox.addActionListener(this);
	}

	private void onAggregationChanged()
	{
		// Sets a predefined cursor on the host window, then calls refreshContent with live mode,
		// reload and retained backtrace all false, and only then requestData.
		contentView.getHostWindow().setCursor(Cursor.getPredefinedCursor(3));
		contentView.refreshContent(false, false, false);
		contentView.requestData();
	}
}
