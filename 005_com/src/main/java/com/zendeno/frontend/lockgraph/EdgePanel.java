/*
 * Popup that shows the profile events behind one lock graph edge: a one-line summary, plus the
 * stack trace of the chosen event. When the popup is shown, the graph supplies the edge through
 * getSelectedInfo. showEdge stores that edge, sets the summary, and then either fills the combo of
 * event times or loads the single event's stack directly. createPinButton builds the widgets and
 * configurePopup lays them out, so configurePopup relies on createPinButton having run first.
 * Hyperlink clicks go to onHyperlink and the show link goes to onTimeChanged; both do nothing
 * here.
 */
package com.zendeno.frontend.lockgraph;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.PinnablePopup;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.bookmarks.StackTraceFormatter;
import com.zendeno.frontend.bookmarks.StackTraceList;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.d.display.DurationFormat;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class EdgePanel extends PinnablePopup
{
	/**
	 * Preferred size of the stack trace list: 250 wide and 100 high.
	 */
	private static final Dimension PREVIEW_SIZE = new Dimension(250, 100);

	private FrontendContext frontend;
	private BaseLockGraph usageView;
	private HtmlLabel summaryLabel;
	private JPanel edgePanel;
	private JComboBox<ProfileEvent> edgeCombo;
	private HyperlinkButton showButton;
	private StackTraceList stackTable;
	/**
	 * Edge currently displayed. It is null until showEdge runs, and both the combo listener and
	 * getSelectedEdge read it.
	 */
	private MonitorEdge edge;

	public EdgePanel(BaseLockGraph graph)
	{
		// Takes the frontend from the graph's session and anchors the popup on the graph itself.
		this(graph, (FrontendContext) graph.getSession().getFrontend(), graph);
	}

	public EdgePanel(BaseLockGraph graph, FrontendContext frontend, JComponent component)
	{
		super(component, false);
		usageView = graph;
		this.frontend = frontend;
		// Both fields are set before buildPopup, because createPinButton passes frontend to the
		// stack trace list.
		buildPopup();
	}

	protected FrontendContext getFrontend()
	{
		return frontend;
	}

	@Override
	protected void createPinButton()
	{
		super.createPinButton();

		// The widgets are created here rather than in configurePopup, which only adds them to the
		// content pane.
		summaryLabel = new HtmlLabel();
		styleComponent(summaryLabel);
		summaryLabel.addHyperlinkListener(this::onHyperlink);

		edgeCombo = new JComboBox<>();
		// Each combo action reloads the stack trace for the selected index. That index matches
		// edge.getEdges() because showEdge builds the combo model from that list in the same
		// order.
		edgeCombo.addActionListener(e -> updateStackTrace(edge.getStackTrace(edgeCombo.getSelectedIndex())));
		edgeCombo.setRenderer(new EdgeRenderer());

		showButton = new HyperlinkButton(MonitorMessages.getMessage("show.link.label"), new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Passes the absolute timestamp of the chosen event, not the session-relative time
				// shown in the combo.
				onTimeChanged(getSelectedEdge().getTimestamp());
			}
		});
		showButton.setBackground(getBackgroundColor());

		stackTable = new StackTraceList(frontend);
		stackTable.installMouseListener().setPreferredSize(PREVIEW_SIZE);
	}

	protected ProfileEvent getSelectedEdge()
	{
		// With a single event the combo is hidden and its model may still hold a previous edge's
		// events, so the event is read from the edge itself.
		if (edge.count() > 1)
		{
			return (ProfileEvent) edgeCombo.getSelectedItem();
		}
		else
		{
			return getEdge().getEdges().get(0);
		}
	}

	protected void onHyperlink(HyperlinkEvent e)
	{
		// override me
	}

	protected void onTimeChanged(long timestamp)
	{
		// override me
	}

	@Override
	protected void configurePopup()
	{
		super.configurePopup();

		Container contentPane = getContentPane();
		// Two rows: the summary with the pin button, then the growing stack trace area.
		// getScreenBounds is appended to the row constraints.
		contentPane.setLayout(new MigLayout("insets 0", "[grow]", "[][grow]" + getScreenBounds()));

		// split puts the pin button in the same cell, to the right of the summary.
		contentPane.add(summaryLabel, "split, growx");
		contentPane.add(getPinButton(), "wrap");

		JPanel panel = new JPanel(new BorderLayout());

		edgePanel = new JPanel(new MigLayout("insets 0", "[][grow][]"));
		edgePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
		edgePanel.add(new JLabel(MonitorMessages.getMessage("stack.trace.at.label")));
		edgePanel.add(edgeCombo, "growx");
		edgePanel.add(showButton);
		styleComponent(edgePanel);

		styleComponent(panel);
		panel.add(edgePanel, BorderLayout.NORTH);
		panel.add(stackTable.installMouseListener(), BorderLayout.CENTER);
		contentPane.add(panel, "grow");
	}

	protected String getScreenBounds()
	{
		return "";
	}

	protected MonitorEdge getEdge()
	{
		return edge;
	}

	protected BaseLockGraph getUsageView()
	{
		return usageView;
	}

	@Override
	public void onShown()
	{
		if (usageView != null)
		{
			showEdge(usageView.getSelectedInfo());
		}
	}

	public void showEdge(MonitorEdge edge)
	{
		this.edge = edge;

		// edgePanel holds the combo and the show link, and it only appears when there is more than
		// one event to choose from.
		boolean multiple = edge.count() > 1;
		edgePanel.setVisible(multiple);
		String text;
		if (multiple)
		{
			text = edge.getLabel();
			List list = edge.getEdges();
			DefaultComboBoxModel model = new DefaultComboBoxModel((ProfileEvent[]) list.toArray(new ProfileEvent[0]));
			edgeCombo.setModel(model);
			// Selecting index 0 fires the combo's action listener, which loads the first event's
			// stack trace. The single-event branch has no such listener call, so it must load the
			// stack explicitly.
			edgeCombo.setSelectedIndex(0);
		}
		else
		{
			text = edge.getLabel() + " " + MonitorMessages.getMessage("in.stack.trace.label");
			updateStackTrace(edge.getStackTrace(0));
		}
		// nobr keeps the HTML summary on one line.
		summaryLabel.setText(wrapNoBreak(text));
	}

	private String wrapNoBreak(String text)
	{
		return "<nobr>" + text + "</nobr>";
	}

	private void updateStackTrace(List<ObjectLocation> stack)
	{
		// Every call builds a new model and replaces the list's contents, rather than editing the
		// old model.
		DefaultListModel model = new DefaultListModel();
		StackTraceFormatter.populateModel(frontend.getSnapshot(), model, stack);
		stackTable.setModel(model);
	}

	/**
	 * Shows each event as elapsed time since session start, at microsecond resolution; an event
	 * stamped exactly at the start time shows zero.
	 */
	private class EdgeRenderer extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			return super.getListCellRendererComponent(
					list,
					DurationFormat.format(((ProfileEvent) value).getTimestamp() - frontend.getSession().getStartTime(), true,
							DurationFormat.Resolution.MICROSECONDS), index, isSelected, cellHasFocus);
		}
	}
}
