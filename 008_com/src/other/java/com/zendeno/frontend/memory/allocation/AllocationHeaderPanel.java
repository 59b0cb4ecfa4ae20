/*
 * Shows the recorded-allocations text, the liveness mode and an aggregation-level combo box in a
 * three-row header above an allocation view. The constructor builds the components, lays them out,
 * and only then registers the panel as the combo box's action listener. When the combo box fires,
 * actionPerformed asks the owning view for fresh data and redraws it. It skips this when running
 * without a GUI or when a request is already pending.
 */
package com.zendeno.frontend.memory.allocation;

import com.sylanex.widgets.ComponentDecorator;
import com.sylanex.widgets.ScreenUtils;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.ui.export.AggregationComboBox;
import com.zendeno.frontend.FrontendApplication;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AllocationHeaderPanel extends JPanel implements ActionListener
{
	private AbstractHotSpotsView view;
	private ComponentDecorator listenerRegistry;

	private JLabel recordedLabel;
	private JLabel livenessLabel;
	private AggregationComboBox aggregationBox;

	public AllocationHeaderPanel(AbstractHotSpotsView view, ComponentDecorator listenerRegistry)
	{
		this.view = view;
		this.listenerRegistry = listenerRegistry;
		createLabels();
		layoutComponents();
		addListeners();
	}

	public boolean selectAggregation(String type)
	{
		return aggregationBox.selectItem(type);
	}

	public void setAggregation(AggregationLevel level)
	{
		// JComboBox notifies its action listeners from setSelectedItem, so this call can reach
		// actionPerformed and start a data request.
		aggregationBox.setSelectedItem(level);
	}

	public void setAggregationEnabled(boolean e)
	{
		aggregationBox.setEnabled(e);
	}

	public void setLabels(final String recorded, final String mode)
	{
		recordedLabel.setText(recorded);
		livenessLabel.setText(mode);
		Dimension livenessPreferredSize = livenessLabel.getPreferredSize();
		// Matches the label height to the combo box's current height. Before the panel has been
		// laid out, getHeight() returns 0, which would give the label a zero preferred height.
		livenessPreferredSize.height = aggregationBox.getHeight();
		livenessLabel.setPreferredSize(livenessPreferredSize);
	}

	// ActionListener methods

	@Override public void actionPerformed(ActionEvent event)
	{
		// All three conditions must hold. Any other event source, no-GUI mode, or a request that
		// is still outstanding leaves the view untouched.
		if (event.getSource() == aggregationBox && !FrontendApplication.getInstance().isNoGui()
				&& !view.isRequestPending())
			refreshAllocations();
	}

	public String getRecordedText()
	{
		return recordedLabel.getText();
	}

	public AggregationLevel getAggregation()
	{
		return (AggregationLevel)aggregationBox.getSelectedItem();
	}

	// initialisation helper methods

	private void createLabels()
	{
		// A single space rather than empty text gives each label a real text height before
		// setLabels is first called.
		recordedLabel = new JLabel(" ");
		livenessLabel = new JLabel(" ");
		Font font = recordedLabel.getFont().deriveFont(Font.BOLD);
		recordedLabel.setFont(font);
		livenessLabel.setFont(font);
		aggregationBox = ScreenUtils.scale(new AggregationComboBox(true));
	}

	private void layoutComponents()
	{
		setLayout(new MigLayout("insets 5, wrap", "[][grow]para[][]"));

		add(new JLabel("Recorded allocations of:"));
		// "sgy value" puts the three value cells in one size group, so they share a height.
		add(recordedLabel, "sgy value");

		add(new JLabel("Liveness mode:"), "newline");
		add(livenessLabel, "sgy value");

		add(new JLabel("Aggregation level:"), "newline");
		add(aggregationBox, "growx, sgy value");

		listenerRegistry.decorate(this);
		// The panel starts disabled after the decorator has been applied.
		setEnabled(false);
	}

	private void addListeners()
	{
		aggregationBox.addActionListener(this); 
	}

	private void refreshAllocations()
	{
		// Sets a wait cursor on the view's container. Nothing in this panel resets it.
		view.getContainer().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		view.requestData(false, false, false);
		view.refreshView();
	}
}
